package unnamed;

import java.util.Vector;

public class DownloadTask extends HttpFetchThread {
    public DownloadTask(DatScreen datScreen, Vector vector, Vector vector2) {
        super(datScreen, vector, vector2);
    }

    public DownloadTask(DatScreen datScreen, String string, byte[] byArray) {
        super(datScreen, string, byArray);
    }

    /**
     * Copies the response headers into the public fields once connected; each value stays a raw
     * string and is not parsed here.
     */
    public final void onConnected() {
        this.isOwner = this.getHeader("isowner");
        this.threadSpeed = this.getHeader("thread-speed");
        this.readedMaxResno = this.getHeader("readed-max-resno");
        this.maxResno = this.getHeader("max-resno");
        this.feedDate = this.getHeader("feed-date");
    }

    public String isOwner = null;

    public String threadSpeed = null;

    public String readedMaxResno = null;

    public String maxResno = null;

    public String feedDate = null;
}
