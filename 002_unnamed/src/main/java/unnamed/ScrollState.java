/*
 * Wraps one Display and gives callers item values, focus and top row by item id, plus public
 * fields for an image's size and scroll offset. reset returns the filter mark, top row, focus and
 * scroll offset to the start.
 */
package unnamed;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// 画面の項目とフォーカスの状態(項目は番号で指す)、画像表示のスクロール位置
public final class ScrollState {
	private final Display display;
	private boolean filtered;
	// 画像表示の大きさとスクロール位置、ドラッグ開始点
	public int contentWidth;
	public int contentHeight;
	public int scrollX;
	public int scrollY;
	public int dragStartX;
	public int dragStartY;

	ScrollState(Display display) {
		this.display = display;
	}

	// 絞り込み表示の印。reset で外れる
	public final void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	// 項目番号ごとの値
	public final String[] getItemValues() {
		Vector items = this.display.getItems();
		int max = -1;
		for (int i = 0; i < items.size(); ++i) {
			max = Math.max(max, ((ListItem)items.elementAt(i)).id);
		}
		// Sized by the largest id, so ids without an item stay null: ids 0 and 3 give length 4
		// with slots 1 and 2 null, and no items give length 0.
		String[] names = new String[max + 1];
		for (int i = 0; i < items.size(); ++i) {
			ListItem item = (ListItem)items.elementAt(i);
			names[item.id] = item.getText();
		}
		return names;
	}

	public final ListItem getItem(int id) {
		return this.display.findItem(id);
	}

	// 表示行ごとの ListItem[]
	public final Vector getRows() {
		return this.display.layoutRows();
	}

	// フォーカスのある項目の番号。なければ -1
	public final int getPosition() {
		ListItem item = this.display.getFocusedItem();
		return item == null ? -1 : item.id;
	}

	// 項目にフォーカスを移す。内容の設定前なら設定時に移す
	public final void setPosition(int id) {
		this.display.focusField(id);
	}

	public final int getTop() {
		return this.display.top;
	}

	public final void setTop(int top) {
		this.display.top = top;
	}

	public final void moveUp() {
		this.display.moveFocus(-1);
	}

	public final void moveDown() {
		this.display.moveFocus(1);
	}

	// 先頭へ戻す
	public final void reset() {
		this.filtered = false;
		this.display.top = 0;
		this.display.focusIndex(0);
		this.scrollX = 0;
		this.scrollY = 0;
	}
}
