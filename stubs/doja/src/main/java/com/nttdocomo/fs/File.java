// Stand-in for the phone's DoJa runtime (com.nttdocomo.fs.File): a file on the SD card, over java.io.
package com.nttdocomo.fs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class File {
    private final java.io.File file;

    File(java.io.File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.isFile();
    }

    public long getSize() {
        return file.isFile() ? file.length() : -1;
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public void delete() {
        file.delete();
    }
}
