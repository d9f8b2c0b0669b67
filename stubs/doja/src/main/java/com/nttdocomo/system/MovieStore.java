// Stand-in for the phone's DoJa runtime (com.nttdocomo.system.MovieStore): the phone's movie folder, here files
// "movie<n>.3gp" in the folder of the phone's storage (system property doja.storage).
package com.nttdocomo.system;

import com.nttdocomo.ui.MediaMovie;

public class MovieStore {
    public static int addEntry(MediaMovie movie) throws InterruptedOperationException {
        return ImageStore.store("movie", ".3gp", movie.getData());
    }
}
