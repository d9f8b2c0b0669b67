/*
 * Posts export text through the inherited download steps and shows the server's reply to the user
 * unchanged.
 */
package unnamed;

/**
 * ｴｸｽﾎﾟｰﾄ用ﾃｷｽﾄを {base}exp へ送り、返事をそのまま表示する。
 */
final class ExportTask extends DownloadTask {
    private final BookmarkScreen owner;

    ExportTask(BookmarkScreen screen, DatScreen display, String url, byte[] body) {
        super(display, url, body);
        owner = screen;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        // The reply bytes are decoded with the platform default charset.
        owner.showMessageScreen(new MessageScreen(new String(data), MessageScreen.OK));
        return true;
    }
}
