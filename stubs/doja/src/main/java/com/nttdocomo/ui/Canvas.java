// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Canvas): a screen that draws itself.
package com.nttdocomo.ui;

public abstract class Canvas extends Frame {
    public static final int IME_COMMITTED = 0;
    public static final int IME_CANCELED = 1;

    private final Graphics graphics = new Graphics();

    public Graphics getGraphics() {
        return graphics;
    }

    public abstract void paint(Graphics g);

    public void repaint() {
        paint(getGraphics());
    }

    /** Text typed into the input box that imeOn opened. */
    public void processIMEEvent(int type, String text) {
    }

    public void imeOn(String text, int displayMode, int inputMode) {
    }

    public int getKeypadState() {
        return 0;
    }

    public String getScreenText() {
        return graphics.getText() + "\n" + super.getScreenText();
    }
}
