/*
 * Shows the export text itself as the message; OK passes the bookmark screen and that text to
 * BookmarkScreen.startExport.
 */
package unnamed;

/**
 * ｴｸｽﾎﾟｰﾄするﾃｷｽﾄを見せ、OK で送信する。
 */
final class TextScreen extends MessageScreen {
    private final BookmarkScreen screen;
    private final String text;

    TextScreen(BookmarkScreen parent, String text) {
        super(text, OK | CANCEL);
        screen = parent;
        this.text = text;
    }

    public final void confirmYes() {
        BookmarkScreen.startExport(screen, text);
    }
}
