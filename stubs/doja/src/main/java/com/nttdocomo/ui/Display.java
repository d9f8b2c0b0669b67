// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Display): the current screen and the key codes.
package com.nttdocomo.ui;

public class Display {
    public static final int KEY_PRESSED_EVENT = 0;
    public static final int KEY_RELEASED_EVENT = 1;

    public static final int KEY_0 = 0;
    public static final int KEY_9 = 9;
    public static final int KEY_ASTERISK = 10;
    public static final int KEY_POUND = 11;
    public static final int KEY_LEFT = 16;
    public static final int KEY_UP = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_DOWN = 19;
    public static final int KEY_SELECT = 20;
    public static final int KEY_SOFT1 = 21;
    public static final int KEY_SOFT2 = 22;
    public static final int KEY_IAPP = 24;

    private static Frame current;

    public static Frame getCurrent() {
        return current;
    }

    public static void setCurrent(Frame frame) {
        current = frame;
    }

    /**
     * Fixed at 240 by 320 in this stub; on a phone these give that handset's own screen size.
     */
    public static int getWidth() {
        return 240;
    }

    public static int getHeight() {
        return 320;
    }
}
