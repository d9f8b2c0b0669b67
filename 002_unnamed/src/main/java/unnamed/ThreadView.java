package unnamed;

import com.nttdocomo.net.URLEncoder;

import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import w2ch.app.W2Ch;

public final class ThreadView extends ThreadScreen2 {
    private BookmarkEntry2 thread = null;
    private String[] lines = null;
    private String[][] splitLinesCache = null;
    private byte[] rawData = null;
    private int mode = 0;
    private String pendingUrl = null;
    private Vector[] filters = new Vector[4];
    private boolean hasAgeFilter = false;
    private int pendingAction = -1;
    private Stack history = new Stack();
    private Hashtable idCounts = null;
    private String folder = null;
    private boolean horizontalScroll = false;
    private static boolean showAllResponses = true;
    private boolean[] hiddenFlags = null;
    private boolean skipSave = false;
    private int[] refCounts = null;
    private int[][] refTargets = null;
    private String[] viewMenuItems = {"1:W2CH内蔵ﾌﾞﾗｳｻﾞ", "2:i-modeﾌﾞﾗｳｻﾞ", "3:i-modeﾌﾞﾗｳｻﾞ(戻る)", "4:2ch互換BBS", "#:ibisBrowserで表示"};
    private String boardHost = null;
    private String boardDir = null;
    private String threadKey = null;
    private String[] replyMenuItems = {"1:返事を書く", "2:新規に書く", "3:返事を書く(お久)", "4:新規に書く(お久)", "#:ibisBrowserで書く", "*:p2で書く"};
    private static final String[] saveMenuItems = {"1:保存する", "2:保存しない", "3:削除", "4:SPに保存する"};
    private static final String[] mainMenuItems = {"\ue70c:MENU2", "1:先頭", "2:アンカーを表示", "3:ID抽出", "4:検索", "5:新着受信", "6:レスあぼーん", "7:画面切替", "8:AA切替", "9:最後", "0:書込", "*:情報表示", "#:レス番号指定"};
    private static final String[] extraMenuItems = {"1:おすすめ2ch", "2:参照ﾂﾘｰ表示", "3:次ｽﾚ検索", "4:関連ｷｰﾜｰﾄﾞ", "5:ﾀﾞｳﾝﾛｰﾄﾞ設定", "6:あぼーん設定", "7:", "8:設定", "9:", "0:", "*:", "#:"};
    private int displayStart = 0;

    public final boolean isSaveSkipped() {
        return this.skipSave;
    }

    private BookmarkStore getStore() {
        W2Ch app = W2Ch.getInstance();
        if (this.folder.equals(app.getFolder())) {
            return app.getBookmarks();
        }
        BookmarkStore bookmarkStore = new BookmarkStore();
        bookmarkStore.importDirectory(this.folder);
        return bookmarkStore;
    }

    private void pushHistory(int idx) {
        if (this.history.size() >= 10) {
            this.history.removeElementAt(0);
        }
        this.history.push(new Integer(idx));
    }

