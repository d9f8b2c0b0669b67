/*
 * Lets the user pick how many responses of a bookmarked thread to fetch and the start and end
 * numbers, all in steps of 100 with values of the form n*100+1. A count of 1001 disables the start
 * and end choices. The download buttons write the chosen values back into the bookmark entry and
 * open a ThreadView that reloads that range.
 */
package unnamed;

import w2ch.app.W2Ch;

public final class RangeSettingScreen extends DatScreen {
    public RangeSettingScreen(DatScreen parent, BookmarkEntry2 entry) {
        super(parent, false);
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
        if (thread.url.indexOf("jbbs.livedoor.jp") >= 0)
            MAXRANGE = 100;
        StringBuffer buffer = new StringBuffer();
        ItemBuilder.appendTitle("\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u7BC4\u56F2\u8A2D\u5B9A", buffer);
        buffer.append(thread.title);
        buffer.append('\n');
        buffer.append("\u53D6\u5F97res\u6570:");
        String selectedCount = null;
        // Ten count options regardless of MAXRANGE; only the start and end lists grow to MAXRANGE.
        String countValues[] = new String[10];
        String countLabels[] = new String[10];
        for (int i = 0; i < countValues.length; i++) {
            // Count values run 101, 201, ... 1001; a count equal to the entry's fetchCount becomes
            // the preselected choice.
            final int count = (i + 1) * 100 + 1;
            countValues[i] = Integer.toString(count);
            StringBuffer buf = new StringBuffer();
            buf.append((char) (59106 + i));
            buf.append(new StringBuffer().append("\u6700\u65B0").append(count).append("\u4EF6").toString());
            countLabels[i] = buf.toString();
            // With no match, selectedCount stays null and no count is preselected.
            if (count == thread.fetchCount)
                selectedCount = countValues[i];
        }

        choCount = ItemBuilder.appendChoice(0, "\u53D6\u5F97res\u6570", -1, selectedCount, countValues, countLabels, buffer);
        buffer.append('\n');
        buffer.append("\u958B\u59CBres\u756A:");
        String selectedStart = "1";
        // Start is preset to 1, except with count 1001, where it is the block of startNumber:
        // startNumber 250 gives maxPage 1 and a start of 101.
        if ("1001".equals(selectedCount))
            selectedStart = Integer.toString(maxPage * 100 + 1);
        String startValues[] = new String[MAXRANGE];
        String startLabels[] = new String[MAXRANGE];
        for (int j = 0; j < MAXRANGE; j++) {
            // Start options run 1, 101, ... up to (MAXRANGE-1)*100+1, e.g. 901 for MAXRANGE 10.
            startValues[j] = Integer.toString(j * 100 + 1);
            startLabels[j] = new StringBuffer().append(j * 100 + 1).append("\u301C").toString();
        }

        choStart = ItemBuilder.appendChoice(1, "\u958B\u59CBres\u756A", -1, selectedStart, startValues, startLabels, buffer);
        buffer.append('\n');
        buffer.append("\u7D42\u4E86res\u756A:");
        // The end is preset nine blocks past maxPage but clamped to the last option; e.g. maxPage
        // 0 with MAXRANGE 10 gives endPage 9 and an end of 1001.
        int endPage = maxPage + 9;
        if (endPage >= MAXRANGE)
            endPage = MAXRANGE - 1;
        String selectedEnd = Integer.toString((endPage + 1) * 100 + 1);
        String endValues[] = new String[MAXRANGE];
        String endLabels[] = new String[MAXRANGE];
        for (int l = 0; l < MAXRANGE; l++) {
            // End options run 101 up to MAXRANGE*100+1, e.g. 1001 for 10 and 10001 for 100.
            int end = (l + 1) * 100 + 1;
            endValues[l] = Integer.toString(end);
            endLabels[l] = new StringBuffer().append("\u301C").append(end).toString();
        }

        choEnd = ItemBuilder.appendChoice(2, "\u7D42\u4E86res\u756A", -1, selectedEnd, endValues, endLabels, buffer);
        buffer.append('\n');
        buffer.append('\023');
        choStartDl = ItemBuilder.appendButton(3, "\u53D7\u4FE1", buffer);
        buffer.append(' ');
        choDlFirst100 = ItemBuilder.appendButton(4, "\u5148\u982D100", buffer);
        setText(buffer.toString());
        setAllDisabled(false);
        // Focus lands on the download button, so one press starts with the preset values.
        focusField(choStartDl);
        updateSoftLabels();
        // Runs after setText so the enabled state matches the preselected count.
        updateChoices();
    }

    /**
     * Reads the current count field, so it must run after setText has created the fields.
     */
    private void updateChoices() {
        int count = Integer.parseInt(getFieldValue(choCount));
        if (count == 1001) {
            setItemEnabled(choStart, false);
            setItemEnabled(choEnd, false);
        } else {
            setItemEnabled(choStart, true);
            setItemEnabled(choEnd, true);
        }
    }

    private void startDownload() {
        // Keeps currentIndex + startNumber constant across the change of startNumber, so
        // currentIndex becomes the offset from the new start.
        int currentNumber = thread.currentIndex + thread.startNumber;
        int count = Integer.parseInt(getFieldValue(choCount));
        int start = Integer.parseInt(getFieldValue(choStart));
        int end = Integer.parseInt(getFieldValue(choEnd));
        thread.startNumber = start;
        thread.fetchCount = count;
        // E.g. currentIndex 20 with startNumber 101 gives number 121; a new start of 1 makes
        // currentIndex 120.
        thread.currentIndex = currentNumber - start;
        ThreadView view;
        // An existing ThreadView parent is reused; from a bookmark or thread list the new view's
        // parent is that screen, otherwise it is this one.
        if (getParent() instanceof ThreadView)
            view = (ThreadView) getParent();
        else if ((getParent() instanceof BookmarkScreen) || (getParent() instanceof ThreadListScreen))
            view = new ThreadView(getParent());
        else
            view = new ThreadView(this);
        W2Ch.showScreen(view);
        // The chosen end number goes only to reloadThread; the entry stores start and count.
        view.reloadThread(thread, end, false, false);
    }

    protected final void onItemSelected(int id, String value) {
        if (id == choStartDl)
            startDownload();
        if (id == choDlFirst100) {
            // The start and end fields are forced to the first block, but the selected count is
            // left as it is.
            setFieldText(choStart, "1");
            setFieldText(choEnd, "101");
            refreshView();
            startDownload();
        }
    }

    protected final void onSelectionChanged(int id, String value) {
        if (id == choCount) {
            updateChoices();
            refreshView();
        }
    }

    protected final boolean onKeyPressed(int type, int key) {
        // Key 0 selects 1001, and keys 1 to 9 select key*100+1, e.g. key 3 gives 301.
        if (type == 0 && key >= 0 && key <= 9) {
            if (key == 0)
                setFieldText(choCount, "1001");
            else
                setFieldText(choCount, Integer.toString((key - 1 + 1) * 100 + 1));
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

    /**
     * The bookmark entry whose startNumber, fetchCount and currentIndex startDownload overwrites.
     */
    private BookmarkEntry2 thread;

    /**
     * Number of start and end options, 10 or 100 depending on the url.
     */
    private int MAXRANGE;

    private int maxPage;
}
