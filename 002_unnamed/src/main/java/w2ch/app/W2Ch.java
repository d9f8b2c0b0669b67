/*
 * Starts the application: it reads saved settings, the chosen folder and search keywords from the
 * main cache, shows a startup screen while the board list is loaded or fetched, then shows the
 * bookmark screen and reacts to how the application was launched. It keeps the board table in
 * memory as rows of name, URL and category, derives the category names from it, appends user-added
 * "その他" boards, and rewrites bookmark URLs when a newly received list gives a board a new URL.
 * saveConfig writes the settings in the same row layout that applyConfig reads, so the two must
 * change together. Other screens reach this state through getInstance and through static helpers
 * that act on the current display.
 */
package w2ch.app;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccessRecord;
import unnamed.BookmarkEntry;
import unnamed.BookmarkEntry2;
import unnamed.BookmarkScreen;
import unnamed.BookmarkStore;
import unnamed.BoardBmProvider;
import unnamed.BoardEntry;
import unnamed.DatScreen;
import unnamed.Display;
import unnamed.FileExistsCheck;
import unnamed.FileStorage;
import unnamed.HttpClient;
import unnamed.Logger;
import unnamed.MediaIndex;
import unnamed.ResponseParser;
import unnamed.ServiceLocator;
import unnamed.ThreadListScreen;
import unnamed.ThreadRecord;
import unnamed.ThreadScreen;
import unnamed.ThreadScreen2;
import unnamed.ThreadView;
import unnamed.WebList;

import w2ch.depprof.app.BaseApp;

/**
 * W2Ch を起動するアプリケーションです。
 *
 **/
public class W2Ch extends BaseApp {

    /**
     * First launch argument. start sets it when arguments are present, otherwise it stays null.
     * postIbis sends it as the "jam" parameter.
     */
    private static String startArg = null;

    // 板のカテゴリ名の一覧
    private String[] categoryNames = null;
    // 板情報 (名前, URL, カテゴリ) の一覧
    private String[][] boards = null;
    /**
     * Bookmark screen created near the end of start. saveConfig reads its tab, so saving settings
     * needs start to have created this screen first.
     */
    private BookmarkScreen mainView = null;

    /**
     * Storage suffix for each folder. The saved "folder" file holds an index into this array as
     * one byte. Index 0 is the default "SP", and index 1 is empty, so bookmarkKey returns the
     * plain key "bookmark" for it.
     */
    private static final String[] folderCodes =
            {"SP", "", "1", "2", "3", "4", "5"};
    /**
     * Display names kept parallel to folderCodes, seven of each. The array is static and not
     * final: applyConfig overwrites the entries from the config file, but only when that row has
     * exactly seven fields.
     */
    private static String[] folderLabels =
            {"SP", "SDFolder0","SDFolder1","SDFolder2","SDFolder3","SDFolder4","SDFolder5",};

    private boolean initialized = false;
    /**
     * Set by startServices when notifications are enabled. After the bookmark screen is shown,
     * start then switches it to tab 2 and fetches new posts.
     */
    private boolean autoRun = false;
    /**
     * Written as field 7 of the config settings row and read back from the same field.
     */
    private String bookmarkSaveMode = "0";
    /**
     * Vibration length in milliseconds. It is written and read as field 10 of the config settings
     * row.
     */
    private int vibrationTime = 1000;
    /**
     * Up to five recent search keywords, with the newest at index 0. Null slots are unused and are
     * skipped by saveFindKeywords.
     */
    private String[] findKeywords = new String[5];
    private boolean searchForward = true;
    /**
     * Current folder code, one of folderCodes. "SP" means no folder is selected (see hasFolder).
     */
    private String folder = "SP";
    /**
     * Null until start fills it with four empty strings. applyConfig decodes into this existing
     * array, so a config must not be applied before start allocates it.
     */
    private String[] aboneWords = null;

    /**
     * These four lists are created by initLists and recreated by renameBoardLinks after board URLs
     * change.
     */
    private BookmarkStore bookmarks = null;
    private BoardBmProvider boardBookmarks = null;
    private WebList webBookmarks = null;
    private MediaIndex mediaIndex = null;

    /**
     * folderがSP以外かどうかを判定
     *
     * @return boolean
     */
    public final boolean hasFolder() {
        return (!"SP".equals(folder));
    }

    /**
     * 全スレ共通のあぼーんｷｰﾜｰﾄﾞ (名前, ID, MAIL, 内容) を取得する。
     *
     * @return java.lang.String[]
     */
    public final String[] getAboneWords() {
        return aboneWords;
    }

    /**
     * ﾌﾞｸﾏ保存動作 ("0":順序を保つ "1":先頭に配置) を取得する。
     *
     * @return String
     */
    public final String getBookmarkSaveMode() {
        return bookmarkSaveMode;
    }

    /**
     * ﾌﾞｸﾏ保存動作を設定する。
     *
     * @param value String
     */
    public final void setBookmarkSaveMode(final String value) {
        bookmarkSaveMode = value;
    }

    /**
     * 板のカテゴリ名の一覧を取得する。
     *
     * @return java.lang.String[]
     */
    public final String[] getCategoryNames() {
        return categoryNames;
    }

    /**
     * 検索キーワードの一覧を取得する。
     *
     * @return java.lang.String[]
     */
    public final String[] getFindKeywords() {
        return findKeywords;
    }

    /**
     * 検索キーワードを登録する。
     *
     * @param aKeyword String
     */
    public final void addFindKeyword(final String aKeyword) {
        // The comparison ignores case, but the keyword is stored as typed. Trace: with [a, b, c,
        // null, null], adding "B" finds a match at 1, copies slot 0 into slot 1 and stores "B"
        // first, giving [B, a, c, null, null]. Adding "d" instead finds no match, shifts every
        // slot right and drops the last one, giving [d, a, b, c, null].
        int dup = -1;
        String keyword = aKeyword.toLowerCase();
        for (int i = 0; i < findKeywords.length; i++) {
            if ((findKeywords[i] != null)
                    && keyword.equals(findKeywords[i].toLowerCase())) {
                dup = i;
                break;
            }
        }
        if (dup < 0) {
            // A new keyword shifts the whole array one slot to the right, so when all five slots
            // are full the oldest keyword is lost.
            for (int i = findKeywords.length - 1; i > 0; i--) {
                findKeywords[i] = findKeywords[i - 1];
            }
        } else {
            // For a duplicate, only the slots in front of it move. The old copy is overwritten, so
            // the keyword appears only once.
            for (int i = dup; i > 0; i--) {
                findKeywords[i] = findKeywords[i - 1];
            }
        }
        findKeywords[0] = aKeyword;
    }

