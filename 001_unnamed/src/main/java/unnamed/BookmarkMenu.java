/*
 * Shows five kinds of bookmark data, numbered as tabs 0 to 4: categories, boards, threads, web
 * links and SD-stored media. Each redraw rebuilds the text from the app's stores in buildContent.
 * On tabs 2 and 4, when the store exists, folder header rows are added, and their item indices are
 * kept in folderChoice and folderRenameLink so later handlers can tell them apart from list rows.
 * The mode field records which dialog or search was started, so processIMEEvent and runSearch know
 * what the committed text means. A non-negative movingIndex turns scroll, key and move handling
 * into a reorder mode that edits the current RecordList in place. Other keys and settings commands
 * export and import bookmark text or SD files, and start update fetches whose per-thread results
 * come back through onFetched.
 */
package unnamed;

import com.docomostar.net.URLDecoder;
import com.docomostar.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

/**
 * Bookmark screen with category, board, thread, web and SD data tabs,
 * plus the settings sub-menu.
 */
public final class BookmarkMenu extends BaseMenuScreen {

    /**
     * Item index of the folder selector row in the last built content, or -1 when no header was
     * rendered; buildContent resets it each time, and rows from this index on are never treated as
     * list entries.
     */
    private int folderChoice = -1;
    /**
     * Item index of the folder rename row, compared in onItemAction to tell a rename request from
     * opening an entry; -1 when absent.
     */
    private int folderRenameLink = -1;
    /**
     * Which dialog or action is pending: 0 import, 1 export, 2 manual URL, 3 title rename, 4 to 6
     * the three searches, 7 folder slot rename, -1 none.
     */
    private int mode = -1;

    /**
     * tab is the tab to open on; it is clamped to 0 when the SD tab it asks for is not offered.
     */
    public BookmarkMenu(int tab) {
        super(null);
        setBackground(Util.getColor(2));
        String[] labels;
        // With the five labels in tabLabels this is 4, so labels gets five entries when storage is
        // ready and four otherwise.
        int sdTabIndex = tabLabels.length - 1;
        // The SD data tab is only offered when the storage is ready
        if (AppContext.getStorage().isReady()) {
            labels = new String[sdTabIndex+1];
        } else {
            labels = new String[sdTabIndex];
            // Example: opening on tab 4 with storage not ready leaves only tabs 0 to 3, so the
            // screen starts on tab 0 instead.
            if (tab >= (tabLabels.length - 1)) {
                tab = 0;
                setPosition(0);
            }
        }
        // Copies the leading labels only, so dropping the last slot removes exactly the SD tab.
        for(int cp = 0; cp < labels.length; cp++)
            labels[cp] = tabLabels[cp];

        setTabLabels(labels);
        setPosition(tab);
        updateSoftLabels();
    }

    @Override
    public String getTitle() { return "【ブックマーク】"; }

    /**
     * Writes a header label, then the folder selector built from both the folder name arrays with
     * the current folder preselected, then the rename link. It gives these rows the indices count
     * and count+1, right after list rows 0 to count-1; for 3 entries the selector is item 3 and
     * the rename link is item 4.
     */
    private void appendHeaderFields(StringBuffer html, int count) {
        html.append("\uff8c\uff6b\uff99\uff80\uff9e:");
        W2Ch wb = W2Ch.getInstance();
        String[] folderNames = wb.getFolderNames();
        String[] sdFolderNames = wb.getSdFolderNames();
        folderChoice = ListRenderer.render(
                count, "\uff8c\uff6b\uff99\uff80\uff9e", -1, getApp().getFolderName(),
                folderNames, sdFolderNames, html);
        html.append('\n');
        folderRenameLink = ListRenderer.renderLabel(count + 1,
                "\uff8c\uff6b\uff99\uff80\uff9e\u540d\u5909\u66f4", html);
        html.append('\n');
    }

    @Override
    public String buildContent() {
        // Cleared first so that tabs without a folder header leave both indices at -1 for the
        // handlers that compare against them.
        folderChoice = folderRenameLink = -1;
        int offset = 0;
        StringBuffer content = new StringBuffer();
        int tab = currentTab();
        // The label list can be shorter than the stored position, for example after the SD tab was
        // dropped, so an out-of-range tab falls back to 0.
        if (tab >= getTabLabels().length) {
            tab = 0;
            setPosition(0);
        }
        // The cursor stays inactive on every tab except 4, which turns it back on below.
        getCursor().setActive(false);

        // Thread bookmarks
        if(tab==2) {
            Vector bookmarks = getApp().getThreadStore();
            if (bookmarks != null) {
                // The header is written before the entries, but its item indices follow theirs, so
                // offset still starts at 0 for the first entry.
                appendHeaderFields(content, bookmarks.size());
                for (int i = 0; i < bookmarks.size(); i++) {
                    BoardEntry bi = (BoardEntry)bookmarks.elementAt(i);
                    // offset++ numbers each row with the element's position in the store, which is
                    // what onItemAction and currentList pass to elementAt.
                    content.append(bi.describe(offset++));
                }
            }
        }

        // Bookmarked boards
        if(tab==1) {
            BoardModule boards = getApp().getBoardBookmarks();
            for (int i = 0; i < boards.size(); i++) {
                BoardItem bi = (BoardItem)boards.elementAt(i);
                content.append(bi.describe(offset++));
            }
        }

        // Web bookmarks
        if(tab==3) {
            WebBoardModule list = getApp().getWebBookmarks();
            for (int i = 0; i < list.size(); i++) {
                WebBoardItem bi = (WebBoardItem)list.elementAt(i);
                content.append(bi.describe(offset++));
            }
            content.append('\n');
        }

        // Categories
        if(tab==0) {
            // Category rows are formatted as a whole, and their item strings are later read back
            // from the cursor in onItemAction.
            content.append(formatCategories(getApp().getBoardCategories()));
        }

        // SD data
        if(tab==4) {
            // Only the SD tab activates the cursor; every other tab left it inactive at the top of
            // this method.
            getCursor().setActive(true);
            Vector m = getApp().getMediaIndex();
            if (m != null) {
                appendHeaderFields(content, m.size());
                for (int i = 0; i < m.size(); i++) {
                    MediaItem mi = (MediaItem)m.elementAt(i);
                    content.append(mi.describe(offset++));
                }
            }
        }

        return content.toString();
    }

