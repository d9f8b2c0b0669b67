package w2ch.depprof.app;

import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.util.Phone;

/**
 * 端末プロファイルごとのアプリケーションの土台です。
 * 起動元 URL (サーバの URL)、端末 ID、ブラウザや他アプリの起動をまとめます。
 */
public abstract class BaseApp extends IApplication {
    // サーバの URL (起動元 URL)
    private static String serverUrl = null;

    /**
     * 起動元の URL をサーバの URL として保持する。
     *
     * @param url 起動元 URL
     */
    public final void initSource(final String url) {
        serverUrl = url;
    }

    /**
     * サーバの URL を取得する。
     *
     * @return java.lang.String
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * 端末 ID を取得する。
     *
     * @return java.lang.String
     */
    public static String getTerminalId() {
        return Phone.getProperty(Phone.TERMINAL_ID);
    }

    /**
     * 端末のブラウザで URL を開く。
     *
     * @param url URL
     * @param suspend true ならアプリを中断して開き、ブラウザを閉じると戻る。false ならアプリを終了して開く
     * @return 開いたかどうか (中断起動のできない端末では false)
     */
    public final boolean openBrowser(final String url, final boolean suspend) {
        String[] args = {url};
        try {
            // Only IllegalArgumentException becomes false. Any other exception propagates.
            launch(suspend ? LAUNCH_BROWSER_SUSPEND : LAUNCH_BROWSER, args);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * ID のアプリ (ibisBrowser) を起動する。
     *
     * @param id アプリの ID
     */
    public final void launchIbisBrowser(final int id) {
        String[] args = {Integer.toString(id)};
        // The id is passed as its decimal string.
        launch(LAUNCH_IAPPLI, args);
    }

    /**
     * バイブレータを鳴らし始める。
     */
    public static void startVibration() {
        // The vibrator stays on until stopVibration is called.
        PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_ON);
    }

    /**
     * バイブレータを止める。
     */
    public static void stopVibration() {
        PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_OFF);
    }
}
