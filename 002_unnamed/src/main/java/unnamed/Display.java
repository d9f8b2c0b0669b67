package unnamed;

import com.nttdocomo.system.ImageStore;
import com.nttdocomo.system.InterruptedOperationException;
import com.nttdocomo.system.MovieStore;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaMovie;
import com.nttdocomo.ui.VisualPresenter;

import java.io.ByteArrayOutputStream;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// 画面の基底。
// 内容はレコード(文字列)の並び。レコードの中の \1NNNN値\20表示名\2 がリンク・入力欄・選択肢・
// ﾁｪｯｸ項目・ﾎﾞﾀﾝ(ItemBuilder)、\023 で始まる行はﾎﾞﾀﾝ行(中央寄せ)。
// 上下キーで項目間のフォーカス移動とスクロール、決定で項目を実行し、画面のフックを呼ぶ:
//   onKeyPressed(種別,キー) 先に処理したら true / onKeyEvent(種別,キー) 全キー /
//   onItemSelected(番号,値) リンク・ﾎﾞﾀﾝ・ﾁｪｯｸ / onSelectionChanged(番号,値) 選択肢・入力欄の変更 /
//   onMenuSelected(項目) メニュー選択。
public abstract class Display extends Canvas {
	// 配色(前景1,前景2,背景1,背景2,POPUP背景,名前,ﾌｫｰｶｽ時前景,ﾌｫｰｶｽ時背景)
	private static int[][] palette = {
		{0, 0, 0}, {0, 0, 255}, {255, 255, 255}, {220, 240, 220},
		{240, 220, 220}, {220, 0, 220}, {255, 255, 255}, {0, 0, 192}
	};
	private static int lineCount = 1;
	private static int lineSpacing = 0;
	static int touchPanelMode = 0;
	private static int startDelay = 500;
	private static int intervalDelay = 50;
	private static boolean autoScrolling = true;
	// ﾌｫﾝﾄｻｲｽﾞ(小,中,大,特大)ごとの端末のフォント。DatScreen.setFontSize で替わる
	static final int[] fontSizes = {Font.SIZE_TINY, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
	static Font font = Font.getFont(fontSizes[0]);

	// 内容
	private String[] records = new String[0];
	private boolean[] hidden;
	private Vector recordItems;
	private Object[][] images;
	Vector rows;
	private int[] rowRecord;
	private Font rowFont;
	private Vector focusables = new Vector();
	private ListItem focused;
	private int pendingFocus = -1;
	int pendingLink = -1;
	int top;
	int recordIndex;
	boolean locked;
	private final ScrollState scrollState = new ScrollState(this);
	private final ScrollState2 textView = new ScrollState2(this);

	// タブ、ポップアップ、ステータス、メッセージ
	private String[] tabLabels;
	private int tab;
	private String popupTitle;
	private String[] popupItems;
	private int popupIndex;
	private MediaItem popupChoice;
	private String[] status;
	private MessageScreen message;
	private int messageButton;
	private ListItem inputItem;

	// 通信、キー
	private HttpFetchThread task;
	private boolean cancelled;
	private boolean connected;
	private int keyState;
	private int heldKey = -1;

	///////////////////////////////////////////////////////////////////////
	// 画面の大きさ、配色、設定
	public static int getWidth() {
		return com.nttdocomo.ui.Display.getWidth();
	}

	public static int getHeight() {
		return com.nttdocomo.ui.Display.getHeight();
	}

	public static int[][] getPalette() {
		return palette;
	}

	public static void setPalette(int index, int red, int green, int blue) {
		palette[index] = new int[] {red, green, blue};
	}

	public static int getColor(int index) {
		return Graphics.getColorOfRGB(palette[index][0], palette[index][1], palette[index][2]);
	}

	// 配色をこの画面に当てる
	public void applyPalette(int[][] colors) {
		palette = colors;
		this.setBackground(Display.getColor(2));
		this.refreshView();
	}

	// ｽｸﾛｰﾙ行数
	public static int getLineCount() {
		return lineCount;
	}

	public static void setLineCount(int count) {
		lineCount = count;
	}

	// ﾀｯﾁﾊﾟﾈﾙ
	public static int getTouchPanelMode() {
		return touchPanelMode;
	}

	// 行間
	public static int getLineSpacing() {
		return lineSpacing;
	}

	public static void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	// ｷｰﾘﾋﾟｰﾄ開始(ms)
	public static int getStartDelay() {
		return startDelay;
	}

	public static void setStartDelay(int delay) {
		startDelay = delay;
	}

	// ｷｰﾘﾋﾟｰﾄ間隔(ms)
	public static int getIntervalDelay() {
		return intervalDelay;
	}

	public static void setIntervalDelay(int delay) {
		intervalDelay = delay;
	}

	// 左右キー(レコード切替)のリピートは開始を半分、間隔を倍にする
	static int getFastDelay() {
		return startDelay / 2;
	}

	static int getNormalDelay() {
		return intervalDelay * 2;
	}

	static int getSlowDelay() {
		return intervalDelay * 4;
	}

	public int getItemHeight() {
		return font.getHeight() + lineSpacing + 2;
	}

	// 画面に入る行数
	public static int getListHeight() {
		return getHeight() / (font.getHeight() + lineSpacing + 2) - 1;
	}

	public int getMenuWidth(String[] items) {
		int width = 0;
		for (int i = 0; i < items.length; ++i) {
			width = Math.max(width, font.stringWidth(items[i]));
		}
		return width + 8;
	}

	private static int columns() {
		return (getWidth() - 4) / (font.getHeight() / 2);
	}

	private static int widthOf(String s) {
		return font.stringWidth(s) / (font.getHeight() / 2);
	}

	///////////////////////////////////////////////////////////////////////
	// 内容
	// 画面の初期化。内容、フォーカス、ポップアップを消す
	protected void initComponents() {
		this.records = new String[0];
		this.hidden = null;
		this.recordItems = null;
		this.images = null;
		this.rows = null;
		this.focused = null;
		this.top = 0;
		this.recordIndex = 0;
		this.popupItems = null;
		this.status = null;
		this.message = null;
	}

	// マークアップを1行1レコードで表示する
	public void setText(String text) {
		if (text == null) text = "";
		Vector lines = new Vector();
		int pos = 0;
		int next;
		int from = 0;
		while ((next = text.indexOf('\n', from)) >= 0) {
			// リンクの中の改行ではレコードを分けない
			int open = text.lastIndexOf(1, next);
			from = next + 1;
			if (open >= pos && text.lastIndexOf(2, next) < open && text.indexOf(2, next) >= 0) continue;
			lines.addElement(text.substring(pos, next));
			pos = from;
		}
		if (pos < text.length()) lines.addElement(text.substring(pos));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		this.showLines(result, null);
	}

	// レコードを表示する。hidden[i] が true のレコードは出さない。
	// レコード表示(setLocked)では現在のレコードとその中の位置を保ち、レコードが隠れたら最初に出るレコードへ移る。
	// それ以外は先頭から表示し、フォーカスは同じ番号の項目(setPosition で指定があればその項目)に置く。
	// ScrollState2 でレコードとリンクを指定してあればそのリンクに置く
	public void showLines(String[] lines, boolean[] hidden) {
		int position = this.locked && this.rows != null ? Math.max(0, this.top - this.firstRowOf(this.recordIndex)) : 0;
		int keep = this.pendingFocus;
		int link = this.pendingLink;
		this.pendingLink = -1;
		if (this.focused != null && keep < 0) keep = this.focused.id;
		this.records = lines;
		this.hidden = hidden;
		this.images = null;
		this.recordItems = null;
		this.rows = null;
		this.focused = null;
		this.pendingFocus = -1;
		this.layout();
		this.top = 0;
		if (this.locked) {
			if (this.recordIndex >= lines.length || (hidden != null && this.recordIndex < hidden.length && hidden[this.recordIndex])) {
				this.recordIndex = this.rows.size() > 0 ? this.rowRecord[0] : 0;
			}
			this.top = Math.min(this.firstRowOf(this.recordIndex) + position, Math.max(0, this.rows.size() - 1));
			this.focusOnScreen();
		}
		else if (keep >= 0 && this.findItem(keep) != null) {
			this.focusField(keep);
		}
		else if (link >= 0 && link < this.getLinks(this.recordIndex).size()) {
			// 内容の設定前に ScrollState2 で指定したレコードとリンク
			this.setFocusedItem((ListItem)this.getLinks(this.recordIndex).elementAt(link));
		}
		else {
			this.recordIndex = 0;
			this.focusFirstVisible();
		}
		this.refreshView();
	}

	// 画像を表示する(records[0][0] が Image)
	public void setRecords(Object[][] records) {
		this.showLines(new String[0], null);
		this.images = records;
		// 並べた画像の大きさ(幅は1段目、高さは1列目の和)
		this.scrollState.contentWidth = 0;
		this.scrollState.contentHeight = 0;
		for (int i = 0; i < records.length; ++i) {
			if (records[i][0] instanceof Image) this.scrollState.contentHeight += ((Image)records[i][0]).getHeight();
		}
		for (int k = 0; k < records[0].length; ++k) {
			if (records[0][k] instanceof Image) this.scrollState.contentWidth += ((Image)records[0][k]).getWidth();
		}
		this.refreshView();
	}

	public Image decodeImage(byte[] data) {
		return Image.createImage(data);
	}

	// 組んだ表示行と解析済みのレコードを捨てる(メモリ解放)
	public void clearCache() {
		this.rows = null;
		this.recordItems = null;
	}

	public String[] getDisplayLines() {
		return this.records;
	}

	public boolean[] getHiddenFlags() {
		return this.hidden;
	}

	public ScrollState getScrollState() {
		return this.scrollState;
	}

	public ScrollState2 getTextView() {
		return this.textView;
	}

	// レコードごとの ListItem[]
	final Vector getRecordItems() {
		if (this.recordItems == null) {
			this.recordItems = new Vector();
			for (int i = 0; i < this.records.length; ++i) {
				this.recordItems.addElement(parse(this.records[i], i));
			}
		}
		return this.recordItems;
	}

	// 全項目(番号のあるもの)
	final Vector getItems() {
		Vector items = new Vector();
		Vector all = this.getRecordItems();
		for (int r = 0; r < all.size(); ++r) {
			ListItem[] record = (ListItem[])all.elementAt(r);
			for (int i = 0; i < record.length; ++i) {
				if (record[i].isFocusable()) items.addElement(record[i]);
			}
		}
		return items;
	}

	final ListItem findItem(int id) {
		Vector items = this.getItems();
		for (int i = 0; i < items.size(); ++i) {
			ListItem item = (ListItem)items.elementAt(i);
			if (item.id == id) return item;
		}
		return null;
	}

	final Vector getLinks(int record) {
		Vector links = new Vector();
		Vector all = this.getRecordItems();
		if (record >= 0 && record < all.size()) {
			ListItem[] items = (ListItem[])all.elementAt(record);
			for (int i = 0; i < items.length; ++i) {
				if (items[i].isFocusable()) links.addElement(items[i]);
			}
		}
		return links;
	}

	final Vector layoutRows() {
		this.layout();
		return this.rows;
	}

	// レコードの表示行の文字列
	final Vector getRecordText(int record) {
		this.layout();
		Vector text = new Vector();
		for (int r = 0; r < this.rows.size(); ++r) {
			if (this.rowRecord[r] == record) text.addElement(this.rowText(r, false));
		}
		return text;
	}

	// レコードの最初の表示行。レコードが隠れていれば次に出るレコードの行
	final int firstRowOf(int record) {
		this.layout();
		for (int r = 0; r < this.rows.size(); ++r) {
			if (this.rowRecord[r] >= record) return r;
		}
		return this.rows.size();
	}

	// 1レコードを項目に分ける
	static ListItem[] parse(String s, int record) {
		Vector items = new Vector();
		StringBuffer text = new StringBuffer();
		int links = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int sep = c == 1 ? s.indexOf(0x10, i + 1) : -1;
			int end = sep >= 0 ? s.indexOf(2, sep + 1) : -1;
			if (end >= 0 && sep >= i + 5) {
				addText(items, text, record);
				// 見出しの末尾の改行(FEED リンク)はリンクの後の改行
				boolean br = s.charAt(end - 1) == '\n';
				ListItem item = ItemBuilder.create(Integer.parseInt(s.substring(i + 1, i + 5)), s.substring(i + 5, sep), s.substring(sep + 1, br ? end - 1 : end));
				item.record = record;
				item.linkIndex = links++;
				items.addElement(item);
				if (br) items.addElement(new ListItem(ListItem.NEWLINE, "", ""));
				i = end + 1;
				continue;
			}
			if (c == 2 || c == '\n') {
				// \2 で閉じた文字列は独立した項目(色見本など)
				addText(items, text, record);
				if (c == '\n') items.addElement(new ListItem(ListItem.NEWLINE, "", ""));
			}
			else if (c != 1 && c != 5 && c != 6 && c != 7) {
				text.append(c);
			}
			++i;
		}
		addText(items, text, record);
		ListItem[] result = new ListItem[items.size()];
		items.copyInto(result);
		return result;
	}

