/*
 * Fills in the HttpFetchThread hooks for a batch download. On connect it keeps the max-resno
 * response header. Before each item it calls showProgress, and it hands each body to saveSegment,
 * whose result it returns. At the end it calls waitForDelay, leaving those three steps to
 * subclasses.
 */
package unnamed;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// URL の一覧を順に受信し、一件ごとにフックを呼ぶ (一括受信)
abstract class BatchTask extends HttpFetchThread {
	// 応答ヘッダのレス数(max-resno)と、受信したdatの大きさ
	protected String resCountText = null;
	protected String datSizeText = null;

	BatchTask(DatScreen screen, Vector urls, Vector bodies) {
		super(screen, urls, bodies);
	}

	protected final void onConnected() {
		this.resCountText = this.getHeader("max-resno");
	}

	protected final void onItemStart(int index) {
		this.showProgress(index);
	}

	/**
	 * Overwritten on every item, so it holds only the last body's size: after bodies of 100 and 80
	 * bytes it is "80".
	 */
	protected final boolean onItemReceived(int index, byte[] data) {
		this.datSizeText = Integer.toString(data.length);
		return this.saveSegment(index, data);
	}

	// 全部受け終えた
	protected final void onFinished() {
		this.waitForDelay();
	}

	protected abstract void showProgress(int index);

	protected abstract boolean saveSegment(int index, byte[] data);

	protected abstract void waitForDelay();
}
