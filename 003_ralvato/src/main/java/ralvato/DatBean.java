package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import ralvato.nora.util.SB;
import ralvato.nora.util.StringFilter;
import ralvato.nora.util.StringFilterList;
import ralvato.nora2.BBSMessage;

/**
 * スレッド (dat) を取得し、携帯に返す形にします。<p>
 * 2ch (dat/キー.dat)、まちBBS (offlaw.cgi)、したらば (rawmode.cgi、EUC-JP) のスレッドと、
 * w2chfeed=true を付けたフィードを読みます。まちBBS としたらばのスレッドは
 * 「番号&lt;&gt;名前&lt;&gt;メール&lt;&gt;日付 ID&lt;&gt;本文&lt;&gt;タイトル」の行 (windows-31j) で
 * dat-cache (ない場合は Web アプリケーションのルートの dat/) にキャッシュし、続きの番号から取得します。<p>
 * 返す形は、60 バイトのヘッダ (10 個の 6 桁のサイズ) に続けて、その数の ZIP (エントリ datfile) です。
 * ZIP i には範囲の先頭 + 100*i 番からの 100 件 (最後の ZIP は残りすべて) のレコードを入れ、
 * 各レコードは 0x1E で終えます。
 */
public class DatBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(DatBean.class);

	/** ZIP の数 */
	public static final int BLOCKS = 10;

	/** ZIP 一つのレス数 */
	public static final int BLOCK_RES = 100;

	/** 欠けた番号のレス */
	private static final String[] EMPTY = {"", "", "", "", ""};

	/** ID の正規表現 */
	private static final Pattern ID_PATTERN = Pattern.compile("ID:[[\\!-@A-Za-z]&&[^<>]]+");

	/** 本文の変換 (タグ、URL、アンカー) */
	private static final StringFilterList BODY_FILTER = new BodyFilterList();

	/** スレッドの URL */
	private final String url;

	/** フィードの最新の日時 (yyyyMMddHHmmss)、フィードでない場合は null */
	private String feedDate = null;

	/** レコードの中のリンクの番号 */
	private int linkNo = 0;

	/**
	 * コンストラクタ
	 *
	 * @param url スレッドの URL (板の URL + dat/キー.dat か .cgi)、またはフィードの URL (w2chfeed=true 付き)
	 */
	public DatBean(String url) {
		this.url = url;
	}

	public String getFeedDate() {
		return feedDate;
	}

	/**
	 * スレッドのレスを取得します。
	 *
	 * @param path Web アプリケーションのルートのパス
	 * @return レス番号 - 1 の位置に {名前, メール, 日付 ID, 本文, タイトル}、スレッドがない (dat 落ち) 場合は null
	 * @throws Exception HTTPエラー
	 */
	public List<String[]> getDat(String path) throws Exception {
		if (url.indexOf("w2chfeed=true") >= 0) {
			return getFeed();
		}
		List<String[]> list = new ArrayList<String[]>();
		int type = getBBSType(url);
		if (type == 1) {
			byte[] dat = new BBS2ChBean().get2ChDatFile(url, null);
			if (dat == null) {
				return null;
			}
			for (String[] r : DatParser.parse(dat)) {
				// 項目の足りない (壊れた) 行は空の項目で埋める
				String[] res = Arrays.copyOf(r, Math.max(r.length, EMPTY.length));
				Arrays.fill(res, r.length, res.length, "");
				list.add(res);
			}
			return list;
		}
		BBSMachiBean bean = type == 2 ? new BBSMachiBean() : new BBSLivedoorBean();
		byte[] cache = readCache(url, path);
		if (cache != null) {
			addNumbered(list, DatParser.parse(cache), false);
		}
		byte[] dat = bean.getDat(bean.getDatUrl(url) + "/" + (list.size() + 1) + "-");
		if (dat == null) {
			return null;
		}
		if (type == 3) {
			dat = new String(dat, "EUC-JP").getBytes("windows-31j");
		}
		int cached = list.size();
		addNumbered(list, DatParser.parse(dat), type == 3);
		log.info(url + " cached=" + cached + " total=" + list.size());
		if (list.size() > cached) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				String[] r = list.get(i);
				sb.append(i + 1).append("<>").append(r[0]).append("<>").append(r[1]).append("<>").append(r[2]).append("<>")
						.append(r[3]).append("<>").append(r[4]).append('\n');
			}
			writeCache(url, sb.toString().getBytes("windows-31j"), path);
		}
		return list;
	}

	/**
	 * 番号付きの行をレス番号の位置に加えます。欠けた番号は空のレスで埋め、持っている番号は読み飛ばします。
	 *
	 * @param list レスのリスト
	 * @param rows まちBBS (キャッシュ) の行、またはしたらばの行
	 * @param livedoor したらばの行 (番号, 名前, メール, 日付, 本文, タイトル, ID) かどうか
	 */
	private static void addNumbered(List<String[]> list, String[][] rows, boolean livedoor) {
		for (String[] r : rows) {
			if (r.length < (livedoor ? 7 : 5)) {
				continue;
			}
			int no = Integer.parseInt(r[0]);
			if (no <= list.size()) {
				continue;
			}
			while (list.size() < no - 1) {
				list.add(EMPTY);
			}
			String date = livedoor ? r[3] + " ID:" + r[6] : r[3];
			list.add(new String[] {r[1], r[2], date, r[4], r.length > 5 ? r[5] : ""});
		}
	}

	/** フィードの項目を古い順にレスにします。 */
	@SuppressWarnings("unchecked")
	private List<String[]> getFeed() throws Exception {
		SyndFeed feed = BaseServlet.getFeedFetcher().retrieveFeed(new URL(url.replaceFirst("[?&]w2chfeed=true", "")));
		List<SyndEntry> entries = new ArrayList<SyndEntry>(feed.getEntries());
		Collections.reverse(entries);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date newest = null;
		List<String[]> list = new ArrayList<String[]>();
		for (SyndEntry e : entries) {
			Date d = e.getPublishedDate() != null ? e.getPublishedDate() : e.getUpdatedDate();
			if (d != null && (newest == null || d.after(newest))) {
				newest = d;
			}
			String author = e.getAuthor() == null || e.getAuthor().length() == 0 ? feed.getTitle() : e.getAuthor();
			String desc = e.getDescription() == null ? "" : e.getDescription().getValue();
			list.add(new String[] {author, "", d == null ? "" : fmt.format(d), e.getTitle() + "<br>" + e.getLink() + "<br>" + desc, feed.getTitle()});
		}
		feedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(newest == null ? new Date() : newest);
		return list;
	}

	/**
	 * 返すレス番号の範囲を決めます。<br>
	 * start から finish まで (スレッドのレス数で切る)、その中の新しい last 件です。
	 * start がレス数を超える場合は最後のレスからです。
	 *
	 * @return {先頭の番号, 最後の番号}
	 */
	public static int[] getRange(int total, int start, int finish, int last) {
		int to = Math.min(finish, total);
		int from = Math.max(1, Math.min(start, to));
		if (last > 0 && to - from + 1 > last) {
			from = to - last + 1;
		}
		return new int[] {from, to};
	}

	/**
	 * スレッドの勢い (1時間のレス数) を返します。キーが作成日時でない (フィード) 場合は null です。
	 */
	public String getThreadSpeed(int total) {
		Matcher m = Pattern.compile("/(\\d+)(\\.\\w+)?/?$").matcher(url);
		return m.find() ? new ThreadBean.ThreadInfo(m.group(1) + ".dat", "(" + total + ")").getThreadSpeed() : null;
	}

	/**
	 * レス番号 from から to のレコードを ZIP にまとめ、ヘッダを付けます。
	 *
	 * @param dat レス
	 * @param top この番号より前の ZIP は送らずにサイズを 0 にします (差分)
	 * @return ヘッダと ZIP
	 * @throws Exception 処理エラー
	 */
	public byte[] pack(List<String[]> dat, int from, int to, int top) throws Exception {
		StringBuilder[] blocks = new StringBuilder[BLOCKS];
		for (int no = from; no <= to; no++) {
			int b = Math.min((no - from) / BLOCK_RES, BLOCKS - 1);
			if (b >= top) {
				if (blocks[b] == null) {
					blocks[b] = new StringBuilder();
				}
				blocks[b].append(getRecord(no, dat.get(no - 1))).append('\u001e');
			}
		}
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DecimalFormat fmt = new DecimalFormat("000000");
		for (StringBuilder b : blocks) {
			byte[] zip = b == null ? new byte[0] : BaseServlet.zip("datfile", b.toString());
			head.write(fmt.format(zip.length).getBytes("US-ASCII"));
			body.write(zip);
		}
		body.writeTo(head);
		return head.toByteArray();
	}

	/**
	 * レスを携帯のレコードにします。<br>
	 * [\7]\1 0000 戻 \20 (戻) \2 \n番号/:名前[メール]␣日付 ID\n本文 (\7 は AA のレス)。
	 * ID の抽出とあぼーんは 2 行目 (番号から日付 ID まで) を見ます。
	 * ID、アンカー、URL はリンク (\1 + レコードの中の 4桁の番号 + 値 + \20 + 表示名 + \2) です。
	 *
	 * @param no レス番号
	 * @param res {名前, メール, 日付 ID, 本文, タイトル}
	 * @return レコード
	 */
	public String getRecord(int no, String[] res) {
		linkNo = 0;
		StringBuilder sb = new StringBuilder(link("戻", "(戻)"));
		sb.append('\n').append(no).append("/:").append(getText(res[0])).append('[').append(getText(res[1])).append("] ");
		String date = getText(res[2]);
		Matcher m = ID_PATTERN.matcher(date);
		if (m.find()) {
			sb.append(date.substring(0, m.start())).append(link(m.group(), m.group())).append(date.substring(m.end()));
		} else {
			sb.append(date);
		}
		String body = BODY_FILTER.filter(res[3], this);
		if (new BBSMessage().isAA(body)) {
			sb.insert(0, '\7');
		}
		return sb.append('\n').append(body).toString();
	}

	/** タグを除き、文字実体参照を戻します。 */
	private String getText(String html) {
		return convertAmp(html.replaceAll("<[^>]*>", ""));
	}

	/** 次の番号のリンク */
	private String link(String value, String label) {
		return "\1" + new DecimalFormat("0000").format(linkNo++) + value + "\20" + label + "\2";
	}

	/** 本文の変換: &lt;br&gt; は改行、他のタグは除き、URL とアンカーはリンクにします。 */
	private static class BodyFilterList extends StringFilterList {
		private static final long serialVersionUID = 1L;
		BodyFilterList() {
			add(new TagFilter());
			add(new UrlFilter());
			add(new AnchorFilter());
			compile();
		}
		@Override
		protected void appendNonFilteredString(SB sb, String text, Object opt) {
			sb.append(((DatBean) opt).convertAmp(text));
		}
	}

	private static class TagFilter extends StringFilter {
		TagFilter() {
			super("<[^>]*>");
		}
		@Override
		public boolean convert(SB sb, String group, Object opt, StringFilter prevfilter) {
			if (group.equalsIgnoreCase("<br>")) {
				sb.append('\n');
			}
			return true;
		}
	}

	private static class UrlFilter extends StringFilter {
		UrlFilter() {
			super(URL_PATTERN);
		}
		@Override
		public boolean convert(SB sb, String group, Object opt, StringFilter prevfilter) {
			DatBean bean = (DatBean) opt;
			String u = group.startsWith("ttp") ? "h" + group : group.startsWith("tp") ? "ht" + group : group.startsWith("p") ? "htt" + group : group;
			sb.append(bean.link(bean.convertAmp(u), bean.convertAmp(group)));
			return true;
		}
	}

	private static class AnchorFilter extends StringFilter {
		AnchorFilter() {
			super(ANCHOR_PATTERN);
		}
		@Override
		public boolean convert(SB sb, String group, Object opt, StringFilter prevfilter) {
			DatBean bean = (DatBean) opt;
			char c = group.charAt(0);
			// , や ， は前がアンカー (とその閉じタグ) の場合だけアンカーにする
			if ((c == ',' || c == '，') && prevfilter != this && !(prevfilter instanceof TagFilter)) {
				sb.append(group);
				return false;
			}
			String label = bean.convertAmp(group);
			StringBuilder value = new StringBuilder(">>");
			for (char ch : label.replaceFirst("^[>＞,，]+", "").toCharArray()) {
				value.append(ch >= '０' && ch <= '９' ? (char) (ch - '０' + '0') : ch == '－' ? '-' : ch);
			}
			sb.append(bean.link(value.toString(), label));
			return true;
		}
	}

	/**
	 * dat のキャッシュファイル名: dat-cache (ない場合はホームの dat/) の下の、URL のホスト以降です。
	 */
	@Override
	public String getCacheFileName(String url, String path) {
		String base = getDatCache() != null ? getDatCache() + "/" : path + "dat/";
		return base + url.substring(url.indexOf("://") + 3).replace("..", "_");
	}

	/**
	 * キャッシュに書き込み、同じフォルダの dat が dat-cache-search-limit を超えたら古いものから消します。
	 */
	@Override
	public void writeCache(String url, byte[] data, String path) throws Exception {
		super.writeCache(url, data, path);
		File[] files = new File(getCacheFileName(url, path)).getParentFile().listFiles();
		int limit = getDatCacheSearchLimit();
		if (limit > 0 && files != null && files.length > limit) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (int i = 0; i < files.length - limit; i++) {
				files[i].delete();
			}
		}
	}
}
