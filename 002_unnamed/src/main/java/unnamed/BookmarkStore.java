/*
 * Keeps the bookmark list, stored under the name "BOOKMARK", and gives each bookmark a cached data
 * file named by its stamp plus ".jar". saveEntry passes the app's current folder to writeEntry.
 * writeEntry first calls addOrUpdate to place the entry in the list and get its stamp. Then,
 * inside one begin/commit on that folder's store, it records the stamp in "lastsave", exports the
 * list, frees space if needed and writes the data.
 */
package unnamed;

import w2ch.app.W2Ch;

public final class BookmarkStore extends BoardStore {
    public final String getFileName() {
        return "BOOKMARK";
    }

    public final BoardEntry createEntry() {
        return new BookmarkEntry2();
    }

    /**
     * Only the exact folder "SP" selects the main cache; any other value, null included, selects
     * the file cache.
     */
    public final FileStorage openStore(String folder) {
        return "SP".equals(folder) ? ServiceLocator.getMainCache() : ServiceLocator.getFileCache();
    }

    /**
     * Only the stamp-named data file is deleted here; the entry itself is not removed from the
     * list.
     */
    public final void deleteData(BoardEntry boardEntry) {
        currentStore().delete(new StringBuffer().append(boardEntry.stamp).append(".jar").toString());
    }

    /**
     * The lookup copy keeps the argument's state if that state is 2, because setState ignores
     * changes away from 2. copyFrom never copies stamp, so an existing match keeps its own stamp,
     * and that stamp is what gets returned.
     */
    public final String addOrUpdate(BoardEntry boardEntry) {
        BookmarkEntry2 entry = new BookmarkEntry2();
        entry.copyFrom((BookmarkEntry2) boardEntry);
        entry.setState(0);
        entry.touchStamp();
        BookmarkEntry2 existing = (BookmarkEntry2) findEntry(entry);
        if (existing == null) {
            insertElementAt(entry, 0);
        } else {
            existing.copyFrom((BookmarkEntry2) boardEntry);
            existing.setState(0);
            // An existing entry moves to the top only when the bookmark save mode is "1".
            if ("1".equals(W2Ch.getInstance().getBookmarkSaveMode())) {
                removeElement(existing);
                insertElementAt(existing, 0);
            }
            entry = existing;
        }
        return entry.stamp;
    }

    public final void writeEntry(String folder, BoardEntry boardEntry, Object data) {
        byte[] rawData = (byte[]) data;
        String stamp = addOrUpdate(boardEntry);
        FileStorage store = openStore(folder);
        store.begin();
        try {
            long freeSpace = store.getFreeSpace();
            // An old file for this stamp is removed only when free space is below the data length
            // plus 1024 bytes and the file's size differs from the data. For example, 3000-byte
            // data removes it when free space is under 4024.
            if (freeSpace < rawData.length + 1024 && store.exists(new StringBuffer().append(stamp).append(".jar").toString())) {
                long size = store.getSize(new StringBuffer().append(stamp).append(".jar").toString());
                if (size >= 0 && rawData.length != size) {
                    store.delete(new StringBuffer().append(stamp).append(".jar").toString());
                }
            }
            // record the last saved stamp, padded with spaces to 256 bytes
            byte[] lastSave = new byte[256];
            for (int i = 0; i < lastSave.length; i++) {
                lastSave[i] = 32;
            }
            byte[] bytes = stamp.getBytes();
            System.arraycopy(bytes, 0, lastSave, 0, bytes.length);
            store.write("lastsave", lastSave);
            // The list is exported before the data is written, so it already contains the entry
            // even if the data later does not fit.
            exportDirectory(folder);
            long spaceLeft = store.getFreeSpace();
            if (rawData.length > spaceLeft) {
                // free space by deleting the oldest cached files until the data fits
                for (int i = size() - 1; i >= 0; i--) {
                    BookmarkEntry2 entry = (BookmarkEntry2) elementAt(i);
                    if (entry.stamp != null && !stamp.equals(entry.stamp)) {
                        store.delete(new StringBuffer().append(entry.stamp).append(".jar").toString());
                        if (store.getFreeSpace() > rawData.length) {
                            break;
                        }
                    }
                }
            }
            // The data is written only when free space is strictly greater than its length;
            // otherwise commit still runs with the list saved but no data file.
            if (store.getFreeSpace() > rawData.length) {
                store.write(new StringBuffer().append(stamp).append(".jar").toString(), rawData);
            }
            store.commit();
        } catch (Exception e) {
            store.rollback();
            throw e;
        }
    }

    public final void saveEntry(BoardEntry boardEntry, Object data) {
        writeEntry(W2Ch.getInstance().getFolder(), boardEntry, data);
    }
}
