/*
 * One parsed screen item. Its type decides how render draws it and whether it can take focus, and
 * the other fields hold per-kind data set by ItemBuilder.create.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// 画面の1項目。文字列、リンク、入力欄、選択肢、ﾁｪｯｸ項目、ﾎﾞﾀﾝ。
public class ListItem {
	static final int TEXT = 0;
	static final int LINK = 1;
	static final int FIELD = 2;
	static final int CHOICE = 3;
	static final int CHECK = 4;
	static final int BUTTON = 5;
	static final int NEWLINE = 6;

	int type;
	/**
	 * The id stays -1 until ItemBuilder.create assigns it.
	 */
	int id = -1;
	String value;
	String label;
	public int color = -1;
	boolean enabled = true;
	boolean checked;
	int group;
	int maxLength = -1;
	int mode;
	int record;
	int linkIndex = -1;

	ListItem(int type, String value, String label) {
		this.type = type;
		this.value = value;
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public String getText() {
		return this.value;
	}

	public int getLinkIndex() {
		return this.linkIndex;
	}

	final boolean isFocusable() {
		// Only plain text and line breaks are skipped by focus.
		return this.type != TEXT && this.type != NEWLINE;
	}

	// 画面に出す文字列
	String render() {
		switch (this.type) {
		case LINK:
			return "[" + this.label + "]";
		case FIELD:
			// An empty field shows "＿" so its brackets are never empty.
			return "[" + (this.value.length() == 0 ? "＿" : this.value) + "]";
		case CHECK:
			// Grouped checks are drawn as radio marks and ungrouped ones as boxes; a checked item
			// in group 1 labelled "A" renders as "◉A".
			return (this.group != 0 ? (this.checked ? "◉" : "○") : (this.checked ? "■" : "□")) + this.label;
		case BUTTON:
			// A disabled button is drawn with dashes inside its parentheses.
			return this.enabled ? "(" + this.label + ")" : "(-" + this.label + "-)";
		default:
			return this.value;
		}
	}
}
