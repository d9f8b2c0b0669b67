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
     * The folder code "SP" maps to the main cache; every other folder maps to the file cache.
     */
    public final FileStorage openStore(String str) {
        return "SP".equals(str) ? ServiceLocator.getMainCache() : ServiceLocator.getFileCache();
    }

    public final void deleteData(BoardEntry boardEntry) {
        currentStore().delete(new StringBuffer().append(boardEntry.stamp).append(".jar").toString());
    }

    /**
     * Returns the stamp of the stored entry: a fresh one when the entry is new, or the existing
     * entry's stamp when it is already present.
     */
    public final String addOrUpdate(BoardEntry boardEntry) {
        BookmarkEntry2 bookmarkEntry22 = new BookmarkEntry2();
        bookmarkEntry22.copyFrom((BookmarkEntry2) boardEntry);
        bookmarkEntry22.setState(0);
        bookmarkEntry22.touchStamp();
        BookmarkEntry2 bookmarkEntry23 = (BookmarkEntry2) findEntry(bookmarkEntry22);
        if (bookmarkEntry23 == null) {
            insertElementAt(bookmarkEntry22, 0);
        } else {
            bookmarkEntry23.copyFrom((BookmarkEntry2) boardEntry);
            bookmarkEntry23.setState(0);
            // An existing entry moves to the top only when the bookmark save mode is "1".
            if ("1".equals(W2Ch.getInstance().getBookmarkSaveMode())) {
                removeElement(bookmarkEntry23);
                insertElementAt(bookmarkEntry23, 0);
            }
            bookmarkEntry22 = bookmarkEntry23;
        }
        return bookmarkEntry22.stamp;
    }

    public final void writeEntry(String str, BoardEntry boardEntry, Object obj) {
        byte[] bArr = (byte[]) obj;
        String addOrUpdate = addOrUpdate(boardEntry);
        FileStorage openStore = openStore(str);
        openStore.begin();
        try {
            long freeSpace = openStore.getFreeSpace();
            // When space is short, an old file of a different size under the same stamp is deleted
            // so its space can be reused.
            if (freeSpace < bArr.length + 1024 && openStore.exists(new StringBuffer().append(addOrUpdate).append(".jar").toString())) {
                long size = openStore.getSize(new StringBuffer().append(addOrUpdate).append(".jar").toString());
                if (size >= 0 && bArr.length != size) {
                    openStore.delete(new StringBuffer().append(addOrUpdate).append(".jar").toString());
                }
            }
            // record the last saved stamp, padded with spaces to 256 bytes
            byte[] bArr2 = new byte[256];
            for (int i = 0; i < bArr2.length; i++) {
                bArr2[i] = 32;
            }
            byte[] bytes = addOrUpdate.getBytes();
            System.arraycopy(bytes, 0, bArr2, 0, bytes.length);
            openStore.write("lastsave", bArr2);
            exportDirectory(str);
            long freeSpace2 = openStore.getFreeSpace();
            if (bArr.length > freeSpace2) {
                // free space by deleting the oldest cached files until the data fits
                for (int size2 = size() - 1; size2 >= 0; size2--) {
                    BookmarkEntry2 bookmarkEntry2 = (BookmarkEntry2) elementAt(size2);
                    if (bookmarkEntry2.stamp != null && !addOrUpdate.equals(bookmarkEntry2.stamp)) {
                        StringBuffer stringBuffer = new StringBuffer();
                        openStore.delete(stringBuffer.append(bookmarkEntry2.stamp).append(".jar").toString());
                        if (openStore.getFreeSpace() > bArr.length) {
                            break;
                        }
                    }
                }
            }
            // When the data still does not fit, it is not written, but the list and "lastsave" are
            // already updated.
            if (openStore.getFreeSpace() > bArr.length) {
                StringBuffer stringBuffer2 = new StringBuffer();
                openStore.write(stringBuffer2.append(addOrUpdate).append(".jar").toString(), bArr);
            }
            openStore.commit();
        } catch (Exception e) {
            // Any failure rolls the store back and rethrows.
            openStore.rollback();
            throw e;
        }
    }

    public final void saveEntry(BoardEntry boardEntry, Object obj) {
        writeEntry(W2Ch.getInstance().getFolder(), boardEntry, obj);
    }
}
