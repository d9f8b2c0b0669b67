// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Frame): a screen that the host shows.
package com.nttdocomo.ui;

public abstract class Frame {
    public static final int SOFT_KEY_1 = 0;
    public static final int SOFT_KEY_2 = 1;

    private final String[] softLabels = new String[2];
    private boolean softLabelVisible = true;
    private int background;

    /**
     * Only kept here; the phone paints the screen's background in it.
     */
    public void setBackground(int color) {
        background = color;
    }

    /** Stand-in only: the colour set by setBackground. */
    public int getBackground() {
        return background;
    }

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    /** Hidden soft labels are not drawn: the host prints none. */
    public void setSoftLabelVisible(boolean visible) {
        softLabelVisible = visible;
    }

    /** Stand-in only: the label the host prints for a soft key. */
    public String getSoftLabel(int key) {
        return softLabels[key];
    }

    /** Hands a key event (Display.KEY_PRESSED_EVENT, ...) to the screen. */
    public void processEvent(int type, int param) {
    }

    /** Stand-in only: the text the screen shows now, with its soft labels, as the host prints it. */
    public String getScreenText() {
        if (!softLabelVisible) {
            return "";
        }
        return "[" + (softLabels[0] == null ? "" : softLabels[0]) + "] [" + (softLabels[1] == null ? "" : softLabels[1]) + "]";
    }
}
