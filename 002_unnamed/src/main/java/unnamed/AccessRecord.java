/*
 * Reads, writes, deletes and measures named files on the storage device "/ext0" through the
 * FileStorage hooks. Each hook first calls device(), which stamps lastAccess and throws a
 * RuntimeException when the device is absent. Read and write errors are rethrown as
 * RuntimeException carrying the original exception's text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import com.nttdocomo.fs.File;
import com.nttdocomo.fs.StorageDevice;

/**
 * SD カードに置く名前付きファイルです。カードが無ければ読み書きできません。
 */
public final class AccessRecord extends FileStorage {
    private static final String DEVICE = "/ext0";
    // 最後にカードに触れた時刻 (ミリ秒)
    public long lastAccess = 0;

    /**
     * The timestamp is taken before the lookup, so lastAccess changes even when the device is
     * missing and the call throws.
     */
    private StorageDevice device() {
        lastAccess = new Date().getTime();
        StorageDevice d = StorageDevice.getInstance(DEVICE);
        if (d == null) {
            throw new RuntimeException("SDｶｰﾄﾞがありません");
        }
        return d;
    }

    /**
     * A missing file yields null, while an existing empty file yields a zero-length array, so
     * callers can tell the two apart.
     */
    protected byte[] load(String name) {
        File f = device().getFile(name);
        if (!f.exists()) {
            return null;
        }
        try {
            InputStream in = f.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in chunks of up to 4096 bytes and stops when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected void store(String name, byte[] data) {
        try {
            OutputStream out = device().getFile(name).openOutputStream();
            out.write(data);
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected void erase(String name) {
        device().getFile(name).delete();
    }

    protected long sizeOf(String name) {
        return device().getFile(name).getSize();
    }

    protected long freeSpace() {
        return device().getFreeSize();
    }

    /**
     * Unlike the hooks, this probe neither throws nor updates lastAccess. isWritable uses the same
     * presence test.
     */
    public boolean isReadable() {
        return StorageDevice.getInstance(DEVICE) != null;
    }

    public boolean isWritable() {
        return StorageDevice.getInstance(DEVICE) != null;
    }
}
