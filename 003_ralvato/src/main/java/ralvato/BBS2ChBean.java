package ralvato;

import java.io.FileNotFoundException;

/**
 * 2ch 互換の掲示板から dat ファイル (http://ホスト/板/dat/キー.dat) を取得します。
 */
public class BBS2ChBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	/**
	 * 板から取得します。スレッドがない (404) 場合は null を返します。
	 *
	 * @param url URL
	 * @return 取得した内容、スレッドがない場合は null
	 * @throws Exception HTTPエラー
	 */
	public byte[] getDat(String url) throws Exception {
		try {
			// Only FileNotFoundException becomes null; any other exception reaches the caller.
			return getObject(url, true);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * 2ch の dat ファイルを取得します。
	 *
	 * @param url dat ファイルの URL
	 * @param path キャッシュのホームのパス (null ならキャッシュに書きません)
	 * @return dat ファイル (windows-31j)、dat 落ちの場合は null
	 * @throws Exception HTTPエラー
	 */
	public byte[] get2ChDatFile(String url, String path) throws Exception {
		byte[] dat = getDat(url);
		// A missing thread is never cached, and a null path skips the cache.
		if (dat != null && path != null) {
			writeCache(url, dat, path);
		}
		return dat;
	}
}
