/*
 * Builds a form that lists every entry of a RecordList as a check box. Below the list come buttons
 * to select all, unselect all and delete. On tabs 2 and 4, when more than one folder exists, it
 * also adds a target-folder choice and a move button. A BookmarkStore also gets buttons that
 * check, or clear, entries in dropped-DAT state 2. The ids that ItemBuilder returns are kept in
 * fields and compared in onItemSelected, which then acts on the checked rows.
 */
package unnamed;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class BulkActionMenu extends DatScreen {
    private RecordList items = null;
    /**
     * itemIds[i] belongs to the entry at position i of items as it was when the form was built.
     */
    private int[] itemIds = null;

    /**
     * Each button id stays -1 until its button is built, so buttons that are not shown keep -1.
     */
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
        int tab = getApp().getMainView().getTab();
        // i2 and the later i4, i5 and i8 number the form items in order, and each append uses one
        // number. With three entries, for example, the check boxes take 0 to 2 and select-all
        // takes 3. For a bookmark store DAT-drop then takes 4 and unselect-all 5; otherwise
        // unselect-all takes 4.
        int i2 = 0;
        this.items = items;
        this.itemIds = new int[items.size()];
        StringBuffer stringBuffer = new StringBuffer();
        ItemBuilder.appendTitle("ブックマークの移動/削除", stringBuffer);
        for (int i = 0; i < this.items.size(); i++) {
            BoardEntry entry = (BoardEntry) this.items.elementAt(i);
            this.itemIds[i2] = ItemBuilder.appendCheck(i2, entry.describe(-1), 0, Integer.toString(i2), false, stringBuffer);
            i2++;
        }
        stringBuffer.append((char) 19);
        int i4 = i2 + 1;
        this.selectAllId = ItemBuilder.appendButton(i2, "全選択", stringBuffer);
        stringBuffer.append(' ');
        if (items instanceof BookmarkStore) {
            this.datDropId = ItemBuilder.appendButton(i4, "DAT落選択", stringBuffer);
            i4++;
            stringBuffer.append(' ');
        }
        i2 = i4 + 1;
        this.unselectAllId = ItemBuilder.appendButton(i4, "全解除", stringBuffer);
        stringBuffer.append("\n");
        stringBuffer.append((char) 19);
        int i5 = i2 + 1;
        this.deleteId = ItemBuilder.appendButton(i2, "削除", stringBuffer);
        stringBuffer.append("\n");
        // The move controls appear only on tabs 2 and 4, and only when more than one folder code
        // exists.
        if (tab == 2 || tab == 4) {
            String folder = getApp().getFolder();
            W2Ch app = W2Ch.getInstance();
            String[] folderCodes = app.getFolderCodes();
            String[] folderLabels = app.getFolderLabels();
            if (folderCodes.length > 1) {
                stringBuffer.append("移動先:");
                Vector codes = new Vector();
                Vector labels = new Vector();
                for (int i = 0; i < folderCodes.length; i++) {
                    // The current folder is left out, so every other folder is a target, and the
                    // first one is preselected.
                    if (!folder.equals(folderCodes[i])) {
                        codes.addElement(folderCodes[i]);
                        labels.addElement(folderLabels[i]);
                    }
                }
                String[] targetCodes = new String[codes.size()];
                String[] targetLabels = new String[codes.size()];
                for (int i = 0; i < targetCodes.length; i++) {
                    targetCodes[i] = (String) codes.elementAt(i);
                    targetLabels[i] = (String) labels.elementAt(i);
                }
                int i8 = i5 + 1;
                this.moveTargetId = ItemBuilder.appendChoice(i5, "移動先", -1, targetCodes[0], targetCodes, targetLabels, stringBuffer);
                stringBuffer.append("\n");
                stringBuffer.append((char) 19);
                i2 = i8 + 1;
                this.moveId = ItemBuilder.appendButton(i8, "移動", stringBuffer);
                if (this.items instanceof BookmarkStore) {
                    stringBuffer.append(' ');
                    this.datRemoveId = ItemBuilder.appendButton(i2, "DAT落ち解除", stringBuffer);
                }
            }
        }
        if (tab == 4) {
            getScrollState().setFiltered(true);
        }
        setText(stringBuffer.toString());
        updateSoftLabels();
    }

    /**
     * Delete and move remove entries from items while they loop. Looping over this copy keeps
     * index i matched to itemIds[i].
     */
    private Vector copyItems() {
        Vector snapshot = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            snapshot.addElement(this.items.elementAt(i));
        }
        return snapshot;
    }

    /**
     * Opens a new store of the same kind for the target folder and loads that folder's list. Each
     * moved entry is inserted at the top, so the last one moved ends up first. The list is then
     * exported.
     */
    private void saveList(String folder, Vector entries) {
        BoardStore boardStore;
        if (this.items instanceof BookmarkStore) {
            boardStore = new BookmarkStore();
            boardStore.importDirectory(folder);
        } else {
            boardStore = new MediaIndex();
            boardStore.importDirectory(folder);
        }
        for (int i = 0; i < entries.size(); i++) {
            boardStore.insertElementAt(entries.elementAt(i), 0);
        }
        boardStore.exportDirectory(folder);
    }

    private void setAllChecked(boolean checked) {
        for (int i = 0; i < this.itemIds.length; i++) {
            setItemChecked(this.itemIds[i], checked);
        }
        refreshView();
    }

    /**
     * Assumes every entry is a BookmarkEntry2. The field is set directly because setState cannot
     * move an entry out of state 2. The list is saved, and then the screen goes back.
     */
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

    protected final void onItemSelected(int id, String value) {
        if (id == this.selectAllId) {
            setAllChecked(true);
        }
        if (id == this.unselectAllId) {
            setAllChecked(false);
        }
        // Entries in state 2 are checked; entries that are already checked stay checked.
        if (id == this.datDropId) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (((BookmarkEntry2) this.items.elementAt(i)).state == 2) {
                    setItemChecked(this.itemIds[i], true);
                }
            }
            refreshView();
        }
        // Each checked row is looked up in the snapshot, so removals do not shift later rows.
        if (id == this.deleteId) {
            W2Ch.getInstance().showStatus("ブックマーク削除中");
            Vector snapshot = copyItems();
            for (int i = 0; i < snapshot.size(); i++) {
                if (isItemChecked(this.itemIds[i])) {
                    this.items.removeEntry((BoardEntry) snapshot.elementAt(i));
                }
            }
            onBackKey();
        }
        // The move either changes only the list, or copies each data file into the target store;
        // saveList then adds the moved entries to the target folder's list.
        if (id == this.moveId) {
            String targetFolder = getFieldValue(this.moveTargetId);
            W2Ch.getInstance().showStatus("ブックマーク移動中");
            FileStorage targetStore = ((BoardStore) this.items).openStore(targetFolder);
            FileStorage store = this.items.currentStore();
            Vector snapshot = copyItems();
            Vector moved = new Vector();
            for (int i = 0; i < snapshot.size(); i++) {
                if (isItemChecked(this.itemIds[i])) {
                    BoardEntry boardEntry = (BoardEntry) snapshot.elementAt(i);
                    // When both folders map to the same storage object, no data is copied: the
                    // entry leaves this list, and the list is saved after each removal.
                    if (targetStore == store) {
                        moved.addElement(boardEntry);
                        this.items.removeElement(boardEntry);
                        this.items.save();
                    } else {
                        // copy the cached data to the target store when it has room
                        byte[] data = store.readBytes(new StringBuffer().append(boardEntry.stamp).append(".jar").toString());
                        // An entry is skipped unless the target's free space exceeds its data
                        // length plus 1024. For example, 5000 bytes of data needs more than 6024
                        // bytes free.
                        if (targetStore.getFreeSpace() > data.length + 1024) {
                            targetStore.write(new StringBuffer().append(boardEntry.stamp).append(".jar").toString(), data);
                            this.items.removeEntry(boardEntry);
                            moved.addElement(boardEntry);
                        }
                    }
                }
            }
            saveList(targetFolder, moved);
            onBackKey();
        }
        if (id == this.datRemoveId) {
            clearDatFlags();
        }
    }
}