    /**
     * Only the folder selector row reacts here. Picking a folder replaces both the thread store
     * and the media index with new lists imported from that folder name, then redraws with the
     * cursor kept on the selector.
     */
    @Override
    protected void onItemChosen(int index, String text) {
        if(index==folderChoice) {
            getApp().setFolderName(text);
            BoardKey threadStore = new BoardKey();
            threadStore.importDirectory(text);
            // The folder name is set before the stores are rebuilt, so later saves and exports in
            // this screen use the new folder.
            getApp().setThreadStore(threadStore);

            MediaIndexList mediaIndex = new MediaIndexList();
            mediaIndex.importDirectory(text);
            getApp().setMediaIndex(mediaIndex);

            clearStatus();
            reloadContent();
            moveTo(folderChoice);
            paint(getGraphics());
        }
    }

    /**
     * Rebuild content and restore cursor position if item count unchanged.
     */
    public void refreshKeepingPosition() {
        // Position is captured before the rebuild, which replaces the cursor's items.
        int prevCount = getCursor().getItems().length;
        int prevIndex = getCursor().getIndex();
        int prevOffset = getCursor().getOffset();
        reloadContent();
        // Restoring only when the row count is unchanged keeps the old index from pointing at a
        // different entry or past the end of a shorter list.
        if (prevCount == getCursor().getItems().length) {
            getCursor().setIndex(prevIndex);
            getCursor().setOffset(prevOffset);
        }
    }

    protected void reloadContent() {
        try {
            String c = buildContent();
            // The scroll offset always restarts at 0; the selected index is then taken from the
            // marker in the new text.
            getCursor().setOffset(0);
            // Char code 1 marks the selected line, followed by its 4-digit index
            int pos = c.indexOf(1);
            // Example: a marker followed by "0007" selects item 7, and no marker gives -1. If the
            // digits do not parse, the exception goes to showError and setContent is skipped.
            getCursor().setIndex( pos>=0 ? Integer.parseInt(
                    c.substring(pos+1, pos+5)) : -1);
            setContent(c);
        } catch (Exception exc) {
            showError(exc);
        }
    }

    /**
     * In reorder mode index is the row the moving entry was dropped on; a negative index or its
     * own row changes nothing.
     */
    @Override
    protected void moveEntry(int index) {

        /* ---- Reorder mode: item is already being moved ---- */
        if (movingIndex >= 0) {
            RecordList bs = currentList();
            if (index >= 0 && index != movingIndex) {
                Object bi = bs.elementAt(movingIndex);
                // Onto a list row: once the item is removed, inserting at index lands it exactly
                // there, moving up or down.
                if(index < bs.size()) {
                    bs.removeElementAt(movingIndex);
                    bs.insertElementAt(bi, index);
                } else {
                    // Onto the folder row (index == size): the item goes to the end of the list.
                    bs.insertElementAt(bi, index);
                    bs.removeElementAt(movingIndex);
                    // Example: size 5 and moving index 1. The insert at 5 makes size 6, and
                    // removing index 1 shifts the item down to 4, which is the old size minus one,
                    // so index is lowered to match.
                    index--;
                }
                setContent(buildContent());
                moveTo(index);
                // movingIndex follows the item, so the next move or scroll acts on the same entry.
                movingIndex = index;
                paint(getGraphics());
            }
            // Returns without calling super, so a move in reorder mode never opens the entry.
            return;
        }

        /* ---- Not reordering: default handling ---- */
        super.moveEntry(index);
    }

    /**
     * Maps tabs 1 to 4 to their stores; tab 0 has no RecordList, so null is returned and callers
     * check for it.
     */
    private RecordList currentList() {
        RecordList bs = null;
        int tab = currentTab();
        if(tab==2)
            bs = getApp().getThreadStore();
        if(tab==1)
            bs = getApp().getBoardBookmarks();
        if(tab==3)
            bs = getApp().getWebBookmarks();
        if(tab==4)
            bs = getApp().getMediaIndex();
        return bs;
    }

    /**
     * delta is -1 or +1. The cursor index, not movingIndex, marks the entry to shift, and the list
     * changes only when the cursor itself actually moved.
     */
    private void shiftEntryBy(int delta) {
        try {
            RecordList bs = currentList();
            if (bs.size() > 0) {
                int curr = getCursor().getIndex();
                int moved = -1;
                // A step up from row 0 or down from the last row would leave the list, so those
                // cases leave the list as is.
                if (curr + delta >= 0 && curr + delta < bs.size()) {
                    Object bi = bs.elementAt(curr);
                    if (delta < 0) {
                        getCursor().moveUp();
                        if (curr != getCursor().getIndex()) {
                            bs.removeElementAt(curr);
                            // Moving up: remove first, then insert one row higher, so the indices
                            // below are not disturbed.
                            bs.insertElementAt(bi, moved = curr + delta);
                            moveTo(moved);
                            movingIndex = moved;
                        }
                    } else {
                        getCursor().moveDown();
                        if (curr != getCursor().getIndex()) {
                            // Moving down inserts before removing. Example: curr 2 inserts at 4
                            // and then removes index 2, which leaves the item at 3, that is
                            // curr+delta.
                            bs.insertElementAt(bi, curr + delta + 1);
                            bs.removeElementAt(curr);
                            moveTo(curr + delta);
                            movingIndex = curr + delta;
                        }
                    }
                    setContent(buildContent());
                    // moved is set only on the up path, so only an upward shift sets the selection
                    // explicitly after the rebuild.
                    if (moved >= 0)
                        getCursor().setSelection(moved);
                    paint(getGraphics());
                }
            }
        } catch (Exception exc) {
            showError(exc);
        }
    }

    @Override
    protected void onScrollUp(boolean wrap) {
        // Outside reorder mode scrolling behaves normally; inside it, the arrow moves the entry
        // and wrap is ignored.
        if(movingIndex < 0) {
            super.onScrollUp(wrap);
            return;
        }

        shiftEntryBy(-1);
    }
    @Override
    protected void onScrollDown(boolean wrap) {
        if(movingIndex < 0) {
            super.onScrollDown(wrap);
            return;
        }

        shiftEntryBy(+1);
    }

