package ralvato;

/**
 * したらば (livedoor) から rawmode.cgi でスレッドを取得します。<br>
 * 行は「番号&lt;&gt;名前&lt;&gt;メール&lt;&gt;日付&lt;&gt;本文&lt;&gt;タイトル&lt;&gt;ID」(EUC-JP) です。
 */
public class BBSLivedoorBean extends BBSMachiBean {

	private static final long serialVersionUID = 1L;

	/**
	 * 板の dat の URL (http://ホスト/カテゴリ/番号/dat/キー.cgi) を rawmode.cgi の URL にします。
	 *
	 * @param url dat の URL、または rawmode.cgi の URL
	 * @return http://ホスト/bbs/rawmode.cgi/カテゴリ/番号/キー
	 */
	@Override
	public String getDatUrl(String url) {
		return url.replaceFirst("^(http://[^/]+)/(.+)/dat/(\\d+)\\.\\w+$", "$1/bbs/rawmode.cgi/$2/$3");
	}
}
