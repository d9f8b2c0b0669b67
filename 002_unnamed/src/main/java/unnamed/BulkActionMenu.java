package unnamed;

import java.util.Vector;

import w2ch.app.W2Ch;

/**
 * Bulk move/delete screen over an entry list; each entry is a checkable row whose index matches
 * its position in items.
 */
public final class BulkActionMenu extends DatScreen {
    private RecordList items = null;
    private int[] itemIds = null;

    private int selectAllId = -1;

    private int unselectAllId = -1;
    private int datDropId = -1;
    private int deleteId = -1;
    private int moveTargetId = -1;
    private int moveId = -1;
    private int datRemoveId = -1;

    public BulkActionMenu(DatScreen datScreen, RecordList items) {
        super(datScreen, false);
        initComponents();
        int i = getApp().getMainView().getTab();
        int i2 = 0;
        this.items = items;
        this.itemIds = new int[items.size()];
        StringBuffer stringBuffer = new StringBuffer();
        ItemBuilder.appendTitle("ブックマークの移動/削除", stringBuffer);
        // itemIds[i] holds the row id for items.elementAt(i), so later loops can map checked rows
        // back to entries by index.
        for (int i3 = 0; i3 < this.items.size(); i3++) {
            BoardEntry entryAt = (BoardEntry) this.items.elementAt(i3);
            this.itemIds[i2] = ItemBuilder.appendCheck(i2, entryAt.describe(-1), 0, Integer.toString(i2), false, stringBuffer);
            i2++;
        }
        stringBuffer.append(new char[]{19}[0]);
        // Ids run on after the entry rows; with 3 entries, select-all gets 3, DAT-drop 4 if shown,
        // and unselect-all the next free id.
        int i4 = i2 + 1;
        this.selectAllId = ItemBuilder.appendButton(i2, "全選択", stringBuffer);
        stringBuffer.append(' ');
        // The DAT-drop selector exists only for bookmarks, because it casts entries to
        // BookmarkEntry2 to read their state.
        if (items instanceof BookmarkStore) {
            this.datDropId = ItemBuilder.appendButton(i4, "DAT落選択", stringBuffer);
            i4++;
            stringBuffer.append(' ');
        }
        i2 = i4 + 1;
        this.unselectAllId = ItemBuilder.appendButton(i4, "全解除", stringBuffer);
        stringBuffer.append("\n");
        stringBuffer.append(new char[]{19}[0]);
        int i5 = i2 + 1;
        this.deleteId = ItemBuilder.appendButton(i2, "削除", stringBuffer);
        stringBuffer.append("\n");
        // Move controls appear only in modes 2 and 4, and only when more than one folder exists.
        if (i == 2 || i == 4) {
            String folder = getApp().getFolder();
            W2Ch w2Ch = W2Ch.getInstance();
            String[] folderCodes = w2Ch.getFolderCodes();
            String[] folderLabels = w2Ch.getFolderLabels();
            if (folderCodes.length > 1) {
                stringBuffer.append("移動先:");
                Vector vector = new Vector();
                Vector vector2 = new Vector();
                for (int i6 = 0; i6 < folderCodes.length; i6++) {
                    // The current folder is left out, so the move target list never offers the
                    // source folder.
                    if (!folder.equals(folderCodes[i6])) {
                        vector.addElement(folderCodes[i6]);
                        vector2.addElement(folderLabels[i6]);
                    }
                }
                String[] strArr = new String[vector.size()];
                String[] strArr2 = new String[vector.size()];
                for (int i7 = 0; i7 < strArr.length; i7++) {
                    strArr[i7] = (String) vector.elementAt(i7);
                    strArr2[i7] = (String) vector2.elementAt(i7);
                }
                int i8 = i5 + 1;
                // The default target is the first remaining folder; with more than one folder this
                // list has at least one entry.
                this.moveTargetId = ItemBuilder.appendChoice(i5, "移動先", -1, strArr[0], strArr, strArr2, stringBuffer);
                stringBuffer.append("\n");
                stringBuffer.append(new char[]{19}[0]);
                i2 = i8 + 1;
                this.moveId = ItemBuilder.appendButton(i8, "移動", stringBuffer);
                if (this.items instanceof BookmarkStore) {
                    stringBuffer.append(' ');
                    this.datRemoveId = ItemBuilder.appendButton(i2, "DAT落ち解除", stringBuffer);
                }
            }
        }
        if (i == 4) {
            getScrollState().setFiltered(true);
        }
        setText(stringBuffer.toString());
        updateSoftLabels();
    }

