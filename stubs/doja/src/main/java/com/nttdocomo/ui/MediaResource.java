// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.MediaResource): media data made ready by use().
package com.nttdocomo.ui;

public abstract class MediaResource {
    private final byte[] data;
    private boolean used;

    MediaResource(byte[] data) {
        this.data = data;
    }

    public void use() {
        used = true;
    }

    public void unuse() {
        used = false;
    }

    public void dispose() {
        used = false;
    }

    /** Stand-in only: the bytes, once use() was called. */
    public byte[] getData() {
        if (!used) {
            throw new IllegalStateException("not in use");
        }
        return data;
    }
}
