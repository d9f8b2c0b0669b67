// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.MediaManager): makes media from bytes.
package com.nttdocomo.ui;

public class MediaManager {
    public static MediaImage getImage(byte[] data) {
        return new MediaImage(data);
    }

    public static MediaMovie getMovie(byte[] data) {
        return new MediaMovie(data);
    }
}
