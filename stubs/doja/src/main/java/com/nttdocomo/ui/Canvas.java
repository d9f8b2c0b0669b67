// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Canvas): a screen that draws itself.
package com.nttdocomo.ui;

public abstract class Canvas extends Frame {
    public static final int IME_COMMITTED = 0;
    public static final int IME_CANCELED = 1;

    private final Graphics graphics = new Graphics();
    private String imeText;

    public Graphics getGraphics() {
        return graphics;
    }

    public abstract void paint(Graphics g);

    /**
     * Here paint runs at once on the caller's thread. On the phone, repaint only asks for a later
     * paint.
     */
    public void repaint() {
        paint(getGraphics());
    }

    /** Text typed into the input box that imeOn opened; the box closes. */
    public void processIMEEvent(int type, String text) {
        imeText = null;
    }

    /** A key pressed closes the input box too. */
    public void processEvent(int type, int param) {
        if (type == Display.KEY_PRESSED_EVENT) {
            imeText = null;
        }
    }

    /** Opens the input box holding text; the host hands what is typed to processIMEEvent. */
    public void imeOn(String text, int displayMode, int inputMode) {
        imeText = text == null ? "" : text;
    }

    /**
     * This stub always reports that no key is held. On the phone, this gives a bit for each key
     * that is down.
     */
    public int getKeypadState() {
        return 0;
    }

    public String getScreenText() {
        return graphics.getText() + (imeText != null ? "\n[入力] " + imeText : "") + "\n" + super.getScreenText();
    }
}
