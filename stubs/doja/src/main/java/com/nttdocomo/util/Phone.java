// Stand-in for the phone's DoJa runtime (com.nttdocomo.util.Phone): the terminal's properties. The
// terminal id is made once and kept in the storage folder, as a phone keeps its own.
package com.nttdocomo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

public class Phone {
    public static final String TERMINAL_ID = "terminal-id";

    public static String getProperty(String key) {
        File f = new File(System.getProperty("doja.storage", "."), key);
        try {
            if (!f.exists()) {
                String id = Long.toString(Math.abs(new Random().nextLong()) % 100000000000000L, 36).toUpperCase();
                Files.write(f.toPath(), id.getBytes("US-ASCII"));
            }
            return new String(Files.readAllBytes(f.toPath()), "US-ASCII").trim();
        } catch (IOException e) {
            return null;
        }
    }
}
