/*
 * Runs HTTP downloads on their own thread for a Display owner that shows progress and receives
 * errors. run walks the url list and calls getObject for each item, with hooks before and after
 * each item. getObject shows a status message, then calls fetch repeatedly while the server keeps
 * sending a "blk" header, collecting every block into one buffer. fetch opens the connection,
 * sends a GET or a form POST, retries some failures, and turns the rest into HttpException. The
 * session id is static and shared by every instance; the connection and stream fields let close()
 * shut a request in progress.
 */
package unnamed;

import com.nttdocomo.io.ConnectionException;
import com.nttdocomo.io.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

import w2ch.depprof.app.BaseApp;

public class HttpFetchThread extends Thread {
    /**
     * Only the owner is set; urls and bodies stay null.
     */
    public HttpFetchThread(Display display) {
        owner = null;
        urls = null;
        bodies = null;
        responses = null;
        connection = null;
        inputStream = null;
        blockToken = null;
        contentType = null;
        stopOnFailure = true;
        lastStatusCode = 0;
        owner = display;
    }

    /**
     * Wraps one url and body into single-element lists so run treats it as a batch of one.
     */
    public HttpFetchThread(Display display, String url, byte[] body) {
        owner = null;
        urls = null;
        bodies = null;
        responses = null;
        connection = null;
        inputStream = null;
        blockToken = null;
        contentType = null;
        stopOnFailure = true;
        lastStatusCode = 0;
        owner = display;
        urls = new Vector();
        urls.addElement(url);
        bodies = new Vector();
        bodies.addElement(body);
    }

    /**
     * The vectors are stored as given, and bodies is read at the same index as urls, so when it
     * isn't null it needs at least as many elements.
     */
    public HttpFetchThread(Display display, Vector urls, Vector bodies) {
        owner = null;
        this.urls = null;
        this.bodies = null;
        responses = null;
        connection = null;
        inputStream = null;
        blockToken = null;
        contentType = null;
        stopOnFailure = true;
        lastStatusCode = 0;
        owner = display;
        this.urls = urls;
        this.bodies = bodies;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void skipFailedItems(boolean flag) {
        stopOnFailure = false;
    }

    /**
     * Returns the value of available() taken when the response stream opened, not the number of
     * bytes copied into os.
     */
    private int fetch(String url, OutputStream os, byte body[], boolean first) {
        try {
            int size = 0;
            // Cleared here and set again by close(), so the owner can tell whether a request is
            // open.
            owner.setConnectionClosed(false);
            try {
                System.gc();
                String requestUrl = url;
                // Inserts the session before the query, e.g. "a/b?x=1" becomes
                // "a/b;jsessionid=S?x=1"; a url with no '?' gets it appended.
                if (sessionId != null) {
                    int queryIndex = requestUrl.indexOf('?');
                    if (queryIndex > 0)
                        requestUrl = new StringBuffer().append(requestUrl.substring(0, queryIndex)).append(";jsessionid=").append(sessionId).append(requestUrl.substring(queryIndex)).toString();
                    else
                        requestUrl = new StringBuffer().append(url).append(";jsessionid=").append(sessionId).toString();
                }
                Logger.log(new StringBuffer().append("url=").append(url).toString());
                // Each pass opens a fresh connection; the finally below closes it even when the
                // catch continues to the next try.
                for (int tryCount = 0; ; tryCount++) {
                    connection = null;
                    System.gc();
                    connection = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE, true);
                    try {
                        if (body == null)
                            connection.setRequestMethod("GET");
                        else {
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            OutputStream outstream = connection.openOutputStream();
                            try {
                                outstream.write(body);
                            } finally {
                                outstream.close();
                            }
                        }
                        connection.connect();
                        contentType = connection.getType();
                        String sId;
                        // A header that is missing or empty leaves the previous session id in
                        // place.
                        if (((sId = connection.getHeaderField("jsessionid")) != null) && (sId.length() != 0))
                            sessionId = connection.getHeaderField("jsessionid");
                        // Only the first block of a getObject call fires onConnected, so later
                        // "blk" requests don't repeat it.
                        if (first)
                            onConnected();
                        // A null token means this was the last block; getObject stops looping on
                        // that.
                        blockToken = connection.getHeaderField("blk");
                        inputStream = connection.openInputStream();
                        size = inputStream.available();
                        try {
                            byte buf[] = new byte[1024];
                            int read;
                            while ((read = inputStream.read(buf)) > 0)
                                os.write(buf, 0, read);
                        } finally {
                            inputStream.close();
                            inputStream = null;
                        }
                        return size;
                    } catch (ConnectionException ex) {
                        String message = new StringBuffer().append("ConnectionException=").append(ex.getMessage()).append(" HTTP Status=").append(connection.getResponseCode()).append(" Connection Status=").append(ex.getStatus()).toString();
                        Logger.log(message);
                        // Retry up to three times when there is no HTTP status or on a gateway timeout
                        if (((connection.getResponseCode() < 100) || (connection.getResponseCode() == 504)) && (tryCount < 3)) {
                            Logger.log(new StringBuffer().append("\u30EA\u30C8\u30E9\u30A4\u958B\u59CB").append(tryCount).toString());
                            continue;
                        }
                        // These two statuses end the request without an exception, returning
                        // whatever size was recorded so far.
                        if ((connection.getResponseCode() == 304) || (connection.getResponseCode() == 302))
                            return size;
                        // For 400 the first read of at most 1024 bytes of the response body
                        // becomes the exception message; other statuses keep the log text as the
                        // message.
                        if (connection.getResponseCode() == 400) {
                            message = null;
                            lastStatusCode = connection.getResponseCode();
                            InputStream is = connection.openInputStream();
                            try {
                                byte ebuf[] = new byte[1024];
                                int eread = is.read(ebuf);
                                if (eread > 0)
                                    message = new String(ebuf, 0, eread);
                            } finally {
                                is.close();
                            }
                        }
                        throw new HttpException(message, connection.getResponseCode());
                    } finally {
                        lastStatusCode = connection.getResponseCode();
                        connection.close();
                        connection = null;
                    }
                }

            } catch (RuntimeException e) {
                // A runtime failure after the owner cancelled is replaced with an HttpException of
                // status 0, so cancellation is reported the same way whatever failed.
                if (owner.isCancelled())
                    throw new HttpException("\u4E2D\u65AD\u3057\u307E\u3057\u305F", 0);
                throw e;
            }
        } catch (Throwable throwable) {
            // Checked exceptions such as I/O errors leave through rethrow, so callers see them
            // unwrapped.
            throw rethrow(throwable);
        }
    }

