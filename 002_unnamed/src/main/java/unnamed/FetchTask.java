/*
 * Walks a list of bookmark DAT URLs through the inherited download loop, handing each received
 * body and its HTTP status to the bookmark screen's onFetched.
 */
package unnamed;

import java.util.Vector;

/**
 * ｽﾚﾌﾞｸﾏの新着ﾁｪｯｸ。ﾌﾞｸﾏごとの DAT を順に取得し、受信ごとに onFetched へ渡す。
 * 404 はﾃﾞｰﾀ無し (DAT落ち) として渡す。
 */
final class FetchTask extends DownloadTask {
    private final BookmarkScreen owner;
    /**
     * Index of the item in progress, kept because onItemFailed is given no index; it is -1 until
     * the first onItemStart.
     */
    private int current = -1;

    FetchTask(BookmarkScreen screen, DatScreen display, Vector urls, String body, boolean wait) {
        super(display, urls, null);
        owner = screen;
    }

    protected final void onItemStart(int index) {
        current = index;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        owner.onFetched(this, index, data, getStatusCode());
        return true;
    }

    protected final void onItemFailed() {
        // Only a 404 is reported, with null data; any other failure never reaches the bookmark
        // screen.
        if (getStatusCode() == 404) {
            owner.onFetched(this, current, null, 404);
        }
    }
}