    /**
     * 検索の方向が下へかどうかを取得する。
     *
     * @return boolean
     */
    public final boolean isSearchForward() {
        return searchForward;
    }

    /**
     * 検索の方向が下へかどうかを設定する。
     *
     * @param value boolean
     */
    public final void setSearchForward(final boolean value) {
        searchForward = value;
    }

    /**
     * フォルダ取得
     *
     * @return the folder
     */
    public final String getFolder() {
        return folder;
    }

    /**
     * フォルダ設定
     *
     * @param aFolder the folder to set
     */
    public final void setFolder(final String aFolder) {
        this.folder = aFolder;
    }

    /**
     * フォルダに対応するブックマークのキーを返す。
     *
     * @param afolder フォルダ
     * @return java.lang.String
     */
    public static String bookmarkKey(final String afolder) {
        // Examples: an empty folder gives "bookmark", "3" gives "bookmark.3", and "SP" gives
        // "bookmark.SP".
        String bookFilename = "bookmark";
        if (afolder.length() != 0) {
            bookFilename += "." + afolder;
        }
        return bookFilename;
    }

    /**
     * フォルダに対応するメディアインデックスのキーを返す。
     *
     * @param afolder フォルダ
     * @return java.lang.String
     */
    public static String mediaIndexKey(final String afolder) {
        // Built the same way as bookmarkKey: an empty folder gives "mediaidx", and "2" gives
        // "mediaidx.2".
        String indexFilename = "mediaidx";
        if (afolder.length() != 0) {
            indexFilename += "." + afolder;
        }
        return indexFilename;
    }

    /**
     * 画面にメッセージを表示する。
     *
     * @param display 表示先
     * @param message メッセージ
     */
    private static void showMessage(final DatScreen display,
            final String message) {
        // Five newlines push the message down the screen, and the control character '\023' is
        // placed just before it. The screen is painted directly through its Graphics instead of
        // waiting for a repaint, so each message from start shows up while the slow loading steps
        // run.
        StringBuffer s = new StringBuffer();
        s.append("\n\n\n\n\n");
        s.append('\023');
        s.append(message);
        display.setText(s.toString());
        display.paint(display.getGraphics());
    }

    /**
     * 画面を表示する。
     *
     * @param display 表示する画面
     */
    public static void showScreen(final Display display) {
        // A ThreadScreen2 is told before it is made current (onBeforeShow).
        if (display instanceof ThreadScreen2) {
            ThreadScreen2 view = (ThreadScreen2) display;
            view.onBeforeShow();
        }
        // The screen is made current first and then asked to repaint.
        com.nttdocomo.ui.Display.setCurrent(display);
        display.repaint();
    }

