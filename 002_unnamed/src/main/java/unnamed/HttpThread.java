/*
 * Downloads one page of the thread list and passes the received bytes to ThreadListScreen for
 * drawing; each item reports success.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// スレ一覧の1ページを受信して一覧に描く
final class HttpThread extends DownloadTask {
	private final ThreadListScreen list;

	HttpThread(ThreadListScreen list, DatScreen screen, String url, byte[] body) {
		super(screen, url, body);
		this.list = list;
	}

	protected final boolean onItemReceived(int index, byte[] data) {
		ThreadListScreen.showThreadList(this.list, data);
		return true;
	}
}