    /**
     * Snapshot of items, so removing entries during a loop does not shift the indexes still to be
     * visited.
     */
    private Vector copyItems() {
        Vector vector = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            vector.addElement(this.items.elementAt(i));
        }
        return vector;
    }

    /**
     * Loads the target folder's list, prepends the moved entries and writes it back; the entry
     * type follows the source list.
     */
    private void saveList(String str, Vector vector) {
        BoardStore boardStore;
        if (this.items instanceof BookmarkStore) {
            boardStore = new BookmarkStore();
            boardStore.importDirectory(str);
        } else {
            boardStore = new MediaIndex();
            boardStore.importDirectory(str);
        }
        for (int i = 0; i < vector.size(); i++) {
            // Each insert goes to position 0, so the moved entries end up in reverse order at the
            // top of the target list.
            boardStore.insertElementAt(vector.elementAt(i), 0);
        }
        boardStore.exportDirectory(str);
    }

    private void setAllChecked(boolean z) {
        for (int i = 0; i < this.itemIds.length; i++) {
            setItemChecked(this.itemIds[i], z);
        }
        refreshView();
    }

    private void clearDatFlags() {
        for (int i = 0; i < this.itemIds.length; i++) {
            BookmarkEntry2 entry = (BookmarkEntry2) this.items.elementAt(i);
            // state 2 marks an entry whose DAT has dropped
            if (entry.state == 2) {
                entry.state = 0;
            }
        }
        ((BookmarkStore) this.items).save();
        onBackKey();
    }

    protected final void onItemSelected(int itemid, String str) {
        if (itemid == this.selectAllId) {
            setAllChecked(true);
        }
        if (itemid == this.unselectAllId) {
            setAllChecked(false);
        }
        if (itemid == this.datDropId) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (((BookmarkEntry2) this.items.elementAt(i)).state == 2) {
                    setItemChecked(this.itemIds[i], true);
                }
            }
            refreshView();
        }
        if (itemid == this.deleteId) {
            W2Ch.getInstance().showStatus("ブックマーク削除中");
            Vector copyItems = copyItems();
            // Indexes come from the snapshot, which still lines up with itemIds after earlier
            // removals.
            for (int i2 = 0; i2 < copyItems.size(); i2++) {
                if (isItemChecked(this.itemIds[i2])) {
                    this.items.removeEntry((BoardEntry) copyItems.elementAt(i2));
                }
            }
            onBackKey();
        }
        if (itemid == this.moveId) {
            String folderNameAt = getFieldValue(this.moveTargetId);
            W2Ch.getInstance().showStatus("ブックマーク移動中");
            FileStorage openStore = ((BoardStore) this.items).openStore(folderNameAt);
            FileStorage store = this.items.currentStore();
            Vector copyItems2 = copyItems();
            Vector vector = new Vector();
            for (int i3 = 0; i3 < copyItems2.size(); i3++) {
                if (isItemChecked(this.itemIds[i3])) {
                    BoardEntry boardEntry = (BoardEntry) copyItems2.elementAt(i3);
                    // Same store on both sides: only the list entry moves, and the list is saved
                    // after each removal.
                    if (openStore == store) {
                        vector.addElement(boardEntry);
                        this.items.removeElement(boardEntry);
                        this.items.save();
                    } else {
                        // copy the cached data to the target store when it has room
                        StringBuffer stringBuffer = new StringBuffer();
                        byte[] read = store.readBytes(stringBuffer.append(boardEntry.stamp).append(".jar").toString());
                        // Keeps 1024 bytes spare; an entry whose data does not fit stays in the
                        // source list and is not moved.
                        if (openStore.getFreeSpace() > read.length + 1024) {
                            StringBuffer stringBuffer2 = new StringBuffer();
                            openStore.write(stringBuffer2.append(boardEntry.stamp).append(".jar").toString(), read);
                            this.items.removeEntry(boardEntry);
                            vector.addElement(boardEntry);
                        }
                    }
                }
            }
            saveList(folderNameAt, vector);
            onBackKey();
        }
        if (itemid == this.datRemoveId) {
            clearDatFlags();
        }
    }
}
