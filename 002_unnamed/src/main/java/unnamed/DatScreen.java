/*
 * Base screen for the app: it sets soft-key labels, shows a right-aligned menu popup, sends key
 * events to handlers and goes back by reshowing the parent screen passed at construction. Static
 * helpers handle the dat layout, which is a 60-byte header of ten 6-character decimal lengths
 * followed by the record bodies packed end to end; they unpack it, merge two copies of it and
 * split text on byte 30. Other helpers build server URLs and match board hosts against
 * W2Ch.getBoards. Display settings are static fields shared by every screen, and setOrientation
 * and reloadAll push changes to each ThreadScreen2 instance.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;
import com.nttdocomo.system.ApplicationStore;
import com.nttdocomo.ui.Font;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import w2ch.app.W2Ch;

///////////////////////////////////////////////////////////////////////
// スクリーンベース
public class DatScreen extends Display {
	protected final W2Ch getApp() {
		return this.app;
	}

	public final DatScreen getParent() {
		return this.parent;
	}

	/**
	 * The fields are assigned before initComponents runs, so they are already set if it reads
	 * them.
	 */
	public DatScreen(DatScreen parent, boolean menuEnabled) {
		this.app = W2Ch.getInstance();
		this.parent = parent;
		this.menuEnabled = menuEnabled;
		this.initComponents();
		this.setBackground(Display.getColor(2));
	}

	protected String[] getMenuItems() {
		if (this.menuEnabled) {
			return DatScreen.menuItems;
		}
		else {
			return null;
		}
	}

	/**
	 * SOFT_KEY_1 is set first, then overwritten with the usage text when softLabelMode is 2; the
	 * labels are hidden only when the mode is 0.
	 */
	public void updateSoftLabels() {
		if (this instanceof BookmarkScreen) {
			this.setSoftLabel(SOFT_KEY_1, "終了");
		}
		else {

			this.setSoftLabel(SOFT_KEY_1, "戻る");
		}
		if (this.menuEnabled) {
			this.setSoftLabel(SOFT_KEY_2, "MENU");
		}
		else {
			this.setSoftLabel(SOFT_KEY_2, "");
		}
		// ｿﾌﾄｷｰﾗﾍﾞﾙ 0:表示しない 1:表示する 2:情報表示(SOFT1 のﾗﾍﾞﾙにこの画面の情報)
		if (DatScreen.softLabelMode == 2) {
			this.setSoftLabel(SOFT_KEY_1, this.getSpPercent());
		}
		this.setSoftLabelVisible(DatScreen.softLabelMode != 0);
	}

	/**
	 * Computes storage use as (max - free) * 100 / max; for example, max 1000000 and free 250000
	 * give "SP:75%". Any exception, including division by a zero max, is shown through showError,
	 * and the method then returns "".
	 */
	protected String getSpPercent() {
		String percent = "";
		try {
		FileExistsCheck cache = ServiceLocator.getMainCache();
		int max = FileExistsCheck.getTotalMemory();
		long free = cache.getFreeSpace();
		long usedPercent = (max - free) * 100 / max;
		percent = "SP:" + usedPercent + "%";
		}
		catch (Exception ex) {
			this.showError(ex);

		}
		return percent;
		}


	///////////////////////////////////////////////////////////////////////
	// 戻る命令
	protected final void goBack() {
		// Requires a non-null parent. It is closed before being shown again, and a DatScreen
		// parent also gets the current palette and a redraw, so any colour change made on this
		// screen reaches it.
		Display parent = this.parent;
		parent.close();
		W2Ch.showScreen(parent);
		if (parent instanceof DatScreen) {
			DatScreen dat = (DatScreen)parent;
			dat.applyPalette(Display.getPalette());
			dat.refreshView();

		}
	}

	protected void onBackKey() {
			this.goBack();
	}

	protected void onMenuKey() {
		if (this.menuEnabled) {
			this.showMenuPopup();
		}
	}

	/**
	 * super.hideMenu runs and the MENU label is restored only after showMenuPopup has set the
	 * rotate label; the flag is cleared either way.
	 */
	public final void hideMenu() {
		if (this.hasRotateLabel) {
			super.hideMenu();
			this.setSoftLabel(SOFT_KEY_2,"MENU");
		}
		this.hasRotateLabel = false;
	}

	protected String getTitleText() {
		return "";
	}

	// ダミー処理
	protected void onReload() {

	}

	/**
	 * With 12 items and an item height of 10, height is (12+2)*10+2 = 142, and on a 140-pixel
	 * display it is clamped to 138. The popup sits 2 pixels from the right edge and
	 * bottom-aligned, and callers need getMenuItems to be non-null, which onMenuKey ensures by
	 * checking menuEnabled.
	 */
	protected final void showMenuPopup() {
		String[] items = this.getMenuItems();
		int width = this.getMenuWidth(items);
		int height = (items.length +2)* this.getItemHeight()+2;
		if (height >= Display.getHeight()) {
			height = Display.getHeight()-2;
		}
		this.showPopup(this.getTitleText(), items,
									 Display.getWidth()-2-width,
									 Display.getHeight()+1-height,
									 width,height-3,
									 0);
		// The rotate label is shown only when there are at least two lines; hideMenu later relies
		// on hasRotateLabel to restore MENU.
		if (Display.getLineCount() >= 2) {
			this.hasRotateLabel = true;
			this.setSoftLabel(SOFT_KEY_2, "回転");
		}

	}

	protected void showIbisBrowserSetup() {
		this.showMessageScreen(new DownloadPrompt(this));
	}

	protected void onKeyEvent(int type, int keyCode) {
		// Only events of type 0 are handled, and each code is tested with its own if statement, so
		// a code matches at most one handler.
		if (type == 0) {
			if (keyCode == 21) {
				this.onBackKey();
			}
			if (keyCode == 22) {
				this.onMenuKey();
			}
			if (keyCode == 24) {
				this.onMenu2Key();
			}
			if (keyCode == 1) {
				this.goToTop();
			}
			if (keyCode == 5) {
				this.onReload();
			}
			if (keyCode == 9) {
				this.goToBottom(true);
			}
			if (keyCode == 10) {
				this.showMemory();
			}
		}
	}

	/**
	 * Cuts the first 60 bytes into ten 6-byte strings, which callers parse as decimal lengths.
	 * Data shorter than 60 bytes makes the String constructor throw.
	 */
	private static String[] splitHeader(byte data[]) {
		String records[] = new String[10];
		for (int i=0; i < records.length; ++i) {
			records[i] = new String(data, i*6, 6);
		}
		return records;
	}

	// datをスレッド単位に展開する。
	public static byte[] unpackDat(byte data[]) throws Exception {
		long startTime = new Date().getTime();
		String records[] = DatScreen.splitHeader(data);
		W2Ch.getInstance();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			W2Ch.showStatus("圧縮ファイル展開中");
			// Bodies start right after the header. With lengths 100 and 50, record 0 is at bytes
			// 60 to 159 and record 1 starts at 160.
			int pos = 60;
			for (int i=0; i < records.length; ++i) {
				// A length field that is not a plain decimal throws NumberFormatException; the
				// finally block still clears the status and closes the stream.
				int length = Integer.parseInt(records[i]);
				if (length > 0) {
					byte buffer[] = HttpClient.extractRecord(data, pos, length, "datfile");
					bytes.write(buffer);
				}
				// pos moves past every slot, including empty ones, so each later record is found
				// at its cumulative offset.
				pos += length;
				System.gc();
			}
		}
		finally {
			((Display)com.nttdocomo.ui.Display.getCurrent()).clearStatus();
			bytes.close();
		}
		long endTime = new Date().getTime();
		System.out.println("unpackDat=" + (endTime - startTime));
		return bytes.toByteArray();
	}

	public static String[] splitByRecordSeparator(byte data[]) {
		// Uses a 32768-byte buffer for each line.
		return DatScreen.splitByRecordSeparator(data, 32768);
	}

	// datをレコード分割する。
	public static String[] splitByRecordSeparator(byte data[], int maxLine) {
		// One line longer than maxLine overruns the buffer and throws. Bytes after the last
		// byte-30 separator are dropped, consecutive separators give empty strings, and empty data
		// gives an empty array.
		byte line[] = new byte[maxLine];
		int lineLength = 0;
		Vector lines = new Vector();
		for (int i=0; i < data.length; ++i) {
			byte b = data[i];
			if (b == 30) {
				// セパレータ検出。1行確定
				lines.addElement(new String(line, 0, lineLength));
				lineLength = 0;
			}
			else {
				line[lineLength++] = b;
			}
		}
		String result[] = new String[lines.size()];
		for (int i=0; i < lines.size(); ++i) {
			result[i] = (String)lines.elementAt(i);
		}
		return result;
	}

	// datマージ
	public static byte[] mergeDat(byte oldData[], byte newData[]) throws Exception {
		String oldRecords[] = DatScreen.splitHeader(oldData);
		String newRecords[] = DatScreen.splitHeader(newData);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int oldPos = 60;
		int newPos = 60;
		try {
			// 1.ヘッダを書き込む。
			int top = -1;
			// Each header slot comes from the new copy if its new length is positive, otherwise
			// from the old copy. For example, old lengths 100,50 and new lengths 0,30 give the
			// header 000100,000030.
			for (int i=0; i < newRecords.length; ++i) {
				int length = Integer.parseInt(newRecords[i]);
				if (length <= 0) {
					// クリアされていたデータ
					bytes.write(oldRecords[i].getBytes());
				}
				else {
					// top is the first slot with new data. If every new length is 0, top stays -1
					// and every slot takes the old path, so the result is the old header and
					// bodies.
					if (top < 0) top = i;
					bytes.write(newRecords[i].getBytes());
				}
			}
			// 2.本体を書き込む。上位は新しいデータのコピー。
			for (int i=0; i < newRecords.length; ++i) {
				// As in the header, a slot whose new length is zero (every slot before top, and
				// any later empty one) takes the old bytes; the others take the new bytes.
				int oldLength = Integer.parseInt(oldRecords[i]);
				if (i < top || Integer.parseInt(newRecords[i]) <= 0) {
					// 古いデータ
					if (oldLength > 0) bytes.write(oldData, oldPos, oldLength);
				}
				else {
					int length = Integer.parseInt(newRecords[i]);
					if (length > 0) bytes.write(newData, newPos, length);
					// newPos moves only when new bytes are copied; zero-length new slots would add
					// nothing anyway.
					newPos += length;
				}
				// oldPos advances over every slot, so an old slot after a new one is read at its
				// own offset.
				oldPos += oldLength;
			}
		}
		finally {
			bytes.close();
		}
		return bytes.toByteArray();
	}

	// 板一覧取得
	public final void fetchBoard(boolean barrier) throws Exception {
		// With barrier true the caller blocks in join until the download thread ends. This screen
		// is passed both as the owner that receives the board list and as the display.
		String url = W2Ch.getServerUrl() + "board" + "?utn=" + W2Ch.getTerminalId();
		DownloadTask loader = new OwnerInfoLoader(this,this,url,null);
		loader.start();
		if (barrier) {
			loader.join();
		}
	}

	// DATファイル取得URLの構築。
	public static String buildDatUrl(String path, int start, int finish, int last, int maxResNo, String feedDate) {
		// Only path is URL-encoded; feedDate is appended as given and left out when null. For
		// example, start 1, finish 50, last 0 and maxResNo 1000 give
		// ...&start=1&finish=50&last=0&maxresno=1000.
		String url = W2Ch.getServerUrl() + "dat" + "?url=";
		url += URLEncoder.encode(path);
		url += "&start=" + start + "&finish=" + finish +
			"&last=" + last + "&maxresno=" + maxResNo;
		if (feedDate != null) url += "&fd=" + feedDate;
		return url;

	}

	protected static String[] findBoardByHost(String host) {
		W2Ch app = W2Ch.getInstance();
		String boards[][] = app.getBoards();
		String info[] = null;
		for (int i=0; i < boards.length; ++i) {
			// Substring match on column 1: the first board whose entry contains host wins, and
			// null means no match.
			if (boards[i][1].indexOf(host) >= 0) {
				info = boards[i];
				break;
			}
		}
		return info;

	}

	protected static boolean isBoardUrl(String path) {
		W2Ch app = W2Ch.getInstance();
		boolean ret = false;
		// be.2ch.net のページは対象外
		if(path.indexOf("//be.2ch.net/test/p.php") >= 0) return false;
		// The host is the text between "://" and the next slash, and it counts if any board's
		// column 1 contains it.
		if (path.indexOf("/read.cgi/") >= 0) {
			int pos = path.indexOf("://");
			if (pos >= 0) {
				int hostEnd = path.indexOf('/',pos+3);
				String host = path.substring(pos+3, hostEnd);
				String boards[][] = app.getBoards();
				for (int i=0; i < boards.length; ++i) {
					if (boards[i][1].indexOf(host) >= 0) {
						ret = true;
						break;
					}
				}
			}
		}
		// c-others.2ch.net は常に対象
		if(path.indexOf("http://c-others.2ch.net") == 0) return true;
		// The c-others prefix check above returns true before this, even for URLs without
		// /read.cgi/.
		return ret;
	}

	protected final void openSearch() {
		W2Ch.showScreen(new SearchScreen(this));

	}

	///////////////////
	public void onSearch(String word, boolean forward, boolean showList) {
	}

	///////////////////////////////////////////////////////////////////////
	// URLロード開始
	public final void showBrowser(String url) {
		BrowserScreen browser = new BrowserScreen(this);
		W2Ch.showScreen(browser);
		browser.openUrl(url,null);
	}

	public final void showMemory() {
		try {
		// The collection runs first so the heap figure reflects memory freed by it; 204800 free
		// bytes shows as "(200KB)".
		System.gc();
		FileExistsCheck cache = ServiceLocator.getMainCache();
		long spFree = cache.getFreeSpace();
		long free = Runtime.getRuntime().freeMemory();
		MessageScreen message = new MessageScreen("Heap Free:" + free +
																							"(" + (free/1024) + "KB)\n" +
																							"SP Free:" + spFree +
													 "(" + (spFree/1024) + "KB)", MessageScreen.OK);
		this.showMessageScreen(message);
		}
		catch (Exception ex) {
			this.showError(ex);
		}
	}

	// パレット設定
	protected final void applyColors(String link) {
		// The newline is added before the first 6 characters are dropped, and the rest is parsed
		// as one row. That row needs at least 24 numeric fields, read as 8 red, green, blue
		// triples.
		String text = link + "\n";
		byte data[] = text.substring(6).getBytes();
		String colors[][] = ResponseParser.parse(data);
		for (int i=0; i < 8; ++i) {
			int red = Integer.parseInt(colors[0][i*3]);
			int green = Integer.parseInt(colors[0][i*3+1]);
			int blue = Integer.parseInt(colors[0][i*3+2]);
			// A triple with any value outside 0 to 255 is skipped, so that palette entry keeps its
			// previous colour.
			if (red >= 0 && red <= 255 && green >= 0 && green <= 255 &&
					blue >= 0 && blue <= 255) {
				Display.setPalette(i, red, green, blue);
			}
		}
		this.applyPalette(Display.getPalette());
		this.showMessageScreen(new SaveConfirm(this));
	}

	public static void openBoard(DatScreen screen, String category, String board[], String keyword) {
		// The list screen is shown before its first page loads.
		ThreadListScreen list = new ThreadListScreen(screen, category, board, keyword, -1);
		W2Ch.showScreen(list);
		list.loadThreadPage(true,null);
	}

	protected final void openSettings() {
		SettingsScreen settings = new SettingsScreen(this);
		W2Ch.showScreen(settings);
	}

	// 板一覧受信
	static void onBoardListReceived(DatScreen owner, byte data[]) {
		W2Ch app = W2Ch.getInstance();
		try {
			app.receiveBoardList(data);
		}
		finally {

			// The status is cleared in finally, so it goes away even when receiveBoardList throws.
			owner.clearStatus();
		}
	}

	// ibisBrowser を選ばせて、その ID を保存する
	static void selectIbisBrowser(DatScreen owner) {
		try {
			// A null store means nothing was chosen, and nothing is saved; a read or parse failure
			// is reported through showError.
			ApplicationStore store = ApplicationStore.selectEntry();
			Logger reader = (store == null) ? null : new Logger(store);
			if (reader != null) {
				W2Ch.saveIbisId(Integer.parseInt(reader.read()));
			}
		}
		catch (Exception ex) {
			owner.showError(ex);
		}
	}
	///////////////////////////////////////////////////////////////////////
	// 表示設定 (W2Ch.saveConfig/applyConfig の設定行、SettingsScreen)
	public static String[] getFontSizeOptions() {
		return DatScreen.fontSizeOptions;
	}

	public static int getFontSize() {
		return DatScreen.fontSize;
	}

	public static void setFontSize(int size) {
		DatScreen.fontSize = size;
		// size indexes Display.fontSizes, and the shared font changes at once for every screen;
		// fontSizeOptions lists four sizes.
		Display.font = Font.getFont(Display.fontSizes[size]);
	}

	public static int getColumns() {
		return DatScreen.columns;
	}

	public static void setColumns(int value) {
		DatScreen.columns = value;
	}

	public static int getRows() {
		return DatScreen.rows;
	}

	public static void setRows(int value) {
		DatScreen.rows = value;
	}

	public static int getScreenMode() {
		return DatScreen.screenMode;
	}

	public static void setScreenMode(int mode) {
		DatScreen.screenMode = mode;
	}

	// AA処理ﾓｰﾄﾞ "0":手動 "1":自動
	public static String getAaMode() {
		return DatScreen.aaMode;
	}

	public static void setAaMode(String mode) {
		DatScreen.aaMode = mode;
	}

	public static int getSpacing() {
		return DatScreen.spacing;
	}

	public static void setSpacing(int value) {
		DatScreen.spacing = value;
	}

	public static int getSortMode() {
		return DatScreen.sortMode;
	}

	public static void setSortMode(int mode) {
		DatScreen.sortMode = mode;
	}

	public static boolean isCompact() {
		return DatScreen.compact;
	}

	public static void setCompact(boolean value) {
		DatScreen.compact = value;
	}

	// 表示形式 (ThreadView.changeDisplayStyle)
	public static int getStyle() {
		return DatScreen.style;
	}

	public static void setStyle(int value) {
		DatScreen.style = value;
	}

	public static int getMarginX() {
		return DatScreen.marginX;
	}

	public static void setMarginX(int value) {
		DatScreen.marginX = value;
	}

	// 通知サービス
	public static boolean isNotifyEnabled() {
		return DatScreen.notifyEnabled;
	}

	public static void setNotifyEnabled(boolean value) {
		DatScreen.notifyEnabled = value;
	}

	public static int defaultViewMode() {
		return DatScreen.viewMode;
	}

	public static void setDefaultViewMode(int mode) {
		DatScreen.viewMode = mode;
	}

	public static boolean isOptionKeyEnabled() {
		return DatScreen.optionKeyEnabled;
	}

	public static void setOptionKeyEnabled(boolean value) {
		DatScreen.optionKeyEnabled = value;
	}

	public static int getPointerSource() {
		return DatScreen.pointerSource;
	}

	public static void setPointerSource(int value) {
		DatScreen.pointerSource = value;
	}

	public static void setTouchPanelMode(int mode) {
		DatScreen.touchPanelMode = mode;
	}

	public static int getScreenRotation() {
		return DatScreen.screenRotation;
	}

	public static void setScreenRotation(int value) {
		DatScreen.screenRotation = value;
	}

	public static boolean isScreenLinkEnabled() {
		return DatScreen.screenLinkEnabled;
	}

	public static void setScreenLinkEnabled(boolean value) {
		DatScreen.screenLinkEnabled = value;
	}

	public static int getSoftLabelMode() {
		return DatScreen.softLabelMode;
	}

	public static void setSoftLabelMode(int value) {
		DatScreen.softLabelMode = value;
	}

	// 画面の向きを変えたら、開いている画面の表示位置を組み直す
	public static void setOrientation(int turn) {
		// Cached rows are dropped so each open ThreadScreen2 lays out again at its next draw;
		// every element is cast to DatScreen.
		DatScreen.orientation = turn;
		Vector screens = ThreadScreen2.getInstances();
		for (int i=0; i < screens.size(); ++i) {
			((DatScreen)screens.elementAt(i)).getTextView().clearRows();
		}
	}

	// 設定変更後、開いている画面の配置を捨てて描き直す
	public static void reloadAll() {
		Vector screens = ThreadScreen2.getInstances();
		for (int i=0; i < screens.size(); ++i) {
			DatScreen screen = (DatScreen)screens.elementAt(i);
			// The cache is cleared and the labels are updated before refreshView, so the redraw
			// uses the new settings and labels.
			screen.clearCache();
			screen.updateSoftLabels();
			screen.refreshView();
		}
	}

	// 起動の終わり: 読み込んだ配色を表示中の画面に当て、描き直す
	public static void startUp() {
		// Only a current screen that is this package's Display gets the palette; finishStart later
		// redraws it.
		Object current = com.nttdocomo.ui.Display.getCurrent();
		if (current instanceof Display) {
			((Display)current).applyPalette(Display.getPalette());
		}
	}

	public static void finishStart() {
		Object current = com.nttdocomo.ui.Display.getCurrent();
		if (current instanceof Display) {
			((Display)current).refreshView();
		}
	}

	/**
	 * Labels for the fontSize index used by setFontSize.
	 */
	private static final String fontSizeOptions[] = {"小","中","大","特大"};
	private static int fontSize = 0;
	private static int columns = 0;
	private static int rows = 0;
	private static int screenMode = 0;
	private static String aaMode = "1";
	private static int spacing = 0;
	private static int sortMode = 0;
	private static boolean compact = false;
	private static int style = 0;
	private static int marginX = 0;
	private static boolean notifyEnabled = false;
	private static int viewMode = 0;
	private static boolean optionKeyEnabled = false;
	private static int pointerSource = 0;
	private static int screenRotation = 0;
	private static int orientation = 0;
	private static boolean screenLinkEnabled = false;
	/**
	 * 1 shows plain labels, 0 hides them and 2 shows storage use on SOFT_KEY_1.
	 */
	private static int softLabelMode = 1;

	/**
	 * Set by showMenuPopup when the rotate label replaces MENU, and read by hideMenu.
	 */
	private boolean hasRotateLabel;
	/**
	 * Screen that goBack returns to; the constructor stores it as given.
	 */
	private DatScreen parent;
	/**
	 * Decides whether getMenuItems returns the menu, whether MENU is shown and whether the menu
	 * key opens the popup.
	 */
	private boolean menuEnabled;
	private W2Ch app;
	/**
	 * Shared by all screens that have the menu enabled, unless a subclass overrides getMenuItems.
	 */
	private static String menuItems[] = {
		"1:先頭","2:","3:","4:","5:ﾘﾛｰﾄﾞ","6:",
		"7:画面切替","8:","9:最後","0:","*:情報表示","#:"
	};
};
