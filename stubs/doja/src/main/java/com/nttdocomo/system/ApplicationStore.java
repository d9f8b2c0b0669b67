// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.ApplicationStore): the phone's picker of
// installed applications. The applications installed are the lines "<entry id> <name>" of the file
// "applications" in the folder of the phone's storage (system property doja.storage); none when it is absent.
// The picker prints what it offers and the user takes the first, where its cursor starts.
package com.nttdocomo.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class ApplicationStore {
    private final int entryId;

    private ApplicationStore(int entryId) {
        this.entryId = entryId;
    }

    public static ApplicationStore selectEntry() {
        File f = new File(System.getProperty("doja.storage", "."), "applications");
        List<String> lines;
        try {
            lines = Files.readAllLines(f.toPath());
        } catch (IOException e) {
            return null;
        }
        ApplicationStore picked = null;
        for (String l : lines) {
            if (l.trim().length() > 0) {
                System.out.println("[select application] " + l.trim());
                if (picked == null) {
                    picked = new ApplicationStore(Integer.parseInt(l.trim().split("\\s+")[0]));
                }
            }
        }
        return picked;
    }

    public int getEntryId() {
        return entryId;
    }
}
