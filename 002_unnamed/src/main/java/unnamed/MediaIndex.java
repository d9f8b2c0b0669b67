package unnamed;

public final class MediaIndex extends BoardStore {
    public final String getFileName() {
        return "MEDIAIDX";
    }

    public final BoardEntry createEntry() {
        return new SaveRequest();
    }

    public final FileStorage openStore(String folder) {
        return ServiceLocator.getFileCache();
    }

    // Deletes the numbered blocks "<stamp>.0", "<stamp>.1", ... up to the first missing one
    public final void deleteData(BoardEntry entry) {
        // Blocks are numbered from 0 with no gaps, so deletion stops at the first missing name.
        FileStorage storage = currentStore();
        for (int j = 0;; j++) {
            String name = new StringBuffer().append(entry.stamp).append(".").append(j).toString();
            if (!storage.exists(name))
                break;
            storage.delete(name);
        }
    }

    public final String addIfAbsent(BoardEntry entry) {
        entry.touchStamp();
        // New entries go to the front of the list.
        insertElementAt(entry, 0);
        return entry.stamp;
    }

    public final void saveEntry(BoardEntry entry, Object data) {
        SaveRequest request = (SaveRequest) entry;
        addIfAbsent(request);
        byte blocks[][] = (byte[][]) data;
        FileStorage storage = currentStore();
        int count = 0;
        // Null blocks are skipped, so count can be lower than blocks.length; the files are
        // numbered by count, leaving no gaps.
        if (blocks != null)
            for (int i = 0; i < blocks.length; i++)
                if (blocks[i] != null) {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(request.stamp).append(".").append(count);
                    storage.write(stringbuffer.toString(), blocks[i]);
                    count++;
                }

        request.blockCount = count;
        // Persists the index only after the blocks have been written.
        save();
    }
}
