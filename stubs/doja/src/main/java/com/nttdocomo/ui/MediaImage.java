// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.MediaImage): an image file.
package com.nttdocomo.ui;

public class MediaImage extends MediaResource {
    MediaImage(byte[] data) {
        super(data);
    }

    public Image getImage() {
        return Image.createImage(getData());
    }
}
