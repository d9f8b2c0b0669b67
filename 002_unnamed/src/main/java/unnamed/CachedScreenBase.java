/*
 * Loads and saves a RecordList in the main cache under the key the subclass supplies, turning it
 * into bytes with the list's own serialize and rebuilding it with deserialize.
 */
package unnamed;

public abstract class CachedScreenBase extends RecordList {

    public abstract String getCacheKey();

    public final FileStorage currentStore() {
        return ServiceLocator.getMainCache();
    }

    public final void loadFromCache() {
        FileStorage store = ServiceLocator.getMainCache();
        // When the store can't be read or holds no entry for the key, the list is left exactly as
        // it was.
        if (!store.isReadable()) {
            return;
        } else {
            String key = getCacheKey();
            if (store.exists(key)) {
                byte[] raw = store.readBytes(key);
                deserialize(raw);
                return;
            }
            return;
        }
    }

    public final void save() {
        FileStorage store = ServiceLocator.getMainCache();
        // A store that can't be written makes save return without serializing anything.
        if (!store.isWritable()) {
            return;
        } else {
            byte[] data = serialize();
            String key = getCacheKey();
            store.write(key, data);
            return;
        }
    }

}
