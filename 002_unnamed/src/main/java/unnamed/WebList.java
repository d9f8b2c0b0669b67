/*
 * List screen cached under key WEBBM whose entries are BookmarkEntry objects.
 */
package unnamed;

public final class WebList extends CachedScreenBase {
    public final String getCacheKey() {
        return "WEBBM";
    }

    public final BoardEntry createEntry() {
        return new BookmarkEntry();
    }
}
