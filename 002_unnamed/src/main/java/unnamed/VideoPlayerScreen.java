/*
 * Runs a server-side media conversion and plays its output in segments. Each request is a form
 * post to the media endpoint with a mode letter (r, s, c, d or g), the terminal id and the encoded
 * URL. ResponseParser splits each reply into rows, and applyStatus reads those rows, refreshes the
 * received size and URL, and rebuilds the whole menu through buildMenuText. buildMenuText stores
 * the id of every button and choice in a field, and onItemSelected compares each incoming action
 * against those stored ids. Fetched segment data is kept in segments, and playSegments plays it in
 * order.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class VideoPlayerScreen extends ThreadScreen2 {
    /**
     * url is the media currently shown. fetchMedia's non-web path first copies pendingUrl into it,
     * pendingSize into receivedSize and size into totalSize, and only then asks the server.
     */
    String           url           = null;
    String           pendingUrl    = null;
    int              size          = 0;
    int              pendingSize   = 0;
    /**
     * These conversion settings are the initial selections in the menu. A press of the convert
     * button overwrites them with the chosen values, so the next menu rebuild shows those values
     * again.
     */
    int              splitKb       = 300;
    int              frameRate     = 8;
    int              bitrate       = 30;
    int              qscale        = 0;
    int              audioBitrate  = 30;
    String           screenSize    = "240x176";
    int              volume        = 256;
    /**
     * Default buffer count. applyStatus recomputes it from free memory and clamps it to 1..10,
     * which matches the buffer-count choice list.
     */
    private int      maxSegments   = 10;
    /**
     * Selected segment. applyStatus keeps it selected across rebuilds only while it is inside the
     * new segment list.
     */
    private int      segmentIndex  = 0;
    /**
     * Item ids are -1 until buildMenuText assigns them. In web mode only replayButton is assigned,
     * which is why updateControls returns early while segmentChoice is negative.
     */
    private int      stopButton    = -1;
    private int      splitChoice   = -1;
    private int      frameRateChoice = -1;
    private int      bitrateChoice = -1;
    private int      qscaleChoice  = -1;
    private int      audioChoice   = -1;
    private int      screenChoice  = -1;
    private int      volumeChoice  = -1;
    private int      convertButton = -1;
    private int      segmentChoice = -1;
    private int      playButton    = -1;
    private int      firstButton   = -1;
    private int      prevButton    = -1;
    private int      nextButton    = -1;
    private int      lastButton    = -1;
    private int      bufferCountChoice = -1;
    private int      continuousPlayButton = -1;
    private int      replayButton  = -1;
    private int      saveButton    = -1;
    private int      saveSdButton  = -1;
    private int      iModeButton   = -1;
    private int      iModeEndButton = -1;
    private long     totalSize     = 0;
    private long     receivedSize  = 0;
    /**
     * segments is null when no segment is held. requestSegment puts a one-element empty array here
     * before its fetch starts.
     */
    byte[][]  segments      = null;

    /**
     * Web mode returns only the title and a replay button. Otherwise the method lays out the
     * status text, the conversion settings, the segment navigation, buffering, saving and iMode
     * controls, and records each item's id as it goes.
     */
    private String buildMenuText(String pendingText, final String name, final String description, int outputKb,
                                 int framesPerSecond, int videoBitrate, int qscaleValue, int audioBitrateValue,
                                 String screenSizeValue, int volumeValue, String[] segmentEntries, int selectedSegment,
                                 int segmentCount, boolean isWeb) {
        final StringBuffer b = new StringBuffer();
        ItemBuilder.appendTitle("動画再生", b);
        if (isWeb) {
            b.append('\u0013');
            replayButton = ItemBuilder.appendButton(0, "リプレイ", b);
            b.append('\n');
            return b.toString();
        }
        if (pendingText != null) {
            b.append(pendingText);
            b.append('\n');
        }
        b.append(name);
        b.append('\n');
        b.append(new StringBuffer().append("受信状況:").append(description).append("\n").toString());
        b.append('\u0013');
        stopButton = ItemBuilder.appendButton(0, "中止&削除", b);
        b.append('\n');
        b.append("分割ｻｲｽﾞ(KB):");
        // The first loop fills 50..950 in steps of 50 (19 values), and the second fills 1000..5000
        // in steps of 500 (9 values), 28 entries in all.
        final String[] sizes = new String[28];
        int k = 0;
        for (int i = 1; i <= 19; ++i) {
            sizes[k++] = Integer.toString(i * 50);
        }
        for (int i = 2; i <= 10; ++i) {
            sizes[k++] = Integer.toString(i * 500);
        }
        splitChoice = ItemBuilder.appendChoice(1, "分割ｻｲｽﾞ", -1, Integer.toString(outputKb), sizes, sizes, b);
        b.append('\n');
        b.append("ﾌﾚｰﾑﾚｰﾄ     :");
        final String[] frameRates = { "1", "2", "4", "8", "14", "24", "30" };
        frameRateChoice = ItemBuilder.appendChoice(2, "ﾌﾚｰﾑﾚｰﾄ", -1, Integer.toString(framesPerSecond), frameRates,
                frameRates, b);
        b.append('\n');
        final String[] bitrates = { "10", "20", "30", "40", "50", "60", "70" };
        b.append("動画ﾋﾞｯﾄﾚｰﾄ :");
        bitrateChoice = ItemBuilder.appendChoice(3, "動画ﾋﾞｯﾄﾚｰﾄ", -1, Integer.toString(videoBitrate), bitrates,
                bitrates, b);
        b.append('\n');
        b.append("画質(qscale):");
        String[] quality;
        (quality = new String[32])[0] = "指定無し";
        for (int i = 1; i < quality.length; ++i) {
            quality[i] = Integer.toString(i);
        }
        qscaleChoice = ItemBuilder.appendIndexedChoice(4, "画質(qscale)", -1, Integer.toString(qscaleValue), quality, b);
        b.append('\n');
        b.append("音声ﾋﾞｯﾄﾚｰﾄ :");
        // The audio bitrate offers the same seven values as the video bitrate.
        audioChoice = ItemBuilder.appendChoice(5, "音声ﾋﾞｯﾄﾚｰﾄ", -1, Integer.toString(audioBitrateValue), bitrates,
                bitrates, b);
        b.append('\n');
        b.append("ｽｸﾘｰﾝｻｲｽﾞ   :");
        final String[] screenSizes = { "176x144", "240x176", "320x180", "320x240", "640x360", "640x480" };
        screenChoice = ItemBuilder.appendChoice(6, "ｽｸﾘｰﾝｻｲｽﾞ", -1, screenSizeValue, screenSizes, screenSizes, b);
        b.append('\n');
        final String[] volumes = { "128", "256", "512", "768" };
        b.append("ﾎﾞﾘｭｰﾑ      :");
        volumeChoice = ItemBuilder.appendChoice(7, "ﾎﾞﾘｭｰﾑ", -1, Integer.toString(volumeValue), volumes, volumes, b);
        b.append('\n');
        b.append('\u0013');
        convertButton = ItemBuilder.appendButton(8, "変換", b);
        b.append('\n');
        b.append("分割ﾌｧｲﾙ    :");
        String selTxt = "";
        // An out-of-range selection gives an empty text. On the first build, for example, the list
        // has length 0 and index 0 is out of range.
        if (selectedSegment < segmentEntries.length) {
            selTxt = Integer.toString(selectedSegment);
        }
        segmentChoice = ItemBuilder.appendIndexedChoice(9, "分割ﾌｧｲﾙ", -1, selTxt, segmentEntries, b);
        b.append('\n');
        b.append('\u0013');
        firstButton = ItemBuilder.appendButton(10, "<<", b);
        b.append(' ');
        prevButton = ItemBuilder.appendButton(11, "<", b);
        b.append(' ');
        playButton = ItemBuilder.appendButton(12, "再生", b);
        b.append(' ');
        nextButton = ItemBuilder.appendButton(13, ">", b);
        b.append(' ');
        lastButton = ItemBuilder.appendButton(14, ">>", b);
        b.append('\n');
        b.append("ﾊﾞｯﾌｧ数     :");
        final String[] bufferCounts = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
        // The buffer-count choice shows segmentCount, which callers pass as maxSegments.
        bufferCountChoice = ItemBuilder.appendChoice(15, "ﾊﾞｯﾌｧ数", -1, Integer.toString(segmentCount), bufferCounts,
                bufferCounts, b);
        b.append('\n');
        b.append('\u0013');
        continuousPlayButton = ItemBuilder.appendButton(16, "連続再生", b);
        b.append(' ');
        replayButton = ItemBuilder.appendButton(17, "ﾊﾞｯﾌｧ再生", b);
        b.append('\n');
        b.append('\u0013');
        saveButton = ItemBuilder.appendButton(18, "保存", b);
        b.append(' ');
        saveSdButton = ItemBuilder.appendButton(19, "SD保存", b);
        b.append('\n');
        b.append('\u0013');
        iModeButton = ItemBuilder.appendButton(20, "iMode", b);
        b.append(' ');
        iModeEndButton = ItemBuilder.appendButton(21, "iMode(終了)", b);
        b.append('\n');
        return b.toString();
    }

    static String getMediaEndpoint() {
        return new StringBuffer().append(W2Ch.getServerUrl()).append("media").toString();
    }

    /**
     * A null source URL is shown as an empty name. The first menu has no segment entries, because
     * segments only appear after a status reply.
     */
    public VideoPlayerScreen(final DatScreen parent, final String sourceUrl, final boolean isWeb) {
        super(parent);
        initComponents();
        setBackground(DatScreen.getColor(2));
        url = sourceUrl;
        String name = sourceUrl;
        if (sourceUrl == null) {
            name = "";
        }
        setText(buildMenuText(null, name, "", splitKb, frameRate, bitrate, qscale, audioBitrate, screenSize,
                volume, new String[0], segmentIndex, maxSegments, isWeb));
        updateSoftLabels();
        refreshView();
    }

    public final String getTitle() {
        return new StringBuffer().append("【動画再生】").append(url).toString();
    }

    /**
     * In web mode a cancel can be sent first, and then mode=r is requested. Otherwise the pending
     * values are adopted, the controls are disabled for the mode=s request and re-enabled in the
     * finally block. Any exception, including a parse failure, goes to showError.
     */
    void fetchMedia(final boolean isWeb, final boolean cancelFirst) {
        try {
            if (isWeb) {
                if (cancelFirst) {
                    requestCancel();
                }
                applyStatus(ResponseParser.parse(
                        postRequest(getMediaEndpoint(), new StringBuffer().append("utn=")
                                .append(W2Ch.getTerminalId()).append("&mode=r&url=")
                                .append(URLEncoder.encode(url)).toString().getBytes())));
            } else {
                receivedSize = pendingSize;
                totalSize = size;
                url = pendingUrl;
                updateControls(false);
                try {
                    applyStatus(ResponseParser.parse(
                            postRequest(getMediaEndpoint(), new StringBuffer().append("utn=")
                                    .append(W2Ch.getTerminalId()).append("&mode=s&url=")
                                    .append(URLEncoder.encode(url)).toString().getBytes())));
                } finally {
                    updateControls(true);
                }
            }
            updateControls(true);
            // For a .3gp URL, updateControls leaves convert disabled, so the focus falls on play
            // instead.
            if (isDisabled(convertButton)) {
                focusField(playButton);
            } else {
                focusField(convertButton);
            }
            refreshView();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * A .3gp file skips conversion: every item is disabled except play, replay, save and iMode,
     * and SD save is always off on that path. Navigation then follows the selected index. With 3
     * segments, index 0 disables first and prev, index 2 disables next and last, and a single
     * segment disables all four.
     */
    void updateControls(final boolean enabled) {
        if (segmentChoice < 0) {
            return;
        }
        String extension = "";
        if (url != null) {
            extension = BrowserScreen.getExtension(url);
        }
        // .3gp files can be played and saved without conversion
        if (!".3gp".equals(extension)) {
            setAllDisabled(!enabled);
        } else {
            setAllDisabled(true);
            setItemEnabled(playButton, enabled);
            setItemEnabled(replayButton, enabled);
            setItemEnabled(saveButton, enabled);
            setItemEnabled(saveSdButton, false);
            setItemEnabled(iModeButton, enabled);
        }
        final String segText = getFieldValue(segmentChoice);
        String sval;
        // An empty segment field counts as index 0. With an empty list (segLimit 0), the segLimit
        // check below then turns off navigation, buffering and, except for .3gp, play.
        if (segText == null || segText.length() == 0) {
            sval = "0";
        } else {
            sval = segText;
        }
        final MediaItem item = (MediaItem) getScrollState().getItem(segmentChoice);
        final int segVal = Integer.parseInt(sval);
        final int segLimit = item.labels.length;
        if (segVal == 0) {
            setItemEnabled(prevButton, false);
            setItemEnabled(firstButton, false);
        }
        if (segVal == segLimit - 1) {
            setItemEnabled(nextButton, false);
            setItemEnabled(lastButton, false);
        }
        if (segLimit == 0) {
            setItemEnabled(firstButton, false);
            setItemEnabled(prevButton, false);
            if (!".3gp".equals(extension)) {
                setItemEnabled(playButton, false);
            }
            setItemEnabled(nextButton, false);
            setItemEnabled(lastButton, false);
            setItemEnabled(bufferCountChoice, false);
            setItemEnabled(continuousPlayButton, false);
        }
        // Without held segment data there is nothing to replay or save.
        if (segments == null) {
            setItemEnabled(replayButton, false);
            setItemEnabled(saveButton, false);
            setItemEnabled(saveSdButton, false);
        }
        // SD save also needs a writable file cache, whatever the other checks decided.
        if (!ServiceLocator.getFileCache().isWritable()) {
            setItemEnabled(saveSdButton, false);
        }
        refreshView();
    }

    /**
     * Dropping the only reference and requesting a collection frees memory before the next segment
     * is fetched.
     */
    private void clearSegments() {
        segments = null;
        System.gc();
    }

    private void requestSegment(final int idx) {
        // segments becomes non-null here, so updateControls does not disable replay and save
        // through its null check while the fetch runs.
        segments = new byte[1][0];
        final String url = getMediaEndpoint();
        final String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                .append("&mode=g&url=").append(URLEncoder.encode(this.url)).append("&idx=").append(idx)
                .toString();
        new SegmentFetcher(this, this, url, args.getBytes()).start();
    }

    /**
     * Row 0 holds the received bytes, the total bytes, the URL and the segment size in KB. Each
     * later row describes one segment: a status flag, its byte size and its seconds. Any flag of
     * "0" marks the conversion as unfinished. For example, a row with 307200 and 12 at i=1 becomes
     * "1:300KB(12秒)".
     */
    void applyStatus(final String[][] info) {
        receivedSize = Integer.parseInt(info[0][0]);
        totalSize = Integer.parseInt(info[0][1]);
        url = info[0][2];
        String receivedText;
        // A negative total is shown as a message instead of sizes.
        if (totalSize >= 0) {
            receivedText = new StringBuffer().append(receivedSize / 1024).append("/")
                    .append(totalSize / 1024).append("KB").toString();
        } else {
            receivedText = "もう消えたかも";
        }
        int selected = 0;
        String pending;
        String[] segEntries = new String[0];
        // A single row means no segments exist yet, so the transfer-in-progress hint is shown.
        if (info.length > 1) {
            segEntries = new String[info.length - 1];
            boolean done = true;
            for (int i = 1; i < info.length; ++i) {
                segEntries[i - 1] = new StringBuffer().append(i).append(":")
                        .append(Integer.parseInt(info[i][1]) / 1024).append("KB(").append(info[i][2])
                        .append("秒)").toString();
                if ("0".equals(info[i][0])) {
                    done = false;
                }
            }
            if (segmentIndex >= 0 && segmentIndex < segEntries.length) {
                selected = segmentIndex;
            }
            if (done) {
                pending = "変換が完了しました。再生が可能です。";
            } else {
                pending = "変換は完了していませんが、再生が可能です。全て変換するには、再度変換ボタンを押してください。";
            }
        } else {
            pending = "データ転送中です。3gpの場合は再生ボタン、その他の場合は変換ボタンを押してください。この画面を閉じても鯖へのデータ転送は継続されます。";
        }
        final long mem = Runtime.getRuntime().freeMemory();
        final int seglen = Integer.parseInt(info[0][3]);
        if (seglen > 0) {
            // segments that fit into free memory beyond a reserve, at least 1 and at most 10
            long n = (mem - 1024000L) / (seglen << 10);
            if (n > 10L) {
                n = 10L;
            }
            maxSegments = (int)Math.max(n, 1L);
        }
        setText(buildMenuText(pending, url, receivedText, splitKb, frameRate, bitrate, qscale, audioBitrate,
                screenSize, volume, segEntries, selected, maxSegments, false));
        refreshView();
    }

    /**
     * mode=c asks the server to cancel, and the status in its reply is applied like any other.
     */
    private void requestCancel() {
        final String url = getMediaEndpoint();
        final String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                .append("&mode=c&url=").append(URLEncoder.encode(this.url)).toString();
        applyStatus(ResponseParser.parse(postRequest(url, args.getBytes())));
    }

    /**
     * Each check is a separate if on the stored item ids, and the item ids are distinct, so at
     * most one branch runs for an action.
     */
    protected final void onItemSelected(final int action, final String label) {
        MediaItem currentItem = null;
        if (segmentChoice >= 0) {
            currentItem = (MediaItem)getScrollState().getItem(segmentChoice);
        }
        // Stop cancels on the server and then returns to the parent screen.
        if (action == stopButton) {
            requestCancel();
            W2Ch.showScreen(getParent());
        }
        // All setting choices are read back into the fields first, so the rebuilt menu keeps them.
        // The mode=d request carries them as fs, fr, br, abr, s, v and qscale, and
        // TranscodeStarter sends it in the background.
        if (action == convertButton) {
            final int fs = Integer.parseInt(getFieldValue(splitChoice));
            final String url = getMediaEndpoint();
            splitKb = fs;
            frameRate = Integer.parseInt(getFieldValue(frameRateChoice));
            bitrate = Integer.parseInt(getFieldValue(bitrateChoice));
            qscale = Integer.parseInt(getFieldValue(qscaleChoice));
            audioBitrate = Integer.parseInt(getFieldValue(audioChoice));
            screenSize = getFieldValue(screenChoice);
            volume = Integer.parseInt(getFieldValue(volumeChoice));
            String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                    .append("&mode=d&url=").append(URLEncoder.encode(this.url)).append("&fs=").append(fs)
                    .toString();
            args = new StringBuffer().append(args).append("&fr=").append(getFieldValue(frameRateChoice))
                    .append("&br=").append(getFieldValue(bitrateChoice)).append("&abr=")
                    .append(getFieldValue(audioChoice)).toString();
            args = new StringBuffer().append(args).append("&s=").append(getFieldValue(screenChoice))
                    .append("&v=").append(getFieldValue(volumeChoice)).toString();
            args = new StringBuffer().append(args).append("&qscale=").append(qscale).toString();
            new TranscodeStarter(this, this, url, args.getBytes()).start();
            focusField(convertButton);
            refreshView();
        }
        if (action == firstButton) {
            setFieldText(segmentChoice, "0");
            clearSegments();
            focusField(firstButton);
            refreshView();
            requestSegment(0);
        }
        // Steps back one segment, clamped at 0, and records the new index before fetching.
        if (action == prevButton) {
            clearSegments();
            int segVal = Integer.parseInt(getFieldValue(segmentChoice));
            if (--segVal < 0) {
                segVal = 0;
            }
            segmentIndex = segVal;
            setFieldText(segmentChoice, Integer.toString(segVal));
            focusField(prevButton);
            refreshView();
            requestSegment(segVal);
        }
        // An empty segment field sends idx=-1. Held data is cleared only when the index changes.
        if (action == playButton) {
            final String segText = getFieldValue(segmentChoice);
            int sval;
            if (segText == null || segText.length() == 0) {
                sval = -1;
            } else {
                sval = Integer.parseInt(segText);
            }
            if (segmentIndex != sval) {
                segmentIndex = sval;
                clearSegments();
            }
            focusField(playButton);
            refreshView();
            requestSegment(sval);
        }
        // Steps forward, clamped at the last index. With 3 segments, pressing next at index 2
        // stays at 2.
        if (action == nextButton) {
            clearSegments();
            int segVal = Integer.parseInt(getFieldValue(segmentChoice));
            if (++segVal >= currentItem.labels.length) {
                segVal = currentItem.labels.length - 1;
            }
            segmentIndex = segVal;
            setFieldText(segmentChoice, Integer.toString(segVal));
            focusField(nextButton);
            refreshView();
            requestSegment(segVal);
        }
        if (action == lastButton) {
            clearSegments();
            final int segVal = currentItem.labels.length - 1;
            setFieldText(segmentChoice, Integer.toString(segVal));
            segmentIndex = segVal;
            focusField(lastButton);
            refreshView();
            requestSegment(segVal);
        }
        // Old buffers are released before the new batch is allocated, so the two sets are not held
        // at once.
        if (action == continuousPlayButton) {
            releaseSegments();
            downloadSegments();
        }
        if (action == replayButton) {
            playSegments();
        }
        if (action == saveButton) {
            saveMovie(segments);
        }
        // The status is cleared in the finally block even when saving throws.
        if (action == saveSdButton && ServiceLocator.getFileCache().isWritable()) {
            showStatus(new String[] { "保存中" });
            try {
                final SaveRequest req = new SaveRequest();
                req.title = url;
                req.url = url;
                req.mediaType = 2;
                getApp().getMediaIndex().saveEntry(req, segments);
            } finally {
                clearStatus();
            }
        }
        // Opens the media.jsp page in the browser with the terminal id, the URL and the start
        // argument. top=1 is added when a BookmarkScreen is the parent or the grandparent. The end
        // variant saves the config and closes everything before opening the page.
        if (action == iModeButton || action == iModeEndButton) {
            DatScreen parent;
            // When a BrowserScreen sits above a ThreadView, that view's cache is cleared first.
            if ((parent = getParent()) instanceof BrowserScreen) {
                if (parent.getParent() instanceof ThreadView) {
                    parent.getParent().clearCache();
                }
            }
            String pageUrl = new StringBuffer().append(W2Ch.getServerUrl()).append("media.jsp")
                    .toString();
            pageUrl = new StringBuffer().append(pageUrl).append("?utn=").append(W2Ch.getTerminalId())
                    .append("&url=").append(URLEncoder.encode(url)).toString();
            pageUrl = new StringBuffer().append(pageUrl).append("&jam=").append(W2Ch.getStartArg())
                    .toString();
            if (parent instanceof BookmarkScreen
                    || parent.getParent() instanceof BookmarkScreen) {
                pageUrl = new StringBuffer().append(pageUrl).append("&top=1").toString();
            }
            if (action == iModeButton) {
                getApp().openBrowser(pageUrl, false);
            } else {
                getApp().saveConfig();
                getApp().closeAll();
                getApp().openBrowser(pageUrl, false);
            }
            clearStatus();
            parent.clearStatus();
            parent.refreshView();
        }
    }

    /**
     * Choosing another segment re-evaluates which navigation buttons apply.
     */
    protected final void onSelectionChanged(final int id, final String value) {
        if (id == segmentChoice) {
            updateControls(true);
        }
    }

    /**
     * Held segment data is freed before the screen is left.
     */
    protected final void onBackKey() {
        clearSegments();
        super.onBackKey();
    }

    /**
     * The array length is the buffer count, and indexes are requested from the selected one
     * onward, skipping any past the end. With a buffer of 5, a selection of 8 and 10 segments,
     * only 8 and 9 are requested, and the later slots stay null.
     */
    private void downloadSegments() {
        segments = new byte[Integer.parseInt(getFieldValue(bufferCountChoice))][];
        final MediaItem currentItem = (MediaItem)getScrollState().getItem(segmentChoice);
        final Vector urls = new Vector();
        final Vector args = new Vector();
        int i = Integer.parseInt(getFieldValue(segmentChoice));
        for (int j = 0; j < segments.length; ++j) {
            if (i < currentItem.labels.length) {
                final String url = getMediaEndpoint();
                final String body = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                        .append("&mode=g&url=").append(URLEncoder.encode(this.url)).append("&idx=")
                        .append(i).toString();
                urls.addElement(url);
                args.addElement(body.getBytes());
            }
            ++i;
        }
        new BatchSegmentFetcher(this, this, urls, args).start();
    }

    /**
     * Each slot is cleared before the array itself is dropped, and then a collection is requested.
     */
    private void releaseSegments() {
        if (segments != null) {
            for (int i = 0; i < segments.length; ++i) {
                segments[i] = null;
            }
            segments = null;
            System.gc();
        }
    }

    /**
     * Replaces the held data and plays it at once.
     */
    public final void setSegments(final byte[][] data) {
        segments = data;
        playSegments();
    }

    /**
     * Null slots, such as those beyond the last segment, are skipped. The finally block re-enables
     * the controls even when playMedia throws.
     */
    void playSegments() {
        try {
            if (segments != null) {
                for (int i = 0; i < segments.length; ++i) {
                    final byte[] seg;
                    if ((seg = segments[i]) != null) {
                        playMedia(seg);
                    }
                }
            }
        } finally {
            updateControls(true);
        }
    }
}