    /* (non-Javadoc)
     * @see w2ch.depprof.app.BaseApp#start()
     */
    @Override
    public void start() {
        try {
            int width = Display.getWidth();
            int height = Display.getHeight();
            // Division binds tighter than the shift, so the test is (width / 3) * 4 < height. At
            // 240x400, 80 * 4 = 320 < 400 and screen mode 2 is chosen. At 480x640, 160 * 4 = 640
            // is not less, so the mode is left as it is. A saved config can replace this choice
            // later, through field 5.
            if ((width / 3 << 2) < height) {
                DatScreen.setScreenMode(2);
            }
            initSource(getSourceURL());

            Logger.log("start");

            // Only the first argument is kept.
            String[] args = getArgs();
            if (args.length > 0) {
                startArg = args[0];
            }

            // Default font size chosen from the screen width; a saved config can replace it when
            // loadConfig runs below.
            if (Display.getWidth() >= 480) {
                DatScreen.setFontSize(3);
            } else {
                DatScreen.setFontSize(0);
            }
            // The four あぼーん lists (name, ID, MAIL, body) start empty and must exist before
            // loadConfig, because applyConfig writes into this array.
            aboneWords = new String[4];
            aboneWords[0] = "";
            aboneWords[1] = "";
            aboneWords[2] = "";
            aboneWords[3] = "";
            // The return value is the bookmark screen's tab, which is passed to BookmarkScreen
            // below.
            int tab = loadConfig();
            // The stored byte indexes folderCodes. Any exception while reading it is shown on the
            // current screen, and folder keeps its default "SP".
            FileStorage store = ServiceLocator.getMainCache();
            try {
                if (store.exists("folder")) {
                    byte[] data = store.readBytes("folder");
                    folder = folderCodes[data[0]];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                DatScreen screen = (DatScreen) com.nttdocomo.ui.Display.getCurrent();
                screen.showError(ex);
            }

            // Each parsed row gives one keyword from its first field. Rows past the fifth are
            // ignored.
            if (ServiceLocator.getMainCache().exists("findkw")) {
                byte[] data = ServiceLocator.getMainCache().readBytes("findkw");
                String[][] kwList = ResponseParser.parse(data);
                for (int i = 0; i < kwList.length; i++) {
                    if (i < this.findKeywords.length) {
                        this.findKeywords[i] = kwList[i][0];
                    }
                }
            }
            // 通知サービス「使用しない」に設定されていなければ
            // 通知サービス起動
            if (DatScreen.isNotifyEnabled()) {
                startServices();
            }
            // 初期化中のメッセージ表示
            DatScreen startup = new DatScreen(null, false);
            startup.setText("\n");
            showScreen(startup);

            showMessage(startup, "初期化中...");

            showMessage(startup, "ﾌﾞｯｸﾏｰｸﾛｰﾄﾞ中...");

            // 各リストを初期化
            initLists();

            // A cached "blist" is parsed locally. Without one, the list is fetched through the
            // startup screen and the SP cache is switched on.
            if (ServiceLocator.getMainCache().exists("blist")) {
                showMessage(startup, "板一覧ﾛｰﾄﾞ中...");
                loadBoardList();
            } else {
                showMessage(startup, "板一覧受信中...");
                startup.fetchBoard(true);
                FileExistsCheck.setSpCacheEnabled(true);
            }

            // The tab comes from loadConfig, which returns 0 when there is no saved config.
            mainView = new BookmarkScreen(tab);
            mainView.setText(mainView.buildContent());

            showScreen(mainView);
            if (autoRun) {
                // 起動時の自動更新: ブックマークの新着を裏で確認する
                this.mainView.setTab(2);
                this.mainView.refreshList();
                this.mainView.fetchThreads(false);
            }

            // iBis更新起動
            boolean fromIbis = false;
            store = ServiceLocator.getMainCache();
            if (store.exists("ibisst")) {
                fromIbis = true;
                store.delete("ibisst");
            }
            // On a browser launch with top=0, or after the marker above, the stamp stored in
            // "lastsave" of the current folder is looked up. A BookmarkEntry2 with an empty URL
            // and that stamp is passed to findEntry, and a match opens that bookmark's thread.
            if ((getLaunchType() == LAUNCHED_FROM_BROWSER) || fromIbis) {
                String topFg = getParameter("top");
                if ("0".equals(topFg) || fromIbis) {
                    byte[] data = this.bookmarks.currentStore().readBytes("lastsave");
                    String lastStamp = new String(data).trim();
                    BookmarkEntry2 rec = new BookmarkEntry2();
                    rec.url = "";
                    rec.stamp = lastStamp;
                    rec = (BookmarkEntry2) this.bookmarks.findEntry(rec);
                    if (rec != null) {
                        this.mainView.openThread(this.bookmarks.indexOf(rec));
                    }
                }
            }
            // A timer launch checks the bookmarks for new posts on tab 2, calling fetchThreads
            // with true, and then terminates the application.
            if (getLaunchType() == LAUNCHED_FROM_TIMER) {
                this.mainView.setTab(2);
                this.mainView.refreshList();
                this.mainView.fetchThreads(true);
                terminate();
            }
            DatScreen.startUp();
            DatScreen.finishStart();
        } catch (Exception ex) {
            // Any exception during start is printed and shown on whatever screen is current.
            ex.printStackTrace();
            DatScreen screen = (DatScreen) com.nttdocomo.ui.Display.getCurrent();
            screen.showError(ex);
        }
    }

    /**
     * A category is added each time it differs from the one in the row before, so the names follow
     * table order. Categories are listed once only when their rows are next to each other:
     * categories A, A, B, A give [A, B, A].
     */
    public final void rebuildCategoryNames() {
        Vector<String> names = new Vector<String>();
        String category = "";
        for (int i = 0; i < boards.length; i++) {
            if (!category.equals(boards[i][2])) {
                category = boards[i][2];
                names.addElement(category);
            }
        }
        categoryNames = new String[names.size()];
        for (int i = 0; i < categoryNames.length; i++) {
            categoryNames[i] = names.elementAt(i);
        }
    }

    /**
     * 名前とカテゴリが一致する板のURLを探す。
     *
     * @param aBoard 探す板
     * @param aBoardList 板の一覧
     * @return 一致した板のURL。無ければnull
     */
    private static String findMatchingUrl(final String[] aBoard,
            final String[][] aBoardList) {
        // A row matches only when both its name (field 0) and its category (field 2) are equal.
        // The URL of the first match is returned.
        String url = null;
        for (int i = 0; i < aBoardList.length; i++) {
            if (aBoard[0].equals(aBoardList[i][0])
                    && aBoard[2].equals(aBoardList[i][2])) {
                url = aBoardList[i][1];
                break;
            }
        }
        return url;
    }

    /**
     * 板一覧を読み込む
     *
     * @param data byte[]
     */
    public final void receiveBoardList(final byte[] data) {

        // The progress status appears only when the current screen is a DatScreen.
        if (com.nttdocomo.ui.Display.getCurrent() instanceof DatScreen) {
            DatScreen screen = (DatScreen) com.nttdocomo.ui.Display.getCurrent();
            screen.showStatus(new String[] {"板情報展開中"});
        }

        // Only the "board" section is parsed, but the whole response is cached as "blist", so
        // loadBoardList extracts that section again on the next start.
        byte[] boardsList = HttpClient.extract(data, "board");
        ServiceLocator.getMainCache().write("blist", data);

        // The previous table is kept to find boards whose URL changed. A board with the same name
        // and category but a different URL maps its old URL to its new one in replaceList.
        String[][] orgBrds = boards;
        boards = ResponseParser.parse(boardsList);

        // 現在のブックマーク、スレにおけるURLの校正を行う
        if (orgBrds != null) {
            Hashtable<String, String> replaceList = new Hashtable<String, String>();
            for (int i = 0; i < boards.length; i++) {
                String oldUrl = findMatchingUrl(boards[i], orgBrds);
                if (oldUrl != null) {
                    if (!boards[i][1].equals(oldUrl)) {
                        Logger.log("移転:" + oldUrl + "->" + boards[i][1]);
                        replaceList.put(oldUrl, boards[i][1]);
                    }
                }
            }
            // Rewrites the board bookmarks and the thread bookmarks of every folder code, then
            // reloads all lists.
            renameBoardLinks(replaceList, folderCodes);
        }

        // The received list does not contain the user-added boards, so they are appended again
        // before the category names are rebuilt.
        mergeOtherBoards();
        rebuildCategoryNames();
    }

    /**
     * 保存済みの板一覧を読み込む。
     */
    public final void loadBoardList() {
        // Same parsing as receiveBoardList, but from the cache and without any URL renaming.
        boards = ResponseParser.parse(HttpClient.extract(
                ServiceLocator.getMainCache().readBytes("blist"), "board"));
        mergeOtherBoards();
        rebuildCategoryNames();
    }

    /**
     * その他の板情報を板一覧に追加する。
     */
    private void mergeOtherBoards() {
        // その他の板情報を読み込む
        if (ServiceLocator.getMainCache().exists("otherboard")) {
            byte[] data = ServiceLocator.getMainCache().readBytes("otherboard");
            if ((data != null) && (data.length != 0)) {
                // Only rows with exactly three fields (name, URL, category) are kept. They go
                // after the received boards, so their category is listed last.
                String[][] others = ResponseParser.parse(data);
                Vector<String[]> otherList = new Vector<String[]>();
                for (int i = 0; i < others.length; i++) {
                    if (others[i].length == 3) {
                        otherList.addElement(others[i]);
                    }
                }

                String[][] newBoards =
                        new String[boards.length + otherList.size()][];
                for (int i = 0; i < boards.length; i++) {
                    newBoards[i] = boards[i];
                }
                for (int i = 0; i < otherList.size(); i++) {
                    newBoards[boards.length + i] = otherList.elementAt(i);
                }
                boards = newBoards;
            }
        }
    }

    /**
     * 検索キーワードを保存する。
     */
    public final void saveFindKeywords() {
        // Each non-null keyword becomes a one-field row; start reads field 0 of each row back into
        // findKeywords.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < findKeywords.length; i++) {
            if (findKeywords[i] != null) {
                // Quoted, so that a keyword with commas is read back as one field
                buf.append('"').append(findKeywords[i]);
                buf.append("\"\n");
            }
        }
        ServiceLocator.getMainCache().write("findkw", buf.toString().getBytes());
    }

