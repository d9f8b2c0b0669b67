/*
 * Builds a form that lists boards from the first one whose third column equals a fixed category
 * string through the end of the app's board table, each as a check item, followed by add, edit and
 * delete buttons. A list position is turned back into a board index by adding otherStartIndex.
 * After a delete the form is rebuilt so positions match the table again.
 */
package unnamed;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class OtherBbsListScreen extends DatScreen {
    public void loadBbsList() {
        bbsNames = new Vector();
        String boards[][] = getApp().getBoards();
        int first = -1;
        for (int j = 0; j < boards.length; j++)
            if ("\u305D\u306E\u4ED6".equals(boards[j][2])) {
                first = j;
                break;
            }

        // With no matching board, otherStartIndex is the table length and the list stays empty,
        // leaving only the buttons.
        if (first >= 0) {
            otherStartIndex = first;
            for (int k = first; k < boards.length; k++)
                bbsNames.addElement(boards[k][0]);

        } else {
            otherStartIndex = boards.length;
        }
        int id = 0;
        StringBuffer stringbuffer = new StringBuffer();
        ItemBuilder.appendTitle("\u305D\u306E\u4ED6BBS\u4E00\u89A7", stringbuffer);
        for (int i = 0; i < bbsNames.size(); i++) {
            // The value of each check is its position in bbsNames, so a selected value is an
            // offset from otherStartIndex.
            ItemBuilder.appendCheck(id++, (String) bbsNames.elementAt(i), 0, Integer.toString(i), false, stringbuffer);
            stringbuffer.append('\n');
        }

        stringbuffer.append('\023');
        // The returned indices are what onItemSelected compares the pressed id against.
        addIndex = ItemBuilder.appendButton(id++, "\u8FFD\u52A0", stringbuffer);
        stringbuffer.append(' ');
        editIndex = ItemBuilder.appendButton(id++, "\u7DE8\u96C6", stringbuffer);
        stringbuffer.append(' ');
        deleteIndex = ItemBuilder.appendButton(id, "\u524A\u9664", stringbuffer);
        setText(stringbuffer.toString());
    }

    public OtherBbsListScreen(DatScreen parent) {
        super(parent, false);
        bbsNames = null;
        addIndex = -1;
        editIndex = -1;
        deleteIndex = -1;
        otherStartIndex = -1;
        initComponents();
        loadBbsList();
        setSoftLabel(SOFT_KEY_1, "\u623B\u308B");
    }

    protected final void onItemSelected(int id, String value) {
        int selected = -1;
        // The button's own string is replaced by the selected item's value; selected stays -1 when
        // nothing is selected, and edit and delete then do nothing.
        value = getFieldValue(0);
        if (value != null)
            selected = Integer.parseInt(value);
        if (id == addIndex) {
            // Add passes -1 in place of a board index.
            W2Ch.showScreen(new InputDialog(this, -1));
        }
        if (id == editIndex && selected >= 0) {
            // E.g. otherStartIndex 5 and selection 2 edits board 7 of the app's table.
            W2Ch.showScreen(new InputDialog(this, otherStartIndex + selected));
        }
        if (id == deleteIndex && selected >= 0) {
            // Removing shifts the later boards, so the list and its indices are rebuilt and the
            // screen repainted.
            getApp().removeBoard(otherStartIndex + selected);
            clearStatus();
            loadBbsList();
            paint(getGraphics());
        }
    }

    private Vector bbsNames;

    private int addIndex;

    private int editIndex;

    private int deleteIndex;

    private int otherStartIndex;
}
