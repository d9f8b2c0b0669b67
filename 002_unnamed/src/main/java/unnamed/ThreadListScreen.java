/*
 * Screen that lists a board's threads one page at a time, fetched from the app server.
 * loadThreadPage starts an HttpThread, and the received page is handled in showThreadList, which
 * parses it into threadList and the page counters and then redraws the list. The field numbers
 * drawn on screen and listBaseNo map selections and key presses back to rows. A row opens either a
 * ThreadView directly or a RangeSettingScreen first. Menu keys re-sort the list, open the board's
 * local rules, open a thread-building page, or queue each thread not found in the bookmarks for a
 * batch download through SegmentSaveTask.
 */
package unnamed;

import com.nttdocomo.net.URLDecoder;
import com.nttdocomo.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

public final
class ThreadListScreen extends ThreadScreen2 {
    private String category = null;
    private String[] boardInfo = null;
    /**
     * Rows of the last parsed page: title, dat name, and two columns shown after the title.
     */
    private String[][] threadList = null;
    private int totalCount = 0;
    private int pageCount = 0;
    private String searchWord = null;
    private int pageIndex = 0;
    /**
     * Field number of the first thread row on screen; -1 until the list is first drawn.
     */
    private int listBaseNo = -1;
    /**
     * Response number that openResponse uses to set the opened thread's currentIndex.
     */
    private int resNo = -1;
    private String host = null;
    private String boardPath = null;
    /**
     * Positions in threadList of the rows queued by the last batch download, in the same order as
     * the queued URLs.
     */
    private Vector missingDatIndexes = null;

    private static String[] menuItems = {
        "1:先頭",
        "2:ﾛｰｶﾙﾙｰﾙ",
        "3:勢ｿｰﾄ",
        "4:日付ｿｰﾄ",
        "5:ﾘﾛｰﾄﾞ",
        "6:範囲指定",
        "7:画面切替",
        "8:ｽﾚ立",
        "9:最後",
        "0:一括受信",
        "*:情報表示",
        "#:"
    };

    public ThreadListScreen(DatScreen screen, String category, String[] board, String keyword,
            int resNo)
    {
        super(screen);
        searchWord = keyword;
        this.category = category;
        boardInfo = board;
        this.resNo = resNo;

        setText("\n\n");
        updateSoftLabels();
    }

    public final String getTitle()
    {
        return "【スレ一覧】" + boardInfo[0];
    }

    public final void onReload()
    {
        // Every reload starts again from the first page, using the board URL.
        pageIndex = 0;
        loadThreadPage(true, null);
    }

    protected final String[] getMenuItems()
    { return menuItems; }

