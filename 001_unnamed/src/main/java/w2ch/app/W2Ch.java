/*
 * Application object that starts the program and holds the shared board list, folder choice,
 * search history and settings. At startup initialize reads the config, the current folder and
 * recent search words from the app cache, loads the record stores, loads or fetches the board
 * list, then shows the bookmark screen and may reopen the last saved thread. The board list is an
 * array of [name, url, category] rows: the downloaded "blist" rows come first and the user's rows
 * from "otherboard" follow, and the category list is rebuilt from the third column after each
 * change. When a new board list arrives, boards whose name and category match but whose URL
 * changed are rewritten in the bookmark and thread stores. saveConfig and loadConfigEntry share
 * one fixed row and column layout.
 */
package w2ch.app;

import com.docomostar.net.URLDecoder;
import com.docomostar.net.URLEncoder;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MemoryCache;
import unnamed.ThreadViewer;
import unnamed.WebBoardItem;
import unnamed.BoardItem;
import unnamed.BookmarkMenu;
import unnamed.MenuScreen;
import unnamed.EntryLoader;
import unnamed.PathScreen;
import unnamed.FileCache;
import unnamed.WebBoardModule;
import unnamed.BoardModule;
import unnamed.ThreadListScreen;
import unnamed.RecordList;
import unnamed.Colors;
import unnamed.MediaIndexList;
import unnamed.ScreenManager;
import unnamed.AppContext;
import unnamed.TableParser;
import unnamed.BoardEntry;
import unnamed.Cursor;
import unnamed.BaseMenuScreen;
import unnamed.BoardKey;
import unnamed.BaseApp;

public class W2Ch extends BaseApp {

    private static String jamToken;     // 起動引数の先頭

    private String[] boardCategories;   // 板種類一覧
    private String[][] boardList;       // 板の一覧データ
    private BookmarkMenu mainView;    // ブックマーク画面

    /**
     * Folder ids. Index 0, "SP", means no folder (hasFolder is false), and saveFolder stores the
     * chosen index as one byte that initialize reads back. The empty entry at index 1 makes
     * bookmarkKey and mediaIndexKey return the bare key.
     */
    private static final String[] folderNames = { "SP", "", "1", "2", "3", "4", "5" };
    /**
     * Display names that run parallel to folderNames, with the same seven entries. loadConfigEntry
     * overwrites them from a config row of exactly this length, and saveConfig writes them back.
     */
    private static String[] sdFolderNames = {
        "SP", "SDFolder0", "SDFolder1", "SDFolder2", "SDFolder3", "SDFolder4", "SDFolder5"
    };

    private boolean initialized = false;
    private String bookmarkSaveMode = "0";  // ﾌﾞｸﾏ保存動作
    private int vibrationTime = 1000;  // 新着ﾁｪｯｸﾊﾞｲﾌﾞ(ms)
    /**
     * Newest word is at index 0. Null slots are unused and are skipped when the words are saved.
     */
    private String[] recentSearchWords = new String[5];       // 検索ワード
    private boolean searchForward = true;
    private String folderName = folderNames[0];   // フォルダ名
    private String[] aboneWords = null;

    private BoardKey threadStore = null;
    private BoardModule boardBookmarks = null;
    private WebBoardModule webBookmarks = null;
    private MediaIndexList mediaIndex = null;

    public final boolean hasFolder() {
        return (!"SP".equals(folderName));
    }

    public final String[] getAboneWords() {
        return aboneWords;
    }

    public final String getBookmarkSaveMode() {
        return bookmarkSaveMode;
    }

    public final void setBookmarkSaveMode(String mode) {
        bookmarkSaveMode = mode;
    }

    public final String[] getBoardCategories() {
        return boardCategories;
    }

    public final String[] getRecentSearchWords() {
        return recentSearchWords;
    }

    /**
     * Moves a word that matches without regard to case to the front, or else shifts every word
     * down one slot, which drops the one in slot 4. For example, adding "B" to
     * ["a","b","c",null,null] finds di=1, moves "a" into slot 1 and gives ["B","a","c",null,null];
     * the new casing replaces the old one.
     */
    public final void addRecentSearchWord(String w) {
        int di = -1;
        String lw = w.toLowerCase();
        for (int i = 0; i < recentSearchWords.length; ++i) {
            if (recentSearchWords[i] == null) continue;
            if (lw.equals(recentSearchWords[i].toLowerCase())) { di = i; break; }
        }
        if (di < 0) {
            for (int i = recentSearchWords.length - 1; i > 0; --i) {
                recentSearchWords[i] = recentSearchWords[i - 1];
            }
        }
        else {
            for (int i = di; i > 0; --i) {
                recentSearchWords[i] = recentSearchWords[i - 1];
            }
        }
        recentSearchWords[0] = w;
    }

    public final boolean isSearchForward() {
        return searchForward;
    }

    public final void setSearchForward(boolean forward) {
        searchForward = forward;
    }

    public final String getFolderName() {
        return folderName;
    }

    public final void setFolderName(String nfn) {
        folderName = nfn;
    }

    /**
     * Returns "bookmark" for an empty folder name and "bookmark.<name>" otherwise, so "3" gives
     * "bookmark.3". A null name throws.
     */
    public static String bookmarkKey(String foldername) {
        String ret;
        ret = "bookmark";
        if (foldername.length() != 0) ret = ret + "." + foldername;
        return ret;
    }

