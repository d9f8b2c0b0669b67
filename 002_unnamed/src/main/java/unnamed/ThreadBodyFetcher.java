/*
 * Download task that turns a received thread body into the lines of a ThreadView. For each
 * received item it either reports a redirect or a missing page, or stores the data in the view.
 * The new data either replaces what the view holds or is merged with it, and the lines are then
 * split again. The result goes to ThreadView.onThreadLoaded together with the bookmark and the
 * advance flag.
 */
package unnamed;

final
class ThreadBodyFetcher extends DownloadTask {
    private final BookmarkEntry2 thread;
    private final boolean advance;
    private final ThreadView owner;

    ThreadBodyFetcher(ThreadView owner, DatScreen screen, String link,
                      boolean append,
                      BookmarkEntry2 thread, boolean advance) {
        super(screen, link, append);
        this.owner = owner;
        this.thread = thread;
        this.advance = advance;
    }

    protected final boolean onItemReceived(int index, byte[] raw) {
        int status;
        status = getStatusCode();
        // A 302 or 404 status shows a message and is treated as handled, so nothing is stored.
        if (status == 302 ||
            status == 404) {
            owner.showMessageScreen(new MessageScreen("DAT落ちかも",
                                                 MessageScreen.OK));

            return true;
        }

        // An empty body leaves the view unchanged.
        if (raw.length != 0) {
            String[] msg = {
                "スレ内容展開中"
            };
            owner.showStatus(msg);

            try {
                /**
                 * スレを表示
                 */
                if (!super.merge) {
                    ThreadView.setRawData(owner, raw);
                } else {
                    raw = DatScreen.mergeDat(ThreadView.getRawData(owner),
                                                     raw);
                    ThreadView.setRawData(owner, raw);
                }
                // The lines are rebuilt from the full merged data, not only from the new bytes.
                ThreadView.setLines(owner, DatScreen
                    .splitByRecordSeparator(DatScreen.unpackDat(raw)));

				{
                if (feedDate != null) {
                    thread.feedDate = feedDate;
					}}

                ThreadView
                    .onThreadLoaded(owner, thread, raw,
                            threadSpeed,
                            readedMaxResno, maxResno,
                            super.merge,
                            advance);
            } catch (Exception e) {
                owner.reportError(e);
            } finally {
                owner.clearStatus();
            }
        }
        // Every path returns true, including after an error; the error is reported and the status
        // line is cleared in either case.
        return true;
    }

}
