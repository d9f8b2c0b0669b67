/*
 * Keeps per-record view state on one Display: which record is current, which of its links has
 * focus, the top row and a horizontal offset in dots. Record index and top row live on the
 * Display. The offset is held here and is changed only by its setter and the two scroll methods.
 */
package unnamed;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// レコード表示の状態。現在のレコード、その中のリンク、レコード内の表示位置。
public final class ScrollState2 {
	private final Display display;
	private int offset;
	private int width;
	private int height;

	ScrollState2(Display display) {
		this.display = display;
	}

	// レコード表示にする。内容を替えても現在のレコードと位置を保つ
	public final void setLocked(boolean locked) {
		this.display.locked = locked;
	}

	// 横方向の表示位置(ドット)。レコードを移ると 0
	public final int getOffset() {
		return this.offset;
	}

	public final void setPosition(int position) {
		// The top row is counted from the current record's first row and clamped at 0; a first row
		// of 10 with position -3 gives 7, and with -15 gives 0.
		this.display.top = Math.max(0, this.display.firstRowOf(this.display.recordIndex) + position);
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	// 組み上がった表示行。clearRows の後は次の描画まで null
	public final Vector getRows() {
		return this.display.rows;
	}

	// 表示行を捨てる(メモリ不足時)。レコードは残り、次の描画で組み直す
	public final void clearRows() {
		this.display.rows = null;
	}

	// 右へ dots ドット送る。レコードの右端が画面に出ていれば送らず false
	public final boolean scrollRight(int dots) {
		// The width left to show is the record width minus the offset; width 300 and offset 60 on
		// a 240 dot screen leave 240, so nothing moves.
		if (this.display.recordWidth(this.display.recordIndex) - this.offset <= Display.getWidth()) return false;
		this.offset += dots;
		return true;
	}

	// 左へ dots ドット戻す。左端なら戻さず false
	public final boolean scrollLeft(int dots) {
		if (this.offset <= 0) return false;
		// Clamped at 0: offset 5 moved by 8 becomes 0 and still returns true.
		this.offset = Math.max(0, this.offset - dots);
		return true;
	}

	public final Vector getRecords() {
		return this.display.getRecordItems();
	}

	public final int getRecordIndex() {
		return this.display.recordIndex;
	}

	public final void setRecordIndex(int index) {
		this.display.recordIndex = index;
	}

	// レコードの表示行(文字列)
	public final Vector getRecordText(int index) {
		return this.display.getRecordText(index);
	}

	// 現在のレコードのリンク値
	public final String[] getLinks() {
		Vector links = this.display.getLinks(this.display.recordIndex);
		String[] values = new String[links.size()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = ((ListItem)links.elementAt(i)).getText();
		}
		return values;
	}

	// 現在のレコードの中でフォーカスのあるリンクの順番
	public final int getLinkIndex() {
		ListItem item = this.display.getFocusedItem();
		// Also -1 when the focused item belongs to another record.
		return item == null || item.record != this.display.recordIndex ? -1 : item.linkIndex;
	}

	// レコードにまだそのリンクがなければ、次に内容を設定したときに置く
	public final void setLinkIndex(int index) {
		Vector links = this.display.getLinks(this.display.recordIndex);
		if (index >= 0 && index < links.size()) {
			this.display.setFocusedItem((ListItem)links.elementAt(index));
		}
		else {
			this.display.pendingLink = index;
		}
	}
}
