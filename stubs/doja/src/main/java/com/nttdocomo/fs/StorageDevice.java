// Stand-in for the phone's DoJa runtime (com.nttdocomo.fs): the SD card, kept as the folder "sd" in the
// storage folder. A phone without a card gives no device. The card's file system ignores the case of
// names, as the phone's does.
package com.nttdocomo.fs;

public class StorageDevice {
    private final java.io.File dir;

    private StorageDevice(java.io.File dir) {
        this.dir = dir;
    }

    /** The device of that name ("/ext0" = the SD card), or null when no card is in. */
    public static StorageDevice getInstance(String name) {
        java.io.File dir = new java.io.File(System.getProperty("doja.storage", "."), "sd");
        return "/ext0".equals(name) && dir.isDirectory() ? new StorageDevice(dir) : null;
    }

    public File getFile(String name) {
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return new File(new java.io.File(dir, names[i]));
            }
        }
        return new File(new java.io.File(dir, name));
    }

    public long getFreeSize() {
        return dir.getUsableSpace();
    }
}
