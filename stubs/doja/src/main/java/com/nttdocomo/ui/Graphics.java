// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Graphics): keeps the strings drawn with their
// positions, so the host can print the screen; a filled rectangle hides what lies under it, as on the phone.
// The client draws from its key thread and its fetch threads at once, so each call holds the list alone.
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

public class Graphics {
    private static class Drawn {
        final String text;
        final int x, y;

        Drawn(String text, int x, int y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    private final List<Drawn> drawn = new ArrayList<Drawn>();
    private Font font = Font.getDefaultFont();
    private int color;

    public static int getColorOfRGB(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Kept only; on the phone later drawing uses this colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public synchronized void setFont(Font font) {
        this.font = font;
    }

    public void lock() {
    }

    public void unlock(boolean forceUpdate) {
    }

    /** y is the base line of the text, as on the phone. */
    public synchronized void drawString(String s, int x, int y) {
        drawn.add(new Drawn(s, x, y));
    }

    /** An image is kept at the top left of its part on the screen; one wholly off the screen is not seen. */
    public synchronized void drawImage(Image image, int x, int y) {
        if (x < Display.getWidth() && y < Display.getHeight() && x + image.getWidth() > 0 && y + image.getHeight() > 0) {
            drawn.add(new Drawn("[画像 " + image.getWidth() + "x" + image.getHeight() + "]", Math.max(x, 0), Math.max(y, 0) + font.getAscent()));
        }
    }

    /**
     * Draws nothing here; the phone outlines the rectangle.
     */
    public void drawRect(int x, int y, int width, int height) {
    }

    /**
     * Draws nothing here; the phone draws the line.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    /** Hides the strings whose base line lies inside the rectangle. */
    public synchronized void fillRect(int x, int y, int width, int height) {
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Drawn d = drawn.get(i);
            if (d.x >= x && d.x < x + width && d.y > y && d.y <= y + height) {
                drawn.remove(i);
            }
        }
    }

    public void clearRect(int x, int y, int width, int height) {
        fillRect(x, y, width, height);
    }

    /** Stand-in only: the strings on the screen, top to bottom, those on one base line joined left to right. */
    public synchronized String getText() {
        List<Drawn> sorted = new ArrayList<Drawn>(drawn);
        sorted.sort((a, b) -> a.y != b.y ? a.y - b.y : a.x - b.x);
        StringBuilder sb = new StringBuilder();
        int lastY = Integer.MIN_VALUE;
        for (Drawn d : sorted) {
            if (lastY != Integer.MIN_VALUE) {
                sb.append(d.y == lastY ? " " : "\n");
            }
            sb.append(d.text);
            lastY = d.y;
        }
        return sb.toString();
    }
}
