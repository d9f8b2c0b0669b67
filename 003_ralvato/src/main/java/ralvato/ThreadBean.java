/*
 * Fetches a board's thread index ("subject.txt"), turns each line into a ThreadInfo holding a dat
 * file name and a title, and can sort the list by creation time or posting rate. getThreadList
 * calls getThreadList0, which either reuses a cached copy of the index or downloads it again
 * through getObject. getObject can rewrite the URL with a configured proxy template before
 * fetching. The line separator and text encoding depend on the board type. ThreadInfo works out
 * creation time and rate on demand from the dat file name and the title, so neither value is
 * stored.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スレッド一覧を取得
 *
 */
public class ThreadBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    /**
     * Puts the newest threads first by comparing creation times in descending order, e.g. a time
     * of 1700000000000 sorts before 1600000000000.
     */
    private static class DateComparator implements Comparator<ThreadInfo>,
	    Serializable {
	private static final long serialVersionUID = 6323385479489576451L;
	@Override
    public int compare(ThreadInfo o1, ThreadInfo o2) {	
	    long s1 = o1.getTime();
	    long s2 = o2.getTime();
	    if (s1 > s2) {
		return -1;
	    }
	    if (s1 < s2) {
		return 1;
	    }
	    return 0;
	}
    }
    /**
     * Sorts by posting rate in descending order. A thread whose title has no reply count counts as
     * 0, so it falls behind every thread with a positive rate.
     */
    private static class SpeedComparator implements Comparator<ThreadInfo>,
	    Serializable {
	private static final long serialVersionUID = 1102787303274610046L;
	@Override
    public int compare(ThreadInfo o1, ThreadInfo o2) {	
	    // 勢いのないスレッド (タイトルにレス数がない) は 0
	    double s1 = o1.getThreadSpeed().length() == 0 ? 0 : Double.parseDouble(o1.getThreadSpeed());
	    double s2 = o2.getThreadSpeed().length() == 0 ? 0 : Double.parseDouble(o2.getThreadSpeed());
	    if (s1 > s2) {
		return -1;
	    }
	    if (s1 < s2) {
		return 1;
	    }
	    return 0;
	}
    }

    private static Log log = LogFactory.getLog(ThreadBean.class);

    /**
     * Base URL of the board; "subject.txt" is appended to it directly, so it needs a trailing
     * slash.
     */
    private String boardURL = null;

    /**
     * コンストラクタ
     * 
     * @param url
     *            板のURL
     */
    public ThreadBean(String url) {
	this.boardURL = url;
    }

    /**
     * スレッド情報
     * 
     */
    public static class ThreadInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String datfile = null;

	private String title = null;

	/**
	 * コンストラクタ
	 * 
	 * @param datfile
	 *            datファイル
	 * @param title
	 *            スレッドのタイトル
	 */
	public ThreadInfo(String datfile, String title) {
	    this.datfile = datfile;
	    this.title = title;
	}

	/**
	 * datファイルを取得
	 * 
	 * @return datファイル
	 */
	public String getDatfile() {
	    return this.datfile;
	}

	/**
	 * datファイルを設定
	 * 
	 * @param datfile
	 *            datファイル
	 */
	public void setDatfile(String datfile) {
	    this.datfile = datfile;
	}

	/**
	 * タイトルを取得
	 * 
	 * @return タイトル
	 */
	public String getTitle() {
	    return this.title;
	}

	/**
	 * タイトルを設定
	 * 
	 * @param title
	 *            タイトル
	 */
	public void setTitle(String title) {
	    this.title = title;
	}

	/**
	 * スレッド作成日時を取得
	 * 
	 * @return スレッド作成日時
	 */
	public long getTime() {
	    // Reads the digits before the first '.' of the dat name as epoch seconds and converts them
	    // to milliseconds, e.g. "1234567890.dat" gives 1234567890000. A name with no dot gives 0.
	    long time = 0l;
	    int idx = this.datfile.indexOf('.');
	    if (idx >= 0) {
		String dstr = this.datfile.substring(0, idx);
		time = Long.parseLong(dstr);
	    }
	    return time * 1000l;
	}

	/**
	 * スレッド作成日時を取得
	 * 
	 * @return スレッド作成日時
	 */
	public String getDate() {
	    Date d = new Date(this.getTime());
	    // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
	    // formats in the JVM's default time zone.
	    SimpleDateFormat fmt = new SimpleDateFormat("yy/MM/dd HH:mm");
	    return fmt.format(d);
	}

	/**
	 * スレッドの勢い
	 * 
	 * @return スレッドの勢い
	 */
	public String getThreadSpeed() {
	    // Gives replies per hour. The reply count is the text between the last '(' and the last
	    // ')' of the title, and the age is now minus the dat-name seconds. Example: "(120)" on a
	    // thread 7200 s old gives 120/7200*3600 = 60, formatted "60.0000". The result is empty
	    // when there is no parenthesis or no dot.
	    String ret = "";
	    int idx0 = this.title.lastIndexOf('(');
	    if (idx0 >= 0) {
		int idx1 = this.title.lastIndexOf(')');
		if (idx1 >= 0) {
		    String cntstr = this.title.substring(idx0 + 1, idx1);
		    int rescount = Integer.parseInt(cntstr);
		    int idx = this.datfile.indexOf('.');
		    if (idx >= 0) {
			String tstr = this.datfile.substring(0, idx);
			long time = Long.parseLong(tstr);
			long now = (new Date()).getTime() / 1000;
			// Math.max keeps the divisor at least one second, so a brand-new thread or a future
			// timestamp never divides by zero or by a negative number.
			double speed = rescount / (double) Math.max(now - time, 1) * 60.0
				* 60.0;
			DecimalFormat dfmt = new DecimalFormat("###########0.0000");
			ret = dfmt.format(speed);
		    }
		}
	    }
	    return ret;
	}
    }

    /**
     * キャッシュファイル名を取得
     * 
     * @param url
     *            URL
     * @param path
     *            ホームのパス
     * @return キャッシュファイル名
     */
    @Override
    public String getCacheFileName(String url, String path) {
	String cachepath = path + "thread/";
	String subjectCache = BaseBean.getSubjectCache();
	if (subjectCache != null && subjectCache.length() > 0) {
	    cachepath = subjectCache + "/";
	}
	String[] parts = url.split("/");
	int lidx = parts.length - 1;
	String ret = cachepath + parts[2] + "/" + parts[lidx - 1] + "/"
		+ parts[lidx];
	log.debug("subject.txt cache=" + ret);
	return ret;
    }

    /**
     * オブジェクトを取得
     * 
     * @param baseUrl
     *            ベースURL
     * @param gzflg
     *            GZIP圧縮フラグ (true=GZIP圧縮, false=非圧縮)
     * @return バイト配列
     * @throws Exception
     *             HTTPエラー
     */
    @Override
    public byte[] getObject(String baseUrl, boolean gzflg) throws Exception {
        String url = baseUrl;
        String proxy = BaseBean.getSubjectProxy(url);
        log.info("datproxy=" + proxy);
        if (proxy != null) {
            String[] split = url.split("/");
            // The "$server" and "$bbs" placeholders are escaped in the regex so they match
            // literally; they are replaced by the host and the first path segment of the original
            // URL.
            String proxyurl = proxy.replaceAll("\\$server", split[2]);
            proxyurl = proxyurl.replaceAll("\\$bbs", split[3]);
            log.info("threadproxyurl=" + proxyurl);
            url = proxyurl;
        }
        return super.getObject(url, gzflg);
    }

    private byte[] getThreadList0(String url, String path) throws Exception {
	// キャッシュ有効期限(ミリ秒)
	long delay = BaseBean.getSubjectDelay(url) * 1000;
	byte[] ret = null;
	// With a null path the cache is never read, so every call downloads again.
	if (path != null) {
	    ret = this.readCache(url, path);
	}
	if (ret == null) {
	    // キャッシュがない場合
	    ret = this.getObject(url, true);
	    if (ret != null && delay > 0) {
		// キャッシュに書き込み
		this.writeCache(url, ret, path);
	    }
	} else {
	    // キャッシュがある場合
	    String filename = this.getCacheFileName(url, path);
	    File f = new File(filename);
	    log.debug(url + " delay is " + delay + "ms.");
	    long modified = f.lastModified();
	    long now = (new Date()).getTime();
	    // The cache counts as stale when its file modification time is older than the delay, e.g.
	    // with a 60000 ms delay, a file written 90 s ago is fetched again.
	    if (now - modified > delay) {
		// キャッシュが古い場合
		ret = this.getObject(url, true);
		if (delay > 0) {
		    // キャッシュに書き込み
		    this.writeCache(url, ret, path);
		}
	    } else {
		// キャッシュが新しい
		log.info(url + " cache is still new.");
	    }
	}
	return ret;
    }

    /**
     * スレッド一覧を取得
     * 
     * @param path
     *            ホームのパス
     * @param sortmode
     *            ソートモード
     * @return スレッド一覧 List<ThreadInfo>
     * @throws Exception
     *             HTTPエラー、入出力エラー
     */
    public List<ThreadInfo> getThreadList(String path, String sortmode)
	    throws Exception {
	List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
	String url = this.boardURL + "subject.txt";
	log.info("getThreadList url=" + url);
	byte[] bytes = this.getThreadList0(url, path);
	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	try {
	    // Board type 1 separates fields with "<>", every other type with ",". Type 3 boards and
	    // "be." subdomains of the board domain are decoded as euc_jp, all others as ms932.
	    int bbstype = BaseBean.getBBSType(this.boardURL);
	    String sep = ",";
	    // 掲示板種別ごとの区切り文字
	    if (bbstype == 1) {
		sep = "<>";
	    }
	    String enc = "ms932";
	    if (bbstype == 3
		    || this.boardURL.indexOf("be." + HtmlBean.getBbsDomain()) >= 0) {
		enc = "euc_jp";
	    }
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		    bais, enc));
	    try {
		for (;;) {
		    String line = reader.readLine();
		    if (line == null) {
			break;
		    }
		    int idx = line.indexOf(sep);
		    // Requiring idx > 0 skips lines that have no separator or an empty dat name. The title
		    // is everything after the first separator, passed through convertAmp.
		    if (idx > 0) {
			String datfile = line.substring(0, idx);
			String title = convertAmp(line.substring(idx
				+ sep.length()));
			ThreadInfo thinfo = new ThreadInfo(datfile, title);
			ret.add(thinfo);
		    }
		}
	    } finally {
		reader.close();
	    }
	} finally {
	    bais.close();
	}
	// "S" sorts by rate and "D" by date. Any other value, null included, keeps the order the
	// server sent.
	if ("S".equals(sortmode)) {
	    Collections.sort(ret, new SpeedComparator());
	} else if ("D".equals(sortmode)) {
	    Collections.sort(ret, new DateComparator());
	} else {
	    // 何もしない
	}
	return ret;
    }

    /**
     * HTML の文字をエスケープ
     * 
     * @param str
     *            文字列
     * @return エスケープした文字列
     */
    static String escapeHtml(String str) {
	// '&' is replaced first so that the entities added by the later replacements are not escaped a
	// second time, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
	return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * W2Chスレッドへのリンクを取得
     * 
     * @return W2Chスレッドへのリンク
     */
    public static String getW2ChThreadLink() {
	String ret = "";
	try {
	    // Reads a fixed board's index without cache or sorting and joins one HTML link for each
	    // title containing both marker strings. The link uses the dat name up to its first '.' as
	    // the thread id. Any exception is logged, and the links gathered so far are returned.
	    ThreadBean bean = new ThreadBean("http://hobby11." + HtmlBean.getBbsDomain() + "/chakumelo/");
	    List<ThreadInfo> list = bean.getThreadList(null, null);
	    for (int i = 0; i < list.size(); i++) {
		ThreadInfo threadinfo = list.get(i);
		String name = threadinfo.getTitle();
		if (name.indexOf("FOMA90x") >= 0 && name.indexOf("W2Ch") >= 0) {
		    String datfile = threadinfo.getDatfile();
		    int idx = datfile.indexOf('.');
		    if (idx >= 0) {
			datfile = datfile.substring(0, idx);
		    }
		    ret += "<a href=\"http://hobby11." + HtmlBean.getBbsDomain() + "/test/read.cgi/chakumelo/"
			    + escapeHtml(datfile) + "/\">" + escapeHtml(name) + "</a><br>";
		}
	    }
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	}
	log.debug("getW2ChThreadLink()=" + ret);
	return ret;
    }
}
