// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.ApplicationStore): the phone's picker of
// installed applications. No application is installed here, so the user picks none.
package com.nttdocomo.system;

public class ApplicationStore {
    private final int entryId;

    private ApplicationStore(int entryId) {
        this.entryId = entryId;
    }

    public static ApplicationStore selectEntry() {
        return null;
    }

    public int getEntryId() {
        return entryId;
    }
}
