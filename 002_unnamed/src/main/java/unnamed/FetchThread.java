/*
 * Handles one page fetch for the built-in browser. Image responses are shown as images, and
 * everything else is cached under the current URL and decoded as text. A failure restores the
 * previous page state.
 */
package unnamed;

/**
 * 簡易ブラウザのページ取得。画像はそのまま画像として、テキストはキャッシュして表示する。
 * 取得に失敗したときは前のページの URL と位置に戻す。
 */
final class FetchThread extends DownloadTask {
    private final BrowserScreen owner;

    FetchThread(BrowserScreen browser, DatScreen screen, String url, byte[] body) {
        super(screen, url, body);
        owner = browser;
    }

    protected final boolean onItemReceived(int index, byte[] data) {
        String type = getContentType();
        // A missing Content-Type falls through to the text branch.
        if (type != null && type.startsWith("image")) {
            BrowserScreen.setPageData(owner, data);
            BrowserScreen.showImageStatic(owner, data);
        } else {
            String url = BrowserScreen.getCurrentUrl(owner);
            // Without a current URL the page is shown but not cached.
            if (url != null) {
                BrowserScreen.cachePage(owner, url, data);
            }
            BrowserScreen.decodeAndShowStatic(owner, data);
        }
        owner.updateSoftLabels();
        owner.refreshView();
        return true;
    }

    protected final void onItemFailed() {
        BrowserScreen.restoreStateStatic(owner);
    }
}
