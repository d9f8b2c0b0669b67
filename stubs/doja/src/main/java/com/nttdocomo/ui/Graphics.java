// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.Graphics): keeps the strings drawn, so the
// host can print the screen.
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

public class Graphics {
    private final List<String> drawn = new ArrayList<String>();

    public void drawString(String s, int x, int y) {
        drawn.add(s);
    }

    /** Stand-in only: the strings drawn since the screen was last cleared, a line each. */
    public String getText() {
        return String.join("\n", drawn);
    }
}
