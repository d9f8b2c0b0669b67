/*
 * A choice item that keeps its selected value in value and shows the matching label from the
 * parallel values and labels arrays.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// 選択肢の項目。labels は選べる表示名、values はその値。
public class MediaItem extends ListItem {
	public String[] labels;
	String[] values;

	MediaItem(String value, String label, String[] values, String[] labels) {
		super(ListItem.CHOICE, value, label);
		this.values = values;
		this.labels = labels;
	}

	final int selectedIndex() {
		for (int i = 0; i < this.values.length; ++i) {
			if (this.values[i].equals(this.value)) return i;
		}
		// A value not found among values gives -1, which render shows as "<>".
		return -1;
	}

	String render() {
		int i = this.selectedIndex();
		return "<" + (i < 0 ? "" : this.labels[i]) + ">";
	}
}