    @Override
    protected boolean handleKeyEvent(int type, int key) {
        // While reordering, every key is consumed (returns true); outside it, false lets the usual
        // key handling run.
        if (movingIndex >= 0) {
            /* ---- Reorder mode: soft key 1 ends it and saves the list ---- */
            if (type==0 && key==21) {
                RecordList bs = currentList();
                // Changes made while reordering stay in memory until this save; if the tab has no
                // list, nothing is written.
                if(bs!=null) bs.save();
                movingIndex = -1;

                clearStatus();
                paint(getGraphics());
                updateSoftLabels();
                return true;
            }

            return true;
        }
        return false;
    }

    @Override
    protected void initDefaults() {
        // The settings list starts as the active menu; onCommand tells the two menus apart by
        // comparing menuItems with mainMenuItems by reference.
        menuItems = settingsMenuItems;
        setMenuItemsFor(settingsMenuItems);
    }

    /**
     * Handle menu actions: export, import, move, reorder, etc.
     */
    @Override
    protected void onKeyPress(int type, int key) {
        // Only type 0 events are handled here, and super.onKeyPress still runs afterwards for
        // every key.
        if (type == 0) {
            /* Export the current lists as text */
            if(key==2)
                {
                mode = 1;
                int tab = currentTab();
                String buf="";
                // Without a folder on the thread tab, the export is the concatenation of the cache
                // files. Otherwise it starts with the SD marker line and holds the folder's
                // storage files.
                if (!getApp().hasFolder() && tab==2) {
                    byte[] sp = AppContext.getCache()
                            .readFile(new BoardKey().keyFor("SP"));
                    // Files of two bytes or fewer are left out; the same threshold is used when
                    // reading SD files in importFromSd.
                    if(sp!=null&&sp.length>2) buf = new String(sp);
                    byte[] bbs = AppContext.getCache()
                            .readFile("BOARDBM");
                    if(bbs!=null&&bbs.length>2) buf = buf + new String(bbs);
                    byte[] wbs = AppContext.getCache()
                            .readFile("WEBBM");
                    if(wbs!=null&&wbs.length>2) buf = buf + new String(wbs);
                    byte[] od = AppContext.getCache()
                            .readFile("otherboard");
                    if(od!=null)
                        {
                        // Each otherboard CSV row is written back as three quoted, URL-encoded
                        // fields, which importEntries later reads back with URLDecoder through its
                        // three-field branch.
                        String[][] t = (CsvParser.parse(od));
                        for(int i=0;i<t.length;i++)
                            {
                            buf = buf + "\"" +
                                    URLEncoder.encode(t[i][0]) + "\",\""+
                                    URLEncoder.encode(t[i][1]) + "\",\""+
                                    URLEncoder.encode(t[i][2]) + "\"\n";
                            }
                        }
                    byte[] conf = AppContext.getCache()
                            .readFile("config");
                    if(conf!=null)
                        {
                        // The single-field config line ends the board rows on import, and
                        // importEntries hands the rows after it to loadConfigEntry.
                        buf = buf + "config" + "\n";
                        buf = buf + new String(conf);
                        }
                    }
                else {
                    // importEntries checks for this first cell to choose its SD branch.
                    buf = buf + "SD\n";
                    String folder = getApp().getFolderName();
                    String storeKey = W2Ch.bookmarkKey(folder);
                    if (AppContext.getStorage()
                            .exists(storeKey)) {
                            byte[] bm = AppContext.getStorage()
                                    .readFile(storeKey);
                            if(bm!=null)
                                buf = buf + new String(bm);
                    }
                    storeKey = W2Ch.mediaIndexKey(folder);
                    if (AppContext.getStorage()
                            .exists(storeKey)) {
                        // This single-field row is what switches importEntries from thread
                        // bookmark rows to media rows.
                        buf = buf + "SDDATA\n";
                        byte[] bm = AppContext.getStorage()
                                .readFile(storeKey);
                        if(bm!=null)
                            buf = buf + new String(bm);
                    }
                    }
                // The text is only displayed here; sending it to the server goes through
                // startExport.
                showScreen(new TextScreen(this, buf));
                }

            /* Import from text or URL */
            if (key == 3) {
                mode = 0;
                // The entered text or URL comes back through processIMEEvent with mode 0.
                openLocation("", 1);
            }

            /* Move / delete entries */
            if(key == 4) {
                    RecordEditScreen recordMgmtView = null;
                // The category tab has no list, so key 4 does nothing there.
                RecordList bs = currentList();
                if (bs != null)
                    recordMgmtView = new RecordEditScreen(this, bs);
                if (recordMgmtView != null)
                    W2Ch.switchScreen(recordMgmtView);
            }

            /* Filter settings */
            if(key == 6) {
                String[] aboneWords = getApp().getAboneWords();
                ImageListForm aboneScreen = new ImageListForm(this, aboneWords);
                W2Ch.switchScreen(aboneScreen);
            }

            /* BBS registration on the category tab, otherwise reorder */
            if(key == 8) {
                int tab = currentTab();
                // With the folder fields shown, rows from folderChoice onward are the folder
                // selector and rename line, not list entries, so they can never start a reorder.
                // With no header any row can.
                int limit = folderChoice < 0 ? Integer.MAX_VALUE : folderChoice;
                if(tab==0) {
                    PositionScreen posPicker = new PositionScreen(this);
                    W2Ch.switchScreen(posPicker);
                } else if(getCursor().getIndex()<limit) {
                    // Entering reorder mode is just recording the row. moveEntry, the scroll
                    // handlers and handleKeyEvent all check movingIndex from here on.
                    movingIndex = getCursor().getIndex();

                    int line = currentLine();
                    showHint("↑↓で移動", 1, 1,
                            Util.getHeight(), line + 1);
                    paint(getGraphics());

                    // The soft labels are changed for reorder mode; the soft key 1 path in
                    // handleKeyEvent restores them with updateSoftLabels.
                    setSoftLabel(0, "戻る");
                    setSoftLabel(1, "");
                }
            }

            /* Check bookmarked threads for new posts */
            if(key == 0) {
                int tab = currentTab();
                // Update checks exist only for thread bookmarks, which matches buildMenuItems
                // blanking the 0 entry on other tabs.
                if(tab==2) {
                    // Reload all threads asynchronously
                    loadAllItems(false);
                }
            }

            /* Manual URL load */
            if(key==11) {
                mode = 2;
                openLocation("http://", 1);
            }
        }
        super.onKeyPress(type, key);
    }

