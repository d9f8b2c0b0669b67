// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.PhoneSystem): the phone's devices (here the
// vibrator), whose state is only kept.
package com.nttdocomo.ui;

public class PhoneSystem {
    public static final int DEV_VIBRATOR = 4;
    public static final int ATTR_VIBRATOR_OFF = 0;
    public static final int ATTR_VIBRATOR_ON = 1;

    private static final int[] attributes = new int[8];

    public static void setAttribute(int device, int value) {
        attributes[device] = value;
    }

    /** Stand-in only: the state last set. */
    public static int getAttribute(int device) {
        return attributes[device];
    }
}
