// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.VisualPresenter): plays a movie. Here playing prints
// what would be shown and returns when it has "played".
package com.nttdocomo.ui;

public class VisualPresenter {
    private MediaMovie movie;

    public void setResource(MediaMovie movie) {
        this.movie = movie;
    }

    public void play() {
        System.out.println("[play movie] " + movie.getData().length + " bytes");
    }

    public void stop() {
    }
}