    /**
     * Called for each item of a fetch started by loadAllItems. item is the entry's position in the
     * thread store, because the URL vector is built in that same order.
     */
    @Override
    public void onFetched(FetchResult task,
                                     int item, byte[] data, int hc) {
        moveTo(item);
        BoardEntry b;
        String k;
        FileCache storage =
                getApp().getThreadStore().getStorage();
        // Redirect and not-found responses are treated like no data, so the entry is marked state
        // 2, and later loadAllItems calls skip it.
        if(hc==302||hc==404)
            data = null;
        if (data==null) {
            b = (BoardEntry)getApp().getThreadStore().
                    elementAt(item);
            b.setState(2);
            getApp().getThreadStore().save();
        } else if(data.length!=0) {
            showLines(new String[]{"スレ内容展開中"});
            try {
                b = (BoardEntry)getApp().getThreadStore().
                        elementAt(item);
                // Stored data is read back only for entries fetched as differences; the other
                // entries replace their file.
                byte[] existingDat = b.isDiff() ?
                        storage.readFile(b.stamp+".jar") : null;

                int diff = 0;

                if(task.threadSpeed!=null)
                    b.speed = task.threadSpeed;
                // Kept so the old read number can be put back when the new file does not fit.
                int oldReadNumber = b.lastReadNumber;

                if(task.readedMaxResno!=null)
                    b.lastReadNumber = Integer.parseInt(task.readedMaxResno);
                if(task.resCount!=null) {
                    // diff is the number of new responses. Example: old maxNumber 120 and new 135
                    // give +15 in the title.
                    diff = Integer.parseInt(task.resCount)-
                            b.maxNumber;
                    b.maxNumber = Integer.parseInt(task.resCount);
                }
                if(task.feedDate!=null)
                    b.feedDate = task.feedDate;

                // The existing file is merged with the new data only when both exist and
                // fetchCount is 1001; in every other case the new data replaces it.
                if(data.length!=0) {
                    if(existingDat==null)
                        existingDat = data;
                    else if(b.fetchCount==1001)
                        existingDat = Util.mergeDat(existingDat, data);
                    else
                        existingDat = data;
                    data = existingDat;
                }
                if(task.feedDate!=null)
                    b.selectByDate(Util.splitRecords(Util.unpackDat(data)));
                // dataLength is the size of the buffer that will be stored, merged or not.
                b.dataLength = existingDat.length;

                // With no new responses, the title is rebuilt without any +n suffix.
                if(diff==0)
                    b.title =
                            ThreadViewer.threadTitle(b);
                else if(task.feedDate==null) {
                    // State 1 marks an entry already updated by an earlier fetch, so the "+n" in
                    // its title is added to the new count. Example: a title ending "+15" with 4
                    // new responses becomes "+19".
                    if(b.state==1) {
                        String sz = b.title;
                        int i =
                                sz.lastIndexOf('+');
                        if(i>=0) {
                            sz = sz.substring(i+1);
                            try {
                                diff+= Integer.parseInt(sz);
                            } catch (Exception exc) {
                                // keep the new count alone if the old suffix is not a number
                            }
                        }
                    }
                    b.title = ThreadViewer.threadTitle(b) +
                            "+" + diff;
                } else
                    b.title = ThreadViewer.threadTitle(b);

                // The file write and the directory export are committed together; any exception
                // rolls both back and is rethrown to the caller.
                storage.begin();
                try {
                    k = b.stamp+".jar";
                    int existingSize = 0;
                    if(storage.exists(k)) {
                        existingSize = storage.readFile(k).length;
                    }
                    // The file is only written when free space plus the size of the file it
                    // replaces is more than the new data. Otherwise lastReadNumber goes back to
                    // its old value so it still matches the stored file.
                    if(storage.availableSpace()+existingSize
                            > data.length)
                        storage.writeFile(k, data);
                    else b.lastReadNumber = oldReadNumber;
                    // State 1 is set even when the write was skipped for lack of space.
                    b.setState(1);
                    getApp().getThreadStore().exportDirectory(getApp().getFolderName());
                    storage.commit();
                } catch (Exception exc) { storage.rollback(); throw exc; }
            } finally {
                clearStatus();
            }
        }
        // The cursor is reset before the rebuild, so the next selection comes from the new
        // content's marker.
        getCursor().reset();
        setContent(buildContent());
        paint(getGraphics());
    }

    /**
     * Check all bookmarked threads for new posts.
     */
    public void loadAllItems(boolean sync) {
        Vector m = getApp().getThreadStore();
        if(m==null) return;
        if(m.size()==0) return;

        Vector urls = new Vector();
        for (int i = 0; i < m.size(); i++) {
            BoardEntry b = (BoardEntry)m.elementAt(i);
            // Entries in state 2 get a null slot instead of being skipped, so URL positions stay
            // equal to store indices for the onFetched callbacks.
            if(b.state!=2)
                urls.addElement(buildDatUrl(b.url, b.startNumber,
                        1001, b.fetchCount, b.lastReadNumber, b.feedDate)+
                        (b.isDiff() ? "&diff=1":""));
            else urls.addElement(null);
        }
        // This screen is passed in both callback roles; results arrive through onFetched.
        FetchTask ht = new FetchTask(this, this, urls, null, sync);
        ht.setQuiet(false);
        ht.start();
        if(sync) {
            try {
                ht.join();
            } catch (InterruptedException exc) {
                // The checked InterruptedException is rethrown unchecked through sneakyThrow, so
                // this method declares no exception.
                throw sneakyThrow(exc);
            }
        }
    }

