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

	// 表示先頭行のレコード先頭からの行数
	public final int getPosition() {
		return this.display.top - this.display.firstRowOf(this.display.recordIndex);
	}

	public final void setPosition(int position) {
		this.display.top = Math.max(0, this.display.firstRowOf(this.display.recordIndex) + position);
	}

	// 横方向の表示位置
	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getOffset() {
		return this.offset;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	// 組み上がった表示行。resetPosition の後は次の描画まで null
	public final Vector getStatus() {
		return this.display.rows;
	}

	// 表示行を捨てる(メモリ不足時)。レコードは残り、次の描画で組み直す
	public final void resetPosition() {
		this.display.rows = null;
	}

	// bit 16: レコードの前が画面の上にある、bit 32: レコードの続きが画面の下にある
	public final boolean hasFlagBit(int bit) {
		int flags = 0;
		int first = this.display.firstRowOf(this.display.recordIndex);
		if (this.display.top > first) flags |= 16;
		if (this.display.firstRowOf(this.display.recordIndex + 1) > this.display.top + Display.getListHeight()) flags |= 32;
		return (flags & bit) != 0;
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
		return item == null || item.record != this.display.recordIndex ? -1 : item.linkIndex;
	}

	public final void setLinkIndex(int index) {
		Vector links = this.display.getLinks(this.display.recordIndex);
		if (index >= 0 && index < links.size()) {
			this.display.setFocusedItem((ListItem)links.elementAt(index));
		}
	}
}
