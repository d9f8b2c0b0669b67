/*
 * Base for named-file stores that buffers writes and deletes in a pending table between begin and
 * commit. While a transaction is open, reads and sizes check pending first and fall back to the
 * subclass hooks. commit hands the table to apply, and rollback just discards it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 名前付きファイルの保存領域です (スクラッチパッド、SD カード)。
 * begin() から commit() までの書込みと削除はまとめて反映され、rollback() で取り消されます。
 */
public abstract class FileStorage {
    // 削除の印
    private static final byte[] DELETED = new byte[0];
    // トランザクション中の変更 (名前 → 内容、削除は DELETED)
    private Hashtable pending = null;

    /**
     * Hooks implemented by each store. sizeOf must return -1 for a missing file, as getSize and
     * getFreeSpace rely on.
     */
    protected abstract byte[] load(String name);

    protected abstract void store(String name, byte[] data);

    protected abstract void erase(String name);

    protected abstract long sizeOf(String name);

    protected abstract long freeSpace();

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    /**
     * トランザクション中の変更を保存先に書き出す。
     */
    protected void apply(Hashtable changes) {
        for (Enumeration e = changes.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            byte[] data = (byte[]) changes.get(name);
            // Deletion is recognised by identity with the shared empty marker, so writing a real
            // empty array still stores a file.
            if (data == DELETED) {
                erase(name);
            } else {
                store(name, data);
            }
        }
    }

    public final synchronized boolean exists(String name) {
        return getSize(name) >= 0;
    }

    /**
     * ファイルの内容を読む。
     *
     * @return byte[] 無ければ null
     */
    public final synchronized byte[] readBytes(String name) {
        if (pending != null && pending.containsKey(name)) {
            byte[] data = (byte[]) pending.get(name);
            // A pending deletion hides a file even while it is still in the store.
            return data == DELETED ? null : data;
        }
        return load(name);
    }

    public final synchronized void write(String name, byte[] data) {
        if (pending != null) {
            pending.put(name, data);
        } else {
            store(name, data);
        }
    }

    public final synchronized void delete(String name) {
        if (pending != null) {
            pending.put(name, DELETED);
        } else {
            erase(name);
        }
    }

    /**
     * ファイルの大きさ
     *
     * @return long 無ければ -1
     */
    public final synchronized long getSize(String name) {
        if (pending != null && pending.containsKey(name)) {
            byte[] data = (byte[]) pending.get(name);
            return data == DELETED ? -1 : data.length;
        }
        return sizeOf(name);
    }

    /**
     * 空き容量 (バイト)。トランザクション中の変更も数える。
     *
     * @return long
     */
    public final synchronized long getFreeSpace() {
        long free = freeSpace();
        if (pending != null) {
            for (Enumeration e = pending.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                long old = sizeOf(name);
                // A deletion has length 0 and so frees the old size. Writing 100 bytes over a
                // 30-byte file with 500 free gives 500 - 70 = 430.
                free -= ((byte[]) pending.get(name)).length - (old < 0 ? 0 : old);
            }
        }
        return free;
    }

    public final synchronized void begin() {
        // A second begin replaces the pending table, dropping any uncommitted changes.
        pending = new Hashtable();
    }

    public final synchronized void commit() {
        if (pending != null) {
            Hashtable changes = pending;
            // pending is cleared before apply, so store and erase act directly and a failing apply
            // leaves no open transaction.
            pending = null;
            apply(changes);
        }
    }

    public final synchronized void rollback() {
        pending = null;
    }
}
