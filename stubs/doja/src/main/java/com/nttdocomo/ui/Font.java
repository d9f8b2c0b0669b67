// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Font): fixed-pitch metrics, half-width
// characters (ASCII, half-width kana) half as wide as the others; each size its own height, as a QVGA phone's.
package com.nttdocomo.ui;

public class Font {
    public static final int TYPE_DEFAULT = 0;
    public static final int SIZE_SMALL = 0x70000100;
    public static final int SIZE_MEDIUM = 0x70000200;
    public static final int SIZE_LARGE = 0x70000300;
    public static final int SIZE_TINY = 0x70000400;

    private final int height;

    private Font(int height) {
        this.height = height;
    }

    public static Font getDefaultFont() {
        return getFont(SIZE_MEDIUM);
    }

    public static Font getFont(int type) {
        switch (type & 0xf00) {
        case SIZE_TINY & 0xf00:
            return new Font(12);
        case SIZE_SMALL & 0xf00:
            return new Font(16);
        case SIZE_LARGE & 0xf00:
            return new Font(30);
        default:
            return new Font(24);
        }
    }

    public int getHeight() {
        return height;
    }

    public int getAscent() {
        return height - height / 6;
    }

    public int getDescent() {
        return height / 6;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += (c < 0x100 || (c >= 0xff61 && c <= 0xff9f)) ? height / 2 : height;
        }
        return w;
    }
}
