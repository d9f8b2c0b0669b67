/*
 * Record list kept under cache key WEBBM; new items are WebBoardItem.
 */
package unnamed;

public final class WebBoardModule extends PersistentRecordList {
    public final String getCacheKey() {
        return "WEBBM";
    }

    public final Item newItem() {
        return new WebBoardItem();
    }
}
