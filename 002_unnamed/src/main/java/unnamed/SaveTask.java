/*
 * Lists the font size options with the current one focused; choosing one stores its index, returns
 * to the parent and makes the parent redraw.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// 7:画面切替。表示形式を選ぶと親画面に当てて戻る
final class SaveTask extends DatScreen {
	SaveTask(DatScreen parent) {
		super(parent, false);
		StringBuffer buffer = new StringBuffer();
		ItemBuilder.appendTitle("画面切替", buffer);
		buffer.append(Display.formatList(DatScreen.getFontSizeOptions()));
		this.setText(buffer.toString());
		this.focusField(DatScreen.getFontSize());
		this.updateSoftLabels();
	}

	protected void onItemSelected(int index, String value) {
		DatScreen parent = this.getParent();
		DatScreen.setFontSize(index);
		this.goBack();
		// A thread view restyles itself; any other parent drops its cache and redraws.
		if (parent instanceof ThreadView) {
			((ThreadView)parent).changeDisplayStyle(index);
		}
		else {
			parent.clearCache();
			parent.refreshView();
		}
	}
};