    /**
     * index is the item row; negative values do nothing. Each tab is tested separately, and tabs 2
     * and 4 route their rename row to renameSlot.
     */
    @Override
    protected void onItemAction(int index, String cmd) {
        int tab = currentTab();
        if(index>=0)
            {
            if(tab==2)
                if(index==folderRenameLink)
                    renameSlot();
                else openEntry(index);
            if(tab==1)
                {
                BoardItem bi = (BoardItem)getApp().
                        getBoardBookmarks().elementAt(index);
                ThreadListScreen threadList = new ThreadListScreen(this,
                        bi.category, new String[]{
                        bi.title,
                        bi.url,
                        bi.category,
                        bi.keyword},
                        bi.keyword, -1);
                W2Ch.switchScreen(threadList);
                // The new screen is shown first and then asked to load its first page.
                threadList.fetchPage(true, null);
                }
            if(tab==3)
                {
                String[] item =
                        (getCursor().getItems());
                // Web and category rows are not looked up in a store; the cursor's item string
                // itself is used as the URL or code.
                String url = item[index];
                BrowserForm browser = new BrowserForm(
                        this);
                W2Ch.switchScreen(browser);
                browser.open(url, (String) null);
                }
            if(tab==0)
                {
                String[] item =
                        (getCursor().getItems());
                String coded = item[index];
                W2Ch.switchScreen(new PathScreen(
                        this,
                        coded));
                }

            if(tab==4)
                {
                if(index==folderRenameLink)
                    {
                    renameSlot();
                    return;
                    }
                MediaIndexList b = getApp().getMediaIndex();
                MediaItem bi =
                        (MediaItem)b.
                                elementAt(index);

                // Media type 0 is stored page content read from the stamp's ".0" file, type 2 is a
                // set of parts, and type 3 is a text file shown as a checklist; other types do
                // nothing.
                if(bi.type==0)
                    {
                    BrowserForm browser = new BrowserForm(
                            this);
                    W2Ch.switchScreen(browser);
                    byte[] buffer =
                            AppContext.getStorage()
                                    .readFile(bi.stamp+".0");
                    browser.showContent(
                                    bi.url,
                                    buffer);
                    browser.paint(browser.getGraphics());
                    }
                if(bi.type==2)
                    {
                    byte[][] items = bi.readParts();
                    MediaSaveScreen saver = new MediaSaveScreen(this,
                            bi.url, true);
                    W2Ch.switchScreen(saver);
                    saver.setParts(items);
                    // Called after the possibly large part arrays have been handed to the save
                    // screen.
                    System.gc();
                    }
                if(bi.type==3)
                    {
                    byte[] buffer =
                            AppContext.getStorage()
                                    .readFile(bi.stamp+".0");
                    String[] parts = Util.toLines(buffer, buffer.length);
                    CheckListScreen checkList = new CheckListScreen(this,
                            false);
                    W2Ch.switchScreen(checkList);
                    boolean[] exports = new boolean[parts.length];
                    // Every line starts unchecked.
                    for(int i=0;i<exports.length;i++) exports[i] = false;
                    checkList.setItems(parts, exports);
                    checkList.refresh();
                    }
                }
            }

    }

    /**
     * Open a bookmarked thread.
     *
     * @param index list index
     */
    public void openEntry(int index) {
        BoardEntry b = (BoardEntry)getApp().getThreadStore().
                elementAt(index);
        byte[] data = ThreadViewer.fetchThreadData(b.stamp);
        if(data!=null) {
            ThreadViewer v = ThreadViewer.findOpenViewer(b);
            if(v==null)
                v = new ThreadViewer(this, b,
                    Util.splitRecords(Util.unpackDat(data)),
                    data);
            W2Ch.switchScreen(v);
        }
        else W2Ch.
                switchScreen(new EntryInfoScreen(this, b));
    }

    @Override
    public void onMenuSelect() {
        int what;
        if((what=currentTab())
                ==1||
                what==0) fetchBoard(false);
        if(what==2||
                what==3||
                what==4) {
            int tab = currentTab();
            int index = getCursor().getIndex();
            int limit = folderChoice < 0 ? Integer.MAX_VALUE : folderChoice;
            if(index>=0 && index < limit) {
                String title = null;
                pendingSuffix = null;
                if(tab==2) {
                    BoardEntry b = (BoardEntry)getApp().
                            getThreadStore().elementAt(index);
                    String t = b.title;
                    // A thread title is split at its last '(', and the tail is held in
                    // pendingSuffix so processIMEEvent can put it back. Example: "Foo(123)" edits
                    // "Foo" and keeps "(123)". A '(' at position 0 is not split.
                    int i = t.lastIndexOf('(');
                    if(i>0) {
                        title = t.substring(0, i);
                        pendingSuffix = t.substring(i);
                    } else title = t;
                }
                if(tab==3) {
                    WebBoardItem bi = (WebBoardItem)getApp().
                            getWebBookmarks().elementAt(index);
                    title = bi.title;
                }
                if(tab==4) {
                    MediaItem bi = (MediaItem)
                            getApp().getMediaIndex().elementAt(index);
                    title = (bi.title);
                }
                if(title!=null) {
                    mode = 3;
                    openLocation(title, 2);
                }
            }
        }
    }

    /**
     * Maps the current folder name to an index into the SD folder names: "SP" gives 0, an empty
     * name gives 1, and a number n gives n+1, so "2" gives 3. A name that is none of these throws
     * from parseInt.
     */
    private int currentSlotIndex() {
        int slot = 0;
        String cur = getApp().getFolderName();
        if (!"SP".equals(cur))
            slot = cur.length()!=0?
                    Integer.parseInt(cur)+1:1;
        return slot;
    }

    private void renameSlot() {
        W2Ch wb = W2Ch.getInstance();
        String[] sdFolderNames = wb.getSdFolderNames();
        mode = 7;
        // The dialog starts with the slot's current name, and the result comes back through
        // processIMEEvent with mode 7.
        openLocation(sdFolderNames[currentSlotIndex()], 2);
    }

    private void saveSlotName(String text) {
        // Empty text leaves the name unchanged, but the content is still reloaded and repainted.
        if(text.length()>0) {
            W2Ch wb = W2Ch.getInstance();
            int slot = currentSlotIndex();
            String[] sdFolderNames = wb.getSdFolderNames();
            // The array returned by the app is changed in place, and saveConfig then stores it.
            sdFolderNames[slot] = text;
            getApp().saveConfig();
            clearStatus();
        }
        reloadContent();
        paint(getGraphics());
    }

