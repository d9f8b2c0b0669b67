/*
 * Record list kept under cache key BOARDBM; new items are BoardItem.
 */
package unnamed;

public final class BoardModule extends PersistentRecordList {
    public final String getCacheKey() {
        return "BOARDBM";
    }

    public final Item newItem() {
        return new BoardItem();
    }
}