    public final
    void loadThreadPage(boolean byUrl, String sort)
    {
        String path = null;
        if (byUrl) {
            if (boardInfo != null) path = boardInfo[1];
        }
        if (searchWord == null) searchWord = "";
        String url = null;
        // When a board URL is available the request sends url= and a sort code; otherwise it falls
        // back to key=boardInfo[1] with no sort.
        if (path != null) {
            // e.g. page 0, an empty keyword and sort "S" give <server>thread?url=<encoded board
            // URL>&p=0&kw=&s=S.
            if (sort == null) sort = "";
            StringBuffer url_sb;
            url_sb = new StringBuffer();
            url_sb.append(W2Ch.getServerUrl());
            url_sb.append("thread");
            url_sb.append("?url=");
            url_sb.append(URLEncoder.encode(path));
            url_sb.append("&p=");
            url_sb.append(pageIndex);
            url_sb.append("&kw=");
            url_sb.append(URLEncoder.encode(searchWord));
            url_sb.append("&s=");
            url_sb.append(sort);
            url = url_sb.toString();
        } else {
            StringBuffer url_sb;
            url_sb = new StringBuffer();
            url_sb.append(W2Ch.getServerUrl());
            url_sb.append("thread");
            url_sb.append("?key=");
            url_sb.append(URLEncoder.encode(boardInfo[1]));
            url_sb.append("&p=");
            url_sb.append(pageIndex);
            url_sb.append("&kw=");
            url_sb.append(URLEncoder.encode(searchWord));
            url = url_sb.toString();
        }
        // The request runs on its own thread; only a failure to create or start it is shown here.
        try {
            HttpThread t;
            t = new HttpThread(this, this, url, null);
            t.start();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    protected final void onSelectionChanged(int id, String value)
    {
        // スレ検索：
        searchWord = value;

        // A new keyword restarts from page 0 and uses the key= form, so any sort is dropped.
        pageIndex = 0;
        loadThreadPage(false, null);
    }

    protected final void onItemSelected(int id, String label)
    {
        int sel;
        sel = getScrollState().getPosition();
        // Nothing is done for a negative scroll position.
        if (sel < 0) return;

        // 板ﾌﾞｯｸﾏｰｸ
        if (sel == 1) {
            W2Ch.showStatus("ﾌﾞｯｸﾏｰｸ追加中");
            ThreadRecord rec;
            rec = new ThreadRecord();
            rec.title = boardInfo[0];
            rec.url = boardInfo[1];
            rec.category = boardInfo[2];
            rec.keyword = searchWord;
            getApp().getBoardBookmarks().addItem(rec);
            clearStatus();
            refreshView();
            return;
        }

        // ================ ↑
        if ("↑".equals(label)) {
            // Stays at 0 when already on the first page.
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            loadThreadPage(false, null);
            return;
        }

        // ================ ↓
        if ("↓".equals(label)) {
            pageIndex++;
            // Clamped to the last page, pageCount-1, as reported by the server.
            if (pageIndex >= pageCount) {
                pageIndex = pageCount - 1;
            }
            loadThreadPage(false, null);
            return;
        }

        // Row fields start at listBaseNo. For example, with the ↑ button present listBaseNo is 3,
        // so field 5 maps to threadList[2].
        openResponse(threadList[sel - listBaseNo], false);
    }

    public final
    void drawThreadList(String category, String[] board, String keyword)
    {
        setBackground(Display.getColor(2));

        StringBuffer sb = new StringBuffer();

        int fld_index = 0;

        // ================ タイトル行
        String title = "【" + category + "】" + "【" + board[0] + "】" + "(" + totalCount + ")";
        ItemBuilder.appendTitle(title, sb);

        // ================ 検索ｷｰﾜｰﾄﾞ
        sb.append("検索ｷｰﾜｰﾄﾞ:");
        // fld_index counts the fields placed before the rows: the keyword field, the bookmark
        // button and, past page 0, the ↑ button.
        ++fld_index;
        ItemBuilder.appendTextField(0, "検索ｷｰﾜｰﾄﾞ", -1, 2, keyword, sb);
        sb.append('\n');

        // ================ 板ﾌﾞｯｸﾏｰｸ
        ++fld_index;
            ItemBuilder.appendButton(1, " 板ﾌﾞｯｸﾏｰｸ ", sb);

        // ================ ↑
        if (pageIndex != 0) {
            sb.append('\n');
            ++fld_index;
            ItemBuilder.appendButton(2, "↑", sb);
        }

        // This is 2 on the first page and 3 when ↑ is shown; onItemSelected and onKeyEvent subtract it.
        listBaseNo = fld_index;
        sb.append("\n");
        for (int i = 0; i < threadList.length; i++) {
            String[] rec;
            rec = threadList[i];

            // 番号
            int number;
            // Numbers continue across pages at 20 rows per page, so row 0 of pageIndex 2 shows 41.
            number = pageIndex * 20 + i + 1;
            sb.append(Integer.toString(number));
            sb.append(":");

            // Each row's title is a link whose field number is listBaseNo plus the row index.
            ItemBuilder.appendLink(fld_index++, rec[0], sb);
            sb.append(' ');
            sb.append(rec[2]);

            sb.append(' ');
            
            sb.append(rec[3]);
            sb.append('\n');
        }

        // ================ ↓
        if (pageIndex < pageCount - 1) {
            ItemBuilder.appendButton(fld_index, "↓", sb);
        }

        setText(sb.toString());
    }

    public final
    String[][] parseThreadList(byte[] raw)
    {
        byte[] content;
        content = HttpClient.extract(raw, "thread");

        String[][] rows = ResponseParser.parse(content);

        // 0.現在の位置
        String[] first = rows[0];
        // The first row carries page index, page count and total count, and these overwrite the
        // screen's values so paging follows the server; e.g. a first row {1, 5, 93} means page 1
        // of 5 with 93 threads.
        pageIndex = Integer.parseInt(first[0]);
        pageCount = Integer.parseInt(first[1]);
        totalCount = Integer.parseInt(first[2]);

        String[][] list = new String[rows.length - 1][];
        // Each later row becomes a 4-column entry: title and dat name are URL-decoded, and columns
        // 2 and 3 are kept as sent.
        for (int i = 0; i < list.length; i++) {
            list[i] = new String[4];
            list[i][0] = URLDecoder.decode(rows[i + 1][0]);
            list[i][1] = URLDecoder.decode(rows[i + 1][1]);
            list[i][2] = rows[i + 1][2];
            list[i][3] = rows[i + 1][3];
        }
        return list;
    }

    protected final
    void onKeyEvent(int type, int keyCode)
    {
        super.onKeyEvent(type, keyCode);

        // Only events of type 0 run the menu actions below, each keyed by its menu digit.
        if (type == 0) {
            // ﾛｰｶﾙﾙｰﾙ
            if (keyCode == 2) {
                showBrowser(boardInfo[1] + "head.txt");
            }

            // 勢ｿｰﾄ
            if (keyCode == 3) {
                    pageIndex = 0;
                    loadThreadPage(true, "S");
            }

            // 日付ｿｰﾄ
            if (keyCode == 4) {
                    pageIndex = 0;
                    loadThreadPage(true, "D");
            }

            // 範囲指定
            if (keyCode == 6) {
                int sel;
                sel = getScrollState().getPosition();
                if (sel >= 0) {
                    int sel_no;
                    sel_no = sel - listBaseNo;
                    // Only 0 to 19, the rows of one page, are opened; fields above the list give a
                    // negative value and are ignored.
                    if (sel_no >= 0) {
                        if (sel_no < 20) {
                            openResponse(threadList[sel_no], true);
                        }
                    }
                }
            }

            // ｽﾚ立
            if (keyCode == 8) {
                String board_url;
                board_url = boardInfo[1];
                host = null;
                boardPath = null;
                int slashes;
                slashes = board_url.indexOf("//");
                if (slashes >= 0) {
                    int hostEnd;
                    hostEnd = board_url.indexOf('/', slashes + 2);
                    if (hostEnd >= 0) {
                        host = board_url.substring(slashes + 2, hostEnd);
                        int pathEnd;
                        pathEnd = board_url.indexOf('/', hostEnd + 1);
                        if (pathEnd >= 0) {
                            boardPath = board_url.substring(hostEnd + 1, pathEnd);
                        }
                    }
                }

                String url;
                url = W2Ch.getServerUrl() + "tbuild.jsp" +
                        "?s=" + URLEncoder.encode(host) +
                        "&b=" + boardPath +
                        "&top=1";
                url += "&jam=" + W2Ch.getStartArg();

                W2Ch.getInstance().openBrowser(url, false);
            }
        // 一括受信：
            if (keyCode == 0) {
            downloadMissingDats();
            }
        }
    }

    private void openResponse(String[] entry, boolean showRange)
    {
        getScrollState().reset();

        BookmarkEntry2 thread;
        thread = buildRecord(entry);

        System.out.println("resno=" + resNo);
        // Only a positive resNo sets currentIndex relative to startNumber here.
        if (resNo > 0) {
            thread.currentIndex = resNo - thread.startNumber;
        }

        if (showRange) {

            W2Ch.showScreen(new RangeSettingScreen(this, thread));
        } else {

            // Direct open: range 1 to 1001, and currentIndex is set to resNo-1 regardless of the
            // branch above.
            thread.startNumber = 1;
            thread.fetchCount = 1001;

            thread.currentIndex = resNo - 1;
            ThreadView view;

            view = new ThreadView(this);
            W2Ch.showScreen(view);
            view.reloadThread(thread, 1001, false, false);
        }
    }

    /**
     * Builds a bookmark with board name, title, dat URL and a fetch count of 1001; positions are
     * left for openResponse to set.
     */
    private BookmarkEntry2 buildRecord(String[] entry)
    {
        String datUrl;
        // The dat URL is the board URL plus "dat/" plus the row's dat name;
        // downloadMissingDats builds the same URL for the cache lookup.
        datUrl = boardInfo[1] + "dat/" + entry[1];
        BookmarkEntry2 thread;
        thread = new BookmarkEntry2();
        thread.boardName = boardInfo[0];

        thread.title = entry[0];
        thread.url = datUrl;

        thread.fetchCount = 1001;

        return thread;
    }

    // HttpThread: 受信したﾍﾟｰｼﾞを一覧にする
    static void showThreadList(ThreadListScreen s, byte[] raw)
    {
        // Parsing has to come first: parseThreadList also sets pageIndex, pageCount and
        // totalCount, which drawThreadList uses for numbering, buttons and the title.
        s.threadList = s.parseThreadList(raw);
        s.drawThreadList(s.category, s.boardInfo, s.searchWord);
    }

    // SegmentSaveTask から
    static Vector getMissingDatIndexes(ThreadListScreen s)
    { return s.missingDatIndexes; }

    /**
     * listBaseNo, threadList and buildRecord are exposed so a caller holding this screen can turn
     * a field number back into a row and a bookmark.
     */
    static int getListBaseNo(ThreadListScreen s)
    { return s.listBaseNo; }

    static String[][] getThreadListOf(ThreadListScreen s)
    { return s.threadList; }

    static BookmarkEntry2 buildRecordFor(ThreadListScreen s, String[] entry)
    { return s.buildRecord(entry); }

    /**
     * missingDatIndexes is rebuilt on every call, so it matches only the latest batch.
     */
    private void downloadMissingDats()
    {
        BookmarkStore bookmarks;
        bookmarks = W2Ch.getInstance().getBookmarks();
        Vector urls;
        urls = new Vector();
        missingDatIndexes = new Vector();
        for (int i = 0; i < threadList.length; i++) {
            BoardEntry entry;
            String datUrl;
            datUrl = boardInfo[1] + "dat/" + threadList[i][1];
            entry = new BookmarkEntry2();
            entry.url = datUrl;

            BookmarkEntry2 cached;
            // The lookup uses a probe entry that holds only the dat URL, so a row counts as
            // present when findEntry returns an entry for that probe.
            cached = (BookmarkEntry2) bookmarks.findEntry(entry);
            if (cached == null) {
                urls.addElement(buildDatUrl(datUrl, 1, 1001, 1001, 0, null));
                missingDatIndexes.addElement(new Integer(i));
            }
        }

        // No task is started when every row is already in the bookmarks.
        if (urls.size() > 0) {
            BatchTask t;
            t = new SegmentSaveTask(this, this, urls, null);
            t.skipFailedItems(false);
            t.start();
        }
    }
}
