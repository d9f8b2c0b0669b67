package ralvato;

/**
 * dat ファイルを解析します。
 */
public class DatParser {

	/**
	 * dat (windows-31j) を行 (\n) と項目 (&lt;&gt;) に分けます。<br>
	 * 空の行も 1 項目の行として残すので、行の番号はレス番号 - 1 のままです。
	 *
	 * @param dat dat ファイルの内容
	 * @return 行と項目の二次元配列
	 * @throws Exception 文字コードのエラー
	 */
	public static String[][] parse(byte[] dat) throws Exception {
		String[] lines = new String(dat, "windows-31j").split("\n");
		if (lines.length == 1 && lines[0].length() == 0) {
			return new String[0][];
		}
		String[][] ret = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			ret[i] = lines[i].split("<>", -1);
		}
		return ret;
	}
}
