package ralvato;

/**
 * まちBBS から offlaw.cgi でスレッドを取得します。<br>
 * 行は「番号&lt;&gt;名前&lt;&gt;メール&lt;&gt;日付 時刻 ID&lt;&gt;本文&lt;&gt;タイトル」(Shift_JIS) です。
 */
public class BBSMachiBean extends BBS2ChBean {

	private static final long serialVersionUID = 1L;

	/**
	 * 板の dat の URL (http://ホスト/板/dat/キー.cgi) を offlaw.cgi の URL にします。
	 *
	 * @param url dat の URL、または offlaw.cgi の URL
	 * @return http://ホスト/bbs/offlaw.cgi/板/キー
	 */
	public String getDatUrl(String url) {
		return url.replaceFirst("^(http://[^/]+)/(.+)/dat/(\\d+)\\.\\w+$", "$1/bbs/offlaw.cgi/$2/$3");
	}
}
