// Stand-in for the phone's CLDC runtime (javax.microedition.io.Connector): opens HTTP connections, and
// streams on the scratchpad ("scratchpad:///0;pos=N"), kept as the file "scratchpad" in the storage
// folder, of the size the .jam's SPsize gives.
package javax.microedition.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import com.nttdocomo.io.HttpConnection;

public class Connector {
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    /**
     * Any URL gives an HttpConnection here, mode and timeouts ignored; CLDC picks the connection
     * by the URL's scheme.
     */
    public static Object open(String url, int mode, boolean timeouts) throws IOException {
        return new HttpConnection(url);
    }

    /** The scratchpad from pos to its end. */
    public static InputStream openInputStream(String url) throws IOException {
        final RandomAccessFile f = scratchpad(url);
        return new InputStream() {
            public int read() throws IOException {
                return f.getFilePointer() < size() ? f.read() : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                long left = size() - f.getFilePointer();
                if (left <= 0) {
                    return -1;
                }
                return f.read(b, off, (int) Math.min(len, left));
            }

            public void close() throws IOException {
                f.close();
            }
        };
    }

    /** Writes the scratchpad from pos on; writing past its end fails, as on the phone. */
    public static OutputStream openOutputStream(String url) throws IOException {
        final RandomAccessFile f = scratchpad(url);
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                if (f.getFilePointer() + len > size()) {
                    throw new IOException("scratchpad overflow");
                }
                f.write(b, off, len);
            }

            public void close() throws IOException {
                f.close();
            }
        };
    }

    private static long size() {
        return Long.parseLong(System.getProperty("doja.spsize", "0"));
    }

    private static RandomAccessFile scratchpad(String url) throws IOException {
        if (!url.startsWith("scratchpad:///0")) {
            throw new IOException("not supported: " + url);
        }
        int p = url.indexOf(";pos=");
        RandomAccessFile f = new RandomAccessFile(new File(System.getProperty("doja.storage", "."), "scratchpad"), "rw");
        if (f.length() < size()) {
            f.setLength(size());
        }
        f.seek(p < 0 ? 0 : Long.parseLong(url.substring(p + 5)));
        return f;
    }
}
