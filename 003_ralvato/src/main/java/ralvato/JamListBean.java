package ralvato;

/**
 * jam 板リストの行から jam 名を作ります。
 */
public class JamListBean {

	/**
	 * jam 名を返します。<br>
	 * 行は「スクラッチパッドの大きさ,画面の大きさ[,jam 名]」で、jam 名がなければ
	 * 「w2ch」とスクラッチパッドの大きさから作ります。
	 *
	 * @param row jam 板リストの行
	 * @return jam 名
	 */
	public String getJamname(String[] row) {
		// For example, {"10240","240x240"} gives "w2ch10240". A blank third column also falls back
		// to this form.
		if (row.length > 2 && row[2].trim().length() > 0) {
			return row[2].trim();
		}
		return "w2ch" + row[0].trim();
	}
}