    /**
     * その他の板情報を保存する。
     */
    public final void saveOtherBoards() {
        // Shown on the current screen only if it is a DatScreen.
        showStatus("板情報保存中");

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < boards.length; i++) {
            // Only "その他" rows are written, and mergeOtherBoards reads them back. Commas are
            // replaced in the name only, not in the URL or the category.
            if ("その他".equals(boards[i][2])) {
                // カンマが半角カンマならば全角のカンマにします。
                // boards,datファイルがカンマで区切っているので、
                // カンマが含まれているとすべて正しく位置を読み取る事が
                // 出来なくなります。
                buf.append("\"" + boards[i][0].replace(',', '，') + "\",\""
                        + boards[i][1] + "\",\"" + boards[i][2] + "\"\n");
            }
        }
        ServiceLocator.getMainCache().write("otherboard", buf.toString().getBytes());
    }

    /**
     * 板一覧を取得する。
     *
     * @return java.lang.String[][]
     */
    public final String[][] getBoards() {
        return boards;
    }

    /**
     * 指定カテゴリの板を取得する。
     *
     * @param category カテゴリ名
     * @return java.lang.String[][]
     */
    public final String[][] getBoardsInCategory(final String category) {
        // The result keeps table order and is an empty array when no board has that category.
        Vector<String[]> boardList = new Vector<String[]>();
        for (int i = 0; i < boards.length; i++) {
            if (category.equals(boards[i][2])) {
                boardList.addElement(boards[i]);
            }
        }
        String[][] boardsInCategory = new String[boardList.size()][];
        for (int i = 0; i < boardsInCategory.length; i++) {
            boardsInCategory[i] = boardList.elementAt(i);
        }
        return boardsInCategory;
    }

    /**
     * 現在の画面に状態を表示する。
     *
     * @param status 表示する文字列
     */
    public static void showStatus(final String status) {
        // Does nothing unless the current screen is a DatScreen. The old status is cleared first,
        // so only this one string is shown.
        Object current = com.nttdocomo.ui.Display.getCurrent();
        if (current instanceof DatScreen) {
            DatScreen screen = (DatScreen) current;
            screen.clearStatus();
            screen.showStatus(new String[] {status});
        }
    }

    /**
     * 現在の画面の状態表示を消す。
     */
    public static void hideStatus() {
        Object current = com.nttdocomo.ui.Display.getCurrent();
        if (current instanceof DatScreen) {
            DatScreen screen = (DatScreen) current;
            screen.clearStatus();
        }
    }

    /**
     * 設定を変更する
     *
     * @param args 設定データ
     * @param orgIdx 読み込み開始位置
     * @return ブックマーク画面のタブ
     */
    public final int applyConfig(final String[][] args, final int orgIdx) {
        // idx moves through the rows as each block is consumed, and tab is returned to start for
        // the bookmark screen.
        int idx = orgIdx;
        int tab = 0;
        // The first row holds the display settings, and the row after it holds the four あぼーん
        // word lists. Both are consumed only when the first row has the 17 fields read below.
        if (args[idx].length >= 17) {
            int dspIdx = Integer.parseInt(args[idx][0]);
            String[] modes = DatScreen.getFontSizeOptions();
            // A font index beyond the available options falls back to 2.
            if (dspIdx >= modes.length) {
                dspIdx = 2;
            }
            DatScreen.setFontSize(dspIdx);

            tab = Integer.parseInt(args[idx][1]);

            // Field order must match the writer in saveConfig.
            int col = Integer.parseInt(args[idx][2]);
            DatScreen.setColumns(col);

            int rows = Integer.parseInt(args[idx][3]);
            DatScreen.setRows(rows);

            // Field 4 "1" turns the SP cache on; any other value turns it off.
            if ("1".equals(args[idx][4])) {
                FileExistsCheck.setSpCacheEnabled(true);
            } else {
                FileExistsCheck.setSpCacheEnabled(false);
            }
            String scm = args[idx][5]; // 縦モード設定
            DatScreen.setScreenMode(Integer.parseInt(scm));
            // Field 6 keeps "0" and stores every other value as "1".
            if ("0".equals(args[idx][6])) { // 切り替わり設定
                DatScreen.setAaMode(args[idx][6]);
            } else {
                DatScreen.setAaMode("1");
            }
            bookmarkSaveMode = args[idx][7]; // ﾌﾞｸﾏ保存動作

            DatScreen.setLineSpacing(Integer.parseInt(args[idx][8]));

            DatScreen.setSpacing(Integer.parseInt(args[idx][9]));

            vibrationTime = Integer.parseInt(args[idx][10]);

            // All responses are shown unless field 11 is exactly "0".
            ThreadView.setShowAllResponses(!"0".equals(args[idx][11]));

            DatScreen.setSortMode(Integer.parseInt(args[idx][12]));
            DatScreen.setCompact("1".equals(args[idx][13]));

            // Sort modes 1 and 5 reset the style to 0 and ignore field 14. Modes 2, 3, 4 and 6 or
            // more take field 14. Mode 0 leaves the style as it was.
            int sortMode = Integer.parseInt(args[idx][12]);
            if ((sortMode == 1) || (sortMode == 5)) {
                resetStyle();
            } else if (sortMode >= 2) {
            	DatScreen.setStyle( Integer.parseInt(args[idx][14]) );
            }
            
            DatScreen.setMarginX(Integer.parseInt(args[idx][15]));
            DatScreen.setNotifyEnabled("1".equals(args[idx][16]));
            // Field 17 is optional: a row of exactly 17 fields leaves the default view mode
            // unchanged. saveConfig always writes 18 fields.
            if (args[idx].length > 17) {
                DatScreen.setDefaultViewMode(Integer.parseInt(args[idx][17]));
            }
            // The row after the settings row must have at least four fields. Each field is
            // URL-decoded into the matching あぼーん list.
            for (int i = 0; i < aboneWords.length; i++) {
                this.aboneWords[i] = URLDecoder.decode(args[idx+1][i]);
            }
            idx += 2;
        }
        // Up to eight palette rows follow, each holding three trimmed integers. Trace: settings at
        // row 0 and あぼーん at row 1 put the palette at rows 2 to 9, which leaves idx at 10 for the
        // folder label row.
        int palIdx = 0;
        for (int i = idx; (i < args.length) && (palIdx < 8); i++) {
            DatScreen.setPalette(palIdx++, Integer.parseInt(args[i][0].trim()),
                    Integer.parseInt(args[i][1].trim()),
                    Integer.parseInt(args[i][2].trim()));
            idx = i + 1;
        }
        // The label row is used only when it has exactly seven fields; otherwise the current
        // labels stay.
        if ((idx < args.length) && (args[idx].length == folderLabels.length)) {
            for (int i = 0; i < args[idx].length; i++) {
                folderLabels[i] = URLDecoder.decode(args[idx][i]);
            }
        }
        return tab;
    }

    /**
     * 表示設定をロードして、設定します
     *
     * @return ブックマーク画面のタブ
     */
    public final int loadConfig() {
        // Without a saved "config", every setting keeps its default and tab 0 is returned.
        int tab = 0;
        if (ServiceLocator.getMainCache().exists("config")) {
            byte[] data = ServiceLocator.getMainCache().readBytes("config");
            String[][] args = ResponseParser.parse(data);
            tab = applyConfig(args, 0);
        }
        return tab;
    }

    /**
     * 表示設定を保存する。
     */
    public final void saveConfig() {
        showStatus("設定情報保存中");

        // The layout must stay in step with applyConfig: one comma-separated settings row, one
        // quoted row of four URL-encoded あぼーん word lists, the palette rows, and then the quoted folder
        // labels.
        int dispMode = DatScreen.getFontSize();

        // Written as field 4, which applyConfig reads as "1" to enable the SP cache.
        String spCache = "0";
        if (FileExistsCheck.isSpCacheEnabled()) {
            spCache = "1";
        }

        String scm = Integer.toString(DatScreen.getScreenMode());
        StringBuffer buf = new StringBuffer();
        buf.append(dispMode);
        buf.append(',');
        buf.append(mainView.getTab());
        buf.append(',');
        buf.append(DatScreen.getColumns());
        buf.append(',');
        buf.append(DatScreen.getRows());
        buf.append(',');
        buf.append(spCache);
        buf.append(',');
        buf.append(scm);
        buf.append(',');
        buf.append(DatScreen.getAaMode());
        buf.append(',');
        buf.append(bookmarkSaveMode);
        buf.append(',');
        buf.append(DatScreen.getLineSpacing());
        buf.append(',');
        buf.append(DatScreen.getSpacing());
        buf.append(',');
        buf.append(vibrationTime);
        buf.append(',');

        buf.append(ThreadView.isShowAllResponses() ? "1" : "0");
        buf.append(',');

        buf.append(DatScreen.getSortMode());
        buf.append(',');
        buf.append(DatScreen.isCompact() ? "1" : "0");
        buf.append(',');
        buf.append(DatScreen.getStyle());
        buf.append(',');
        buf.append(DatScreen.getMarginX());
        buf.append(',');
        buf.append(DatScreen.isNotifyEnabled() ? "1" : "0");
        buf.append(',');
        // Field 17, the one applyConfig reads only when present.
        buf.append(DatScreen.defaultViewMode());
        buf.append('\n');
        buf.append("\"");
        buf.append(URLEncoder.encode(this.aboneWords[0]));
        buf.append("\",\"");
        buf.append(URLEncoder.encode(this.aboneWords[1]));
        buf.append("\",\"");
        buf.append(URLEncoder.encode(this.aboneWords[2]));
        buf.append("\",\"");
        buf.append(URLEncoder.encode(this.aboneWords[3]));
        buf.append("\"\n");
        // One "r,g,b" row per palette entry. applyConfig reads back at most eight of them.
        int[][] colors = DatScreen.getPalette();
        for (int i = 0; i < colors.length; i++) {
            buf.append(colors[i][0]);
            buf.append(',');
            buf.append(colors[i][1]);
            buf.append(',');
            buf.append(colors[i][2]);
            buf.append('\n');
        }
        // The labels are joined by commas, each quoted and URL-encoded, to make the seven-field
        // row applyConfig expects.
        String labels = "";
        for (int i = 0; i < folderLabels.length; i++) {
            if (labels.length() > 0) {
                labels += ",";
            }
            labels += "\"" + URLEncoder.encode(folderLabels[i]) + "\"";
        }
        buf.append(labels).append("\n");
        ServiceLocator.getMainCache().write("config", buf.toString().getBytes());
    }

    /**
     * 実行中のアプリケーションを取得する。
     *
     * @return w2ch.app.W2Ch
     */
    public static W2Ch getInstance() {
        // The current BaseApp cast to W2Ch. The rest of the code reaches the shared lists and
        // settings through it.
        return (W2Ch) BaseApp.getCurrentApp();
    }

    /**
     * URL末尾の番号を取得する。
     *
     * @param urlStr URL
     * @return 番号。取得できなければ-1
     */
    private static int parseBoardNumber(final String urlStr) {
        // Takes the last path segment, ignoring one trailing slash, and cuts it at the first '-'.
        // Examples: a URL ending in "/123/" gives 123, one ending in "/100-200" gives 100, and one
        // ending in "/news/" gives -1. Only NumberFormatException is caught here.
        int num = -1;
        try {
            // 板Noを取得
            int idx = urlStr.length() - 1;
            if (urlStr.charAt(idx) == '/') {
                --idx;
            }
            int j = urlStr.lastIndexOf('/', idx);
            if (idx >= 0) {
                int k = urlStr.indexOf('-', j + 1);
                if (k > 0) {
                    idx = k - 1;
                }
                num = Integer.parseInt(urlStr.substring(j + 1, idx + 1));
            }
        } catch (NumberFormatException ex) {
            // ignore
        }
        return num;
    }

    /**
     * URLのスレ一覧を開く。
     *
     * @param display_ 戻り先の画面。nullなら新たに作る
     * @param url URL
     * @param board_ 板名。nullならURLから取る
     */
    public final void openUrl(final DatScreen display_, final String url,
            final String board_) {
        DatScreen display = display_;
        String board = board_;

        boolean found = false;

        String boardUrl = null;
        StringBuffer buf = new StringBuffer();

        // 新形式
        int i = (url).indexOf("test/read.cgi/");
        if (i >= 0) {
            buf.append(url.substring(0, i));
            int j = url.indexOf('/', i + "test/read.cgi/".length());
            if (j >= 0) {
                buf.append(url.substring(i + "test/read.cgi/".length(), j + 1));
                boardUrl = buf.toString();
            }
        } else {
            // 新形式2
            i = (url).indexOf("bbs/read.cgi/");
            if (i >= 0) {
                buf.append(url.substring(0, i));
                int j = url.indexOf('/', i + "bbs/read.cgi/".length());
                if (j >= 0) {
                    int k = url.indexOf('/', j + 1);
                    if (k >= 0) {
                        buf.append(url.substring(i + "bbs/read.cgi/".length(),
                                k + 1));
                        boardUrl = buf.toString();
                    }
                }
            } else {
                // 旧形式
                String match = "bbs/read.pl?BBS=";
                i = (url).indexOf(match);
                if (i >= 0) {
                    buf.append(url.substring(0, i));
                    // The board name runs to the first '&' after the match, or to the end.
                    int j = url.indexOf("&", i);
                    if (j < 0) {
                        j = url.length();
                    }
                    buf.append(url.substring(i + match.length(), j));
                    buf.append('/');
                    boardUrl = buf.toString();
                }
            }
        }
        // When no pattern matches, the URL itself is treated as the board URL.
        if (boardUrl == null) {
            boardUrl = url;
        }
        // Only an exact string match with a known board's URL counts; the first match opens that
        // board's category.
        for (i = 0; i < boards.length; i++) {
            if (!boardUrl.equals(boards[i][1])) {
                continue;
            }
            found = true;

            // スレ(もしくは掲示板)リスト表示
            int j = url.lastIndexOf('/', url.length() - 1);
            if (j > 0) {
                int k = url.lastIndexOf('/', j - 1);
                String bname = url.substring(k + 1, j);
                if (board == null) {
                    board = bname;
                }

                // 板Noを取得
                int no = parseBoardNumber(url);

                // When no return screen is given, a new ThreadScreen for the board's category is
                // created as the screen to go back to.
                if (display == null) {
                    display = new ThreadScreen(mainView, boards[i][2]);
                }
                ThreadListScreen listScreen =
                        new ThreadListScreen(display, boards[i][2], boards[i],
                                board, no);
                showScreen(listScreen);
                listScreen.loadThreadPage(true, null);
            }
            break;
        }

        // An unknown board is opened with a temporary row: empty name, the derived board URL, and
        // category "その他". The row is not added to boards.
        if (!found) {
            int j = url.lastIndexOf('/', url.length() - 1);
            if (j > 0) {
                int k = url.lastIndexOf('/', j - 1);
                String bname = url.substring(k + 1, j);
                String[] boardInfo = {"", boardUrl, "その他"};

                // 板Noを取得
                int no = parseBoardNumber(url);

                if (display == null) {
                    display = new ThreadScreen(mainView, boardInfo[2]);
                }
                ThreadListScreen listScreen =
                        new ThreadListScreen(display, boardInfo[2], boardInfo,
                                bname, no);
                showScreen(listScreen);
                listScreen.loadThreadPage(true, null);
            }
        }
    }

    /**
     * 板をその他カテゴリに追加する。
     *
     * @param name 板名
     * @param url 板のURL
     */
    public final void addBoard(final String name, final String url) {
        // その他版リストに登録する。
        String[][] newBoards = new String[boards.length + 1][];
        boolean found = false;
        for (int i = 0; i < boards.length; i++) {
            newBoards[i] = boards[i];
            if (newBoards[i][1].equals(url)) {
                found = true;
            }
        }
        if (!found) {
            newBoards[boards.length] = new String[3];
            newBoards[boards.length][0] = name;
            newBoards[boards.length][1] = url;
            newBoards[boards.length][2] = "その他";
            boards = newBoards;
        }
    }

    /**
     * 板を追加して保存する。
     *
     * @param name 板名
     * @param url 板のURL
     */
    public final void addBoardAndSave(final String name, final String url) {
        // The category names are rebuilt after saving because the first "その他" board adds a new
        // category.
        this.addBoard(name, url);
        this.saveOtherBoards();
        rebuildCategoryNames();
    }

    /**
     * 板情報を更新して保存する。
     *
     * @param index 位置
     * @param name 板名
     * @param url 板のURL
     */
    public final void updateBoard(final int index, final String name,
            final String url) {
        // The row is edited in place. Only "その他" rows are written out, so an edit to a received
        // board lasts only until the list is loaded again.
        boards[index][0] = name;
        boards[index][1] = url;
        saveOtherBoards();
    }

    /**
     * 板を削除して保存する。
     *
     * @param index 位置
     */
    public final void removeBoard(final int index) {
        // index must be a valid position; the remaining rows keep their order.
        String[][] newBoards = new String[boards.length - 1][];
        int k = 0;
        for (int i = 0; i < boards.length; i++) {
            if (i != index) {
                newBoards[k++] = boards[i];
            }
        }
        boards = newBoards;
        saveOtherBoards();
        rebuildCategoryNames();
    }

    /**
     * @return 新着ﾁｪｯｸﾊﾞｲﾌﾞの時間 (ms)
     */
    public final int getVibrationTime() {
        return vibrationTime;
    }

    /**
     * 新着ﾁｪｯｸﾊﾞｲﾌﾞの時間を設定します。
     *
     * @param vibrationTime 時間 (ms)
     */
    public final void setVibrationTime(final int vibrationTime) {
        this.vibrationTime = vibrationTime;
    }

    /**
     * 起動時の引数を取得する。
     *
     * @return java.lang.String
     */
    public static String getStartArg() {
        return startArg;
    }

    /**
     * フォルダの表示名を取得する。
     *
     * @return java.lang.String[]
     */
    public final String[] getFolderLabels() {
        return folderLabels;
    }

    /**
     * folderCodesを取得する。
     *
     * @return java.lang.String[]
     */
    public final String[] getFolderCodes() {
        return folderCodes;
    }

    /**
     * オーナー情報保存
     *
     * @param name 名前
     * @param mail MAIL
     */
    public static void saveOwner(final String name, final String mail) {
        StringBuffer record = new StringBuffer();
        record.append("\"");
        record.append(URLEncoder.encode(name));
        record.append("\",\"");
        record.append(URLEncoder.encode(mail));
        record.append("\"\n");
        ServiceLocator.getMainCache().write("ownerinf", record.toString().getBytes());
    }

    /**
     * オーナをロード
     *
     * @return String[]
     */
    public static String[] loadOwner() {
        String[] owner = null;
        if (ServiceLocator.getMainCache().exists("ownerinf")) {
            byte[] data = ServiceLocator.getMainCache().readBytes("ownerinf");
            String[][] rows = ResponseParser.parse(data);
            owner = new String[2];
            owner[0] = URLDecoder.decode(rows[0][0]);
            owner[1] = URLDecoder.decode(rows[0][1]);
        }
        return owner;
    }

    /**
     * メイン画面を取得する。
     *
     * @return BookmarkScreen
     */
    public final BookmarkScreen getMainView() {
        return mainView;
    }

    /**
     * ブックマークを取得する。
     *
     * @return BookmarkStore
     */
    public final BookmarkStore getBookmarks() {
        return bookmarks;
    }

    /**
     * @param bookmarks ブックマーク
     */
    public final void setBookmarks(final BookmarkStore bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * 板ブックマークを取得する。
     *
     * @return BoardBmProvider
     */
    public final BoardBmProvider getBoardBookmarks() {
        return this.boardBookmarks;
    }

    /**
     * webブックマークを取得する。
     *
     * @return WebList
     */
    public final WebList getWebBookmarks() {
        return this.webBookmarks;
    }

    /**
     * 保存したメディアの一覧を取得する。
     *
     * @return MediaIndex
     */
    public final MediaIndex getMediaIndex() {
        return this.mediaIndex;
    }

    /**
     * @param mediaIndex 保存したメディアの一覧
     */
    public final void setMediaIndex(final MediaIndex mediaIndex) {
        this.mediaIndex = mediaIndex;
    }

    /**
     * @param args 読み込むデータ
     * @return 要素数1または3の行の位置。無ければ0
     */
    public final int loadEntries(final String[][] args) {
        int offset = 0;

        // Each list is checked only once, before the loop, so entries added during this call never
        // suppress duplicates within the same data. Only lists that were already non-empty are
        // deduplicated with findEntry.
        boolean isFirst = bookmarks.size() == 0;
        boolean isBoardFirst = boardBookmarks.size() == 0;
        boolean isWebFirst = webBookmarks.size() == 0;

        // アクセス記録を読み込む
        for (int i = 0; i < args.length; i++) {
            // Rows are classified by field count: seven or more is a thread bookmark, four a board
            // bookmark, and two a web bookmark. One or three fields stops the scan and returns
            // that row's index, and other counts are skipped. The return is also 0 when that
            // stopping row is the first one.
            if (args[i].length >= 7) {
                BookmarkEntry2 item = new BookmarkEntry2();
                item.readRecord(args[i]);
                // Each entry without a stamp is stamped here and followed by a 500 ms pause; an
                // interrupted pause is ignored.
                if (item.stamp == null) {
                    // 書き込み時刻が無ければ用意する
                    item.touchStamp();
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                }
                if (isFirst) {
                    bookmarks.addElement(item);
                } else {
                    // 同じアドレスのエントリが存在しなければ、エントリを
                    // 追加する
                    if (bookmarks.findEntry(item) == null) {
                        bookmarks.addElement(item);
                    }
                }
            } else if (args[i].length == 4) {
                ThreadRecord item = new ThreadRecord();
                item.readRecord(args[i]);
                if (isBoardFirst) {
                    boardBookmarks.addElement(item);
                } else {
                    // 同じアドレスのエントリが存在しなければ、エントリを
                    // 追加する
                    if (boardBookmarks.findEntry(item) == null) {
                        boardBookmarks.addElement(item);
                    }
                }
            } else if (args[i].length == 2) {
                BookmarkEntry item = new BookmarkEntry();
                item.readRecord(args[i]);
                if (isWebFirst) {
                    webBookmarks.addElement(item);
                } else {
                    // 同じアドレスのエントリが存在しなければ、エントリを
                    // 追加する
                    if (webBookmarks.findEntry(item) == null) {
                        webBookmarks.addElement(item);
                    }
                }
            } else if ((args[i].length == 1) || (args[i].length == 3)) {
                return i;
            }
        }
        return offset;
    }

    /**
     * 各リストを初期化する。
     */
    private void initLists() {
        // Thread bookmarks and the media index are loaded for the current folder, while the board
        // and web bookmark lists come from the cache whatever the folder is.
        W2Ch app = (W2Ch) BaseApp.getCurrentApp();

        bookmarks = new BookmarkStore();
        bookmarks.importDirectory(app.folder);

        boardBookmarks = new BoardBmProvider();
        boardBookmarks.loadFromCache();

        webBookmarks = new WebList();
        webBookmarks.loadFromCache();

        mediaIndex = new MediaIndex();
        mediaIndex.importDirectory(app.folder);
    }

    /**
     * 各フォルダのリストを読み込む。
     */
    public static void initFolderLists() {
        W2Ch app = (W2Ch) BaseApp.getCurrentApp();
        String[] codes = app.getFolderCodes();
        // Starts at index 1, so the "SP" code is skipped. The lists created here are not stored by
        // this method.
        for (int i = 1; i < codes.length; i++) {
            BookmarkStore list = new BookmarkStore();
            list.importDirectory(codes[i]);
        }
        for (int i = 1; i < codes.length; i++) {
            MediaIndex list = new MediaIndex();
            list.importDirectory(codes[i]);
        }
    }

    /**
     * スレの先頭のレコードから、その番号 (読み込んだ最初のレスの番号) を取得する。
     *
     * @param lines スレのレコード
     * @return int
     */
    public static int parseStartNumber(final String[] lines) {
        String firstLine = lines[0];
        int startNumber = 1;
        // If the character is absent, indexOf returns -1, so idx becomes 1 and the default is
        // kept. The number is read from 7 characters past the match up to the next slash.
        int idx = firstLine.indexOf(25147, 0) + 2;
        if (idx >= 2) {
            idx += 5;
            int slash = firstLine.indexOf('/', idx);
            startNumber = Integer.parseInt(firstLine.substring(idx, slash));
        }
        return startNumber;
    }

    /**
     * 移転した板のURLを書き換える。
     *
     * @param replaceList 旧URLから新URLへの対応
     * @param folders 対象フォルダ
     */
    private void renameBoardLinks(final Hashtable<String, String> replaceList,
            final String[] folders) {
        // Board bookmarks whose URL exactly matches an old URL are given the new URL.
        for (int i = 0; i < this.boardBookmarks.size(); i++) {
            BoardEntry entry = (ThreadRecord) this.boardBookmarks.elementAt(i);
            String newUrl = replaceList.get(entry.url);
            if (newUrl != null) {
                entry.url = newUrl;
            }
        }
        // boardBookmarks is saved with its rewritten URLs. initLists at the end reloads every list from
        // storage.
        this.boardBookmarks.save();
        for (int i = 0; i < folders.length; i++) {
            BookmarkStore bookmarks = new BookmarkStore();
            bookmarks.importDirectory(folders[i]);
            for (int j = 0; j < bookmarks.size(); j++) {
                BoardEntry entry = (BookmarkEntry2) bookmarks.elementAt(j);
                String threadUrl = entry.url;
                // A thread URL is split just before "dat/". For example, "host/news/dat/123.dat"
                // has board part "host/news/" and rest "dat/123.dat". If "host/news/" maps to
                // "host2/news/", the result is "host2/news/dat/123.dat".
                int idx = threadUrl.indexOf("/dat/");
                if (idx >= 0) {
                    String boardUrl = threadUrl.substring(0, idx + 1);
                    String rest = threadUrl.substring(idx + 1);
                    String newBoardUrl = replaceList.get(boardUrl);
                    if (newBoardUrl != null) {
                        Logger.log(newBoardUrl + rest);
                        entry.url = newBoardUrl + rest;
                    }
                }
            }
            // Every folder is written back, including folders where nothing changed.
            bookmarks.exportDirectory(folders[i]);
        }
        this.initLists();
    }

    public final void saveFolder() {
        // 見つからなければSP設定を行う
        int index = 0;
        // An unknown folder code falls back to index 0, "SP". start reads the byte back and
        // indexes folderCodes with it.
        for (int i = 0; i < folderCodes.length; i++) {
            if (folderCodes[i].equals(this.folder)) {
                index = i;
                break;
            }
        }

        try {
        	byte[] data = new byte[1];
        	data[0] = (byte) index;

        	FileStorage store = ServiceLocator.getMainCache();
        	store.write("folder", data);
        } catch(Exception ex) {
            ex.printStackTrace();
            DatScreen screen = (DatScreen) com.nttdocomo.ui.Display.getCurrent();
            screen.showError(ex);
        }
    }

    /**
     * 設定、検索キーワード、フォルダを保存する。
     */
    public final void commit() {
        // Saves the settings, keywords and folder in that order. saveConfig needs mainView to
        // exist.
        saveConfig();
        saveFindKeywords();
        saveFolder();
    }

    /**
     * ファイルキャッシュへの最後のアクセスから5秒経つまで待つ。
     */
    public final void flush() {
        // Waits until five seconds have passed since the file cache was last accessed. For
        // example, an access 1200 ms ago gives a 3800 ms sleep. With no file cache, or after five
        // seconds or more, it returns at once.
        AccessRecord fileCache = ServiceLocator.getFileCache();
        if (fileCache != null) {
            long currentTimeMillis = new Date().getTime();
            if (currentTimeMillis - fileCache.lastAccess < 5000) {
                try {
                    Thread.sleep(5000 - (currentTimeMillis - fileCache.lastAccess));
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * 開いているスレを保存して、すべての画面を閉じる。
     */
    public final void closeAll() {
        // Thread state is saved before each screen's cache is cleared. The shared instance list is
        // then emptied, and flush waits for the file cache.
        ThreadScreen2.saveThreadsState();
        Vector screens = ThreadScreen2.getInstances();
        for (int i = 0; i < screens.size(); i++) {
            ((ThreadScreen2) screens.elementAt(i)).clearCache();
        }
        screens.removeAllElements();
        flush();
    }

    /**
     * 通知サービスを起動する。ブックマーク画面を出したあと新着を確認する。
     */
    private void startServices() {
        // Only sets the flag; start does the actual fetch once the bookmark screen is shown.
        autoRun = true;
    }

    /**
     * 表示形式を既定に戻す (並び順1,5は設定行の表示形式を使わない)。
     */
    private void resetStyle() {
        // Style 0 is what applyConfig sets for sort modes 1 and 5.
        DatScreen.setStyle(0);
    }

    /**
     * ibisのIDを保存する。
     *
     * @param value ID
     */
    public static void saveIbisId(final int value) {
        String out = Integer.toString(value);
        FileStorage store = ServiceLocator.getMainCache();
        // hasIbisId checks for this "ibisid" entry, and postIbis reads it back.
        store.write("ibisid", out.getBytes());
    }

    /**
     * ibisのIDが保存されているか判定する。
     *
     * @return boolean
     */
    public static boolean hasIbisId() {
        // Any exception while checking is printed and counts as no ID.
        boolean has = false;
        try {
            FileStorage store = ServiceLocator.getMainCache();
            has = store.exists("ibisid");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return has;
    }

    /**
     * URLをibisへ送信する。
     *
     * @param url URL
     */
    public final void postIbis(final String url) {
        // Without a stored ID, nothing is sent. Otherwise the URL, the terminal ID and startArg
        // are posted to the source URL with "ibis" appended.
        if (hasIbisId()) {
            String ibisUrl = this.getSourceURL() + "ibis";
            String data = "url=" + URLEncoder.encode(url) + "&id="
                    + this.getTerminalId() + "&jam=" + W2Ch.getStartArg();
            Display screen = (Display) com.nttdocomo.ui.Display.getCurrent();
            byte[] result = screen.postRequest(ibisUrl, data.getBytes());
            Logger.log("ibis:" + (new String(result)));
            FileStorage storage = ServiceLocator.getMainCache();
            // The stored ID is re-parsed and handed to launchIbisBrowser. If the ibisid content is not
            // numeric, this throws. The "ibisst" marker written just before is left in place.
            String ibisId = new String(storage.readBytes("ibisid"));
            // The marker makes the next start reopen the bookmark named by "lastsave", as checked
            // in start.
            storage.write("ibisst", "ibis".getBytes());

            W2Ch app = (W2Ch) BaseApp.getCurrentApp();
            app.launchIbisBrowser(Integer.parseInt(ibisId));
        }
    }
}
