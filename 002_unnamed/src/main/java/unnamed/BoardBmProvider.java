package unnamed;

public final
class BoardBmProvider extends CachedScreenBase {

    public final String getBoardName() {
        return "BOARDBM";
    }

    public final BoardEntry newEntry() {
        return new ThreadRecord();
    }
}
