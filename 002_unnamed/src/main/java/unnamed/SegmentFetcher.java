/*
 * Passes a fetched body to the player as its only segment; on failure it clears the player's
 * segments and calls updateControls(true).
 */
package unnamed;

/**
 * 分割ﾌｧｲﾙを 1 つ取得して再生する。失敗したときは取得待ちの印を消して操作を戻す。
 */
final class SegmentFetcher extends DownloadTask {
    private final VideoPlayerScreen owner;

    SegmentFetcher(VideoPlayerScreen player, DatScreen display, String url, byte[] body) {
        super(display, url, body);
        owner = player;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        owner.setSegments(new byte[][] {data});
        return true;
    }

    protected final void onItemFailed() {
        owner.segments = null;
        owner.updateControls(true);
    }
}
