package unnamed;

public abstract class CachedScreenBase extends EntryList {

    public abstract String getCacheKey();

    public final FileStorage getStore() {
        return ServiceLocator.getMainCache();
    }

    /**
     * Does nothing when the store is not ready or holds no data under this key.
     */
    public final void loadFromCache() {
        FileStorage store = ServiceLocator.getMainCache();
        if (!store.isReady()) {
            return;
        } else {
            String key = getCacheKey();
            if (store.exists(key)) {
                byte[] raw = store.read(key);
                restore(raw);
                return;
            }
            return;
        }
    }

    public final void saveToCache() {
        FileStorage store = ServiceLocator.getMainCache();
        // A store that isn't writable skips the save without any error.
        if (!store.isWritable()) {
            return;
        } else {
            byte[] data = getPayload();
            String key = getCacheKey();
            store.write(key, data);
            return;
        }
    }

}
