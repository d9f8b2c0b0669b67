package unnamed;

/**
 * Holds the two shared cache instances, created once when the class loads and returned by static
 * getters.
 */
public final class ServiceLocator {
    private ServiceLocator() {
    }

    public static FileExistsCheck getMainCache() {
        return mainCache;
    }

    public static AccessRecord getFileCache() {
        return fileCache;
    }

    private static FileExistsCheck mainCache = new FileExistsCheck();

    private static AccessRecord fileCache = new AccessRecord();

}
