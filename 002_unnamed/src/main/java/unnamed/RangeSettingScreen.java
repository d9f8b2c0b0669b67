package unnamed;

import w2ch.app.W2Ch;

/**
 * Screen for choosing how many responses to fetch and which 100-response block to start and end at
 * before reloading a thread in a ThreadView.
 */
public final class RangeSettingScreen extends DatScreen {
    public RangeSettingScreen(DatScreen dvs, BookmarkEntry2 entry) {
        super(dvs, false);
        initComponents();
        choCount = -1;
        choStart = -1;
        choEnd = -1;
        choStartDl = -1;
        choDlFirst100 = -1;
        thread = null;
        MAXRANGE = 10;
        thread = entry;
        // Index of the 100-response block holding startNumber, e.g. startNumber 250 gives
        // (250-1)/100 = 1.
        maxPage = (thread.startNumber - 1) / 100;
        MAXRANGE = 10;
        // Boards whose url contains this host get 100 start/end choices instead of 10.
        if (((BoardEntry) thread).url.indexOf("jbbs.livedoor.jp") >= 0)
            MAXRANGE = 100;
        StringBuffer stringbuffer = new StringBuffer();
        ItemBuilder.appendTitle("\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u7BC4\u56F2\u8A2D\u5B9A", stringbuffer);
        stringbuffer.append(((BoardEntry) thread).title);
        stringbuffer.append('\n');
        stringbuffer.append("\u53D6\u5F97res\u6570:");
        String s = null;
        String countValues[] = new String[10];
        String countLabels[] = new String[10];
        for (int i = 0; i < countValues.length; i++) {
            // Count values run 101, 201, ... 1001; a count equal to the entry's fetchCount becomes
            // the preselected choice.
            final int REFRESH_THREAD_INFO = (i + 1) * 100 + 1;
            countValues[i] = Integer.toString(REFRESH_THREAD_INFO);
            StringBuffer buf = new StringBuffer();
            // Each label starts with one character from a consecutive run, one per option,
            // matching the digit keys handled in onKeyPressed.
            buf.append((char) (59106 + i));
            buf.append(new StringBuffer().append("\u6700\u65B0").append(REFRESH_THREAD_INFO).append("\u4EF6").toString());
            countLabels[i] = buf.toString();
            if (REFRESH_THREAD_INFO == thread.fetchCount)
                s = countValues[i];
        }

        choCount = ItemBuilder.appendChoice(0, "\u53D6\u5F97res\u6570", -1, s, countValues, countLabels, stringbuffer);
        stringbuffer.append('\n');
        stringbuffer.append("\u958B\u59CBres\u756A:");
        String s1 = "1";
        // With the largest count (1001) selected, the start is preset to the first response of
        // block maxPage, e.g. maxPage 3 gives 301.
        if ("1001".equals(s))
            s1 = Integer.toString(maxPage * 100 + 1);
        String startValues[] = new String[MAXRANGE];
        String startLabels[] = new String[MAXRANGE];
        for (int j = 0; j < MAXRANGE; j++) {
            startValues[j] = Integer.toString(j * 100 + 1);
            startLabels[j] = new StringBuffer().append(j * 100 + 1).append("\u301C").toString();
        }

        choStart = ItemBuilder.appendChoice(1, "\u958B\u59CBres\u756A", -1, s1, startValues, startLabels, stringbuffer);
        stringbuffer.append('\n');
        stringbuffer.append("\u7D42\u4E86res\u756A:");
        // The end is preset nine blocks past maxPage but clamped to the last option; e.g. maxPage
        // 0 with MAXRANGE 10 gives k 9 and an end of 1001.
        int k = maxPage + 9;
        if (k >= MAXRANGE)
            k = MAXRANGE - 1;
        String s2 = Integer.toString((k + 1) * 100 + 1);
        String endValues[] = new String[MAXRANGE];
        String endLabels[] = new String[MAXRANGE];
        for (int l = 0; l < MAXRANGE; l++) {
            int i1 = (l + 1) * 100 + 1;
            endValues[l] = Integer.toString(i1);
            endLabels[l] = new StringBuffer().append("\u301C").append(i1).toString();
        }

        choEnd = ItemBuilder.appendChoice(2, "\u7D42\u4E86res\u756A", -1, s2, endValues, endLabels, stringbuffer);
        stringbuffer.append('\n');
        stringbuffer.append('\023');
        choStartDl = ItemBuilder.appendButton(3, "\u53D7\u4FE1", stringbuffer);
        stringbuffer.append(' ');
        choDlFirst100 = ItemBuilder.appendButton(4, "\u5148\u982D100", stringbuffer);
        setText(stringbuffer.toString());
        setAllDisabled(false);
        focusField(choStartDl);
        updateSoftLabels();
        // Runs after setBody so the enabled state matches the preselected count.
        updateChoices();
    }

    /**
     * A count of 1001 disables the start and end choices; any other count enables them. Throws
     * NumberFormatException if the count choice holds no number.
     */
    private void updateChoices() {
        int i = Integer.parseInt(getFieldValue(choCount));
        if (i == 1001) {
            setItemEnabled(choStart, false);
            setItemEnabled(choEnd, false);
        } else {
            setItemEnabled(choStart, true);
            setItemEnabled(choEnd, true);
        }
    }

    private void startDownload() {
        // Keeps currentIndex + startNumber constant across the change of startNumber, so
        // currentIndex becomes the offset from the new start k.
        int i = thread.currentIndex + thread.startNumber;
        int j = Integer.parseInt(getFieldValue(choCount));
        int k = Integer.parseInt(getFieldValue(choStart));
        int l = Integer.parseInt(getFieldValue(choEnd));
        thread.startNumber = k;
        thread.fetchCount = j;
        thread.currentIndex = i - k;
        DatScreen parentscreen;
        // Reuses an open ThreadView parent; from a bookmark or thread list, or any other parent,
        // it pushes a new ThreadView.
        if (getParent() instanceof ThreadView)
            parentscreen = (ThreadView) getParent();
        else if ((getParent() instanceof BookmarkScreen) || (getParent() instanceof ThreadListScreen))
            parentscreen = new ThreadView(getParent());
        else
            parentscreen = new ThreadView(this);
        W2Ch.showScreen(parentscreen);
        ((ThreadView) parentscreen).reloadThread(thread, l, false, false);
    }

    protected final void onItemSelected(int i, String s) {
        if (i == choStartDl)
            startDownload();
        if (i == choDlFirst100) {
            // Forces the range 1 to 101 and refreshes before downloading, so startDownload reads
            // the forced values.
            setFieldText(choStart, "1");
            setFieldText(choEnd, "101");
            refreshView();
            startDownload();
        }
    }

    protected final void onSelectionChanged(int i, String s) {
        if (i == choCount) {
            updateChoices();
            refreshView();
        }
    }

    protected final boolean onKeyPressed(int i, int j) {
        // Key 0 selects 1001, and keys 1 to 9 select j*100+1, e.g. key 3 gives 301.
        if (i == 0 && j >= 0 && j <= 9) {
            if (j == 0)
                setFieldText(choCount, "1001");
            else
                setFieldText(choCount, Integer.toString((j - 1 + 1) * 100 + 1));
            updateChoices();
            refreshView();
            return true;
        } else {
            return false;
        }
    }

    private int choCount;

    private int choStart;

    private int choEnd;

    private int choStartDl;

    private int choDlFirst100;

    private BookmarkEntry2 thread;

    private int MAXRANGE;

    private int maxPage;
}
