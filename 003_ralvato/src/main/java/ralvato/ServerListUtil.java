/*
 * Keeps the server list in one static field shared by the whole application; it is null until set.
 */
package ralvato;

/**
 * 他の w2ch サーバの一覧を記憶します。
 */
public class ServerListUtil {

	/** w2ch サーバの一覧 */
	private static String[][] serverList = null;

	public static String[][] getServerList() {
		return serverList;
	}
	public static void setServerList(String[][] serverList) {
		ServerListUtil.serverList = serverList;
	}
}
