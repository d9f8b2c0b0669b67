/*
 * Builds or recalls a board's thread list, narrows it by kw, and returns one 20-item page as CSV
 * inside a ZIP. A url request fetches the list and stores it in the session under thread: plus the
 * URL. A later request that passes the same URL as key reads it back, so paging and searching
 * don't fetch again.
 */
package ralvato;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スレッド一覧を返すサーブレットです。<p>
 * url パラメタの板の subject.txt からスレッド一覧を作り (s=S:勢い順、D:日付順)、セッションに記憶します。
 * key パラメタ (板の URL) の場合はセッションに記憶したその板の一覧を使います。<br>
 * kw パラメタを含むタイトルに絞り込み (kw がスレッドのキーならそのスレッド、板のディレクトリ名なら全部: 書き込みの URL から開くとき)、p パラメタのページ (1ページ 20件) を、ZIP のエントリ thread に入れて返します。
 * 0行目は「ページ番号,ページ数,件数」、続く各行は「タイトル,datファイル名,日時,勢い」で、
 * タイトルと datファイル名は windows-31j で URL エンコードします。
 */
public class ThreadServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ThreadServlet.class);

	/** 1ページの件数 */
	private static final int PAGE_SIZE = 20;

	@SuppressWarnings("unchecked")
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// クライアントはパラメタを windows-31j で URL エンコードする (Jetty のクエリ文字コードの指定)
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "windows-31j");
		String url = req.getParameter("url");
		String kw = req.getParameter("kw");
		HttpSession session = req.getSession(true);
		List<ThreadBean.ThreadInfo> list = null;
		if (url != null) {
			// A false result ends the request here with nothing more written.
			if (!checkRejectURL(res, url)) {
				return;
			}
			list = new ThreadBean(url).getThreadList(getServletContext().getRealPath("/") + "/", req.getParameter("s"));
			session.setAttribute("thread:" + url, list);
		} else {
			// key must equal the url of an earlier request in this session; otherwise the
			// exception asks the user to reload the board.
			list = (List<ThreadBean.ThreadInfo>) session.getAttribute("thread:" + req.getParameter("key"));
			if (list == null) {
				throw new Exception("スレッド一覧がありません。板を読み込み直してください。");
			}
		}
		if (kw != null && kw.length() > 0) {
			List<ThreadBean.ThreadInfo> hits = new ArrayList<ThreadBean.ThreadInfo>();
			for (ThreadBean.ThreadInfo t : list) {
				// A thread matches when its title contains kw, when kw is its key (kw 123 matches
				// 123.dat), or when url ends with /kw/, which keeps every thread. String.valueOf
				// turns a null url into "null" so this test cannot throw.
				if (t.getTitle().indexOf(kw) >= 0 || t.getDatfile().equals(kw + ".dat") || String.valueOf(url).endsWith("/" + kw + "/")) {
					hits.add(t);
				}
			}
			list = hits;
		}
		int total = list.size();
		// This is ceiling division, e.g. 41 threads give 3 pages and 0 threads give 0 pages.
		int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
		int p = 0;
		String pstr = req.getParameter("p");
		if (pstr != null && pstr.length() > 0) {
			// The page is zero-based and clamped, e.g. p=9 with 3 pages gives 2. With 0 pages, min
			// gives -1 and max lifts it to 0, and the loop writes no rows.
			p = Math.max(0, Math.min(Integer.parseInt(pstr), pages - 1));
		}
		log.info("kw=" + kw + " page=" + p + "/" + pages + " total=" + total);
		StringBuilder sb = new StringBuilder();
		sb.append(p).append(',').append(pages).append(',').append(total).append('\n');
		for (int i = p * PAGE_SIZE; i < Math.min(total, (p + 1) * PAGE_SIZE); i++) {
			ThreadBean.ThreadInfo t = list.get(i);
			// Title and dat name are URL-encoded, so commas or newlines in them cannot break a CSV
			// row.
			sb.append(URLEncoder.encode(t.getTitle(), "windows-31j")).append(',');
			sb.append(URLEncoder.encode(t.getDatfile(), "windows-31j")).append(',');
			sb.append(t.getDate()).append(',').append(t.getThreadSpeed()).append('\n');
		}
		sendZip(req, res, "thread", sb.toString());
	}
}
