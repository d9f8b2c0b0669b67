/*
 * Lists the first column of each board row for a category. The chosen list index picks the row,
 * which goes whole to DatScreen.openBoard together with the category and an empty string.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// カテゴリの板一覧。板を選ぶとその板のスレ一覧を開く
public final class ThreadScreen extends DatScreen {
	public ThreadScreen(DatScreen parent, String category) {
		super(parent, true);
		this.category = category;
		this.boards = this.getApp().getBoardsInCategory(category);
		String names[] = new String[this.boards.length];
		for (int i=0; i < names.length; ++i) {
			names[i] = this.boards[i][0];
		}
		StringBuffer buffer = new StringBuffer();
		ItemBuilder.appendTitle(category, buffer);
		buffer.append(Display.formatList(names));
		this.setText(buffer.toString());
		this.updateSoftLabels();
	}

	protected void onItemSelected(int index, String value) {
		// Indices outside the rows are ignored.
		if (index >= 0 && index < this.boards.length) {
			DatScreen.openBoard(this, this.category, this.boards[index], "");
		}
	}

	private final String category;
	private final String boards[][];
};
