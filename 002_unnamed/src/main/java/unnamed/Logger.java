/*
 * Prints log messages to standard output and reads the entry id selected in the platform
 * ApplicationStore.
 */
package unnamed;

import com.nttdocomo.system.ApplicationStore;

/**
 * ログ出力と、選ばれたアプリ情報の読み出しです。
 */
public final class Logger {
    private final ApplicationStore store;

    public Logger(ApplicationStore store) {
        this.store = store;
    }

    /**
     * 選ばれたエントリの ID を読む。
     *
     * @return java.lang.String
     */
    public String read() {
        // The id is returned as a decimal string.
        return Integer.toString(store.getEntryId());
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
