package unnamed;

import w2ch.app.W2Ch;

// 板情報ロード
final class OwnerInfoLoader extends DownloadTask {
	OwnerInfoLoader(DatScreen screen, DatScreen display, String url, byte data[]) {
		// The second screen goes to the superclass while the first is kept as owner for onBoardListReceived.
		super(display,url,null);
		this.owner = screen;
	}

	/**
	 * Branches on the inherited isowner header, then always hands the body to onBoardListReceived,
	 * which releases the owner screen.
	 */
	protected final boolean onItemReceived(int index,byte data[]) {
		W2Ch.getInstance();
			if ("true".equals(this.isOwner)) {
				W2Ch.saveOwner("","sage");
			}
			else {
				ServiceLocator.getMainCache().delete("ownerinf");
			}
		DatScreen.onBoardListReceived(this.owner, data);
		return true;
	}
	private final DatScreen owner;
};
