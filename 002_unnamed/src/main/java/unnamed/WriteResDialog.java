/*
 * Reply form for a thread, made of name and mail fields, a button that opens text input for the
 * body, the body text itself, and two submit buttons. buildForm records the field number that each
 * ItemBuilder call returns, and onItemSelected compares the selected id against those numbers. A
 * plain submit posts through a BrowserScreen and saves the name and mail. The i-mode submit opens
 * the server's write.jsp page in the browser instead. processIMEEvent copies edits back into the
 * fields and rebuilds the form when a body edit is committed.
 */
package unnamed;

import com.nttdocomo.net.URLEncoder;

import w2ch.app.W2Ch;

public final
class WriteResDialog extends DatScreen {
    private String title = null;
    private String host = null;
    private String board = null;
    private String threadKey = null;
    private String posterName = null;
    private String mailAddress = null;
    private String bodyText = null;
    private int nameFieldIndex = -1;
    private int mailFieldIndex = -1;
    private int bodyFieldIndex = -1;
    private int submitIndex = -1;
    private int imodeSubmitIndex = -1;
    private String quotedNumber = null;
    private int pendingIndex = -1;

    public WriteResDialog(DatScreen screen, String ttl, String host,
                   String bd, String threadKey, String pname, String mail,
                   String body, String quoted)
    {
        super(screen, false);
        initComponents();

        title = ttl;
        this.host = host;
        board = bd;
        this.threadKey = threadKey;
        posterName = pname;
        mailAddress = mail;
        bodyText = body;
        quotedNumber = quoted;

        buildForm();
        updateSoftLabels();
    }

    private void buildForm()
    {
        StringBuffer sb = new StringBuffer();
        ItemBuilder.appendTitle("書き込み", sb);
        sb.append(title);
        sb.append('\n');
        sb.append("名前:");
        nameFieldIndex = ItemBuilder.appendTextField(0, "名前", -1, 2, posterName, sb);
        sb.append('\n');
        sb.append("MAIL:");
        mailFieldIndex = ItemBuilder.appendTextField(1, "MAIL", -1, 2, mailAddress, sb);
        sb.append('\n');
        bodyFieldIndex = ItemBuilder.appendButton(2, "本文編集", sb);
        sb.append('\n');
        sb.append(bodyText);
        sb.append('\n');
        sb.append(((char) 0x13));
        submitIndex = ItemBuilder.appendButton(3, "書込", sb);
        sb.append(' ');
        imodeSubmitIndex = ItemBuilder.appendButton(4, "i-mode書込", sb);

        setText(sb.toString());
    }

    protected final void onItemSelected(int id, String value)
    {
        // Records which item started the input so processIMEEvent can tell a body edit from other
        // input; it is cleared after each IME event.
        pendingIndex = id;

        // =====================================
        // 本文編集
        // =====================================
        if (bodyFieldIndex == id) {
            openTextInput(bodyText, 2);
        }

        // =====================================
        // 書き込み：依頼
        // =====================================
        if (submitIndex == id) {
            BrowserScreen browser = new BrowserScreen(this);
            W2Ch.showScreen(browser);
            browser.postMessage(
                    host,
                    board,
                    threadKey,
                    posterName,
                    mailAddress,
                    bodyText);
            W2Ch.saveOwner(posterName, mailAddress);
	}

        // =====================================
        // 書き込み：i-mode
        // =====================================
        if (imodeSubmitIndex == id) {
            // host is URL-encoded, while board and threadKey are added as they are.
            String url = W2Ch.getServerUrl() + "write.jsp?s=" +
                    URLEncoder.encode(host)  +
                    "&b=" + (board) +
                    "&k=" + (threadKey);
            url += "&jam=" + W2Ch.getStartArg();
            // Only a quoted reply gets the quote marker; quotedNumber must not be null.
            if (quotedNumber.length() > 0) {
                // e.g. quotedNumber "12" adds m= with the encoded text ">>12" followed by two
                // newlines.
                String quoted = (">>" + quotedNumber + "\n\n");
                quoted = URLEncoder.encode(quoted);
                url += "&m=" + quoted;
            }
            getApp().openBrowser(url, false);
        }
    }

    public final void processIMEEvent(int type, String text)
    {
        super.processIMEEvent(type, text);

        // 各項目をメモリに退避
        posterName = getFieldValue(nameFieldIndex);
        mailAddress = getFieldValue(mailFieldIndex);
        if (type == IME_COMMITTED) {
            if (bodyFieldIndex == pendingIndex) {
                bodyText = text;
                // The whole form is rebuilt so the new body replaces the old text, then painted at
                // once.
                buildForm();
                paint(getGraphics());
            }
        }
        pendingIndex = -1;
    }
}