    /**
     * Builds the key the same way as bookmarkKey: "" gives "mediaidx" and "3" gives "mediaidx.3".
     */
    public static String mediaIndexKey(String foldername) {
        String ret;
        ret = "mediaidx";
        if (foldername.length() != 0) ret = ret + "." + foldername;
        return ret;
    }

    private static void showProgress(MenuScreen scr, String msg)
    {
        // The five leading newlines push the message down the screen, and the '\023' character
        // goes just before it. The screen is painted at once so the text shows while initialize is
        // still working through its steps.
        StringBuffer sb = new StringBuffer();
        sb.append("\n\n\n\n\n");
        sb.append('\023');
        sb.append(msg);
        scr.setText(sb.toString());
        scr.paint(scr.getGraphics());
    }

    /*-------------------------------------------------------------------
        画面切り替え
    -------------------------------------------------------------------*/
    public static void switchScreen(Colors nextScreen) {
        // A menu screen has its menu reset first. Each screen then gets the current color scheme
        // and its own title in the header and is made current. onActivate runs last, after the
        // screen is already current.
        BaseMenuScreen sms;

        if (nextScreen instanceof BaseMenuScreen) {
            sms = (BaseMenuScreen)nextScreen;
            sms.resetMenu();
        }
        nextScreen.setScheme(Colors.currentScheme());
        nextScreen.getHeader().setText(nextScreen.getTitle());
        ScreenManager.setCurrent(nextScreen);
        nextScreen.onActivate();
    }

