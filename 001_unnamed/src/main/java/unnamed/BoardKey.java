package unnamed;

import w2ch.app.W2Ch;

/**
 * Store here board lastsave fields of each board categories
 */
public final class BoardKey extends BoardManager {
    public final String getModuleName() {
        return "BOOKMARK";
    }

    public final BaseEntry newEntry() {
        return new BoardEntry();
    }

   

    public final FileCache getStore(String __board) {
        if ("SP".equals(__board)) {
            return AppContext.getSpStore();
        }
        else {
            return AppContext.getDefaultStore();
        }
    }

    
    public final void deleteBookmark(BaseEntry __key) {
        getStorage().deleteFile(__key.bookmark + ".jar");
    }

    public final String touchEntry(BaseEntry __key) {
        // set touch and priority
        BoardEntry entrykey = new BoardEntry();
        entrykey.copyFrom( (BoardEntry) __key);
        entrykey.setPriority(0); // reset priority
        entrykey.normalize();

        // The lookup uses a normalized copy with priority 0, and a new entry goes to the front.
        BoardEntry entry = (BoardEntry)findEntry(entrykey);

        if (entry == null) {
            insertElementAt(entrykey, 0);
            entry = entrykey;
        }
        else {
            entry.copyFrom( (BoardEntry) __key);
            entry.setPriority(0); // reset priority
            if ("1".equals(W2Ch.getInstance().getBookmarkOrder())) {
	            removeElement(entry);
	            insertElementAt(entry, 0);
            }
        }
        return entry.bookmark;
    }

    public final void saveEntry(String __board, BaseEntry __key, Object __data) {
        byte[] data = (byte[]) __data;
        String key = touchEntry(__key);
        
        
        FileCache lastsave = getStore(__board);
        lastsave.open();
        try {

            // check for free space first
            long currentFreeSpace = lastsave.freeSpace();

            // free new space for file
            // data array length in total plus 1K
            if (currentFreeSpace < (1024 + data.length)) {
                if (lastsave.fileExists(key + ".jar")) {
                    long fsize = lastsave.getFileSize(key + ".jar");
                    if (fsize >= 0) {
                        if (data.length != fsize) {
                            lastsave.deleteFile(key + ".jar");
                        }
                    }
                }
            }

            // save last key, padded with spaces
            byte[] bkey = new byte[256];
            for (int i = 0; i < bkey.length; i++) {
                bkey[i] = ' ';
            }

            byte[] bkeylh = key.getBytes();
            // The key must encode to at most 256 bytes; a longer key makes arraycopy throw, and
            // the store is aborted.
            System.arraycopy(bkeylh, 0, bkey, 0, bkeylh.length);
            lastsave.write("lastsave", bkey);

            // save board index
            saveBoard(__board);

            // check for free space 2nd time
            currentFreeSpace = lastsave.freeSpace();

            // now if free space is < than data length
            // iterate backward to clean old saves
            // and remove file if needed
            if (data.length > currentFreeSpace) {
                BoardKey bf = this;
                // Walks from the end because touched entries are moved or inserted at index 0, so
                // the least recently touched saves are deleted first. The entry being saved is
                // skipped, and the loop stops once free space exceeds the data length.
                for (int i = (bf.size() - 1); i >= 0; --i) {
                    BoardEntry dm = (BoardEntry) bf.elementAt(i);
                    if (dm.bookmark != null) {
                        if (!key.equals(dm.bookmark)) {
                            lastsave.deleteFile(dm.bookmark + ".jar");

                            currentFreeSpace = lastsave.freeSpace();
                            if (currentFreeSpace > data.length) {
                                break;
                            }
                        }
                    }
                }
            }

            // do save board item if free memory is available
            if (lastsave.freeSpace() > data.length) {
                lastsave.write(key + ".jar", data);
            }
            lastsave.close();

        }
        catch (Exception e) {
            // Any failure aborts the store instead of closing it.
            lastsave.abort();
            throw e;
        }

    }

    public final void saveEntry(BaseEntry __key, Object __data) {
        saveEntry(W2Ch.getInstance().getFolderName(), __key, __data);
    }

}