    public final int getStatusCode() {
        return lastStatusCode;
    }

    /**
     * Hook called once per getObject call, while the connection is still open.
     */
    protected void onConnected() {
    }

    /**
     * The body goes with every block request, so a POST is sent again for each "blk" follow-up.
     */
    public final byte[] getObject(String url, byte body[]) {
        try {
            Logger.log(new StringBuffer().append("NUtl.getObj(").append(url).append(")").toString());
            owner.setSoftLabel(Display.SOFT_KEY_1, "");
            owner.setSoftLabel(Display.SOFT_KEY_2, "\u4E2D\u65AD");
            String msg[] = {"\u901A\u4FE1\u4E2D...", "SOFT_KEY2\u3067\u4E2D\u65AD"};
            owner.showStatus(msg);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                for (boolean first = true; ; first = false) {
                    fetch(url, os, body, first);
                    if (blockToken == null)
                        break;
                    // The follow-up url is built from the server url and the token; the session id
                    // is added again inside fetch.
                    url = new StringBuffer().append(BaseApp.getServerUrl()).append("lobj?blk=").append(blockToken).toString();
                }

            } finally {
                // Status text and soft labels are restored even when a fetch throws.
                os.close();
                owner.clearStatus();
                owner.updateSoftLabels();
            }
            return os.toByteArray();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    protected void onItemStart(int index) {
    }

    /**
     * The default keeps every received body in responses, created on first use; run ignores the
     * return value.
     */
    protected boolean onItemReceived(int index, byte data[]) {
        if (responses == null)
            responses = new Vector();
        responses.addElement(data);
        return true;
    }

    /**
     * connection is only set between opening and the finally in fetch, for example during
     * onConnected.
     */
    public final String getHeader(String name) {
        return connection.getHeaderField(name);
    }

    protected void onFinished() {
    }

    /**
     * Closes whichever stream and connection fetch currently holds.
     */
    public final void close() {
        try {
            if (inputStream != null)
                inputStream.close();
            if (connection != null)
                connection.close();
            inputStream = null;
            connection = null;
            owner.setConnectionClosed(true);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    protected void onItemFailed() {
    }

    /**
     * A failed item is skipped only when the owner hasn't cancelled and skipFailedItems() has
     * cleared stopOnFailure; otherwise the first failure ends the batch and goes to reportError.
     */
    public void run() {
        // The owner is told which thread is running and is detached in the finally, on success or
        // error.
        owner.attach(this);
        try {
            for (int i = 0; i < urls.size(); i++) {
                String url = (String) urls.elementAt(i);
                byte body[] = null;
                if (bodies != null)
                    body = (byte[]) bodies.elementAt(i);
                // A null url skips that index, so its item hooks never run.
                if (url == null)
                    continue;
                try {
                    onItemStart(i);
                    byte data[] = getObject(url, body);
                    onItemReceived(i, data);
                } catch (Exception e) {
                    onItemFailed();
                    if (owner.isCancelled())
                        throw e;
                    if (stopOnFailure)
                        throw e;
                    e.printStackTrace();
                }
            }

            // Called only when the whole list finished without an escaping exception.
            onFinished();
        } catch (Exception e) {
            owner.reportError(e);
        } finally {
            owner.attach(null);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers write "throw rethrow(t)" so the compiler sees the path end; the method never
        // returns normally.
        throw (T) thrown;
    }

    private Display owner;

    private Vector urls;

    private Vector bodies;

    private Vector responses;

    /**
     * Held in a field so close() can reach it; fetch sets it to null after each attempt.
     */
    private HttpConnection connection;

    private InputStream inputStream;

    private String blockToken;

    private String contentType;

    private boolean stopOnFailure;

    /**
     * Updated after every attempt from the connection's response code, including retried ones.
     */
    private int lastStatusCode;

    /**
     * Static, so a session received by one fetch thread is sent by all later ones.
     */
    private static String sessionId = null;

}