    public final void initialize() {
        try {
            // Picks screen mode 2 on tall screens; the division is done first on integers. For
            // 480x854, 480/3*4 = 640 < 854 selects it, while 240x320 gives 320, which is not less
            // than 320.
            if (ScreenManager.getWidth() / 3 * 4 < ScreenManager.getHeight()) {
                MenuScreen.setScreenMode(2);
            }
			
            initServer(getServerUrl());
		
            EntryLoader.log("start");

            String[] args = getLaunchArgs();
            if (args.length > 0) jamToken = args[0];
            // These are default text sizes only; loadConfig runs after this and may replace them
            // with the saved setting.
            if (ScreenManager.getWidth() >= 480) {
                MenuScreen.setTextSize(3);
            }
            else {
                MenuScreen.setTextSize(0);
            }
	    // Four empty lists are needed before loadConfig, because loadConfigEntry decodes into this
	    // array by index and saveConfig encodes all four entries.
	    aboneWords = new String[4];
	    aboneWords[0] = "";
	    aboneWords[1] = "";
	    aboneWords[2] = "";
	    aboneWords[3] = "";
            int startIndex = loadConfig();
    
            try {
                FileCache fc = AppContext.getCache();
                if (fc.exists("folder")) {
                    byte[] data = fc.read("folder");
                    // The stored byte is an index into folderNames. A value outside 0..6 throws,
                    // and the catch below leaves folderName at "SP".
                    folderName = folderNames[data[0]];
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
                screen.showError(e);
            }
            if (AppContext.getCache().exists("findkw")) {
                byte[] data = AppContext.getCache().read("findkw");
                // Only the first cell of each row is used, and rows past the fifth are ignored.
                String[][] rows = TableParser.parse(data);

                for (int i = 0; i < rows.length; ++i) {
                    if (i < recentSearchWords.length) {
                        recentSearchWords[i] = rows[i][0];
                    }
                }
            }
            // The auto-start flag comes from column 16 of the config that loadConfig just read.
            if (MenuScreen.isAutoStart()) startAutoRun();
		/* 起動中 */
            MenuScreen screen = new MenuScreen(null, false);
            // A plain MenuScreen holds the progress messages until the bookmark screen replaces
            // it.
            screen.setText("\n");
            switchScreen(screen);
            showProgress(screen, "初期化中...");

            /* データ読み込み */
            showProgress(screen, "ﾌﾞｯｸﾏｰｸﾛｰﾄﾞ中...");
            // Stores must be loaded before a board list refresh, because migrateBoardUrls reads
            // boardBookmarks.
            initStores();

            // A cached board list is parsed locally; without one the list is fetched, and the
            // memory cache is switched on after the fetch.
            if (AppContext.getCache().exists("blist")) {
                showProgress(screen, "板一覧ﾛｰﾄﾞ中...");
                loadBoardList();
            }
            else {
                // 統合板取得
                showProgress(screen, "板一覧受信中...");
                screen.fetchBoard(true);
                MemoryCache.setEnabled(true);
            }

            /* ブックマーク画面作成 */
            mainView = new BookmarkMenu(startIndex);
            // The bookmark screen is built only after the stores and board list are loaded,
            // because its content comes from them.
            mainView.loadAllItems(mainView.buildContent());
            switchScreen(mainView);

            boolean gotoLastSaved = false;
            // postToIbis writes the "ibisst" marker. It is deleted right away so that only one
            // later start reopens the last thread.
            if (AppContext.getCache().exists("ibisst")) {
                gotoLastSaved = true;
                AppContext.getCache().delete("ibisst");
            }
            if (gotoLastSaved || getLaunchType() == 5) {
                // 終了時のスレッドを開く
                if ("0".equals(getParam("top")) || gotoLastSaved) {
                    RecordList records = threadStore;
                    FileCache fc = records.getStorage();
                    // "lastsave" in the thread store's storage holds a stamp. A key entry with an
                    // empty URL and that stamp is looked up, and nothing opens when findItem
                    // returns null.
                    byte[] data = fc.read("lastsave");
                    String stamp = (new String(data)).trim();
                    BoardEntry key = new BoardEntry();
                    key.url = "";
                    key.stamp = stamp;
                    BoardEntry be = (BoardEntry)records.findItem(key);
                    if (be != null) {
                        mainView.openEntry(records.indexOf(be));
                    }
                }
            }
            // For launch type 2 the bookmarks are refreshed in update mode 2 and terminate is
            // called.
            if (getLaunchType() == 2) {
                //起動時：自動更新
                mainView.setUpdateMode(2);
				
                mainView.refreshKeepingPosition();
                mainView.loadAllItems(true);
				
                terminate();
            }
            // Settings are applied and the timer is started only after every screen and store
            // above is set up.
            MenuScreen.applySettings();
            MenuScreen.startTimer();
        }
        catch (Exception e) {
            e.printStackTrace();
            MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
            screen.showError(e);
        }
    }

    /**
     * Adds a category each time the third column differs from the row before it, so categories
     * keep the order of their runs in the list. Rows with categories A,A,B,A give [A,B,A], and a
     * category split into two runs appears twice.
     */
    public final void buildCategories() {
        Vector cv = new Vector();

        String lc = "";
        for (int i = 0; i < boardList.length; ++i) {
            if (!lc.equals(boardList[i][2])) {
                lc = boardList[i][2];
                cv.addElement(lc);
            }
        }

        boardCategories = new String[cv.size()];
        for (int i = 0; i < boardCategories.length; ++i) {
            boardCategories[i] = (String)cv.elementAt(i);
        }
    }

    /**
     * Finds a row by name (cell 0) and category (cell 2) and returns its URL (cell 1) from the
     * first match, or null. The key row needs at least three cells.
     */
    private static String findMatchingUrl(String[] key, String[][] table) {
        String ret = null;
        for (int i = 0; i < table.length; ++i) {
            if (!key[0].equals(table[i][0])) continue;
            if (!key[2].equals(table[i][2])) continue;
            ret = table[i][1];
            break;
        }
        return ret;
    }

    public final void receiveBoardList(byte[] data) {
        if (ScreenManager.getCurrent() instanceof MenuScreen) {
            MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
            screen.showMessage(new String[] { "板情報展開中" });
        }
		
        // The whole download is cached as "blist", but only its "board" section is parsed.
        // loadBoardList repeats this extraction on the next start.
        byte[] newBoard = Cursor.extract(data, "board");
        AppContext.getCache().write("blist", data);
        String[][] newList = TableParser.parse(newBoard);
		
        if (boardList != null) {
            Hashtable table = new Hashtable();
            for (int i = 0; i < newList.length; ++i) {
                String oldUrl = findMatchingUrl(newList[i], boardList);
                if (oldUrl != null) {
                    if (!newList[i][1].equals(oldUrl)) {
                        EntryLoader.log("移転:" + oldUrl + "->" + newList[i][1]);
                        table.put(oldUrl, newList[i][1]);
                    }
                }
            }
            // Runs even when the map is empty, and then it still saves the bookmarks and
            // re-exports every folder.
            migrateBoardUrls(table, folderNames);
        }
		
        // The old list is replaced only now, because findMatchingUrl above had to compare against
        // it.
        boardList = newList;
		
        // The user's boards are appended before buildCategories, so their category is included in
        // boardCategories.
        appendOtherBoards();
        buildCategories();
    }

    public final void loadBoardList() {
        byte[] data = AppContext.getCache().read("blist");
        byte[] blist = Cursor.extract(data, "board");
        boardList = TableParser.parse(blist);
        
        appendOtherBoards();
        buildCategories();
    }

    /**
     * Appends rows from "otherboard" to the end of boardList. Only rows of exactly three cells are
     * kept, and an empty file changes nothing. boardList must already be set.
     */
    private void appendOtherBoards() {
        if (AppContext.getCache().exists("otherboard")) {
            byte[] obData = AppContext.getCache().read("otherboard");
            if(obData != null){
		if( obData.length != 0){
		    String[][] otherboardList = TableParser.parse(obData);
		    
		    // 3列の行だけ取り出す
		    Vector v = new Vector();
		    for (int i = 0; i < otherboardList.length; ++i) {
			if (otherboardList[i].length == 3) {
			    
			    v.addElement(otherboardList[i]);
			}
		    }
		    
		    String[][] nbl = new String[boardList.length + v.size()][];
		    for (int i = 0; i < boardList.length; ++i) {
			nbl[i] = boardList[i];
		    }
		    for (int i = 0; i < v.size(); ++i) {
			nbl[boardList.length + i] = (String[])v.elementAt(i);
		    }
		    
		    boardList = nbl;
		}
            }
        }
    }

    /**
     * Writes one quoted cell per row in slot order, so initialize reads the words back in the same
     * order.
     */
    public final void saveRecentSearches() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < recentSearchWords.length; ++i) {
            if (recentSearchWords[i] == null) continue;
            // Quoted, so that a word with commas is read back as one cell
            sb.append('"');
            sb.append(recentSearchWords[i]);
            sb.append("\"\n");
        }
        AppContext.getCache().write("findkw", sb.toString().getBytes());
    }

    /**
     * Only rows in the "その他" category are written, which makes this the file that
     * appendOtherBoards reads. Commas in names become full-width commas, while URLs and categories
     * are written unchanged.
     */
    public final void saveOtherBoards() {
        showBusy("板情報保存中");

        StringBuffer result = new StringBuffer();
		
        for(int i = 0; i < boardList.length; i++) {
            if("その他".equals(boardList[i][2])) {
                result.append("\"");
                result.append(boardList[i][0].replace(',', '，'));
                result.append("\",\"");
                result.append(boardList[i][1]);
                result.append("\",\"");
                result.append(boardList[i][2]);
                result.append("\"\n");
            }
        }
		
        AppContext.getCache().write("otherboard", result.toString().getBytes());
    }

    public final String[][] getBoardList() {
        return boardList;
    }

    /**
     * Returns the matching rows in list order. These are the same row arrays that boardList holds,
     * so editing one changes the list.
     */
    public final String[][] getBoardsInCategory(String cat) {
        Vector v = new Vector();
        for (int i = 0; i < boardList.length; ++i) {
            if (cat.equals(boardList[i][2])) {
                v.addElement(boardList[i]);
            }
        }
        String[][] bdlist = new String[v.size()][];
        for (int i = 0; i < bdlist.length; ++i) {
            bdlist[i] = (String[])v.elementAt(i);
        }
        return bdlist;
    }

    public static void showBusy(String msg) {
        // Does nothing unless the current screen is a MenuScreen. Any earlier message is cleared
        // first, so only the new one shows.
        if (ScreenManager.getCurrent() instanceof MenuScreen) {
            MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
            screen.clearMessage();
            screen.showMessage(new String[] { msg });
        }
    }
	
    public static void clearBusy() {
        if (ScreenManager.getCurrent() instanceof MenuScreen) {
            MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
            screen.clearMessage();
        }
    }

    public final int loadConfigEntry(String[][] tab, int i) {
        // Returns column 1 as the start index, or 0 when the row has fewer than 17 cells. A cell
        // that is not a number throws NumberFormatException to the caller.
        int startIndex = 0;
        // Row i holds at least 17 comma-separated settings in the order saveConfig writes them,
        // and row i+1 holds the four URL-encoded global abone word lists. Index 17 is optional, so
        // older rows without a view mode still load.
        if (tab[i].length >= 17) {
            String[] textSizeNames = MenuScreen.getTextSizeNames();
            int textSizeIndex = Integer.parseInt(tab[i][0]);
            // A saved size past the end of the size names falls back to index 2; with four names,
            // for example, a saved 5 becomes 2.
            if (textSizeIndex >= textSizeNames.length) textSizeIndex = 2;
            MenuScreen.setTextSize(textSizeIndex);
            startIndex = Integer.parseInt(tab[i][1]);
            MenuScreen.setScrollMode(Integer.parseInt(tab[i][2]));
            MenuScreen.setKeyRepeat(Integer.parseInt(tab[i][3]));
            if ("1".equals(tab[i][4])) {
                MemoryCache.setEnabled(true);
            }
            else {
                MemoryCache.setEnabled(false);
            }
            MenuScreen.setScreenMode(Integer.parseInt(tab[i][5]));
            if ("0".equals(tab[i][6])) {
                MenuScreen.setImageMode("0");
            }
            else {
                MenuScreen.setImageMode("1");
            }
            bookmarkSaveMode = tab[i][7];
            MenuScreen.setLineSpacing(Integer.parseInt(tab[i][8]));
            MenuScreen.setColorTheme(Integer.parseInt(tab[i][9]));
            vibrationTime = Integer.parseInt(tab[i][10]);
            ThreadViewer.setShowAllResponses(!"0".equals(tab[i][11]));
            int fontMode = Integer.parseInt(tab[i][12]);
            MenuScreen.setFontMode(fontMode);
            boolean fullScreen = "1".equals(tab[i][13]);
            MenuScreen.setFullScreen(fullScreen);
            // Font modes 1 and 5 load a font. Other modes from 2 upward take the height from
            // column 14, and mode 0 leaves the height unchanged.
            if (fontMode == 1 || fontMode == 5) {
                loadFont();
            }
            else if (fontMode >= 2) {
                MenuScreen.setFontHeight(Integer.parseInt(tab[i][14]));
            }
            MenuScreen.setScrollSpeed(Integer.parseInt(tab[i][15]));
            MenuScreen.setAutoStart("1".equals(tab[i][16]));
            if (tab[i].length > 17) {
                MenuScreen.setViewMode(Integer.parseInt(tab[i][17]));
            }
            // Needs row i+1 to exist with at least four cells; each cell is URL-decoded into one
            // abone list.
            for (int j = 0; j < aboneWords.length; ++j) {
                aboneWords[j] = URLDecoder.decode(tab[i + 1][j]);
            }
            // Skips the settings row and the word row, so the palette rows start right after them.
            i += 2;
        }
		
        // パレット設定
        int paletteIndex = 0;
        // Reads at most eight "r,g,b" palette rows. The row after them is taken as folder names
        // only when it has exactly as many cells as sdFolderNames (7).
        while (i < tab.length && paletteIndex < 8) {
            // Each palette row needs three numeric cells, and trim allows spaces around the
            // numbers.
            MenuScreen.setPalette(paletteIndex++,
                                Integer.parseInt(tab[i][0].trim()),
                                Integer.parseInt(tab[i][1].trim()),
                                Integer.parseInt(tab[i][2].trim()));
            ++i;
        }

        if (i < tab.length && tab[i].length == sdFolderNames.length) {
            for (int j = 0; j < tab[i].length; ++j) {
                sdFolderNames[j] = URLDecoder.decode(tab[i][j]);
            }
        }
	return startIndex;
    }

    /**
     * Returns 0 and leaves every setting unchanged when no "config" file exists.
     */
    public final int loadConfig() {
        int startIndex = 0;
        if (AppContext.getCache().exists("config")) {
            String[][] tab;
			
            tab = TableParser.parse(AppContext.getCache().read("config"));
            startIndex = loadConfigEntry(tab, 0);
        }
	return startIndex;
    }

    public final void saveConfig() {

        // mainView must already exist, because the start index is read from it below.
        showBusy("設定情報保存中");
	String cacheFlag;

        cacheFlag = "0";
        if (MemoryCache.isEnabled()) cacheFlag = "1";
        String screenMode = Integer.toString(MenuScreen.getScreenMode());
        // The field order here must match loadConfigEntry's column indexes: text size, start
        // index, scroll, key repeat, cache flag, screen mode, image mode, bookmark save mode, line
        // spacing, theme, vibration time, show all responses, font mode, full screen, font height, scroll
        // speed, auto start, view mode.
        StringBuffer configBuf = new StringBuffer();
        configBuf.append(MenuScreen.getTextSize());
        configBuf.append(",");
        configBuf.append(mainView.getStartIndex());
        configBuf.append(",");
        configBuf.append(MenuScreen.getScrollMode());
        configBuf.append(",");
        configBuf.append(MenuScreen.getKeyRepeat());
        configBuf.append(",");
        configBuf.append(cacheFlag);
        configBuf.append(",");
        configBuf.append(screenMode);
        configBuf.append(",");
        configBuf.append(MenuScreen.getImageMode());
        configBuf.append(",");
        configBuf.append(bookmarkSaveMode);
        configBuf.append(",");
        configBuf.append(MenuScreen.getLineSpacing());
        configBuf.append(",");
        configBuf.append(MenuScreen.getColorTheme());
        configBuf.append(",");
        configBuf.append(vibrationTime);
        configBuf.append(",");
        configBuf.append(ThreadViewer.isShowAllResponses() ? "1" : "0");
        configBuf.append(",");
        configBuf.append(MenuScreen.getFontMode());
        configBuf.append(",");
        configBuf.append(MenuScreen.isFullScreen() ? "1" : "0");
        configBuf.append(",");
        configBuf.append(MenuScreen.getFontHeight());
        configBuf.append(",");
        configBuf.append(MenuScreen.getScrollSpeed());
        configBuf.append(",");
        configBuf.append(MenuScreen.isAutoStart() ? "1" : "0");
        configBuf.append(",");
        configBuf.append(MenuScreen.getViewMode());
        configBuf.append("\n");
	// The four abone lists are URL-encoded and quoted, so commas and line breaks inside them do
	// not split cells when parsed.
	configBuf.append("\"");
        configBuf.append(URLEncoder.encode(aboneWords[0]));
        configBuf.append("\",\"");
        configBuf.append(URLEncoder.encode(aboneWords[1]));
        configBuf.append("\",\"");
        configBuf.append(URLEncoder.encode(aboneWords[2]));
        configBuf.append("\",\"");
        configBuf.append(URLEncoder.encode(aboneWords[3]));
        configBuf.append("\"\n");
        // One "r,g,b" row is written per palette entry; loadConfigEntry reads back at most eight
        // rows.
        int[][] palette = MenuScreen.getPalette();
        for (int i = 0; i < palette.length; ++i) {
            configBuf.append(palette[i][0]);
            configBuf.append(",");
            configBuf.append(palette[i][1]);
            configBuf.append(",");
            configBuf.append(palette[i][2]);
            configBuf.append("\n");
        }
        // The folder row is built last, so loadConfigEntry can tell it apart from the palette rows by
        // its cell count.
        String sdfolder = "";
        for (int i = 0; i < sdFolderNames.length; ++i) {
            if (sdfolder.length() > 0) sdfolder = sdfolder + ",";
            sdfolder = sdfolder + "\"" + URLEncoder.encode(sdFolderNames[i]) + "\"";
        }
        configBuf.append(sdfolder);
        configBuf.append("\n");

        MemoryCache dc = AppContext.getCache();
        dc.write("config", configBuf.toString().getBytes());
    }

    /**
     * Casts the app returned by BaseApp.getApp(), so it works only while that app is a W2Ch.
     */
    public static W2Ch getInstance() {
        return (W2Ch)BaseApp.getApp();
    }
    
    /**
     * Reads the number in the last path segment, stopping before any '-'. For ".../123/45-60/" the
     * trailing slash is skipped, the segment is "45-60" and the result is 45. For ".../123/" the
     * result is 123. A segment that is not a number gives -1.
     */
    private static int parseResNumber(String url) {
        int resNo = -1;
        try {
            int end = url.length() - 1;
            if (url.charAt(end) == '/') --end;
            int sli = url.lastIndexOf('/', end);
            if (end >= 0) {
                int hpi = url.indexOf('-', sli + 1);
                if (hpi > 0) end = hpi - 1;
                resNo = Integer.parseInt(url.substring(sli + 1, end + 1));
            }
        }
        catch (NumberFormatException e) {
        }
        return resNo;
    }

    public final void handleThreadUrl(MenuScreen boardScreen, String url, String keyword) {
        // 板の一覧から、urlに一致する板を探す
        boolean isBoardKnown = false;
        String boardUrl = url;

        String tu = null;
		
        StringBuffer tuBuf = new StringBuffer();
        int ttbi = url.indexOf("test/read.cgi/");
        if (ttbi >= 0) {
            tuBuf.append(url.substring(0, ttbi));
            int slash2i = url.indexOf('/', ttbi + "test/read.cgi/".length());
            if (slash2i >= 0) {
                String boardId = url.substring(ttbi + "test/read.cgi/".length(), slash2i + 1);
                tuBuf.append(boardId);
                tu = tuBuf.toString();
            }
        }
        else if ((ttbi = url.indexOf("bbs/read.cgi/")) >= 0) {
            tuBuf.append(url.substring(0, ttbi));
            int slash2i = url.indexOf('/', ttbi + "bbs/read.cgi/".length());
            if (slash2i >= 0) {
                int slash3i = url.indexOf('/', slash2i + 1);
                if (slash3i >= 0) {
                    String boardId = url.substring(ttbi + "bbs/read.cgi/".length(), slash3i + 1);
                    tuBuf.append(boardId);
                    tu = tuBuf.toString();
                }
            }
        }
        else {
            String token = "bbs/read.pl?BBS=";
            int tbi = url.indexOf(token);
            if (tbi >= 0) {
                tuBuf.append(url.substring(0, tbi));
                // The BBS value runs to the first '&' after the token, or to the end.
                int andi = url.indexOf("&", tbi);
                if (andi < 0) {
                    andi = url.length();
                }
                String key = url.substring(tbi + token.length(), andi);
                tuBuf.append(key);
                tuBuf.append('/');
                tu = tuBuf.toString();
            }
        }

        if (tu == null) tu = url;
        boardUrl = tu;
        // Needs an exact string match against the URL column, including the trailing slash.
        for (int i = 0; i < boardList.length; ++i) {
            if(boardUrl.equals(boardList[i][1])){
                // 板が一致する
                isBoardKnown = true;
                int slash1i = url.lastIndexOf('/', url.length() - 1);
                int slash2i = slash1i;
                if (slash2i > 0) {
                    slash1i = url.lastIndexOf('/', slash2i - 1);
                    String dirName = url.substring(slash1i + 1, slash2i);
                    if (keyword == null) keyword = dirName;
                    int resNo = parseResNumber(url);
                    // With no parent screen, a path screen for the board's category is created
                    // above the bookmark screen.
                    if (boardScreen == null) {
                        boardScreen = new PathScreen(mainView, boardList[i][2]);
                    }
                    ThreadListScreen tls = new ThreadListScreen(boardScreen,
                                                                boardList[i][2],
                                                                boardList[i],
                                                                keyword,
                                                                resNo);
                    switchScreen(tls);
                    tls.fetchPage(true, null);
                }
			
                break;
            }
        }
        // An unknown board opens as a temporary "その他" row with an empty name, which is not added
        // to boardList. Here dirName is always the keyword and the keyword argument is ignored.
        if (!isBoardKnown) {
            // 一覧にない板は「その他」の板として開く
            int slash1i = url.lastIndexOf('/', url.length() - 1);
            int slash2i = slash1i;
            if (slash2i > 0) {
                slash1i = url.lastIndexOf('/', slash2i - 1);
                String dirName = url.substring(slash1i + 1, slash2i);
			
                String[] tmpBoard = new String[3];
                tmpBoard[0] = "";
                tmpBoard[1] = boardUrl;
                tmpBoard[2] = "その他";

                int resNo = parseResNumber(url);

                if (boardScreen == null) {
                    boardScreen = new PathScreen(mainView, tmpBoard[2]);
                }
                ThreadListScreen tls = new ThreadListScreen(boardScreen,
                                                            tmpBoard[2],
                                                            tmpBoard,
                                                            dirName,
                                                            resNo);
        switchScreen(tls);
                tls.fetchPage(true, null);
            }
        }
    }

    /**
     * A URL already in the list is not added twice. The new row goes at the end with category
     * "その他". Nothing is saved and categories are not rebuilt here; addBoardAndSave does both.
     */
    public final void addBoard(String name, String url) {
        String[][] extList = new String[boardList.length + 1][];
        boolean exists = false;
        for (int i = 0; i < boardList.length; ++i) {
            extList[i] = boardList[i];
            if(boardList[i][1].equals(url)){
                exists = true;
            }
        }
        if (!exists) {
            extList[boardList.length] = new String[3];
            extList[boardList.length][0] = name;
            extList[boardList.length][1] = url;
            extList[boardList.length][2] = "その他";
            boardList = extList;
        }
    }

    public final void addBoardAndSave(String name, String url) {
        addBoard(name, url);
        saveOtherBoards();
        buildCategories();
    }

    /**
     * Edits the row in place. Only rows in "その他" reach the file, because saveOtherBoards writes
     * just those. The category is unchanged, so categories are not rebuilt.
     */
    public final void updateBoard(int i, String name, String url) {
        boardList[i][0] = name;
        boardList[i][1] = url;
        saveOtherBoards();
    }

    /**
     * i must be a valid index; otherwise the copy loop runs past the shorter array and throws.
     */
    public final void removeBoard(int i) {
        String[][] extList = new String[boardList.length - 1][];
        int ind = 0;
        for (int j = 0; j < boardList.length; ++j) {
            if (j == i) continue;
            extList[ind++] = boardList[j];
        }
        boardList = extList;
        saveOtherBoards();
        buildCategories();
    }

    public final int getVibrationTime() {
        return vibrationTime;
    }

    public final void setVibrationTime(int vibration) {
        vibrationTime = vibration;
    }

    public static String getJamToken() {
        return jamToken;
    }
    
    public final String[] getSdFolderNames() {
        return sdFolderNames;
    }

    public final String[] getFolderNames() {
        return folderNames;
    }

    /**
     * Writes one row of two URL-encoded, quoted cells, and loadOwnerInfo decodes them in the same
     * order.
     */
    public static void saveOwnerInfo(String name, String address) {
        StringBuffer buf = new StringBuffer();
        buf.append("\"");
        buf.append(URLEncoder.encode(name));
        buf.append("\",\"");
        buf.append(URLEncoder.encode(address));
        buf.append("\"\n");
        MemoryCache dc = AppContext.getCache();
        dc.write("ownerinf", buf.toString().getBytes());
    }

    /**
     * Returns null when "ownerinf" does not exist; otherwise both cells of the first row are
     * decoded.
     */
    public static String[] loadOwnerInfo() {
        String[] ownerInfo = null;
        if (AppContext.getCache().exists("ownerinf")) {
            byte[] data = AppContext.getCache().read("ownerinf");
            String[][] rows = TableParser.parse(data);
            ownerInfo = new String[2];
            ownerInfo[0] = URLDecoder.decode(rows[0][0]);
            ownerInfo[1] = URLDecoder.decode(rows[0][1]);
        }
        return ownerInfo;
    }

    public final BookmarkMenu getMainView() { return mainView; }

    public final BoardKey getThreadStore() { return threadStore; }
    public final void setThreadStore(BoardKey val) { threadStore = val; }

    public final BoardModule getBoardBookmarks() { return boardBookmarks; }
    public final WebBoardModule getWebBookmarks() { return webBookmarks; }

    public final MediaIndexList getMediaIndex() { return mediaIndex; }
    public final void setMediaIndex(MediaIndexList val) { mediaIndex = val; }

    /**
     * Sorts rows by cell count: 7 or more is a thread record, 4 a board bookmark and 2 a web
     * bookmark. A row of 1 or 3 cells stops the scan, and its index is returned. Other counts are
     * skipped, and the result is 0 when no row stops the scan.
     */
    public final int loadRecords(String[][] tab) {
        int endRow = 0;
        // Emptiness is checked once before the loop. A store that started empty takes every row,
        // duplicates included, without findItem checks.
        boolean threadEmpty = threadStore.size() == 0;
        boolean boardBookmarksNew = boardBookmarks.size() == 0;
        boolean webBookmarksNew = webBookmarks.size() == 0;

        for (int i = 0; i < tab.length; ++i) {
            if (tab[i].length >= 7) {
                // 既読記録
                BoardEntry re = new BoardEntry();
                re.readRecord(tab[i]);
                // Rows without a stamp get one generated. The 500 ms pause keeps consecutive
                // generated stamps apart.
                if (re.stamp == null) {
                    re.touchStamp();
				
                    try { Thread.sleep(500); }
                    catch (Exception e) {}
                }
                if (threadEmpty) threadStore.addElement(re);
                else {
                    if (threadStore.findItem(re) == null) {
                        threadStore.addElement(re);
                    }
                }
                continue;
            }
            else if (tab[i].length == 4) {
                // メディア欄の板
                BoardItem bi = new BoardItem();
                bi.readRecord(tab[i]);
                if (boardBookmarksNew) boardBookmarks.addElement(bi);
                else {
                    if (boardBookmarks.findItem(bi) == null) { boardBookmarks.addElement(bi); }
                }
                continue;
            }
            else if (tab[i].length == 2) {
                // ブックマーク欄の板
                WebBoardItem bi = new WebBoardItem();
                bi.readRecord(tab[i]);
                if (webBookmarksNew) webBookmarks.addElement(bi);
                else {
                    if (webBookmarks.findItem(bi) == null) {
                        webBookmarks.addElement(bi);
                    }
                }
                continue;
            }
            else if (tab[i].length == 1 || tab[i].length == 3) {
                endRow = i;
                break;
            }
        }
        return endRow;
    }

    /**
     * Replaces all four stores with new objects. The thread store and media index import the
     * current folder, while both bookmark modules load without a folder. Anything still holding an
     * old store keeps the old object.
     */
    private void initStores() {
        W2Ch app = (W2Ch)BaseApp.getApp();
        
        threadStore = new BoardKey();
        threadStore.importDirectory(app.folderName);
        
        boardBookmarks = new BoardModule();
        boardBookmarks.load();
        
        webBookmarks = new WebBoardModule();
        webBookmarks.load();
        
        mediaIndex = new MediaIndexList();
        mediaIndex.importDirectory(app.folderName);
    }

    // 全フォルダの記録を読み込む
    public static void loadAllFolders() {
        // Starts at index 1, so the "SP" entry is skipped. Thread records are imported for every
        // folder first, then media indexes, each into a local store that is dropped afterwards.
        W2Ch app = (W2Ch)BaseApp.getApp();
        String[] fl = app.getFolderNames();
        for (int i = 1; i < fl.length; ++i) {
            BoardKey storage = new BoardKey();
            storage.importDirectory(fl[i]);
        }
        for (int i = 1; i < fl.length; ++i) {
            MediaIndexList index = new MediaIndexList();
            index.importDirectory(fl[i]);
        }
    }

    // 先頭セルの目印の後ろにある数値を取り出す
    public static int parseStartNumber(String[] row) {
        // Returns 1 when the first cell has no marker; if no '/' follows the digits, substring
        // throws instead of falling back to 1.
        int startNumber = 1;
        String cell = row[0];
        // Finds the marker code unit 25147 in the first cell. The digits are then read from seven
        // characters past the marker up to the next '/'.
        int pos = cell.indexOf(25147, 0);
        if (pos >= 0) {
            pos += 7;
            startNumber = Integer.parseInt(cell.substring(pos, cell.indexOf('/', pos)));
        }
        return startNumber;
    }
    
    private void migrateBoardUrls(Hashtable urlMap, String[] folderNames) {
        for (int i = 0; i < boardBookmarks.size(); ++i) {
            BoardItem board = (BoardItem)boardBookmarks.elementAt(i);
            String newUrl = (String)urlMap.get(board.url);
            if (newUrl != null) {
                // mediaListをmigrate
                board.url = newUrl;
            }
        }
        boardBookmarks.save();
        
        for (int i = 0; i < folderNames.length; ++i) {
            BoardKey storage = new BoardKey();
            storage.importDirectory(folderNames[i]);
            Vector vt = storage;
            for (int j = 0; j < vt.size(); ++j) {
                BoardEntry be = (BoardEntry)vt.elementAt(j);
                String url = be.url;
                int slash4i = url.indexOf("/dat/");
                if (slash4i >= 0) {
                    String boardUrl = url.substring(0, slash4i + 1);
                    String datPath = url.substring(slash4i + 1);
                    String resolved = (String)urlMap.get(boardUrl);
                    if (resolved != null) {
                        EntryLoader.log(resolved + datPath);
                        be.url = resolved + datPath;
                    }
                }
            }
            storage.exportDirectory(folderNames[i]);
        }

        // 移行後のデータを再読み込みする
        initStores();
    }

    /**
     * Stores the index of the current folder in folderNames, or 0 when nothing matches, as one
     * byte; initialize reads it back.
     */
    public final void saveFolder() {
        String fn = getFolderName();
        String[] fl = getFolderNames();
        int ind = 0;
        for (int i = 0; i < fl.length; ++i) {
            if (fl[i].equals(fn)) { ind = i; break; }
        }
        try {
            byte[] data = new byte[1];
            data[0] = (byte)ind;
            MemoryCache dc = AppContext.getCache();
            dc.write("folder", data);
        }
        catch (Exception e) {
            e.printStackTrace();
            MenuScreen screen = (MenuScreen)ScreenManager.getCurrent();
            screen.showError(e);
        }
    }

    /**
     * Saves the id as a decimal string, which postToIbis parses back with Integer.parseInt.
     */
    public static void saveIbisId(int id) {
        String idStr = Integer.toString(id);
        MemoryCache dc = AppContext.getCache();
        dc.write("ibisid", idStr.getBytes());
    }

    /**
     * Returns false both when "ibisid" is missing and when checking it throws.
     */
    public static boolean hasIbisId() {
        try {
            MemoryCache dc = AppContext.getCache();
            return dc.exists("ibisid");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs only after saveIbisId. It posts the encoded URL, the terminal id and jamToken to the
     * server's "ibis" path; a null jamToken is sent as the text "null". It then writes the
     * "ibisst" marker that makes the next initialize reopen the last thread, and applies the saved
     * id.
     */
    public final void postToIbis(String sessionUrl) {
        if (hasIbisId()) {
            String ibisUrl = getServerUrl() + "ibis";
            StringBuffer data = new StringBuffer();
            data.append("url=");
            data.append(URLEncoder.encode(sessionUrl));
            data.append("&id=");
            data.append(getTerminalId());
            data.append("&jam=");
            data.append(jamToken);
            // The current screen must be a Colors, because the post is sent through it.
            Colors scr = (Colors)ScreenManager.getCurrent();
            byte[] post = scr.post(ibisUrl, data.toString().getBytes());
            EntryLoader.log("ibis:" + new String(post));
            FileCache dc = AppContext.getCache();
            String idStr = new String(dc.read("ibisid"));
            dc.write("ibisst", "ibis".getBytes());
            W2Ch app = (W2Ch)BaseApp.getApp();
            int ibid = Integer.parseInt(idStr);
            applyIbisId(ibid);
        }
    }
    
}
