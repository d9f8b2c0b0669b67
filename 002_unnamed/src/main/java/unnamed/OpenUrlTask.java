/*
 * Asks yes, no or cancel before the phone browser is opened; yes and no both hand the view and URL
 * to ThreadView.openOrSave, passing true only for yes.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// i-modeﾌﾞﾗｳｻﾞで開くとアプリが終わるので、先にスレを保存するか聞く
final class OpenUrlTask extends MessageScreen {
	private final ThreadView view;
	private final String url;

	OpenUrlTask(ThreadView view, String url) {
		super("i-modeﾌﾞﾗｳｻﾞを起動します。\nスレを保存しますか?", YES | NO | CANCEL);
		this.view = view;
		this.url = url;
	}

	public void confirmYes() {
		ThreadView.openOrSave(this.view, true, this.url);
	}

	public void confirmNo() {
		ThreadView.openOrSave(this.view, false, this.url);
	}
}
