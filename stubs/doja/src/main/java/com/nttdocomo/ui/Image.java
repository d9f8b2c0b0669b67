// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Image): an image made from JPEG/GIF bytes; the
// size is read from the file header.
package com.nttdocomo.ui;

public class Image {
    private int width;
    private int height;

    private Image(byte[] data) {
        if (data.length > 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            width = (data[6] & 0xff) | (data[7] & 0xff) << 8;
            height = (data[8] & 0xff) | (data[9] & 0xff) << 8;
        }
        for (int i = 2; i + 9 < data.length && (data[0] & 0xff) == 0xff; ) {
            int marker = data[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xc3) {
                height = (data[i + 5] & 0xff) << 8 | (data[i + 6] & 0xff);
                width = (data[i + 7] & 0xff) << 8 | (data[i + 8] & 0xff);
                break;
            }
            i += 2 + ((data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff));
        }
    }

    /** Stand-in only: the phone makes images through MediaManager; here the bytes give one directly. */
    public static Image createImage(byte[] data) {
        return new Image(data);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
