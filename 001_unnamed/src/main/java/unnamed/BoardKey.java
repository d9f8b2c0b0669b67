package unnamed;

import w2ch.app.W2Ch;

/**
 * Store here board lastsave fields of each board categories
 */
public final class BoardKey extends BoardManager {
    public final String getFileName() {
        return "BOOKMARK";
    }

    public final BaseEntry newEntry() {
        return new BoardEntry();
    }

   

    public final FileCache getStore(String __folder) {
        if ("SP".equals(__folder)) {
            return AppContext.getSpStore();
        }
        else {
            return AppContext.getDefaultStore();
        }
    }

    
    public final void deleteData(BaseEntry __entry) {
        getStorage().deleteFile(__entry.stamp + ".jar");
    }

    public final String touchEntry(BaseEntry __entry) {
        // set stamp and state
        BoardEntry entrykey = new BoardEntry();
        entrykey.copyFrom( (BoardEntry) __entry);
        entrykey.setState(0); // reset state
        entrykey.touchStamp();

        // The lookup uses a copy with state 0 and a new stamp, and a new entry goes to the front.
        BoardEntry entry = (BoardEntry)findEntry(entrykey);

        if (entry == null) {
            insertElementAt(entrykey, 0);
            entry = entrykey;
        }
        else {
            entry.copyFrom( (BoardEntry) __entry);
            entry.setState(0); // reset state
            if ("1".equals(W2Ch.getInstance().getBookmarkSaveMode())) {
	            removeElement(entry);
	            insertElementAt(entry, 0);
            }
        }
        return entry.stamp;
    }

    public final void saveEntry(String __folder, BaseEntry __entry, Object __data) {
        byte[] data = (byte[]) __data;
        String key = touchEntry(__entry);
        
        
        FileCache store = getStore(__folder);
        store.open();
        try {

            // check for free space first
            long currentFreeSpace = store.freeSpace();

            // free new space for file
            // data array length in total plus 1K
            if (currentFreeSpace < (1024 + data.length)) {
                if (store.fileExists(key + ".jar")) {
                    long fsize = store.getFileSize(key + ".jar");
                    if (fsize >= 0) {
                        if (data.length != fsize) {
                            store.deleteFile(key + ".jar");
                        }
                    }
                }
            }

            // save last key, padded with spaces
            byte[] lastKey = new byte[256];
            for (int i = 0; i < lastKey.length; i++) {
                lastKey[i] = ' ';
            }

            byte[] keyBytes = key.getBytes();
            // The key must encode to at most 256 bytes; a longer key makes arraycopy throw, and
            // the store is aborted.
            System.arraycopy(keyBytes, 0, lastKey, 0, keyBytes.length);
            store.write("lastsave", lastKey);

            // save board index
            exportDirectory(__folder);

            // check for free space 2nd time
            currentFreeSpace = store.freeSpace();

            // now if free space is < than data length
            // iterate backward to clean old saves
            // and remove file if needed
            if (data.length > currentFreeSpace) {
                // Walks from the end because touched entries are moved or inserted at index 0, so
                // the least recently touched saves are deleted first. The entry being saved is
                // skipped, and the loop stops once free space exceeds the data length.
                for (int i = (size() - 1); i >= 0; --i) {
                    BoardEntry entry = (BoardEntry) elementAt(i);
                    if (entry.stamp != null) {
                        if (!key.equals(entry.stamp)) {
                            store.deleteFile(entry.stamp + ".jar");

                            currentFreeSpace = store.freeSpace();
                            if (currentFreeSpace > data.length) {
                                break;
                            }
                        }
                    }
                }
            }

            // do save board item if free memory is available
            if (store.freeSpace() > data.length) {
                store.write(key + ".jar", data);
            }
            store.close();

        }
        catch (Exception e) {
            // Any failure aborts the store instead of closing it.
            store.abort();
            throw e;
        }

    }

    public final void saveEntry(BaseEntry __entry, Object __data) {
        saveEntry(W2Ch.getInstance().getFolderName(), __entry, __data);
    }

}
