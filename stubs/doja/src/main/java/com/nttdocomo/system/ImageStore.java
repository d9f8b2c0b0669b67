// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.ImageStore): the phone's image folder, here files
// "image<n>.jpg" in the folder of the phone's storage (system property doja.storage).
package com.nttdocomo.system;

import com.nttdocomo.ui.MediaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageStore {
    public static int addEntry(MediaImage image) throws InterruptedOperationException {
        return store("image", ".jpg", image.getData());
    }

    /** Writes the data under the next free number and returns that number (the entry id). */
    static int store(String prefix, String suffix, byte[] data) throws InterruptedOperationException {
        File dir = new File(System.getProperty("doja.storage", "."));
        dir.mkdirs();
        int id = 0;
        while (new File(dir, prefix + id + suffix).exists()) {
            id++;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, prefix + id + suffix))) {
            out.write(data);
        } catch (IOException e) {
            throw new InterruptedOperationException(e.getMessage());
        }
        return id;
    }
}
