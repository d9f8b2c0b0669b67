/*
 * Builds a form with board-name and URL fields and a save button as item markup. On save it stores
 * the board through the app, reloads the parent list and returns.
 */
package unnamed;

/**
 * その他BBS の板名と URL を入力する。index が -1 なら追加、それ以外は板一覧のその行を書き換える。
 * 保存すると一覧を作り直して戻る。
 */
final class InputDialog extends DatScreen {
    private final OtherBbsListScreen list;
    private final int index;
    private int nameField = -1;
    private int urlField = -1;
    private int saveButton = -1;

    InputDialog(OtherBbsListScreen parent, int idx) {
        super(parent, false);
        list = parent;
        index = idx;
        String name = "";
        String url = "http://";
        if (idx >= 0) {
            String board[] = getApp().getBoards()[idx];
            name = board[0];
            url = board[1];
        }
        StringBuffer sb = new StringBuffer();
        ItemBuilder.appendTitle(idx < 0 ? "BBS\u8FFD\u52A0" : "BBS\u7DE8\u96C6", sb);
        sb.append("\u677F\u540D:");
        // Item ids 0, 1 and 2 are kept so onItemSelected can match the save button and read the
        // fields. Both fields have no length limit.
        nameField = ItemBuilder.appendTextField(0, "\u677F\u540D", -1, 2, name, sb);
        sb.append("\nURL:");
        urlField = ItemBuilder.appendTextField(1, "URL", -1, 1, url, sb);
        sb.append('\n');
        sb.append('\023');
        saveButton = ItemBuilder.appendButton(2, "\u4FDD\u5B58", sb);
        setText(sb.toString());
        updateSoftLabels();
    }

    protected final void onItemSelected(int id, String value) {
        if (id != saveButton)
            return;
        String name = getFieldValue(nameField);
        String url = getFieldValue(urlField);
        // Saving with an empty name or URL does nothing and leaves the dialog open.
        if (name == null || name.length() == 0 || url == null || url.length() == 0)
            return;
        if (index < 0)
            getApp().addBoardAndSave(name, url);
        else
            getApp().updateBoard(index, name, url);
        // The list is rebuilt before going back so the parent shows the change.
        list.loadBbsList();
        goBack();
    }
}
