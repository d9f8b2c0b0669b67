package unnamed;

public final class BoardModule extends PersistentRecordList {
    public final String getModuleName() {
        return "BOARDBM";
    }

    public final Item newItem() {
        return new BoardItem();
    }
}
