/*
 * Three-button prompt offering a browser download: Yes opens the download page in the browser, No
 * passes the parent DatScreen to DatScreen.selectIbisBrowser, and Cancel has no handler here.
 */
package unnamed;

import w2ch.app.W2Ch;

final class DownloadPrompt extends MessageScreen {
    private final DatScreen screen;

    public DownloadPrompt(DatScreen parent) {
        super("ibisBrowserをﾀﾞｳﾝﾛｰﾄﾞしますか ?\nYesを選択するとibisBrowserのﾀﾞｳﾝﾛｰﾄﾞﾍﾟｰｼﾞを表示します。\nすでにﾀﾞｳﾝﾛｰﾄﾞしている場合はNoを押し、その後表示される画面でibisBrowserを選択してください。",
            YES | NO | CANCEL);
        screen = parent;
    }

    public final void confirmYes() {
        W2Ch.getInstance().openBrowser("http://ibis.ne.jp/browser/downloadDX.jsp?z=63828", false);
    }

    public final void confirmNo() {
         DatScreen.selectIbisBrowser(screen);
    }
}