    /**
     * Perform a search across 2ch / Google / YouTube.
     */
    public void runSearch(String word, boolean forward,boolean list) {
        try {
            // mode is set by settings commands 1, 2 and 3 before the word is entered. Each branch
            // records the word as a recent search and opens a query URL with the word URL-encoded.
            if(mode == 4) {
                getApp().addRecentSearchWord(word);
                openUrl("http://find.2ch.net/?BBS=ALL&TYPE=TITLE" +
                        "&ENCODING=SJIS&STR="+
                        URLEncoder.encode(word)+
                        "&COUNT=10");
            }
            if(mode == 5) {
                getApp().addRecentSearchWord(word);
                openUrl("http://www.google.co.jp/search?hl=ja" +
                        "&q="+
                        URLEncoder.encode(word)+
                        "&ie=Shift_JIS&oe=UTF-8&lr=");
            }

            if(mode == 6) {
                getApp().addRecentSearchWord(word);
                openUrl("http://www.youtube.com/results?search_query="+
                        URLEncoder.encode(word));
            }
        } catch (Exception exc) {
            showError(exc);
        }
    }

    /**
     * Process a committed IME/dialog result depending on the current mode.
     */
    public void processIMEEvent(int type, String text) {
        try {
            // Only type 0 results are acted on; other types are ignored.
            if(type==0) {

                // URL / import dialog
                if(mode==0) {
                    if(text.indexOf("http://")==0) {
                        String file = W2Ch.getServerUrl()+"imp";
                        ImportTask bt = new ImportTask(this, this,
                                file, text.trim().getBytes());
                        bt.start();
                    } else
                        importEntries(text);
                }

                // Manual URL load
                if(mode==2)
                    openUrl(text);

                // Rename entry title
                if(mode==3) {
                    if(text!=null&&text.length()!=0) {
                        int i;
                        // The rename applies to the cursor's row in the current tab's list and is
                        // saved immediately; pendingSuffix is cleared so it cannot be appended to
                        // a later rename.
                        if((i=getCursor().getIndex())>=0) {
                            RecordList bs = currentList();
                            if(bs!=null) {
                                Item bi = (Item)
                                        bs.elementAt(i);
                                bi.title = text +
                                        (pendingSuffix==null ? "" :
                                                pendingSuffix);
                                pendingSuffix = null;
                                bs.save();
                            }
                        }
                        setContent(buildContent());
                        paint(getGraphics());
                    }
                }

                // Slot folder rename
                if(mode==7)
                    saveSlotName(text);
            }
        } catch (Exception exc) {
            showError(exc);
        }
    }

    /**
     * Reads text in the shape the key 2 export writes. A first cell of "SD" selects the folder
     * format; anything else selects the SP format of thread rows, board rows, and a config
     * section.
     */
    private void importEntries(String data) {
        String[][] content = (CsvParser.parse(data.getBytes()));
        if (content != null) {
            if("SD".equals(content[0][0])) {
                int tab = currentTab();
                // SD data needs a folder or the SD tab; without either, a message screen is shown
                // and nothing is imported.
                if(getApp().
                        hasFolder() || tab==4) {
                    try {
                        showLines(new String[]{"インポート中..."});
                        boolean inBookmarks = true;
                        for(int i = 1;i<content.length;i++)
                            {
                            String[] ln = content[i];
                            // The single-field marker row, such as the SDDATA line, switches the
                            // rest of the rows to media entries.
                            if(ln.length==1) {
                                inBookmarks = false;
                                continue;
                            }
                            if(inBookmarks) {
                                if(getApp().
                                        hasFolder()) {
                                    BoardEntry b = new BoardEntry();
                                    b.readRecord(ln);
                                    // Entries already found in the store are skipped, so importing
                                    // the same text twice adds nothing new.
                                    if(getApp().getThreadStore().findItem(b)
                                            ==null) {
                                        b.lastReadNumber = 0;
                                        // Imported entries lose their file content, so the last
                                        // read number is reset and the start number is rounded
                                        // down to the start of its block of 100, plus one.
                                        // Example: 257 becomes 201.
                                        b.startNumber = 1+
                                                (b.startNumber/100)*100;
                                        getApp().getThreadStore().addElement(b);
                                        String k = b.stamp;
                                        // A small placeholder file is written under the entry's
                                        // stamp so a stored file exists for each new entry.
                                        AppContext.getStorage()
                                                .writeFile(
                                                        k+".jar",
                                                        "import".getBytes());
                                    }
                                }
                            } else {
                                MediaItem b = new MediaItem();
                                b.readRecord(ln);
                                if(getApp().
                                        getMediaIndex().findItem(b)
                                        ==null) {
                                    getApp().getMediaIndex().addElement(b);
                                    String k = b.stamp;
                                    // Media items get one placeholder per block, named stamp.0 up
                                    // to stamp.(blockCount-1).
                                    for(int sn = 0;sn<b.blockCount;sn++)
                                        AppContext.getStorage()
                                                .writeFile(k+"."+sn,
                                                        "import".getBytes());
                                }
                            }
                        }

                        // Both lists are saved even if only one of them gained rows.
                        getApp().getThreadStore()
                                .save(); // Bookmark update
                        getApp().getMediaIndex()
                                .save(); // Media index update
                    } finally {
                        clearStatus();
                    }
                } else {
                    showScreen(new MessageScreen("SD\u30d5\u30a9\u30eb\u30c0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044", 1));
                    return;
                }
            } else {
                // The SP format needs the SP folder; with a folder selected, a message screen is
                // shown instead.
                if(getApp().hasFolder()) {
                    showScreen(new MessageScreen("SPフォルダを選択してください", 1));
                    return;
                }
                try {
                    // loadRecords returns the first row after the thread records. Rows of three
                    // fields after it are boards, and a single-field row ends them.
                    int endRow = getApp().loadRecords(content);
                    int i= endRow;
                    while(i<content.length) {
                        String[] ln = content[i];
                        if (ln.length == 3) {
                            getApp().addBoard(URLDecoder.
                                            decode(ln[0]),
                                    URLDecoder.
                                            decode(ln[1]));
                        } else if(ln.length==1) { i++; break; }
                        i++;
                    }
                    // Rows left after the marker are the config section; loading them also
                    // switches to the SP folder and saves the config.
                    if(i<content.length) {
                        getApp().loadConfigEntry(content, i);
                        getApp().setFolderName("SP");
                        getApp().saveConfig();
                    }
                    // Imported threads come without their stored data, so, as in the SD branch,
                    // read numbers are reset and start numbers are rounded to their block of 100.
                    if(endRow>0) {
                        Vector tBookmarksList = getApp().getThreadStore();
                        for(int j=0;j<tBookmarksList.size();j++) {
                            BoardEntry tBookmark =
                                    (BoardEntry) tBookmarksList.elementAt(j);
                            tBookmark.lastReadNumber = 0;
                            tBookmark.startNumber =
                                    1+(tBookmark.startNumber/100)*100;
                        }
                    }
                    // Everything is written back under the SP name, and the categories are rebuilt
                    // from the updated board list.
                    getApp().getThreadStore()
                            .exportDirectory("SP");
                    getApp().
                            getBoardBookmarks().save();
                    getApp().
                            getWebBookmarks().save();
                    getApp().saveOtherBoards();
                    getApp().buildCategories();
                } finally {
                    clearStatus();
                }
            }
        }
        // Runs after both branches; the early returns for the folder messages skip it.
        refreshKeepingPosition();
        refresh();
    }

