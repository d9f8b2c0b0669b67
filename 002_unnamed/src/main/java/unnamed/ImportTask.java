/*
 * Downloads import text and hands it, decoded with the platform default charset, to the bookmark
 * screen for importing.
 */
package unnamed;

/**
 * URL から読んだｲﾝﾎﾟｰﾄ用ﾃｷｽﾄ ({base}imp の返事) を取り込む。
 */
final class ImportTask extends DownloadTask {
    private final BookmarkScreen owner;

    ImportTask(BookmarkScreen screen, DatScreen display, String url, byte[] body) {
        super(display, url, body);
        owner = screen;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        BookmarkScreen.importTextFrom(owner, new String(data));
        return true;
    }
}
