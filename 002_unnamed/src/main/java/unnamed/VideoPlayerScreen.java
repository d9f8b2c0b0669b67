package unnamed;

import com.nttdocomo.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

/**
 * Screen that drives server-side conversion of a media URL into numbered segments, then fetches,
 * plays and saves those segments.
 */
public final class VideoPlayerScreen extends BaseListScreen {
    String           url           = null;
    String           pendingUrl    = null;
    int              size          = 0;
    int              pendingSize   = 0;
    int              splitKb       = 300;
    int              frameRate     = 8;
    int              bitrate       = 30;
    int              qscale        = 0;
    int              audioBitrate  = 30;
    String           screenSize    = "240x176";
    int              volume        = 256;
    private int      maxSegments   = 10;
    private int      segmentIndex  = 0;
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
    private int      continuousCount = -1;
    private int      continuousPlayButton = -1;
    private int      replayButton  = -1;
    private int      saveButton    = -1;
    private int      saveSdButton  = -1;
    private int      iModeButton   = -1;
    private int      iModeEndButton = -1;
    private long     totalSize     = 0;
    private long     receivedSize  = 0;
    /**
     * Segment data currently held in memory; null means nothing is fetched, which disables replay
     * and save.
     */
    byte[][]  segments      = null;

    private String buildMenuText(String pendingText, final String name, final String description, int outputKb,
                                 int framesPerSecond, int videoBitrate, int qscaleValue, int audioBitrateValue,
                                 String screen, int volumeValue, String[] segmentEntries, int selectedSegment,
                                 int segmentCount, boolean isWeb) {
        final StringBuffer b = new StringBuffer();
        TextUtil.appendHeader("動画再生", b);
        // Web mode shows only the replay button and none of the conversion controls.
        if (isWeb) {
            b.append('\u0013');
            replayButton = TextUtil.appendButton(0, "リプレイ", b);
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
        stopButton = TextUtil.appendButton(0, "中止&削除", b);
        b.append('\n');
        b.append("分割ｻｲｽﾞ(KB):");
        // 19 steps of 50 (50..950) plus 9 steps of 500 (1000..5000) fill exactly 28 entries.
        final String[] sizes = new String[28];
        int k = 0;
        for (int i = 1; i <= 19; ++i) {
            sizes[k++] = Integer.toString(i * 50);
        }
        for (int i = 2; i <= 10; ++i) {
            sizes[k++] = Integer.toString(i * 500);
        }
        splitChoice = TextUtil.appendChoice(1, "分割ｻｲｽﾞ", -1, Integer.toString(outputKb), sizes, sizes, b);
        b.append('\n');
        b.append("ﾌﾚｰﾑﾚｰﾄ     :");
        final String[] frameRates = { "1", "2", "4", "8", "14", "24", "30" };
        frameRateChoice = TextUtil.appendChoice(2, "ﾌﾚｰﾑﾚｰﾄ", -1, Integer.toString(framesPerSecond), frameRates,
                frameRates, b);
        b.append('\n');
        final String[] bitrates = { "10", "20", "30", "40", "50", "60", "70" };
        b.append("動画ﾋﾞｯﾄﾚｰﾄ :");
        bitrateChoice = TextUtil.appendChoice(3, "動画ﾋﾞｯﾄﾚｰﾄ", -1, Integer.toString(videoBitrate), bitrates,
                bitrates, b);
        b.append('\n');
        b.append("画質(qscale):");
        String[] quality;
        (quality = new String[32])[0] = "指定無し";
        for (int i = 1; i < quality.length; ++i) {
            quality[i] = Integer.toString(i);
        }
        qscaleChoice = TextUtil.appendIndexedChoice(4, "画質(qscale)", -1, Integer.toString(qscaleValue), quality, b);
        b.append('\n');
        b.append("音声ﾋﾞｯﾄﾚｰﾄ :");
        audioChoice = TextUtil.appendChoice(5, "音声ﾋﾞｯﾄﾚｰﾄ", -1, Integer.toString(audioBitrateValue), bitrates,
                bitrates, b);
        b.append('\n');
        b.append("ｽｸﾘｰﾝｻｲｽﾞ   :");
        final String[] screenSizes = { "176x144", "240x176", "320x180", "320x240", "640x360", "640x480" };
        screenChoice = TextUtil.appendChoice(6, "ｽｸﾘｰﾝｻｲｽﾞ", -1, screen, screenSizes, screenSizes, b);
        b.append('\n');
        final String[] volumes = { "128", "256", "512", "768" };
        b.append("ﾎﾞﾘｭｰﾑ      :");
        volumeChoice = TextUtil.appendChoice(7, "ﾎﾞﾘｭｰﾑ", -1, Integer.toString(volumeValue), volumes, volumes, b);
        b.append('\n');
        b.append('\u0013');
        convertButton = TextUtil.appendButton(8, "変換", b);
        b.append('\n');
        b.append("分割ﾌｧｲﾙ    :");
        String selTxt = "";
        // An out-of-range selection leaves the choice empty; updateControls then treats empty as
        // 0.
        if (selectedSegment < segmentEntries.length) {
            selTxt = Integer.toString(selectedSegment);
        }
        segmentChoice = TextUtil.appendIndexedChoice(9, "分割ﾌｧｲﾙ", -1, selTxt, segmentEntries, b);
        b.append('\n');
        b.append('\u0013');
        firstButton = TextUtil.appendButton(10, "<<", b);
        b.append(' ');
        prevButton = TextUtil.appendButton(11, "<", b);
        b.append(' ');
        playButton = TextUtil.appendButton(12, "再生", b);
        b.append(' ');
        nextButton = TextUtil.appendButton(13, ">", b);
        b.append(' ');
        lastButton = TextUtil.appendButton(14, ">>", b);
        b.append('\n');
        b.append("ﾊﾞｯﾌｧ数     :");
        final String[] segments = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
        continuousCount = TextUtil.appendChoice(15, "ﾊﾞｯﾌｧ数", -1, Integer.toString(segmentCount), segments,
                segments, b);
        b.append('\n');
        b.append('\u0013');
        continuousPlayButton = TextUtil.appendButton(16, "連続再生", b);
        b.append(' ');
        replayButton = TextUtil.appendButton(17, "ﾊﾞｯﾌｧ再生", b);
        b.append('\n');
        b.append('\u0013');
        saveButton = TextUtil.appendButton(18, "保存", b);
        b.append(' ');
        saveSdButton = TextUtil.appendButton(19, "SD保存", b);
        b.append('\n');
        b.append('\u0013');
        iModeButton = TextUtil.appendButton(20, "iMode", b);
        b.append(' ');
        iModeEndButton = TextUtil.appendButton(21, "iMode(終了)", b);
        b.append('\n');
        return b.toString();
    }

    static String getMediaEndpoint() {
        return new StringBuffer().append(W2Ch.getServerUrl()).append("media").toString();
    }

    public VideoPlayerScreen(final BaseScreen parent, final String sourceUrl, final boolean isWeb) {
        super(parent);
        initScreen();
        setBackground(BaseScreen.getColor(2));
        url = sourceUrl;
        String name = sourceUrl;
        if (sourceUrl == null) {
            name = "";
        }
        setContent(buildMenuText(null, name, "", splitKb, frameRate, bitrate, qscale, audioBitrate, screenSize,
                volume, new String[0], segmentIndex, maxSegments, isWeb));
        updateSoftLabels();
        open();
    }

    public final String getTitle() {
        return new StringBuffer().append("【動画再生】").append(url).toString();
    }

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
                // The pending URL and sizes become current before the request, and the controls
                // are disabled while it runs.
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
            // Enables the controls again even after web mode, which did not disable them.
            updateControls(true);
            // Focus goes to play when conversion is unavailable, otherwise to convert.
            if (isDisabled(convertButton)) {
                focusItem(playButton);
            } else {
                focusItem(convertButton);
            }
            repaintScreen();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    void updateControls(final boolean b) {
        // A negative id means the full menu was never built (web mode), so there are no controls
        // to update.
        if (segmentChoice < 0) {
            return;
        }
        String name = "";
        if (url != null) {
            name = BrowserScreen.getExtension(url);
        }
        // .3gp files can be played and saved without conversion
        if (!".3gp".equals(name)) {
            setAllDisabled(!b);
        } else {
            setAllDisabled(true);
            setDisabled(playButton, !b);
            setDisabled(replayButton, !b);
            setDisabled(saveButton, !b);
            setDisabled(saveSdButton, true);
            setDisabled(iModeButton, !b);
        }
        final String segText = getValue(segmentChoice);
        String sval;
        if (segText == null || segText.length() == 0) {
            sval = "0";
        } else {
            sval = segText;
        }
        final MediaItem item = (MediaItem) getPanel().getItem(segmentChoice);
        final int segVal = Integer.parseInt(sval);
        final int segLimit = item.labels.length;
        // At the first segment the back buttons are disabled; at the last the forward buttons.
        // Both apply when there is one segment.
        if (segVal == 0) {
            setDisabled(prevButton, true);
            setDisabled(firstButton, true);
        }
        if (segVal == segLimit - 1) {
            setDisabled(nextButton, true);
            setDisabled(lastButton, true);
        }
        // With no segments every navigation and continuous control is off; only a .3gp file keeps
        // play enabled.
        if (segLimit == 0) {
            setDisabled(firstButton, true);
            setDisabled(prevButton, true);
            if (!".3gp".equals(name)) {
                setDisabled(playButton, true);
            }
            setDisabled(nextButton, true);
            setDisabled(lastButton, true);
            setDisabled(continuousCount, true);
            setDisabled(continuousPlayButton, true);
        }
        if (segments == null) {
            setDisabled(replayButton, true);
            setDisabled(saveButton, true);
            setDisabled(saveSdButton, true);
        }
        if (!ServiceLocator.getFileCache().isWritable()) {
            setDisabled(saveSdButton, true);
        }
        repaintScreen();
    }

    private void clearSegments() {
        segments = null;
        // Dropping the only reference and collecting right away frees memory before the next large
        // segment arrives.
        System.gc();
    }

    private void requestSegment(final int idx) {
        // A one-element empty array marks a fetch as pending, so the save and replay checks see
        // non-null data.
        segments = new byte[1][0];
        final String url = getMediaEndpoint();
        final String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                .append("&mode=g&url=").append(URLEncoder.encode(this.url)).append("&idx=").append(idx)
                .toString();
        final SegmentFetcher s;
        (s = new SegmentFetcher(this, this, url, args.getBytes())).start();
    }

    void applyStatus(final String[][] info) {
        // Row 0 carries received size, total size, URL and segment size in KB; each later row
        // describes one segment as done flag, byte size and seconds.
        receivedSize = Integer.parseInt(info[0][0]);
        totalSize = Integer.parseInt(info[0][1]);
        url = info[0][2];
        String receivedText;
        // A negative total from the server is shown as possibly gone.
        if (totalSize >= 0) {
            receivedText = new StringBuffer().append("受信状況:").append(receivedSize / 1024).append("/")
                    .append(totalSize / 1024).append("KB").toString();
        } else {
            receivedText = "もう消えたかも";
        }
        int selected = 0;
        String pending;
        String[] segEntries = new String[0];
        if (info.length > 1) {
            segEntries = new String[info.length - 1];
            boolean done = true;
            for (int i = 1; i < info.length; ++i) {
                segEntries[i - 1] = new StringBuffer().append(i).append(":")
                        .append(Integer.parseInt(info[i][1]) / 1024).append("KB(").append(info[i][2])
                        .append("秒)").toString();
                // Any segment flagged "0" marks conversion as incomplete.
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
            // segments that fit into free memory beyond a reserve, at most 10
            long n = (mem - 1024000L) / (seglen << 10);
            if (n > 10L) {
                n = 10L;
            }
            maxSegments = (int)(n - 1L);
        }
        setContent(buildMenuText(pending, url, receivedText, splitKb, frameRate, bitrate, qscale, audioBitrate,
                screenSize, volume, segEntries, selected, maxSegments, false));
        repaintScreen();
    }

    private void requestCancel() {
        final String url = getMediaEndpoint();
        final String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                .append("&mode=c&url=").append(URLEncoder.encode(this.url)).toString();
        // Cancelling also refreshes the screen from the status the server returns.
        applyStatus(ResponseParser.parse(postRequest(url, args.getBytes())));
    }

    protected final void handleAction(final int action, final String label) {
        MediaItem currentItem = null;
        if (segmentChoice >= 0) {
            currentItem = (MediaItem)getPanel().getItem(segmentChoice);
        }
        // The actions are checked in sequence rather than with else; stop still falls through
        // after showing the parent screen.
        if (action == stopButton) {
            requestCancel();
            W2Ch.showScreen(getParentScreen());
        }
        if (action == convertButton) {
            // The values shown are stored as the new defaults before the conversion request, so
            // the rebuilt menu keeps them.
            final int fs = Integer.parseInt(getValue(splitChoice));
            final String url = getMediaEndpoint();
            splitKb = fs;
            frameRate = Integer.parseInt(getValue(frameRateChoice));
            bitrate = Integer.parseInt(getValue(bitrateChoice));
            qscale = Integer.parseInt(getValue(qscaleChoice));
            audioBitrate = Integer.parseInt(getValue(audioChoice));
            screenSize = getValue(screenChoice);
            volume = Integer.parseInt(getValue(volumeChoice));
            String args = new StringBuffer().append("utn=").append(W2Ch.getTerminalId())
                    .append("&mode=d&url=").append(URLEncoder.encode(this.url)).append("&fs=").append(fs)
                    .toString();
            args = new StringBuffer().append(args).append("&fr=").append(getValue(frameRateChoice))
                    .append("&br=").append(getValue(bitrateChoice)).append("&abr=")
                    .append(getValue(audioChoice)).toString();
            args = new StringBuffer().append(args).append("&s=").append(getValue(screenChoice))
                    .append("&v=").append(getValue(volumeChoice)).toString();
            args = new StringBuffer().append(args).append("&qscale=").append(qscale).toString();
            final TranscodeStarter transcodeSender;
            (transcodeSender = new TranscodeStarter(this, this, url, args.getBytes()))
                    .start();
            focusItem(convertButton);
            repaintScreen();
        }
        if (action == firstButton) {
            setValue(segmentChoice, "0");
            clearSegments();
            focusItem(firstButton);
            repaintScreen();
            requestSegment(0);
        }
        if (action == prevButton) {
            clearSegments();
            int segVal = Integer.parseInt(getValue(segmentChoice));
            if (--segVal < 0) {
                segVal = 0;
            }
            segmentIndex = segVal;
            setValue(segmentChoice, Integer.toString(segVal));
            focusItem(prevButton);
            repaintScreen();
            requestSegment(segVal);
        }
        if (action == playButton) {
            final String segText = getValue(segmentChoice);
            int sval;
            if (segText == null || segText.length() == 0) {
                sval = -1;
            } else {
                sval = Integer.parseInt(segText);
            }
            // Cached data is cleared only when a different segment is chosen; an empty choice
            // requests index -1.
            if (segmentIndex != sval) {
                segmentIndex = sval;
                clearSegments();
            }
            focusItem(playButton);
            repaintScreen();
            requestSegment(sval);
        }
        if (action == nextButton) {
            clearSegments();
            int segVal = Integer.parseInt(getValue(segmentChoice));
            // The next index is clamped to the last label. This reads currentItem, so it needs the
            // full menu to have been built.
            if (++segVal >= currentItem.labels.length) {
                segVal = currentItem.labels.length - 1;
            }
            segmentIndex = segVal;
            setValue(segmentChoice, Integer.toString(segVal));
            focusItem(nextButton);
            repaintScreen();
            requestSegment(segVal);
        }
        if (action == lastButton) {
            clearSegments();
            final int segVal = currentItem.labels.length - 1;
            setValue(segmentChoice, Integer.toString(segVal));
            segmentIndex = segVal;
            focusItem(lastButton);
            repaintScreen();
            requestSegment(segVal);
        }
        if (action == continuousPlayButton) {
            releaseSegments();
            downloadSegments();
        }
        if (action == replayButton) {
            playSegments();
        }
        if (action == saveButton) {
            saveData(segments);
        }
        // SD saving is checked again here because the button state may be stale.
        if (action == saveSdButton && ServiceLocator.getFileCache().isWritable()) {
            showProgress(new String[] { "保存中" });
            try {
                final SaveRequest req = new SaveRequest();
                req.dirName = url;
                req.fileName = url;
                req.speedLevel = 2;
                getApp().getFolderList().saveEntry(req, segments);
            } finally {
                dismiss();
            }
        }
        if (action == iModeButton || action == iModeEndButton) {
            BaseScreen parent;
            if ((parent = getParentScreen()) instanceof BrowserScreen) {
                final BrowserScreen bs;
                // A thread view two levels up is released before leaving, likely to free memory
                // for the browser.
                if ((bs = (BrowserScreen)parent).getParentScreen() instanceof ThreadView) {
                    final ThreadView tv;
                    (tv = (ThreadView)bs.getParentScreen()).release();
                }
            }
            String args = new StringBuffer().append(W2Ch.getServerUrl()).append("media.jsp")
                    .toString();
            args = new StringBuffer().append(args).append("?utn=").append(W2Ch.getTerminalId())
                    .append("&url=").append(URLEncoder.encode(url)).toString();
            args = new StringBuffer().append(args).append("&jam=").append(W2Ch.getStartArg())
                    .toString();
            // Adds top=1 when the player came from a bookmark screen directly or through one
            // intermediate screen.
            if (parent instanceof BookmarkScreen
                    || parent.getParentScreen() instanceof BookmarkScreen) {
                args = new StringBuffer().append(args).append("&top=1").toString();
            }
            if (action == iModeButton) {
                getApp().openBrowser(args, false);
            } else {
                // Settings are saved before all screens close and the app exits to the URL.
                getApp().saveConfig();
                getApp().closeAll();
                getApp().openBrowser(args, false);
            }
            dismiss();
            parent.dismiss();
            parent.getPanel().refresh();
        }
    }

    protected final void handleEvent(final int eventType, final String itemId) {
        if (eventType == segmentChoice) {
            updateControls(true);
        }
    }

    protected final void onBackKey() {
        clearSegments();
        super.onBackKey();
    }

    private void downloadSegments() {
        // The array holds as many slots as the buffer count, but only indexes below the label
        // count are requested, so trailing slots can stay null.
        segments = new byte[Integer.parseInt(getValue(continuousCount))][];
        final MediaItem currentItem = (MediaItem)getPanel().getItem(segmentChoice);
        final Vector urls = new Vector();
        final Vector args = new Vector();
        int i = Integer.parseInt(getValue(segmentChoice));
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
        final BatchSegmentFetcher s;
        (s = new BatchSegmentFetcher(this, this, urls, args)).start();
    }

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
     * Called with fetched data; playback starts at once.
     */
    public final void setSegments(final byte[][] data) {
        segments = data;
        playSegments();
    }

    void playSegments() {
        try {
            if (segments != null) {
                // Null slots are skipped, so a partly filled batch still plays the segments that
                // arrived.
                for (int i = 0; i < segments.length; ++i) {
                    final byte[] seg;
                    if ((seg = segments[i]) != null) {
                        playMedia(seg);
                    }
                }
            }
        } finally {
            // Runs even if playback throws, so the controls are never left disabled.
            updateControls(true);
        }
    }
}