	private static void addText(Vector items, StringBuffer text, int record) {
		if (text.length() > 0) {
			ListItem item = new ListItem(ListItem.TEXT, text.toString(), text.toString());
			item.record = record;
			items.addElement(item);
			text.setLength(0);
		}
	}

	// 表示行を組む。項目は行をまたがず、文字列は画面幅で折り返す。ﾌｫﾝﾄｻｲｽﾞが替わっていれば組み直す
	private void layout() {
		if (this.rows != null && this.rowFont == font) return;
		this.rowFont = font;
		Vector rows = new Vector();
		Vector rowRecords = new Vector();
		this.focusables = new Vector();
		int columns = columns();
		Vector all = this.getRecordItems();
		for (int r = 0; r < all.size(); ++r) {
			if (this.hidden != null && r < this.hidden.length && this.hidden[r]) continue;
			ListItem[] items = (ListItem[])all.elementAt(r);
			Vector row = new Vector();
			int width = 0;
			int first = rows.size();
			// 先頭が \u0007 のレコード (AA) は折り返さない
			boolean aa = this.records[r].length() > 0 && this.records[r].charAt(0) == 7;
			for (int i = 0; i < items.length; ++i) {
				ListItem item = items[i];
				if (item.type == ListItem.NEWLINE) {
					endRow(rows, rowRecords, row, r);
					row = new Vector();
					width = 0;
					continue;
				}
				if (item.type == ListItem.TEXT) {
					String rest = item.value;
					while (!aa && widthOf(rest) > columns - width) {
						int n = 0;
						while (n < rest.length() && widthOf(rest.substring(0, n + 1)) <= columns - width) ++n;
						if (n == 0 && width == 0) n = 1;
						if (n > 0) row.addElement(new ListItem(ListItem.TEXT, rest.substring(0, n), ""));
						endRow(rows, rowRecords, row, r);
						row = new Vector();
						width = 0;
						rest = rest.substring(n);
					}
					if (rest.length() > 0) {
						row.addElement(rest == item.value ? item : new ListItem(ListItem.TEXT, rest, ""));
						width += widthOf(rest);
					}
					continue;
				}
				int w = widthOf(item.render()) + 1;
				if (!aa && width > 0 && width + w > columns) {
					endRow(rows, rowRecords, row, r);
					row = new Vector();
					width = 0;
				}
				row.addElement(item);
				width += w;
				this.focusables.addElement(item);
			}
			if (row.size() > 0 || rows.size() == first) endRow(rows, rowRecords, row, r);
		}
		this.rowRecord = new int[rowRecords.size()];
		for (int i = 0; i < this.rowRecord.length; ++i) {
			this.rowRecord[i] = ((Integer)rowRecords.elementAt(i)).intValue();
		}
		this.rows = rows;
	}

