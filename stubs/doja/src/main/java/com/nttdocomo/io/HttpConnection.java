// Stand-in for the phone's DoJa runtime (com.nttdocomo.io.HttpConnection): real HTTP over java.net.
package com.nttdocomo.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
    private final HttpURLConnection conn;
    private ByteArrayOutputStream body;
    private int code = -1;

    /**
     * Opened by a public constructor here, whereas in DoJa HttpConnection is an interface obtained
     * from javax.microedition.io.Connector.open.
     */
    public HttpConnection(String url) throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
    }

    public void setRequestMethod(String method) throws IOException {
        conn.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
        conn.setRequestProperty(key, value);
    }

    public OutputStream openOutputStream() {
        body = new ByteArrayOutputStream();
        return body;
    }

    /** Sends the request; a reply that is not 2xx throws ConnectionException, as on the phone. */
    public void connect() throws IOException {
        try {
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toByteArray());
                os.close();
            }
            code = conn.getResponseCode();
        } catch (IOException e) {
            throw new ConnectionException(ConnectionException.NO_RESOURCES, e.getMessage());
        }
        if (code < 200 || code >= 300) {
            throw new ConnectionException(ConnectionException.HTTP_ERROR, "HTTP " + code);
        }
    }

    public int getResponseCode() {
        return code;
    }

    public String getType() {
        return conn.getContentType();
    }

    public String getHeaderField(String name) {
        return conn.getHeaderField(name);
    }

    public InputStream openInputStream() throws IOException {
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return in != null ? in : new java.io.ByteArrayInputStream(new byte[0]);
    }

    public void close() {
        conn.disconnect();
    }
}
