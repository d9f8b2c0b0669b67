// Stand-in for the phone's DoJa runtime (com.nttdocomo.util.JarInflater): the entries of a zip held in
// memory, unpacked over java.util.zip.
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {
    private final Hashtable entries = new Hashtable();

    public JarInflater(byte[] data) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry e;
        byte[] buf = new byte[4096];
        while ((e = in.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            entries.put(e.getName(), out.toByteArray());
        }
        in.close();
    }

    /** The unpacked entry, or null when the zip holds none of that name. */
    public InputStream getInputStream(String name) {
        byte[] b = (byte[]) entries.get(name);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public long getSize(String name) {
        byte[] b = (byte[]) entries.get(name);
        return b == null ? -1 : b.length;
    }

    public void close() {
        entries.clear();
    }
}
