/*
 * Builds a form with item ids 0 for the keyword, 1 for direction, 2 for search, 3 for list and 4
 * plus n for the nth stored keyword. The search and list buttons close the dialog and pass the
 * keyword on; a history link only copies its word into the keyword field.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// 検索ダイアログ。検索語と方向を親画面の onSearch(検索語, 前方, 一覧) に渡す
final class SearchScreen extends DatScreen {
	SearchScreen(DatScreen parent) {
		super(parent, false);
		String keywords[] = this.getApp().getFindKeywords();
		StringBuffer buffer = new StringBuffer();
		ItemBuilder.appendTitle("検索", buffer);
		buffer.append("ｷｰﾜｰﾄﾞ:\n");
		// The first stored keyword is the initial text, or empty if there is none.
		String last = (keywords[0] == null) ? "" : keywords[0];
		this.keyword = ItemBuilder.appendTextField(0, "ｷｰﾜｰﾄﾞ", -1, 2, last, buffer);
		buffer.append("\n方向:");
		this.direction = ItemBuilder.appendChoice(1, "方向", -1, this.getApp().isSearchForward() ? "1" : "0",
				new String[] {"1", "0"}, new String[] {"下へ", "上へ"}, buffer);
		buffer.append('\n');
		buffer.append('\023');
		this.findButton = ItemBuilder.appendButton(2, "検索", buffer);
		buffer.append(' ');
		this.listButton = ItemBuilder.appendButton(3, "一覧", buffer);
		buffer.append("\n履歴:\n");
		for (int i=0; i < keywords.length; ++i) {
			if (keywords[i] != null) {
				// Null entries are skipped but keep their id slot, so id minus 4 is still the
				// array index.
				ItemBuilder.appendLink(4 + i, keywords[i], buffer);
				buffer.append('\n');
			}
		}
		this.setText(buffer.toString());
		this.focusField(this.keyword);
		this.updateSoftLabels();
	}

	protected void onItemSelected(int id, String value) {
		if (id == this.findButton || id == this.listButton) {
			String text = this.getFieldValue(this.keyword);
			// An empty keyword leaves the dialog open and does nothing.
			if (text == null || text.length() == 0) {
				return;
			}
			boolean forward = "1".equals(this.getFieldValue(this.direction));
			this.goBack();
			this.getParent().onSearch(text, forward, id == this.listButton);
		}
		else if (id >= 4) {
			// 履歴の語を検索語に
			this.setFieldText(this.keyword, value);
			this.focusField(this.keyword);
			this.refreshView();
		}
	}

	private final int keyword;
	private final int direction;
	private final int findButton;
	private final int listButton;
};
