/*
 * Keeps named byte files in the scratchpad, loaded lazily into an in-memory table and written back
 * as one whole image: a count, then for each file a writeUTF name, an int length and the bytes. A
 * single store or erase rewrites the image at once, while apply raises a batch flag so a committed
 * transaction is written only once. Each save checks the image against the scratchpad size, and on
 * failure it puts back the table snapshot taken before the change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * スクラッチパッドに置く名前付きファイルです。
 * スクラッチパッドの先頭に件数、続けて各ファイルの名前・長さ・内容を書きます。
 */
public final class FileExistsCheck extends FileStorage {
    private static final String SP_URL = "scratchpad:///0;pos=0";
    // スクラッチパッドの大きさ (未取得なら -1)
    private static int totalMemory = -1;
    // SPｷｬｯｼｭ設定
    private static boolean spCacheEnabled = false;
    // 名前 → 内容 (未読込なら null)
    private Hashtable table = null;
    // commit() の反映中
    private boolean batch = false;

    public static boolean isSpCacheEnabled() {
        return spCacheEnabled;
    }

    public static void setSpCacheEnabled(boolean value) {
        spCacheEnabled = value;
    }

    /**
     * スクラッチパッドの大きさ (バイト)
     *
     * @return int
     */
    public static synchronized int getTotalMemory() {
        // The size is measured once by reading the whole scratchpad stream and counting its bytes,
        // and the static cache is shared by all instances. A read failure is rethrown unchecked
        // and nothing is cached, so the next call tries again.
        if (totalMemory < 0) {
            try {
                InputStream in = Connector.openInputStream(SP_URL);
                byte[] buf = new byte[4096];
                int total = 0;
                for (int n; (n = in.read(buf)) > 0;) {
                    total += n;
                }
                in.close();
                totalMemory = total;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return totalMemory;
    }

    private Hashtable getTable() {
        if (table == null) {
            table = new Hashtable();
            // Below four bytes there is no room for the count, so the table stays empty.
            if (getTotalMemory() >= 4) {
                try {
                    DataInputStream in = new DataInputStream(Connector.openInputStream(SP_URL));
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        String name = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        table.put(name, data);
                    }
                    in.close();
                } catch (Exception e) {
                    // Dropping the half-built table makes the next call parse again instead of
                    // returning partial data.
                    table = null;
                    throw new RuntimeException(e.toString());
                }
            }
        }
        return table;
    }

    private byte[] serializeTable(Hashtable t) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // Entries are written in Hashtable enumeration order.
            out.writeInt(t.size());
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                byte[] data = (byte[]) t.get(name);
                out.writeUTF(name);
                out.writeInt(data.length);
                out.write(data);
            }
            out.close();
            return buf.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * 表をスクラッチパッドに書く。入りきらなければ表を元に戻して例外を投げる。
     */
    private void saveTable(Hashtable before) {
        byte[] data = serializeTable(table);
        if (data.length > getTotalMemory()) {
            table = before;
            throw new RuntimeException("SP容量不足");
        }
        try {
            java.io.OutputStream out = Connector.openOutputStream(SP_URL);
            out.write(data);
            out.close();
        } catch (Exception e) {
            table = before;
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * まとめた変更を表に反映してから、スクラッチパッドに一度だけ書く。
     */
    protected void apply(Hashtable changes) {
        // The snapshot is taken before super.apply, so a failed save undoes the whole batch. The
        // finally block clears batch even if a store throws.
        Hashtable before = (Hashtable) getTable().clone();
        batch = true;
        try {
            super.apply(changes);
        } finally {
            batch = false;
        }
        saveTable(before);
    }

    protected byte[] load(String name) {
        return (byte[]) getTable().get(name);
    }

    protected void store(String name, byte[] data) {
        Hashtable before = (Hashtable) getTable().clone();
        // getTable above has already filled table, so the field is used directly.
        table.put(name, data);
        if (!batch) {
            saveTable(before);
        }
    }

    protected void erase(String name) {
        // Erasing an absent name neither changes the table nor rewrites the scratchpad.
        if (getTable().containsKey(name)) {
            Hashtable before = (Hashtable) table.clone();
            table.remove(name);
            if (!batch) {
                saveTable(before);
            }
        }
    }

    protected long sizeOf(String name) {
        byte[] data = (byte[]) getTable().get(name);
        return data == null ? -1 : data.length;
    }

    protected long freeSpace() {
        // This counts the real serialized size, including names and headers. For a total of 1000
        // and one file "a" of 10 bytes, the result is 1000 - (4 + 2 + 1 + 4 + 10) = 979.
        return getTotalMemory() - serializeTable(getTable()).length;
    }

    public boolean isReadable() {
        // A scratchpad of zero bytes counts as unusable for both reading and writing.
        return getTotalMemory() > 0;
    }

    public boolean isWritable() {
        return getTotalMemory() > 0;
    }
}