    /**
     * Thirteen entries: index 0 opens the second menu, 1 to 9 are the digit keys, then 0, * and #.
     * buildMenuItems replaces entries 5, 8 and 10 by position.
     */
    private static final String[] mainMenuItems = new String[] {
            "\ue70c:MENU2",
            "1:\u5148\u982d",
            "2:\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84",
            "3:\uff72\uff9d\uff8e\uff9f\uff70\uff84",
            "4:\u79fb\u52d5/\u524a\u9664",
            "5:\u677f\u60c5\u5831\uff98\uff9b\uff70\uff84\uff9e",
            "6:\u3042\u307c\u30fc\u3093\u8a2d\u5b9a",
            "7:\u753b\u9762\u5207\u66ff",
            "8:BBS\u767b\u9332",
            "9:\u6700\u5f8c",
            "0:\u65b0\u7740\uff81\uff6a\uff6f\uff78",
            "*:\u60c5\u5831\u8868\u793a",
            "#:\u5185\u8535\uff8c\uff9e\uff97\uff73\uff7b\uff9e",
    };

    /**
     * Rebuilt on each buildMenuItems call, so the static mainMenuItems array is never changed.
     */
    private static String[] menuItemsCache = new String[mainMenuItems.length];
    /**
     * Reference to whichever menu array is active; onCommand compares it by identity.
     */
    private String[] menuItems = null;
    /**
     * Index of the entry being moved in reorder mode, or -1 when not reordering.
     */
    private int movingIndex = -1;

    @Override
    protected String[] buildMenuItems() {
        menuItems = mainMenuItems;
        menuItemsCache = new String[mainMenuItems.length];
        for (int i = 0; i < menuItemsCache.length; i++)
            menuItemsCache[i] = mainMenuItems[i];
        int tab;
        // Every tab except categories relabels key 8, which starts a reorder there instead of the
        // category action.
        if((tab=currentTab())==2||tab==1||tab==3||tab==4)
            menuItemsCache[8] = "8:\u4e26\u3073\u66ff\u3048";
        // Tabs 2 to 4 relabel key 5 to match onMenuSelect's rename path.
        if(tab==2||tab==3||tab==4) menuItemsCache[5] = "5:\uff8c\uff9e\uff78\uff8f\u540d\u5909\u66f4";

        // Key 0 only checks for updates on the thread tab, so its label is blanked elsewhere.
        if(tab!=2)
            menuItemsCache[10] = "0:";
        return menuItemsCache;
    }

    @Override
    protected String getToggleLabel() { return "←→で表示切替"; }

    /**
     * Creates the file holding only CRLF when it is missing; existing files are left untouched.
     */
    private void exportFile(FileStorage storage, String file) {
        showLines(new String[]{file+"チェック中"});
        if(!storage.exists(file))
            storage.writeFile(file, "\r\n".getBytes());
        clearStatus();
    }

    /**
     * Joins each item's record text in list order and converts the result with the default
     * charset; an empty list gives an empty array.
     */
    private static byte[] serializeEntries(Vector list) {
        StringBuffer buffer = new StringBuffer();
        for(int si=0;si<list.size();si++) {
            Item bi = (Item)
                    list.elementAt(si);
            buffer.append(bi.toRecord());
        }
        return buffer.toString().getBytes();
    }

    /**
     * Copies settings from the cache to SD storage. The cache's otherboard file is stored as
     * otherbd, and importFromSd maps it back.
     */
    private void exportToSd() {
        showLines(new String[]{"SD\u306b\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84\u4e2d"});
        try {
            FileCache cache = AppContext.getCache();
            FileStorage storage = AppContext.getStorage();
            if(cache.exists("otherboard"))
                storage.writeFile("otherbd",
                        cache.readFile("otherboard"));
            storage.writeFile("config",
                    cache.readFile("config"));
            storage.writeFile("BOARDBM", serializeEntries(getApp().getBoardBookmarks()));
            storage.writeFile("WEBBM", serializeEntries(getApp().getWebBookmarks()));
        } finally {
            clearStatus();
        }
    }

    /**
     * Appends item unless some entry already reports sameAs, using a linear scan of the whole
     * list.
     */
    private static void addUnique(Item item, Vector list) {
        boolean found = false;
        for(int i=0;i<list.size();i++) {
            Item bi =(Item)
                    list.elementAt(i);
            if(bi.sameAs(item)) {
                found = true;
                break;
            }
        }
        if(!found) {
            list.addElement(item);
        }
    }

