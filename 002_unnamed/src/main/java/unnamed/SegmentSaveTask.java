/*
 * Stores thread data that a batch download fetched for a thread-list screen. Each segment index is
 * looked up in the screen's list of missing dat indexes, which gives the thread it belongs to.
 * Progress moves the focus to that thread's entry. Each received segment is written to the
 * bookmark store together with a post count and a dat size, both parsed from text fields inherited
 * from the base task.
 */
package unnamed;

import java.util.Vector;

import w2ch.app.W2Ch;

final class SegmentSaveTask extends BatchTask {
    private final ThreadListScreen downloader;

    SegmentSaveTask(final ThreadListScreen parent, final DatScreen progress, final Vector requests,
            final Vector args) {
        super(progress, requests, null);
        downloader = parent;
    }

    protected final void showProgress(final int segmentIndex) {
        // Segment index n is the n-th entry of the missing-index list, not a thread index. Adding
        // the list base number turns that thread index into the value passed to focusField.
        final Integer index = (Integer) ThreadListScreen.getMissingDatIndexes(downloader).elementAt(segmentIndex);
        downloader.focusField(ThreadListScreen.getListBaseNo(downloader) + index.intValue());
    }

    protected final boolean saveSegment(final int segmentIndex, final byte[] segment) {
        final Integer index = (Integer) ThreadListScreen.getMissingDatIndexes(downloader).elementAt(segmentIndex);
        final W2Ch app = W2Ch.getInstance();
        final BookmarkStore bookmarks = app.getBookmarks();

        final BookmarkEntry2 threadInfo = ThreadListScreen.buildRecordFor(downloader,
                ThreadListScreen.getThreadListOf(downloader)[index.intValue()]);
        // resCountText and datSizeText are inherited. A non-numeric value throws
        // NumberFormatException before anything is saved or any status is shown.
        threadInfo.maxNumber = Integer.parseInt(resCountText);
        // the whole thread was received: the new-post check asks from after its last post
        threadInfo.lastReadNumber = threadInfo.maxNumber;
        threadInfo.datSize = Integer.parseInt(datSizeText);

        W2Ch.showStatus("スレ情報保存中");
        bookmarks.saveEntry(threadInfo, segment);
        W2Ch.hideStatus();
        // The method reports success on every path that reaches this return.
        return true;
    }

    protected final void waitForDelay() {
        int vibrationTime = downloader.getApp().getVibrationTime();
        // A zero vibration time skips the vibration and the wait.
        if (vibrationTime != 0) {
            W2Ch.startVibration();
            try {
                Thread.sleep(vibrationTime);
            } catch (final Exception ignored) {}
            W2Ch.stopVibration();
        }
    }
}
