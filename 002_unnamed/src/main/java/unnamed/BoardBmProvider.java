/*
 * Supplies the cache key and the ThreadRecord entries for a cached screen.
 */
package unnamed;

public final
class BoardBmProvider extends CachedScreenBase {

    public final String getCacheKey() {
        return "BOARDBM";
    }

    public final BoardEntry createEntry() {
        return new ThreadRecord();
    }
}