    /**
     * The reverse of exportToSd. Files of two bytes or fewer are ignored, board lists and config
     * are copied into the cache and reloaded, and bookmarks are merged without duplicates.
     */
    private void importFromSd() {
        showLines(new String[]{"SD\u304b\u3089\uff72\uff9d\uff8e\uff9f\uff70\uff84\u4e2d"});
        try {
            W2Ch wb = getApp();
            FileCache cache = AppContext.getCache();
            FileStorage storage;
            byte[] buffer;
            // Assignments inside the conditions keep storage and buffer for the body; the length
            // check runs only when the file exists.
            if((storage = AppContext.getStorage()).exists("otherbd")&&
                    (buffer = storage.readFile("otherbd")).length>2) {
                cache.writeFile("otherboard", buffer);
                wb.loadBoardList();
            }
            byte[] config;
            if(storage.exists("config")&&
                    (config = storage.readFile("config")).length>2) {
                cache.writeFile("config", config);
                wb.loadConfig();
            }
            if(storage.exists("BOARDBM")&&
                    (buffer = storage.readFile("BOARDBM")).length>2) {
                String[][] content = CsvParser.parse(buffer);
                Vector list = getApp().getBoardBookmarks();
                for(int si=0;si<content.length;si++) {
                    BoardItem bi = new BoardItem();
                    bi.readRecord(content[si]);
                    addUnique(bi, list);
                }
            }
            if(storage.exists("WEBBM")&&
                    (buffer = storage.readFile("WEBBM")).length>2) {
                String[][] content = CsvParser.parse(buffer);
                Vector list = wb.getWebBookmarks();
                for(int si=0;si<content.length;si++) {
                    WebBoardItem bi = new WebBoardItem();
                    bi.readRecord(content[si]);
                    addUnique(bi, list);
                }
            }
            // Both lists are saved and redrawn even if no file was found.
            wb.getBoardBookmarks().save();
            wb.getWebBookmarks().save();
            reloadContent();
            refresh();
        } finally {
            clearStatus();
        }
    }

    @Override
    protected void onCommand(String cmd) {
        // The main menu's commands are left to the base class; the branches below handle only the
        // settings menu.
        if(menuItems == mainMenuItems) {
            super.onCommand(cmd);
            return;
        }
        // Command 4 writes the server address, makes sure the bookmark and media index files
        // BOOKMARK, BOOKMARK.1 to .5, MEDIAIDX.SP and MEDIAIDX, MEDIAIDX.1 to .5 exist, then
        // writes 100 placeholder files and the four settings files.
        if(cmd.charAt(0)=='4') {
            FileStorage storage = AppContext.getStorage();
            String[] lines = {"サーバ情報出力中"};
            showLines(lines);
            storage.writeFile("server.inf", W2Ch.getServerUrl().getBytes());
            clearStatus();
            for(int i=0;i<6;i++) {
                String file = "BOOKMARK";
                if(i>0) file =  file+"."+i;
                exportFile(storage, file);
            }
            exportFile(storage, "MEDIAIDX.SP");
            for(int i=0;i<6;i++) {
                String file = "MEDIAIDX";
                if(i>0) file = file+"."+i;
                exportFile(storage, file);
            }
            for(int i=0;i<100;i++) {
                // Progress text counts from 1, so the first pass reads "1/100".
                lines[0] = i+1+"/"+100+"件作成中";
                showLines(lines);
                // The index is padded to three digits, so the names run from __imp000 to __imp099.
                storage.writeFile("__imp"+ NumberPad.format(i, "000"),
                        "import".getBytes());
                clearStatus();
            }

            exportFile(storage, "otherbd");
            exportFile(storage, "config");
            exportFile(storage, "BOARDBM");
            exportFile(storage, "WEBBM");
        }
        else
            if(cmd.charAt(0)=='5')
                exportToSd();
        else if(cmd.charAt(0)=='6')
            importFromSd();
        else if(cmd.charAt(0)=='7') {
            W2Ch.loadStoresForBoards();
            clearStatus();
        }
        else if(cmd.charAt(0)=='8')
            openSettings();
        else if(cmd.charAt(0)=='#')
            showIbisBrowserSetup();
        else {
            // Commands 1 to 3 set the search mode and open the board list, and runSearch uses that
            // mode; any other command leaves mode at -1 and does nothing.
            mode = -1;
            if(cmd.charAt(0)=='1') mode = 4;
            if(cmd.charAt(0)=='2') mode = 5;
            if(cmd.charAt(0)=='3') mode = 6;
            if(mode>=0)
                W2Ch.switchScreen(new BoardListScreen(this));
        }
    }

    @Override
    protected void jumpToEnd() {
        // The tab is read before the base jump so that tabs 2 and 4 can then move the index off
        // the folder rows.
        int tab = currentTab();
        super.jumpToEnd();
        if(tab==2||tab==4) {
            // Skip the folder lines at the end of the list
            getCursor().setIndex(getCursor().getItems().length - 3);
            refresh();
        }
    }

    /**
     * The leading characters match the cmd.charAt(0) branches in onCommand; entries 9, 0 and *
     * have no branch there and fall through to the search-mode branch, where they set no mode.
     */
    private static final String[] settingsMenuItems = {
            "1:2ch\u691c\u7d22",
            "2:Google\u691c\u7d22",
            "3:YouTube\u691c\u7d22",
            "4:SD\uff72\uff9d\uff8e\uff9f\uff70\uff84\u7528\u521d\u671f\u5316",
            "5:\u8a2d\u5b9a\u3092SD\u306b\uff8a\uff9e\uff6f\uff78\uff71\uff6f\uff8c\uff9f",
            "6:\u8a2d\u5b9a\u3092SD\u304b\u3089\uff98\uff7d\uff84\uff71",
            "7:SD\uff72\uff9d\uff8e\uff9f\uff70\uff84",
            "8:\u8a2d\u5b9a",
            "9:",
            "0:",
            "*:",
            "#:ibisBrowser\u8a2d\u5b9a"};

    /**
     * Title tail split off in onMenuSelect and appended back by a mode 3 rename.
     */
    private String pendingSuffix = null;

    /**
     * Sends the exported text to the server's "exp" address in a background task; a failure to
     * start is shown as an error on the given menu.
     */
    static void startExport(BookmarkMenu menu, String text) {
        try {
            String file = W2Ch.getServerUrl()+"exp";
            ExportTask bt = new ExportTask(menu, menu,
                    file, text.getBytes());
            bt.start();
        } catch (Exception exc) {
            menu.showError(exc);
        }
    }

    static int setMode(BookmarkMenu menu, int value) { return menu.mode = 1; }

    /**
     * Lets other classes in the package hand text to the private import routine.
     */
    static void applyImport(BookmarkMenu menu, String text) {
        menu.importEntries(text);
    }

    /**
     * The unchecked cast lets a checked exception be thrown without a throws clause, and the
     * RuntimeException return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Five labels whose positions are the tab numbers used throughout; the constructor drops the
     * last one when storage is not ready.
     */
    private String[] tabLabels = {"\uff76\uff83",
            "\u677f",
            "\uff7d\uff9a","web",
            "SD\ue677"
    };

}