	private static void endRow(Vector rows, Vector rowRecords, Vector row, int record) {
		ListItem[] items = new ListItem[row.size()];
		row.copyInto(items);
		rows.addElement(items);
		rowRecords.addElement(new Integer(record));
	}

	// 表示行の文字列。withFocus ならフォーカスのある項目に▶を付け、でなければリンクは表示名だけ
	private String rowText(int r, boolean withFocus) {
		ListItem[] items = (ListItem[])this.rows.elementAt(r);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; ++i) {
			if (withFocus && items[i] == this.focused) sb.append('▶');
			sb.append(!withFocus && items[i].type == ListItem.LINK ? items[i].getLabel() : items[i].render());
		}
		String text = sb.toString();
		if (text.length() > 0 && text.charAt(0) == '\023') {
			text = text.substring(1);
			int pad = (columns() - widthOf(text)) / 2;
			for (int i = 0; i < pad; ++i) text = " " + text;
		}
		return text;
	}

	// レコードの一番広い表示行の右端(ドット)
	final int recordWidth(int record) {
		this.layout();
		int width = 0;
		for (int r = 0; r < this.rows.size(); ++r) {
			if (this.rowRecord[r] == record) width = Math.max(width, 2 + font.stringWidth(this.rowText(r, true)));
		}
		return width;
	}

	final int getCurrentRow() {
		int row = this.rowOf(this.focused);
		return row < 0 ? -1 : row - this.top;
	}

	private int rowOf(ListItem item) {
		this.layout();
		for (int r = 0; r < this.rows.size() && item != null; ++r) {
			ListItem[] items = (ListItem[])this.rows.elementAt(r);
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == item) return r;
			}
		}
		return -1;
	}

	///////////////////////////////////////////////////////////////////////
	// 描画
	public void paint(Graphics g) {
		this.layout();
		int h = this.getItemHeight();
		int width = getWidth();
		int height = getHeight();
		g.lock();
		g.setFont(font);
		g.setColor(Display.getColor(2));
		g.fillRect(0, 0, width, height);
		g.setColor(Display.getColor(0));
		int y = 0;
		if (this.tabLabels != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.tabLabels.length; ++i) {
				sb.append(i == this.tab ? "【" + this.tabLabels[i] + "】" : " " + this.tabLabels[i] + " ");
			}
			g.drawString(sb.toString(), 2, y + font.getAscent());
			y += h;
		}
		// 画像は images[段][列] の順に並べる(拡大の 2×2)
		for (int i = 0, iy = y - this.scrollState.scrollY; this.images != null && i < this.images.length; ++i) {
			int ix = -this.scrollState.scrollX;
			int rowHeight = 0;
			for (int k = 0; k < this.images[i].length; ++k) {
				if (!(this.images[i][k] instanceof Image)) continue;
				Image image = (Image)this.images[i][k];
				g.drawImage(image, ix, iy);
				ix += image.getWidth();
				rowHeight = Math.max(rowHeight, image.getHeight());
			}
			iy += rowHeight;
		}
		for (int r = this.top; r < this.rows.size() && y + h <= height; ++r) {
			// 現在のレコードは横の表示位置から描く。左端にかかる文字からは描かない
			String text = this.rowText(r, true);
			int x = 2 - (this.rowRecord[r] == this.recordIndex ? this.textView.getOffset() : 0);
			int n = 0;
			while (n < text.length() && x + font.stringWidth(text.substring(0, n)) < 0) ++n;
			if (n < text.length()) g.drawString(text.substring(n), x + font.stringWidth(text.substring(0, n)), y + font.getAscent());
			y += h;
		}
		if (this.status != null) {
			this.drawBox(g, null, this.status, -1);
		}
		if (this.popupItems != null) {
			this.drawBox(g, this.popupTitle, this.popupItems, this.popupIndex);
		}
		if (this.message != null) {
			int[] buttons = this.message.getButtons();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buttons.length; ++i) {
				String label = MessageScreen.labelOf(buttons[i]);
				sb.append(i == this.messageButton ? "▶[" + label + "]" : " [" + label + "]");
			}
			String[] lines = split(this.message.getText() + "\n" + sb);
			this.drawBox(g, null, lines, -1);
		}
		g.unlock(true);
	}

	// 画面下寄せの枠。selected の行に▶を付ける
	private void drawBox(Graphics g, String title, String[] lines, int selected) {
		int h = this.getItemHeight();
		int count = lines.length + (title != null ? 1 : 0);
		int y = Math.max(0, getHeight() - count * h - 2);
		g.setColor(Display.getColor(4));
		g.fillRect(0, y, getWidth(), count * h + 2);
		g.setColor(Display.getColor(0));
		y += font.getAscent();
		if (title != null) {
			g.drawString("〔" + title + "〕", 4, y);
			y += h;
		}
		for (int i = 0; i < lines.length; ++i) {
			g.drawString((i == selected ? "▶" : "  ") + lines[i], 4, y);
			y += h;
		}
	}

	private static String[] split(String text) {
		Vector lines = new Vector();
		int pos = 0;
		int next;
		while ((next = text.indexOf('\n', pos)) >= 0) {
			lines.addElement(text.substring(pos, next));
			pos = next + 1;
		}
		lines.addElement(text.substring(pos));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// 描き直す
	public void refreshView() {
		this.paint(this.getGraphics());
	}

	///////////////////////////////////////////////////////////////////////
	// フォーカス
	final ListItem getFocusedItem() {
		return this.focused;
	}

	final void setFocusedItem(ListItem item) {
		this.layout();
		this.focused = item;
		if (item != null) {
			this.recordIndex = item.record;
			this.showRow(this.rowOf(item));
		}
	}

	// 表示行が画面に入るようにする
	private void showRow(int row) {
		if (row < 0) return;
		int visible = Math.max(1, getListHeight() - (this.tabLabels != null ? 1 : 0));
		if (row < this.top) this.top = row;
		if (row >= this.top + visible) this.top = row - visible + 1;
	}

	final void focusIndex(int index) {
		this.layout();
		this.setFocusedItem(index >= 0 && index < this.focusables.size() ? (ListItem)this.focusables.elementAt(index) : null);
	}

	private void focusFirstVisible() {
		this.layout();
		for (int i = 0; i < this.focusables.size(); ++i) {
			ListItem item = (ListItem)this.focusables.elementAt(i);
			if (item.enabled && this.rowOf(item) >= this.top) {
				this.focused = item;
				this.recordIndex = item.record;
				return;
			}
		}
	}

	// 番号の項目にフォーカスを移す。内容の設定前なら設定時に移す
	public void focusField(int id) {
		ListItem item = this.findItem(id);
		if (item == null) {
			this.pendingFocus = id;
		}
		else {
			this.setFocusedItem(item);
		}
	}

	// フォーカスを次(1)/前(-1)の使える項目へ。移ったら true
	final boolean moveFocus(int step) {
		this.layout();
		int i = this.focusables.indexOf(this.focused);
		for (i += step; i >= 0 && i < this.focusables.size(); i += step) {
			ListItem item = (ListItem)this.focusables.elementAt(i);
			if (item.enabled) {
				this.setFocusedItem(item);
				return true;
			}
		}
		return false;
	}

	// 番号の項目にタップした(ポインタ)
	protected void onItemMoved(int target) {
		this.focusField(target);
	}

	///////////////////////////////////////////////////////////////////////
	// 入力欄、選択肢、ﾁｪｯｸ、ﾎﾞﾀﾝ
	// 入力欄の文字列、選択肢の選ばれた値、ﾁｪｯｸ項目ならそのグループでﾁｪｯｸされた項目の値、ﾘﾝｸの値。ﾎﾞﾀﾝは null
	public String getFieldValue(int id) {
		ListItem item = this.findItem(id);
		if (item != null && item.type == ListItem.CHECK) {
			Vector items = this.getItems();
			for (int i = 0; i < items.size(); ++i) {
				ListItem other = (ListItem)items.elementAt(i);
				if (other.type == ListItem.CHECK && other.group == item.group && other.checked) return other.value;
			}
		}
		return item == null || item.type == ListItem.CHECK || item.type == ListItem.BUTTON ? null : item.getText();
	}

	public void setFieldText(int id, String value) {
		ListItem item = this.findItem(id);
		if (item != null) {
			item.value = value;
			this.rows = null;
		}
	}

	public void setItemEnabled(int id, boolean enabled) {
		ListItem item = this.findItem(id);
		if (item != null) item.enabled = enabled;
	}

	public boolean isDisabled(int id) {
		ListItem item = this.findItem(id);
		return item != null && !item.enabled;
	}

	public void setAllDisabled(boolean disabled) {
		Vector items = this.getItems();
		for (int i = 0; i < items.size(); ++i) {
			((ListItem)items.elementAt(i)).enabled = !disabled;
		}
	}

	public void setItemChecked(int id, boolean checked) {
		ListItem item = this.findItem(id);
		if (item != null) this.check(item, checked);
	}

	public boolean isItemChecked(int id) {
		ListItem item = this.findItem(id);
		return item != null && item.checked;
	}

	// 同じグループの他の項目はﾁｪｯｸを外す
	private void check(ListItem item, boolean checked) {
		if (checked && item.group != 0) {
			Vector items = this.getItems();
			for (int i = 0; i < items.size(); ++i) {
				ListItem other = (ListItem)items.elementAt(i);
				if (other.type == ListItem.CHECK && other.group == item.group) other.checked = false;
			}
		}
		item.checked = checked;
	}

	// フォーカスのある項目を実行する
	private void activate() {
		ListItem item = this.focused;
		if (item == null || !item.enabled) return;
		if (item.type == ListItem.FIELD) {
			this.inputItem = item;
			this.imeOn(item.value, 0, item.mode);
		}
		else if (item instanceof MediaItem) {
			MediaItem choice = (MediaItem)item;
			this.popupChoice = choice;
			this.showPopup(choice.label, choice.labels, 0, 0, 0, 0, Math.max(0, choice.selectedIndex()));
		}
		else {
			if (item.type == ListItem.CHECK) this.check(item, !item.checked);
			this.onItemSelected(item.id, item.getText());
		}
	}

	// 入力ボックスの文字列。入力欄を編集中ならその値にする
	public void processIMEEvent(int type, String text) {
		super.processIMEEvent(type, text);
		ListItem item = this.inputItem;
		this.inputItem = null;
		if (type == Canvas.IME_COMMITTED && item != null) {
			if (item.maxLength >= 0 && text.length() > item.maxLength) text = text.substring(0, item.maxLength);
			item.value = text;
			this.rows = null;
			this.onSelectionChanged(item.id, text);
			this.refreshView();
		}
	}

	// 入力ボックスを開く。結果は processIMEEvent に来る
	public void openTextInput(String text, int mode) {
		this.inputItem = null;
		this.imeOn(text, 0, mode);
	}

	///////////////////////////////////////////////////////////////////////
	// タブ
	public void setTabLabels(String[] labels) {
		this.tabLabels = labels;
	}

	public String[] getTabLabels() {
		return this.tabLabels;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public int getTab() {
		return this.tab;
	}

	// タブが替わった。画面が内容を作り直す
	protected void reload() {
	}

	///////////////////////////////////////////////////////////////////////
	// ポップアップメニュー。選んだ項目は onMenuSelected へ
	public void showPopup(String title, String[] items, int x, int y, int width, int height, int selected) {
		this.popupTitle = title;
		this.popupItems = items;
		this.popupIndex = selected;
		this.refreshView();
	}

	public void showMenu(String[] items) {
		this.popupChoice = null;
		this.showPopup(null, items, 0, 0, this.getMenuWidth(items), items.length * this.getItemHeight(), 0);
	}

	public void hideMenu() {
		this.closePopup();
	}

	private void closePopup() {
		this.popupItems = null;
		this.popupChoice = null;
	}

	// "1:先頭" のような項目のキー。数字, *=10, #=11, それ以外は MENU2(24)
	public static int parseCommand(String item) {
		char c = item.length() > 0 ? item.charAt(0) : ' ';
		if (c >= '0' && c <= '9') return c - '0';
		if (c == '*') return 10;
		if (c == '#') return 11;
		return 24;
	}

	private void choose(int index) {
		String item = this.popupItems[index];
		MediaItem choice = this.popupChoice;
		this.closePopup();
		this.hideMenu();
		if (choice != null) {
			choice.value = choice.values[index];
			this.rows = null;
			this.onSelectionChanged(choice.id, choice.value);
		}
		else {
			this.onMenuSelected(item);
		}
	}

	private void popupKey(int key) {
		if (key == 17 && this.popupIndex > 0) --this.popupIndex;
		if (key == 19 && this.popupIndex < this.popupItems.length - 1) ++this.popupIndex;
		if (key == 20 && this.popupItems.length > 0) {
			this.choose(this.popupIndex);
			return;
		}
		if (key == 21 || key == 22 || key == 16 || key == 20) {
			this.closePopup();
			this.hideMenu();
			return;
		}
		if (key <= 11 && this.popupChoice == null) {
			for (int i = 0; i < this.popupItems.length; ++i) {
				if (parseCommand(this.popupItems[i]) == key) {
					this.choose(i);
					return;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// ステータス表示(通信中など)
	public void showStatus(String[] lines) {
		this.status = lines;
		this.refreshView();
	}

	public void clearStatus() {
		this.status = null;
		this.refreshView();
	}

	// 一行の案内をステータスに出す
	public void showHint(String text, int x, int y, int height, int row) {
		this.showStatus(new String[] {text});
	}

	///////////////////////////////////////////////////////////////////////
	// メッセージボックス
	public void showMessageScreen(MessageScreen screen) {
		this.message = screen;
		this.messageButton = 0;
		this.refreshView();
	}

	public void showError(Exception e) {
		e.printStackTrace();
		String text = e.getMessage();
		this.showMessageScreen(new MessageScreen(text == null ? e.toString() : text, MessageScreen.OK));
	}

	private void messageKey(int key) {
		int[] buttons = this.message.getButtons();
		if (key == 16 && this.messageButton > 0) --this.messageButton;
		if (key == 18 && this.messageButton < buttons.length - 1) ++this.messageButton;
		int pressed = -1;
		if (key == 20) pressed = buttons[this.messageButton];
		if (key == 21) pressed = buttons[0];
		if (key == 22) pressed = buttons[buttons.length - 1];
		if (pressed >= 0) {
			MessageScreen screen = this.message;
			this.message = null;
			screen.press(pressed);
		}
	}

	///////////////////////////////////////////////////////////////////////
	// キー
	public void processEvent(int type, int key) {
		super.processEvent(type, key);
		if (type == com.nttdocomo.ui.Display.KEY_RELEASED_EVENT) {
			this.keyState &= ~(1 << key);
			if (key == this.heldKey) this.heldKey = -1;
			this.onKeyEvent(type, key);
			return;
		}
		if (type != com.nttdocomo.ui.Display.KEY_PRESSED_EVENT) return;
		this.keyState |= 1 << key;
		if (this.task != null) {
			// 通信中は SOFT2 で中断するだけ
			if (key == 22) {
				this.cancelled = true;
				this.task.close();
			}
			return;
		}
		if (this.message != null) {
			this.messageKey(key);
		}
		else if (this.popupItems != null) {
			this.popupKey(key);
		}
		else {
			// onKeyPressed が取ったキーでも方向キーは動く (並び替え中の移動、縮小表示のスクロール)
			boolean taken = this.onKeyPressed(type, key);
			if (!taken) this.onKeyEvent(type, key);
			// 決定キーは項目を実行する (onKey は方向キーだけ)
			if (key == 20) {
				if (!taken) this.activate();
			}
			else if (key >= 16 && key <= 19) {
				this.onKey(key);
				this.startRepeat(key);
			}
		}
		this.refreshView();
	}

	public int getKeypadState() {
		return this.keyState;
	}

	// 方向キーと決定
	protected void onKey(int key) {
		if (key == 17) this.onPrev(false);
		if (key == 19) this.onNext(false);
		if (key == 16) this.keyPrev();
		if (key == 18) this.keyNext(false);
	}

	// 上キー
	protected void onPrev(boolean repeat) {
		this.step(-1);
	}

	// 下キー
	protected void onNext(boolean repeat) {
		this.step(1);
	}

	// 次(1)/前(-1)の使える項目が画面内かｽｸﾛｰﾙ1回分の内にあればフォーカスを移し、なければスクロール
	private void step(int direction) {
		this.layout();
		int visible = getListHeight() - (this.tabLabels != null ? 1 : 0);
		int index = this.focusables.indexOf(this.focused);
		if (index < 0 && direction < 0) index = this.focusables.size();
		for (int i = index + direction; i >= 0 && i < this.focusables.size(); i += direction) {
			ListItem item = (ListItem)this.focusables.elementAt(i);
			int row = this.rowOf(item);
			// フォーカスのないときは画面の反対側の項目を飛ばす
			if (!item.enabled || (this.focused == null && (direction > 0 ? row < this.top : row >= this.top + visible))) continue;
			if (direction > 0 ? row < this.top + visible + lineCount : row >= this.top - lineCount) {
				this.setFocusedItem(item);
				return;
			}
			break;
		}
		if (direction > 0) {
			this.scrollDown(false);
		}
		else {
			this.scrollUp(false);
		}
	}

	// 左右キー。タブがあればタブを替え、なければ前/次のレコードへ
	protected void keyPrev() {
		if (this.tabLabels != null) {
			this.switchTab(this.tab - 1);
		}
		else {
			this.movePrev();
		}
	}

	protected void keyNext(boolean loadNext) {
		if (this.tabLabels != null) {
			this.switchTab(this.tab + 1);
		}
		else {
			this.moveNext(loadNext);
		}
	}

	private void switchTab(int tab) {
		this.tab = (tab + this.tabLabels.length) % this.tabLabels.length;
		this.top = 0;
		this.focused = null;
		this.reload();
	}

	protected void scrollUp(boolean byRecord) {
		this.layout();
		this.top = byRecord ? this.firstRowOf(this.recordIndex - 1) : Math.max(0, this.top - lineCount);
		this.focusOnScreen();
	}

	protected void scrollDown(boolean byRecord) {
		this.layout();
		int visible = getListHeight() - (this.tabLabels != null ? 1 : 0);
		int last = Math.max(0, this.rows.size() - visible);
		this.top = Math.min(last, byRecord ? this.firstRowOf(this.recordIndex + 1) : this.top + lineCount);
		this.focusOnScreen();
	}

	// スクロールで画面から出たフォーカスを画面内の項目へ
	private void focusOnScreen() {
		int visible = getListHeight() - (this.tabLabels != null ? 1 : 0);
		int row = this.rowOf(this.focused);
		if (row < this.top || row >= this.top + visible) {
			this.focused = null;
			this.focusFirstVisible();
			if (this.focused != null && this.rowOf(this.focused) >= this.top + visible) this.focused = null;
		}
		// 現在のレコードはフォーカスのある項目のレコード、なければ画面先頭の行のレコード
		if (this.focused != null) this.recordIndex = this.focused.record;
		else if (this.top < this.rows.size()) this.recordIndex = this.rowRecord[this.top];
	}

	// 1頁送り/戻し
	protected void onSwipe(boolean next) {
		int visible = getListHeight() - (this.tabLabels != null ? 1 : 0);
		int saved = lineCount;
		lineCount = visible;
		if (next) this.scrollDown(false);
		else this.scrollUp(false);
		lineCount = saved;
	}

	// 現在のレコード
	protected int getIndex() {
		return this.recordIndex;
	}

	protected void selectIndex(int index) {
		this.layout();
		this.recordIndex = index;
		this.top = this.firstRowOf(index);
		this.textView.setOffset(0);
		Vector links = this.getLinks(index);
		this.focused = links.size() > 0 ? (ListItem)links.elementAt(0) : null;
		this.showRow(this.top);
	}

	protected void moveNext(boolean loadNext) {
		int next = this.recordIndex + 1;
		while (this.hidden != null && next < this.hidden.length && this.hidden[next]) ++next;
		if (next < this.records.length) this.selectIndex(next);
	}

	protected void movePrev() {
		int prev = this.recordIndex - 1;
		while (this.hidden != null && prev >= 0 && prev < this.hidden.length && this.hidden[prev]) --prev;
		if (prev >= 0) this.selectIndex(prev);
	}

	// 1キー: 先頭へ
	protected void goToTop() {
		this.top = 0;
		this.recordIndex = 0;
		this.focused = null;
		this.focusFirstVisible();
	}

	// 9キー: 最後へ
	protected void goToBottom(boolean toEnd) {
		this.layout();
		this.top = Math.max(0, this.rows.size() - getListHeight() + (this.tabLabels != null ? 1 : 0));
		this.focusOnScreen();
		if (this.rows.size() > 0) this.recordIndex = this.rowRecord[this.rows.size() - 1];
	}

	///////////////////////////////////////////////////////////////////////
	// キーリピート(AutoScrollThread)
	private void startRepeat(int key) {
		if (key != 20 && autoScrolling && startDelay > 0) {
			this.heldKey = key;
			new AutoScrollThread(this).start();
		}
	}

	static void setAutoScrolling(boolean enabled) {
		autoScrolling = enabled;
	}

	// 押し続けているキー。離されたら -1
	static int getHeldKey(Display display) {
		return display.heldKey;
	}

	// 左右キー(レコード切替)のリピートか
	final boolean isFastMode() {
		return this.heldKey == 16 || this.heldKey == 18;
	}

	// 0: 次へ、1: 前へ
	final int getDirection() {
		return this.heldKey == 16 || this.heldKey == 17 ? 1 : 0;
	}

	// リピートの1回分
	final synchronized void repeatKey(int key, boolean repeat) {
		if (key == 17) this.onPrev(repeat);
		if (key == 19) this.onNext(repeat);
		if (key == 16) this.keyPrev();
		if (key == 18) this.keyNext(false);
		this.refreshView();
	}

	///////////////////////////////////////////////////////////////////////
	// 通信(HttpFetchThread から)
	final void attach(HttpFetchThread task) {
		this.task = task;
		if (task != null) this.cancelled = false;
		// 取得が終われば接続も開いていない
		else this.connected = false;
	}

	final boolean isBusy() {
		return this.task != null;
	}

	// 接続が開いているか。setConnectionClosed(true) は接続を閉じた印
	final boolean isLoading() {
		return this.connected;
	}

	final void setConnectionClosed(boolean closed) {
		this.connected = !closed;
	}

	final boolean isCancelled() {
		return this.cancelled;
	}

	// 通信を中断する
	final void stopLoading() {
		if (this.task != null) {
			this.cancelled = true;
			this.task.close();
		}
	}

	void reportError(Exception e) {
		this.showError(e);
	}

	// 同期 POST。応答の本文を返す
	public byte[] postRequest(String url, byte[] body) {
		return new HttpFetchThread(this).getObject(url, body);
	}

	///////////////////////////////////////////////////////////////////////
	// メディア
	// 動画(3GP)を再生する。再生が終わると戻る
	public void playMedia(byte[] data) {
		MediaMovie movie = MediaManager.getMovie(data);
		movie.use();
		VisualPresenter presenter = new VisualPresenter();
		presenter.setResource(movie);
		presenter.play();
		movie.dispose();
	}

	// 動画の塊(null は飛ばす)をつないで端末のデータフォルダに保存する
	public void saveMovie(byte[][] blocks) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; blocks != null && i < blocks.length; ++i) {
				if (blocks[i] != null) bytes.write(blocks[i]);
			}
			MediaMovie movie = MediaManager.getMovie(bytes.toByteArray());
			movie.use();
			MovieStore.addEntry(movie);
			this.showMessageScreen(new MessageScreen("保存しました", MessageScreen.OK));
		}
		catch (Exception e) {
			this.showError(e);
		}
	}

	// 画像を端末のデータフォルダに保存する。保存したエントリの番号、保存しなかったら -1
	public static int saveImage(byte[] data) {
		try {
			MediaImage image = MediaManager.getImage(data);
			image.use();
			return ImageStore.addEntry(image);
		}
		catch (InterruptedOperationException e) {
			return -1;
		}
	}

	///////////////////////////////////////////////////////////////////////
	// ポインタ
	// 画面座標を内容の座標に
	protected int[] convertPoint(int x, int y) {
		return new int[] {x, y + this.top * this.getItemHeight()};
	}

	// ドラッグ先の項目にフォーカスを移す
	protected void scrollToPoint(int x, int y) {
		this.layout();
		int row = this.top + (y - (this.tabLabels != null ? this.getItemHeight() : 0)) / this.getItemHeight();
		if (row >= 0 && row < this.rows.size()) {
			ListItem[] items = (ListItem[])this.rows.elementAt(row);
			for (int i = 0; i < items.length; ++i) {
				if (items[i].isFocusable() && items[i].enabled) {
					this.onItemMoved(items[i].id);
					return;
				}
			}
		}
	}

	// タップ(画面に対する割合)。その位置の項目を実行する
	protected void onTapGesture(double relX, double relY) {
		this.scrollToPoint((int)(relX * getWidth()), (int)(relY * getHeight()));
		this.activate();
	}

	// 画面の向きや大きさが変わった。行を組み直す
	protected void onLayoutChanged() {
		this.rows = null;
	}

	// 現在の画面を builder の Graphics に描く
	public void paintOn(ItemBuilder builder) {
		this.paint(builder.graphics);
	}

	// 名前の並びを、名前を値とするリンクの行に
	static String formatList(String[] names) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; ++i) {
			ItemBuilder.appendLink(i, names[i], sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	// ポップアップ、メッセージボックス、ステータスを閉じる
	public void close() {
		this.closePopup();
		this.message = null;
		this.status = null;
	}

	///////////////////////////////////////////////////////////////////////
	// 画面のフック
	// MENU2 キー
	protected void onMenu2Key() {
	}

	protected boolean onKeyPressed(int type, int key) {
		return false;
	}

	protected void onKeyEvent(int type, int key) {
	}

	protected void onItemSelected(int id, String value) {
	}

	protected void onSelectionChanged(int id, String value) {
	}

	protected void onMenuSelected(String item) {
		this.onKeyEvent(com.nttdocomo.ui.Display.KEY_PRESSED_EVENT, parseCommand(item));
	}

	public void updateSoftLabels() {
	}
}
