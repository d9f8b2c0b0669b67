// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.ApplicationStore): the phone's picker of
// installed applications. No application is installed here, so the user picks none.
package com.nttdocomo.system;

public class ApplicationStore {
    public static ApplicationStore selectEntry() {
        return null;
    }
}
