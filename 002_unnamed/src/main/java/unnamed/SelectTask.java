/*
 * Builds four text fields with ids 0 to 3 and a save button with id 4. Save copies the field
 * values into the caller's array in place and saves the config only when that array is the app's
 * shared one. It then goes back and reparses a thread parent.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////
// あぼーん設定: 名前/ID/MAIL/内容 のあぼーんｷｰﾜｰﾄﾞ(空白区切り)を書き換える。
// words はスレの aboneWords か全スレ共通の設定(W2Ch の aboneWords)で、呼び出し元の配列に書き戻す
final class SelectTask extends DatScreen {
	private static final String[] LABELS = {"名前", "ID", "MAIL", "内容"};
	private final String[] words;
	private final int[] fields = new int[4];
	private final int saveButton;

	SelectTask(DatScreen parent, String[] words) {
		super(parent, false);
		this.words = words;
		StringBuffer sb = new StringBuffer();
		ItemBuilder.appendTitle("あぼーん設定", sb);
		for (int i = 0; i < 4; ++i) {
			sb.append(LABELS[i]).append(":\n");
			this.fields[i] = ItemBuilder.appendTextField(i, LABELS[i], -1, 2, words[i], sb);
			sb.append('\n');
		}
		this.saveButton = ItemBuilder.appendButton(4, "保存", sb);
		this.setText(sb.toString());
		this.updateSoftLabels();
	}

	protected final void onItemSelected(int id, String value) {
		if (id != this.saveButton) return;
		for (int i = 0; i < 4; ++i) {
			this.words[i] = this.getFieldValue(this.fields[i]);
		}
		// 全スレ共通のときは設定を保存する。スレの分はスレと一緒に保存される
		if (this.words == this.getApp().getAboneWords()) {
			this.getApp().saveConfig();
		}
		this.goBack();
		if (this.getParent() instanceof ThreadView) {
			((ThreadView)this.getParent()).reparse();
		}
	}
}
