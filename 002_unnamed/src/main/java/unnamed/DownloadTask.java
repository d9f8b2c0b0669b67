/*
 * Fetches over HttpFetchThread on behalf of a DatScreen, optionally flagged for merging, and on
 * connection copies five named response headers into public string fields for callers to read.
 */
package unnamed;

import java.util.Vector;

public class DownloadTask extends HttpFetchThread {
    public DownloadTask(DatScreen display, Vector urls, Vector bodies) {
        super(display, urls, bodies);
    }

    public DownloadTask(DatScreen display, String url, byte[] body) {
        super(display, url, body);
    }

    // 差分受信: 受け取ったデータを今のデータにつなげる
    public DownloadTask(DatScreen display, String url, boolean merge) {
        super(display, url, null);
        this.merge = merge;
    }

    protected boolean merge = false;

    /**
     * Every call overwrites all five fields from getHeader, so after a later connection they hold
     * that response's values.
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
