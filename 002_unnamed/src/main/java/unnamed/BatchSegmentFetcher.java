/*
 * Stores each downloaded segment at its index in the player's segments array. When all are done,
 * it passes that array to setSegments. A failed item calls updateControls(true) on the player.
 */
package unnamed;

import java.util.Vector;

/**
 * ﾊﾞｯﾌｧ数だけの分割ﾌｧｲﾙを続けて取得し、揃ったところで続けて再生する。
 */
final class BatchSegmentFetcher extends DownloadTask {
    private final VideoPlayerScreen owner;

    BatchSegmentFetcher(VideoPlayerScreen player, DatScreen display, Vector urls, Vector bodies) {
        super(display, urls, bodies);
        owner = player;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        owner.segments[index] = data;
        return true;
    }

    protected final void onItemFailed() {
        owner.updateControls(true);
    }

    protected final void onFinished() {
        owner.setSegments(owner.segments);
    }
}