    private static Vector splitWords(String text) {
        Vector result = new Vector();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == 12288) {
                if (word.length() != 0) {
                    result.addElement(word.toString());
                    word = new StringBuffer();
                }
            } else {
                word.append(ch);
            }
        }
        if (word.length() != 0) {
            result.addElement(word.toString());
        }
        return result;
    }

    private void adjustRange(int offset) {
        int index = (this.thread.startNumber + this.thread.currentIndex < offset || this.thread.startNumber + this.thread.currentIndex > (offset + this.lines.length) - 1) ? 0 : (this.thread.startNumber + this.thread.currentIndex) - offset;
        this.thread.startNumber = offset;
        this.thread.currentIndex = index;
    }

    private void buildFilters() {
        String[] defaults = getApp().getAboneWords();
        this.filters[0] = splitWords(defaults[0] + " " + this.thread.aboneWords[0]);
        this.filters[1] = splitWords(defaults[1] + " " + this.thread.aboneWords[1]);
        this.filters[2] = splitWords(defaults[2] + " " + this.thread.aboneWords[2]);
        this.filters[3] = splitWords(defaults[3] + " " + this.thread.aboneWords[3]);
        this.hasAgeFilter = false;
        int i = 0;
        while (true) {
            if (i >= this.filters[2].size()) {
                break;
            }
            String word = (String) this.filters[2].elementAt(i);
            if ("age".equals(word.toLowerCase())) {
                this.hasAgeFilter = true;
                this.filters[2].removeElement(word);
                break;
            }
            i++;
        }
    }

    public ThreadView(DatScreen parent) {
        super(parent);
        this.folder = getApp().getFolder();
    }

    public ThreadView(DatScreen parent, BookmarkEntry2 header, String[] threadLines, byte[] raw) {
        super(parent);
        this.folder = getApp().getFolder();
        load(header, threadLines, raw);
    }

    public static ThreadView findView(BookmarkEntry2 entry) {
        ThreadView result = null;
        Vector frames = getInstances();
        int i = 0;
        while (true) {
            if (i >= frames.size()) {
                break;
            }
            ThreadScreen2 view = (ThreadScreen2) frames.elementAt(i);
            if (view instanceof ThreadView) {
                ThreadView candidate = (ThreadView) view;
                if (entry.url.equals(candidate.thread.url)) {
                    result = candidate;
                    break;
                }
            }
            i++;
        }
        return result;
    }

    public final String getTitle() {
        return new StringBuffer("【スレ内容】").append(this.thread.title).toString();
    }

    public final BookmarkEntry2 getThread() {
        return this.thread;
    }

    private boolean[] computeHidden() {
        this.hiddenFlags = new boolean[this.lines.length];
        for (int i = 0; i < this.hiddenFlags.length; i++) {
            this.hiddenFlags[i] = false;
        }
        if (this.filters[0].size() != 0 || this.filters[1].size() != 0 || this.filters[2].size() != 0 || this.filters[3].size() != 0 || this.hasAgeFilter) {
            for (int i = 0; i < this.lines.length; i++) {
                if (shouldHide(i, this.hiddenFlags)) {
                    this.hiddenFlags[i] = true;
                } else {
                    this.hiddenFlags[i] = false;
                }
            }
        }
        return this.hiddenFlags;
    }

    private void load(BookmarkEntry2 entry, String[] threadLines, byte[] raw) {
        W2Ch.showStatus("解析中...");
        try {
            getTextView().setLocked(true);
            this.thread = new BookmarkEntry2();
            this.thread.copyFrom(entry);
            this.lines = threadLines;
            this.splitLinesCache = null;
            this.rawData = raw;
            adjustRange(W2Ch.parseStartNumber(this.lines));
            countIds();
            buildFilters();
            updateSoftLabels();
            if (this.thread.currentIndex < 0 || this.thread.currentIndex >= this.lines.length) {
                this.thread.currentIndex = 0;
            }
            TextBuffer buf = new TextBuffer(32768);
            for (int i = 0; i < this.lines.length; i++) {
                buf.length = 0;
                String line = this.lines[i];
                int num = this.thread.startNumber + i;
                Integer count = null;
                String id = extractId(line);
                if (id != null) {
                    count = (Integer) this.idCounts.get(id);
                }
                int tpos = line.indexOf("戻");
                if (tpos < 0) {
                    tpos = 0;
                } else {
                    buf.append(line.substring(0, tpos));
                    buf.append("(戻)");
                    tpos++;
                }
                int slash = line.indexOf(47);
                if (slash >= 0) {
                    buf.append(line.substring(tpos, slash + 1));
                    int total = this.thread.maxNumber <= 0 ? this.thread.startNumber + this.lines.length - 1 : this.thread.maxNumber;
                    buf.append(Integer.toString(total));
                    buf.append(line.substring(slash + 1));
                    if (num - 1 < this.refCounts.length) {
                        int refCount = this.refCounts[num - 1];
                        if (refCount > 0) {
                            int cpos = buf.toString().indexOf(58);
                            if (cpos >= 0) {
                                StringBuffer sb = new StringBuffer();
                                LineSplitter split = new LineSplitter();
                                int tag = split.split(line).length;
                                ItemBuilder.appendLink(tag, new StringBuffer("(").append(refCount).append(")").toString(), sb);
                                buf.insert(cpos, sb.toString());
                            }
                        }
                    }
                    if (count != null && count.intValue() > 1) {
                        String ident = buf.toString();
                        int ipos = ident.indexOf("ID:");
                        if (ipos >= 0) {
                            int iend = ident.indexOf(2, ipos + 1);
                            if (iend >= 0) {
                                buf.insert(iend + 1, new StringBuffer("(").append(count.intValue()).append(")").toString());
                            }
                        }
                    }
                }
                buf.append("\n");
                // A leading \u0007 marks a response shown in AA mode.
                if (buf.chars[0] == 7) {
                    buf.append((char) 7);
                }
                if ("0".equals(DatScreen.getAaMode())) {
                    if (buf.chars[0] == 7) {
                        this.lines[i] = buf.toString().substring(1);
                    } else {
                        this.lines[i] = buf.toString();
                    }
                } else {
                    this.lines[i] = buf.toString();
                }
            }
            computeHidden();
            if (showAllResponses) {
                long startTime = new Date().getTime();
                showLines(this.lines, this.hiddenFlags);
                long elapsed = new Date().getTime() - startTime;
                System.out.println(new StringBuffer("setContentsText:").append(elapsed).toString());
            }
            selectIndex(this.thread.currentIndex);
        } finally {
            W2Ch.hideStatus();
        }
    }

    private int findVisibleNext(int from) {
        int result = -1;
        int i = from;
        while (true) {
            if (i >= this.hiddenFlags.length) {
                break;
            } else if (!this.hiddenFlags[i]) {
                result = i;
                break;
            } else {
                i++;
            }
        }
        return result;
    }

    private int findVisiblePrev(int from) {
        int result = -1;
        int i = from;
        while (true) {
            if (i < 0) {
                break;
            } else if (!this.hiddenFlags[i]) {
                result = i;
                break;
            } else {
                i--;
            }
        }
        return result;
    }

    protected final void selectIndex(int idx) {
        if (showAllResponses) {
            super.selectIndex(idx);
            return;
        }
        int normalized = idx;
        if (this.hiddenFlags[normalized]) {
            normalized = findVisibleNext(normalized);
            if (normalized < 0) {
                normalized = findVisiblePrev(idx);
            }
        }
        if (normalized >= 0) {
            boolean[] hidden = new boolean[this.hiddenFlags.length];
            for (int i = 0; i < hidden.length; i++) {
                hidden[i] = true;
            }
            hidden[normalized] = false;
            getTextView().setPosition(0);
            getTextView().setOffset(0);
            showLines(this.lines, hidden);
        }
    }

    private static String extractId(String line) {
        String result = null;
        int pos = line.indexOf("ID:");
        if (pos >= 0) {
            int i = pos;
            while (true) {
                if (i >= line.length()) {
                    break;
                } else if (line.charAt(i) < ' ') {
                    break;
                } else {
                    i++;
                }
            }
            result = line.substring(pos + 3, i);
        }
        return result;
    }

    private void addRef(int num, int source) {
        int idx = num - 1;
        if (idx < 0 || idx >= this.refCounts.length) {
            return;
        }
        if (this.refTargets[idx] == null) {
            this.refTargets[idx] = new int[16];
        }
        if (this.refCounts[idx] >= this.refTargets[idx].length) {
            int[] old = this.refTargets[idx];
            this.refTargets[idx] = new int[old.length + 16];
            System.arraycopy(old, 0, this.refTargets[idx], 0, old.length);
        }
        this.refTargets[idx][this.refCounts[idx]] = source;
        this.refCounts[idx] = this.refCounts[idx] + 1;
    }

    private void countIds() {
        long start = new Date().getTime();
        LineSplitter split = new LineSplitter();
        this.refCounts = new int[1001];
        this.refTargets = new int[1001][];
        for (int i = 0; i < this.refCounts.length; i++) {
            this.refCounts[i] = 0;
            this.refTargets[i] = null;
        }
        this.idCounts = new Hashtable();
        for (int i = 0; i < this.lines.length; i++) {
            String[] parts = split.split(this.lines[i]);
            int j = 0;
            while (j < parts.length) {
                if (parts[j].indexOf(">>") == 0) {
                    try {
                        int dash = parts[j].indexOf(45);
                        if (dash <= 2) {
                            int number = Integer.parseInt(parts[j].substring(2));
                            if (number < this.thread.startNumber + i) {
                                addRef(number, i);
                            }
                        } else if (dash >= parts[j].length() - 1) {
                            int number = Integer.parseInt(parts[j].substring(2, dash));
                            if (number < this.thread.startNumber + i) {
                                addRef(number, i);
                            }
                        } else {
                            int fromNumber = Integer.parseInt(parts[j].substring(2, dash));
                            int toNumber = Integer.parseInt(parts[j].substring(dash + 1));
                            int first = Math.max(fromNumber, 1);
                            int last = Math.min(toNumber, Math.min(this.thread.startNumber + i - 1, this.refCounts.length));
                            for (int k = first; k <= last; k++) {
                                if (k < this.thread.startNumber + i) {
                                    addRef(k, i);
                                }
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
                j++;
            }
            String id = extractId(this.lines[i]);
            if (id != null && id.length() > 0 && id.indexOf("???") < 0) {
                Integer count = (Integer) this.idCounts.get(id);
                if (count == null) {
                    this.idCounts.put(id, new Integer(1));
                } else {
                    this.idCounts.put(id, new Integer(count.intValue() + 1));
                }
            }
        }
        long end = new Date().getTime();
        System.out.println(new StringBuffer("countID:").append(end - start).toString());
    }

    private String lineAt(int idx) {
        String line = this.lines[idx];
        if (this.hiddenFlags[idx]) {
            return "";
        }
        return line;
    }

    private static boolean containsAny(String text, Vector words) {
        boolean result = false;
        int i = 0;
        while (true) {
            if (i >= words.size()) {
                break;
            } else if (text.indexOf((String) words.elementAt(i)) >= 0) {
                result = true;
                break;
            } else {
                i++;
            }
        }
        return result;
    }

    private static String[] parseHeader(String header) {
        String[] result = new String[4];
        int colon = header.indexOf(58);
        if (colon >= 0) {
            int bracket = header.indexOf(91);
            if (bracket >= 0) {
                result[0] = header.substring(colon + 1, bracket);
                int close = header.indexOf(93, bracket + 1);
                if (close >= 0) {
                    result[1] = header.substring(bracket + 1, close);
                    int nl = header.indexOf(10, close + 2);
                    if (nl >= 0) {
                        result[2] = header.substring(close + 2, nl);
                        result[3] = header.substring(nl + 1);
                    }
                }
            }
        }
        return result;
    }

    public final void onReload() {
        this.thread.currentIndex = getIndex();
        reloadThread(this.thread, this.thread.getEndNumber(), true, false);
    }

    public final String getCurrentId() {
        String id = "";
        String[] words = splitAt(getIndex());
        int i = 0;
        while (true) {
            if (i >= words.length) {
                break;
            } else if (words[i].indexOf("ID:") == 0) {
                id = words[i].substring(3);
                break;
            } else {
                i++;
            }
        }
        return id;
    }

    private Vector findByText(String text) {
        Vector result = new Vector();
        if (text != null && text.length() != 0 && text.indexOf("???") != 0) {
            for (int i = 0; i < this.lines.length; i++) {
                String line = this.lines[i];
                int pos1 = line.indexOf(10);
                int pos2 = line.indexOf(10, pos1 + 1);
                if (pos1 >= 0 && pos2 >= 0) {
                    if (line.substring(pos1, pos2).indexOf(text) >= 0) {
                        result.addElement(lineAt(i));
                    }
                }
            }
        }
        return result;
    }

    private Vector getRefNumbers() {
        String[] words = splitAt(getIndex());
        Vector numbers = new Vector();
        for (int i = 0; i < words.length; i++) {
            if (words[i].indexOf(">>") == 0) {
                numbers.addElement(words[i].substring(2));
            }
        }
        return numbers;
    }

    private Vector getReplyTargets() {
        Vector result = new Vector();
        Vector numbers = getRefNumbers();
        Hashtable seen = new Hashtable();
        for (int i = 0; i < numbers.size(); i++) {
            String number = (String) numbers.elementAt(i);
            int dash = number.indexOf(45);
            if (dash < 0) {
                int idx = -1;
                try {
                    idx = Integer.parseInt(number) - this.thread.startNumber;
                } catch (Exception e) {
                }
                if (idx >= 0 && idx < this.lines.length) {
                    String key = Integer.toString(idx);
                    if (seen.get(key) == null) {
                        seen.put(key, "");
                        result.addElement(lineAt(idx));
                    }
                }
            } else {
                int start = 0;
                int end = -1;
                try {
                    start = Integer.parseInt(number.substring(0, dash)) - this.thread.startNumber;
                    end = start;
                    if (number.substring(dash + 1).length() != 0) {
                        end = Integer.parseInt(number.substring(dash + 1)) - this.thread.startNumber;
                    }
                } catch (Exception e) {
                }
                int first = Math.max(start, 0);
                int last = Math.min(end, this.lines.length - 1);
                for (int j = first; j <= last; j++) {
                    if (j >= 0 && j < this.lines.length) {
                        String key = Integer.toString(j);
                        if (seen.get(key) == null) {
                            seen.put(key, "");
                            result.addElement(lineAt(j));
                        }
                    }
                }
            }
        }
        return result;
    }

    private String[] splitAt(int idx) {
        if (this.splitLinesCache == null) {
            this.splitLinesCache = new String[this.lines.length][];
        }
        LineSplitter split = new LineSplitter();
        String[] words = this.splitLinesCache[idx];
        if (words == null) {
            words = split.split(this.lines[idx]);
            this.splitLinesCache[idx] = words;
        }
        return words;
    }

    private void collectRefs(Vector result, int idx, Hashtable seen) {
        int num = (idx + this.thread.startNumber) - 1;
        for (int i = 0; i < this.refCounts[num]; i++) {
            int sub = this.refTargets[num][i];
            String key = Integer.toString(sub);
            if (seen.get(key) == null) {
                seen.put(key, "dummy");
                result.addElement(lineAt(sub));
                collectRefs(result, sub, seen);
            }
        }
    }

    private Vector collectTree() {
        Hashtable seen = new Hashtable();
        Vector result = new Vector();
        collectRefs(result, getIndex(), seen);
        return result;
    }

    private void showList(Vector items) {
        BrowserScreen screen = new BrowserScreen(this);
        W2Ch.showScreen(screen);
        String[] lines = new String[items.size()];
        boolean[] hidden = new boolean[items.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) items.elementAt(i);
            hidden[i] = false;
        }
        screen.showLines(lines, hidden);
        screen.refreshView();
    }

    public static String buildTitle(BookmarkEntry2 entry) {
        String title = entry.title;
        int paren = title.lastIndexOf(40);
        if (paren > 0) {
            title = new StringBuffer(String.valueOf(title.substring(0, paren))).append("(").append(entry.maxNumber).append(")").toString();
        }
        return title;
    }

    public static String extractDate(String line) {
        String[] header = parseHeader(line);
        String date = header[2];
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < date.length()) {
            char ch = date.charAt(i);
            if (Character.isDigit(ch)) {
                result.append(ch);
            }
            if (result.length() >= 14) {
                break;
            }
            i++;
        }
        return result.toString();
    }

    public final void saveThread() {
        this.thread.currentIndex = getIndex();
        this.thread.title = buildTitle(this.thread);
        if (this.thread.feedDate != null) {
            this.thread.currentPostDate = extractDate(this.lines[getIndex()]);
        }
        getStore().writeEntry(this.folder, this.thread, this.rawData);
    }

    public final void saveAndClose() {
        W2Ch.showStatus("スレ情報保存中");
        saveThread();
        getApp().commit();
        getApp().flush();
        refreshView();
    }

    private void openOrSave(boolean navigate, String url) {
        if (navigate) {
            saveAndClose();
        }
        getApp().openBrowser(url, false);
        refreshView();
    }

    private void openLink(String url, boolean viaReturn) {
        String target = url;
        if (viaReturn) {
            target = new StringBuffer(String.valueOf(W2Ch.getServerUrl())).append("return.jsp?u=").append(URLEncoder.encode(url)).append("&jam=").append(W2Ch.getStartArg()).toString();
            saveAndClose();
            getApp().openBrowser(target, false);
            refreshView();
            return;
        }
        if (getApp().openBrowser(target, true)) {
            return;
        }
        if (viaReturn) {
            openOrSave(true, target);
        } else {
            showMessageScreen(new OpenUrlTask(this, target));
        }
    }

    private StringBuffer buildQuote() {
        int idx = getIndex();
        Vector rows = getTextView().getRecordText(idx);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            String row = (String) rows.elementAt(i);
            if (row.length() > 0 && row.charAt(0) == ' ') {
                row = row.substring(1);
            }
            buf.append(row);
            buf.append('\n');
        }
        return buf;
    }

    public final void goToAnchor(String anchor) {
        try {
            String sub = anchor.substring(2);
            int dash = sub.indexOf(45);
            if (dash >= 0) {
                sub = sub.substring(0, dash);
            }
            int idx = Integer.parseInt(sub) - this.thread.startNumber;
            if (idx >= 0 && idx < this.lines.length) {
                pushHistory(getIndex());
                selectIndex(idx);
                refreshView();
            }
        } catch (Exception e) {
        }
    }

    public final void searchId(String link) {
        Vector items = findByText(link.substring(3));
        showList(items);
    }

    private void openUrlLink(String url) {
        String[] site = findBoardByHost(url);
        if (site == null) {
            site = new String[]{"", url, "その他"};
        }
        openBoard(this, site[2], site, "");
    }

    private void parseUrl(String url) {
        this.boardHost = null;
        this.boardDir = null;
        this.threadKey = null;
        int start = url.indexOf("//");
        if (start >= 0) {
            int end = url.indexOf(47, start + 2);
            if (end >= 0) {
                this.boardHost = url.substring(start + 2, end);
                int dat = url.indexOf("/dat", end + 1);
                if (dat >= 0) {
                    this.boardDir = url.substring(end + 1, dat);
                    int dot = url.indexOf(46, dat + 4);
                    if (dot >= 0) {
                        this.threadKey = url.substring(dat + 5, dot);
                    }
                }
            }
        }
    }

    private String buildReadUrl(String datUrl) {
        parseUrl(datUrl);
        String url = "";
        if (this.boardHost.indexOf("machi.to") >= 0) {
            url = new StringBuffer("http://").append(this.boardHost).append("/bbs/read.pl?BBS=").append(this.boardDir).append("&KEY=").append(this.threadKey).toString();
        } else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
            url = new StringBuffer("http://").append(this.boardHost).append("/bbs/read.cgi/").append(this.boardDir).append("/").append(this.threadKey).toString();
        } else {
            url = new StringBuffer("http://").append(this.boardHost).append("/test/read.cgi/").append(this.boardDir).append("/").append(this.threadKey).append("/").toString();
        }
        return url;
    }

    private void openWriter(int command) {
        if (isLoading()) {
            stopLoading();
        }
        parseUrl(this.thread.url);
        saveAndClose();
        refreshView();
        W2Ch.showScreen(this);
        WriteResDialog dialog = null;
        String url = "";
        if (this.boardHost.indexOf("machi.to") >= 0) {
            url = new StringBuffer("http://").append(this.boardHost).append("/bbs/read.pl?IMODE=TRUE&KEY=").append(this.threadKey).append("&BBS=").append(this.boardDir).append("&WRITEBOX=TRUE").toString();
        } else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
            url = new StringBuffer("http://").append(this.boardHost).append("/bbs/i.cgi/").append(this.boardDir).append("/").append(this.threadKey).append("/w").toString();
        } else {
            String[] user = W2Ch.loadOwner();
            if (user == null) {
                String base = new StringBuffer(String.valueOf(W2Ch.getServerUrl())).append((command == 1 || command == 2) ? "write.jsp" : "writeo.jsp").append("?s=").append(URLEncoder.encode(this.boardHost)).append("&b=").append(this.boardDir).append("&k=").append(this.threadKey).toString();
                String writeUrl = new StringBuffer(String.valueOf(base)).append("&jam=").append(W2Ch.getStartArg()).toString();
                if (command == 1 || command == 3) {
                    int num = this.thread.startNumber + getIndex();
                    url = new StringBuffer(String.valueOf(writeUrl)).append("&m=").append(URLEncoder.encode(new StringBuffer(">>").append(num).append("\n\n").toString())).toString();
                } else {
                    url = writeUrl;
                }
            } else {
                String quote = "";
                String quotedNumber = "";
                if (command == 1 || command == 3) {
                    int refno = this.thread.startNumber + getIndex();
                    quotedNumber = Integer.toString(refno);
                    quote = new StringBuffer(">>").append(quotedNumber).toString();
                }
                dialog = new WriteResDialog(this, this.thread.title, this.boardHost, this.boardDir, this.threadKey, user[0], user[1], quote, quotedNumber);
            }
        }
        if (dialog == null) {
            getApp().openBrowser(url, false);
        } else {
            W2Ch.showScreen(dialog);
        }
    }

    public final void reparse() {
        W2Ch.showStatus("解析中...");
        try {
            buildFilters();
            int oldIdx = getIndex();
            computeHidden();
            if (showAllResponses) {
                showLines(this.lines, this.hiddenFlags);
            }
            selectIndex(oldIdx);
            getTextView().setLinkIndex(0);
            refreshView();
        } finally {
            W2Ch.hideStatus();
        }
    }

    public final void onSearch(String word, boolean forward, boolean all) {
        getApp().addFindKeyword(word);
        getApp().setSearchForward(forward);
        int pos = -1;
        if (!all) {
            String lower = word.toLowerCase();
            int current = getIndex();
            if (forward) {
                int i = current + 1;
                while (true) {
                    if (i >= this.lines.length) {
                        break;
                    } else if (this.lines[i].toLowerCase().indexOf(lower) >= 0) {
                        pos = i;
                        break;
                    } else {
                        i++;
                    }
                }
            } else {
                int i = current - 1;
                while (true) {
                    if (i < 0) {
                        break;
                    } else if (this.lines[i].toLowerCase().indexOf(lower) >= 0) {
                        pos = i;
                        break;
                    } else {
                        i--;
                    }
                }
            }
            if (pos >= 0) {
                pushHistory(current);
                selectIndex(pos);
                refreshView();
                return;
            }
            return;
        }
        setSoftLabel(SOFT_KEY_2, "中断");
        String lower = word.toLowerCase();
        Hashtable seen = new Hashtable();
        int count = 0;
        Vector result = new Vector();
        int i = 0;
        while (i < this.lines.length) {
            if ((getKeypadState() & 4194304) != 0) {
                break;
            } else if (this.lines[i].toLowerCase().indexOf(lower) >= 0 && seen.get(Integer.toString(i)) == null) {
                count++;
                showStatus(new String[]{new StringBuffer().append(count).append("件Hit").toString()});
                result.addElement(lineAt(i));
                collectRefs(result, i, seen);
                refreshView();
                i++;
            } else {
                i++;
            }
        }
        updateSoftLabels();
        showList(result);
    }

    private boolean shouldHide(int idx, boolean[] hidden) {
        boolean result = false;
        if (idx >= 0 && idx < this.lines.length) {
            String[] header = parseHeader(this.lines[idx]);
            if (containsAny(header[0], this.filters[0]) || containsAny(header[1], this.filters[2]) || containsAny(header[2], this.filters[1]) || containsAny(header[3], this.filters[3])) {
                result = true;
            } else if (this.hasAgeFilter) {
                result = !header[1].startsWith("sage");
            }
        }
        if (!result) {
            String line = this.lines[idx];
            String[] words = new LineSplitter().split(line);
            for (int i = 0; i < words.length; i++) {
                String token = words[i];
                if (token.indexOf(">>") == 0) {
                    try {
                        if (hidden[Integer.parseInt(token.substring(2)) - this.thread.startNumber]) {
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return result;
    }

    protected final int getIndex() {
        return getTextView().getRows() != null ? super.getIndex() : this.displayStart;
    }

    protected final void moveNext(boolean loadNext) {
        if (showAllResponses) {
            super.moveNext(loadNext);
            return;
        }
        int nextIdx = getIndex() + 1;
        if (nextIdx < this.lines.length) {
            int visibleIdx = findVisibleNext(nextIdx);
            if (visibleIdx < 0) {
                if (!loadNext) {
                    loadNextRemote(loadNext);
                    return;
                }
                return;
            }
            selectIndex(visibleIdx);
        } else if (!loadNext) {
            loadNextRemote(loadNext);
        }
    }

    protected final void keyNext(boolean loadNext) {
        if (!isBusy()) {
            int idx = getIndex();
            if (idx >= 0) {
                String line = this.lines[idx];
                System.out.println(new StringBuffer("residx=").append(idx).toString());
                boolean isAa = false;
                if (line.length() > 0 && line.charAt(0) == 7) {
                    isAa = true;
                }
                if (isAa) {
                    if (this.horizontalScroll) {
                        if (!getTextView().scrollRight(32)) {
                            moveNext(loadNext);
                        }
                    } else {
                        moveNext(loadNext);
                    }
                } else {
                    moveNext(loadNext);
                }
                paint(getGraphics());
                if (getTextView().getOffset() == 0) {
                    this.horizontalScroll = false;
                    paintOn(new ItemBuilder(getGraphics()));
                }
            }
        }
    }

    protected final void movePrev() {
        if (showAllResponses) {
            super.movePrev();
            return;
        }
        int prevIdx = findVisiblePrev(getIndex() - 1);
        if (prevIdx >= 0) {
            selectIndex(prevIdx);
        }
    }

    protected final void keyPrev() {
        if (!isBusy()) {
            if (this.horizontalScroll) {
                if (!getTextView().scrollLeft(32)) {
                    movePrev();
                    if (getTextView().getOffset() == 0) {
                        this.horizontalScroll = false;
                        paintOn(new ItemBuilder(getGraphics()));
                    }
                }
            } else {
                movePrev();
                if (getTextView().getOffset() == 0) {
                    this.horizontalScroll = false;
                    paintOn(new ItemBuilder(getGraphics()));
                }
            }
            paint(getGraphics());
        }
    }

    protected final void onSwipe(boolean next) {
        super.onSwipe(next);
        if (getTextView().getOffset() == 0) {
            this.horizontalScroll = false;
            paintOn(new ItemBuilder(getGraphics()));
        }
    }

    protected final void goToBottom(boolean toEnd) {
        if (showAllResponses) {
            super.goToBottom(toEnd);
        } else {
            super.goToBottom(true);
        }
        if (getTextView().getOffset() == 0) {
            this.horizontalScroll = false;
            paintOn(new ItemBuilder(getGraphics()));
        }
    }

    protected final void loadNextRemote(boolean loadNext) {
        try {
            if (!loadNext && !isBusy()) {
                this.thread.currentIndex = getIndex();
                reloadThread(this.thread, this.thread.getEndNumber(), true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onBackKey() {
        if (this.rawData == null || this.lines == null || this.thread == null) {
            super.onBackKey();
            return;
        }
        this.mode = 3;
        String[] items = {saveMenuItems[0], saveMenuItems[1], saveMenuItems[2]};
        if (ServiceLocator.getFileCache().isReadable() && getApp().hasFolder()) {
            items = saveMenuItems;
        }
        showMenu(items);
    }

    protected final void onKey(int keyCode) {
        if (keyCode == 17 || keyCode == 19 || keyCode == 30 || keyCode == 31) {
            super.onKey(keyCode);
        }
        if (!isBusy() && (keyCode == 16 || keyCode == 18)) {
            super.onKey(keyCode);
        }
    }

    protected final void showExtraMenu() {
        this.mode = 4;
        showMenu(extraMenuItems);
    }

    public final synchronized void changeDisplayStyle(int style) {
        if ("0".equals(DatScreen.getAaMode())) {
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i].charAt(0) == 7) {
                    this.lines[i] = this.lines[i].substring(1);
                }
            }
        } else {
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i].indexOf(7, 2) > 0) {
                    StringBuffer sb = new StringBuffer();
                    if (this.lines[i].charAt(0) != 7) {
                        sb.append((char) 7);
                    }
                    sb.append(this.lines[i]);
                    this.lines[i] = sb.toString();
                }
            }
        }
        int dispidx = getIndex();
        System.out.println(new StringBuffer("changeDisplayStyle:dispidx=").append(dispidx).toString());
        DatScreen.setStyle(style);
        getTextView().setWidth(DatScreen.getColumns());
        getTextView().setHeight(DatScreen.getRows());
        String[] displayLines = getDisplayLines();
        boolean[] hidden = getHiddenFlags();
        if (showAllResponses) {
            hidden = this.hiddenFlags;
        }
        showLines(displayLines, hidden);
        selectIndex(dispidx);
        refreshView();
        getApp().saveConfig();
    }

    protected final void onKeyEvent(int type, int keyCode) {
        if (type == 0) {
            if (keyCode == 21) {
                onBackKey();
            }
            if (keyCode == 22) {
                this.mode = 0;
                showMenuPopup();
            }
            if (keyCode == 24) {
                showExtraMenu();
            }
            if (keyCode == 1) {
                pushHistory(getIndex());
                if (showAllResponses) {
                    goToTop();
                } else {
                    selectIndex(0);
                    refreshView();
                }
            }
            if (keyCode == 2) {
                showList(getReplyTargets());
            }
            if (keyCode == 3) {
                showList(findByText(getCurrentId()));
            }
            if (keyCode == 4) {
                openSearch();
            }
            if (keyCode == 5) {
                onReload();
            }
            if (keyCode == 6) {
                W2Ch.showScreen(new WordAddScreen(this, this.thread.aboneWords, parseHeader(buildQuote().toString())));
            }
            if (keyCode == 7) {
                W2Ch.showScreen(new SaveTask(this));
            }
            if (keyCode == 8) {
                int idx = getIndex();
                String line = this.lines[idx];
                if (line.charAt(0) == 7) {
                    if (this.horizontalScroll) {
                        this.lines[idx] = line.substring(1);
                        this.horizontalScroll = false;
                        reparse();
                    } else {
                        this.horizontalScroll = true;
                        paintOn(new ItemBuilder(getGraphics()));
                    }
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append((char) 7);
                    sb.append(line);
                    this.lines[idx] = sb.toString();
                    reparse();
                }
            }
            if (keyCode == 9) {
                pushHistory(getIndex());
                selectIndex(this.lines.length - 1);
                refreshView();
            }
            if (keyCode == 0) {
                this.mode = 2;
                showMenu(this.replyMenuItems);
            }
            if (keyCode == 11) {
                this.pendingAction = 1;
                openTextInput("", 0);
            }
            if (keyCode == 10) {
                String info = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(new StringBuffer("【").append(this.thread.boardName).append("】\n").toString())).append(this.thread.title).append("\n").toString())).append("スレ速度:").append(this.thread.speed).append("件/時\n").toString();
                System.gc();
                long sp = ServiceLocator.getMainCache().getFreeSpace();
                long free = Runtime.getRuntime().freeMemory();
                showMessageScreen(new MessageScreen(new StringBuffer(String.valueOf(info)).append("Heap Free:").append(free).append("(").append(free / 1024).append("KB)\nSP Free:").append(sp).append("(").append(sp / 1024).append("KB)").toString(), 1));
            }
        }
    }

    protected final void onMenuSelected(String command) {
        String url;
        if (this.mode == 0) {
            super.onMenuSelected(command);
        }
        if (this.mode == 1) {
            int action = parseCommand(command);
            if (action == 1) {
                BrowserScreen browser = new BrowserScreen(this);
                W2Ch.showScreen(browser);
                browser.openUrl(this.pendingUrl, null);
            }
            if (action == 2) {
                openLink(this.pendingUrl, false);
            }
            if (action == 3) {
                openLink(this.pendingUrl, true);
            }
            if (action == 4) {
                if (isBoardUrl(this.pendingUrl)) {
                    getApp().openUrl(this, this.pendingUrl, null);
                } else {
                    openUrlLink(this.pendingUrl);
                }
            }
            if (action == 11) {
                if (!W2Ch.hasIbisId()) {
                    showIbisNotRegistered();
                } else {
                    saveAndClose();
                    W2Ch.getInstance().postIbis(this.pendingUrl);
                }
            }
        }
        if (this.mode == 2 && !isLoading()) {
            int action = parseCommand(command);
            if (action == 10) {
                this.pendingAction = 2;
                String hint = "この文字を消して、P2のUSERIDを入力してください。";
                FileStorage storage = ServiceLocator.getMainCache();
                if (storage.exists("p2user")) {
                    hint = new String(storage.readBytes("p2user"));
                }
                openTextInput(hint, 1);
            } else if (action == 11) {
                if (!W2Ch.hasIbisId()) {
                    showIbisNotRegistered();
                } else {
                    parseUrl(this.thread.url);
                    saveAndClose();
                    if (this.boardHost.indexOf("machi.to") >= 0) {
                        url = new StringBuffer("http://").append(this.boardHost).append("/bbs/read.cgi/").append(this.boardDir).append("/").append(this.threadKey).append("/l1").toString();
                    } else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
                        url = new StringBuffer("http://").append(this.boardHost).append("/bbs/read.cgi/").append(this.boardDir).append("/").append(this.threadKey).append("/l1").toString();
                    } else {
                        url = new StringBuffer("http://").append(this.boardHost).append("/test/read.cgi/").append(this.boardDir).append("/").append(this.threadKey).append("/l1").toString();
                    }
                    System.out.println(new StringBuffer("url=").append(url).toString());
                    getApp().postIbis(url);
                }
            } else {
                openWriter(action);
            }
        }
        if (this.mode == 3) {
            int action = parseCommand(command);
            if (action == 1) {
                this.thread.title = buildTitle(this.thread);
                W2Ch.showStatus("スレ情報保存中");
                saveThread();
                refreshView();
                this.skipSave = false;
            }
            if (action == 2) {
                this.skipSave = true;
            }
            if (action == 3) {
                W2Ch.showStatus("スレ情報削除中");
                getStore().removeEntry(this.thread);
                refreshView();
                this.skipSave = true;
            }
            if (action == 4) {
                W2Ch.showStatus("スレ情報保存中");
                BookmarkStore spStore = new BookmarkStore();
                spStore.importDirectory("SP");
                spStore.writeEntry("SP", this.thread, this.rawData);
                refreshView();
                this.skipSave = false;
            }
            if (action == 1 || action == 2 || action == 3 || action == 4) {
                goBack();
                removeIfUnused();
            }
        }
        if (this.mode == 4) {
            int action = parseCommand(command);
            if (action == 1) {
                saveAndClose();
                refreshView();
                String recommendUrl = new StringBuffer(String.valueOf(W2Ch.getServerUrl())).append("osusume?url=").append(URLEncoder.encode(buildReadUrl(this.thread.url))).toString();
                BrowserScreen browser = new BrowserScreen(this);
                W2Ch.showScreen(browser);
                browser.openUrl(recommendUrl, null);
            }
            if (action == 2) {
                showList(collectTree());
            }
            if (action == 3) {
                searchNextThread();
            }
            if (action == 4) {
                saveAndClose();
                refreshView();
                String p2Url = new StringBuffer("http://p2.2ch.io/getf.cgi?").append(buildReadUrl(this.thread.url)).toString();
                BrowserScreen browser = new BrowserScreen(this);
                W2Ch.showScreen(browser);
                browser.openUrl(p2Url, null);
            }
            if (action == 5) {
                W2Ch.showScreen(new RangeSettingScreen(this, this.thread));
            }
            if (action == 6) {
                W2Ch.showScreen(new SelectTask(this, this.thread.aboneWords));
            }
            if (action == 8) {
                W2Ch.showScreen(new SettingsScreen(this));
            }
        }
    }

    // ibisBrowser の ID がまだ無い
    private void showIbisNotRegistered() {
        showMessageScreen(new MessageScreen("ibisBrowserが登録されていません", 1));
    }

    private void searchNextThread() {
        saveAndClose();
        String digits = "01234567890１２３４５６７８９０";
        String title = this.thread.title;
        int paren = title.lastIndexOf(40);
        if (paren >= 0) {
            title = title.substring(0, paren);
        }
        // Strip the trailing number (and anything after it) from the title.
        int end = title.length() - 1;
        while (end >= 0 && digits.indexOf(title.charAt(end)) < 0) {
            end--;
        }
        while (end >= 0 && digits.indexOf(title.charAt(end)) >= 0) {
            end--;
        }
        if (end > 0) {
            title = title.substring(0, end + 1);
        }
        Vector words = splitWords(title);
        String longest = "";
        int i = 0;
        while (i < words.size()) {
            String word = (String) words.elementAt(i);
            if (longest.length() < word.length()) {
                longest = word;
            }
            i++;
        }
        String url = buildReadUrl(this.thread.url);
        getApp().openUrl(this, url, longest);
    }

    public final void processIMEEvent(int type, String text) {
        super.processIMEEvent(type, text);
        if (type == IME_COMMITTED) {
            try {
                if (this.pendingAction == 1) {
                    int number = Integer.parseInt(text);
                    if (this.thread.startNumber <= number && number <= (this.thread.startNumber + this.lines.length) - 1) {
                        pushHistory(getIndex());
                        selectIndex(number - this.thread.startNumber);
                        refreshView();
                    }
                } else if (this.pendingAction == 2) {
                    ServiceLocator.getMainCache().write("p2user", text.getBytes());
                    parseUrl(this.thread.url);
                    String url = new StringBuffer("http://p2.2ch.net/p2/post_form.php?host=").append(this.boardHost).append("&bbs=").append(this.boardDir).append("&key=").append(this.threadKey).append("&b=k&user=").append(text).toString();
                    getApp().openBrowser(url, false);
                }
            } catch (Exception e) {
            }
        }
    }

    protected final String[] getMenuItems() {
        return mainMenuItems;
    }

    protected final String getTitleText() {
        return "←→:ﾚｽ切替";
    }

    protected final void onItemSelected(int id, String value) {
        if (getTextView().getLinks() != null && getTextView().getLinkIndex() >= 0 && getTextView().getLinkIndex() < getTextView().getLinks().length) {
            String link = getTextView().getLinks()[getTextView().getLinkIndex()];
            int dpos = link.indexOf(">>");
            char ch = link.charAt(0);
            if ("(戻)".equals(link)) {
                int newIdx = -1;
                if (this.history.size() > 0) {
                    newIdx = ((Integer) this.history.pop()).intValue();
                }
                if (newIdx >= 0) {
                    selectIndex(newIdx);
                    refreshView();
                    return;
                }
                return;
            } else if ('0' <= ch && ch <= '9') {
                StringBuffer text = buildQuote();
                text.append("--- 以下スレ情報 ---\n");
                text.append(new StringBuffer(String.valueOf(buildTitle(this.thread))).append("\n").toString());
                text.append(new StringBuffer(String.valueOf(buildReadUrl(this.thread.url))).append("\n").toString());
                this.pendingAction = 0;
                openTextInput(text.toString(), 1);
                return;
            } else if (dpos == 0) {
                goToAnchor(link);
                return;
            } else if (link.indexOf("ID:") == 0) {
                searchId(link);
                return;
            } else if (link.indexOf("color") == 0) {
                applyColors(link);
                return;
            } else if (link.indexOf("(") == 0) {
                showList(collectTree());
                return;
            } else {
                String[] site = ThreadScreen2.findBoardByHost(link);
                if (isBoardUrl(link)) {
                    getApp().openUrl(this, link, null);
                } else if (site != null) {
                    openUrlLink(link);
                } else {
                    this.mode = 1;
                    this.pendingUrl = link;
                    showMenu(this.viewMenuItems);
                }
            }
        }
    }

    public static byte[] loadBytes(String stamp) {
        W2Ch.showStatus("スレ内容取得中");
        byte[] result = null;
        try {
            FileStorage store = W2Ch.getInstance().getBookmarks().currentStore();
            String fileName = new StringBuffer(String.valueOf(stamp)).append(".jar").toString();
            if (store.exists(fileName)) {
                result = store.readBytes(fileName);
                if (result.length == 6 && "import".equals(new String(result))) {
                    result = null;
                }
            }
            return result;
        } finally {
            ((DatScreen) com.nttdocomo.ui.Display.getCurrent()).refreshView();
        }
    }

    public final void reloadThread(BookmarkEntry2 entry, int endNumber, boolean updateNumber, boolean appendMode) {
        boolean useDiff = updateNumber;
        int offset = 0;
        if (endNumber > 1001) {
            useDiff = false;
        }
        if (useDiff && this.rawData != null) {
            offset = entry.lastReadNumber;
        }
        String url = buildDatUrl(entry.url, entry.startNumber, endNumber, entry.fetchCount, offset, entry.feedDate);
        if (entry.fetchCount == 1001 && useDiff) {
            url = new StringBuffer(String.valueOf(url)).append("&diff=1").toString();
        } else {
            useDiff = false;
        }
        if (entry.feedDate != null) {
            entry.currentPostDate = extractDate(this.lines[getIndex()]);
        }
        new ThreadBodyFetcher(this, this, url, useDiff, entry, appendMode).start();
    }

    protected final void onLowMemory() {
        if (getTextView().getRows() != null) {
            this.displayStart = getIndex();
            getTextView().clearRows();
        }
    }

    public final void onBeforeShow() {
        if (getTextView().getRows() == null && this.lines != null) {
            W2Ch.showStatus("解析中...");
            try {
                computeHidden();
                if (showAllResponses) {
                    showLines(this.lines, this.hiddenFlags);
                }
                selectIndex(this.displayStart);
                getTextView().setLinkIndex(0);
            } finally {
                W2Ch.hideStatus();
            }
        }
    }

    protected final String getSpPercent() {
        if (this.horizontalScroll) {
            return new StringBuffer("H ").append(super.getSpPercent()).toString();
        }
        return super.getSpPercent();
    }

    public static boolean isShowAllResponses() {
        return showAllResponses;
    }

    public static void setShowAllResponses(boolean showAll) {
        showAllResponses = showAll;
    }

    public final void clearCache() {
        super.clearCache();
        this.lines = null;
        this.rawData = null;
        this.hiddenFlags = null;
        this.refTargets = null;
        this.splitLinesCache = null;
        this.refCounts = null;
    }

    static void openOrSave(ThreadView view, boolean navigate, String url) {
        view.openOrSave(navigate, url);
    }

    static byte[] setRawData(ThreadView view, byte[] raw) {
        view.rawData = raw;
        return raw;
    }

    static byte[] getRawData(ThreadView view) {
        return view.rawData;
    }

    static String[] setLines(ThreadView view, String[] threadLines) {
        view.lines = threadLines;
        return threadLines;
    }

    // Applies a downloaded thread body to the view.
    static void onThreadLoaded(ThreadView view, BookmarkEntry2 entry, byte[] data, String speed, String lastReadNumber, String maxNumber, boolean diff, boolean advance) {
        try {
            if (data == null) {
                throw new Exception("スレッドが見つかりません。");
            }
            if (speed != null) {
                entry.speed = speed;
            }
            if (maxNumber != null) {
                entry.maxNumber = Integer.parseInt(maxNumber);
            }
            if (lastReadNumber != null) {
                entry.lastReadNumber = Integer.parseInt(lastReadNumber);
            }
            if (data.length != 0) {
                entry.datSize = data.length;
            }
            if (view.thread != null) {
                view.splitLinesCache = null;
                if (view.lines != null && view.lines.length > 0) {
                    view.adjustRange(W2Ch.parseStartNumber(view.lines));
                }
                view.countIds();
                int idx = view.getIndex();
                if (view.thread.feedDate != null) {
                    view.thread.selectByDate(view.lines);
                    idx = view.thread.currentIndex;
                }
                if (advance) {
                    idx++;
                }
                view.load(view.thread, view.lines, view.rawData);
                view.selectIndex(idx);
                view.refreshView();
                return;
            }
            view.load(entry, view.lines, view.rawData);
            view.paint(view.getGraphics());
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
