// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.MediaMovie): a movie file (3GP).
package com.nttdocomo.ui;

public class MediaMovie extends MediaResource {
    MediaMovie(byte[] data) {
        super(data);
    }
}
