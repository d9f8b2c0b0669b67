/*
 * Parses a read.cgi thread URL into host, board and key, and fetches that board's thread list with
 * sort code S. It then writes links to up to MAX other threads as a minimal HTML page.
 */
package ralvato;

import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * おすすめ2ch のページを返すサーブレットです。<br>
 * url パラメタのスレッド (test/read.cgi の URL) と同じ板で勢いのあるスレッドを、
 * read.cgi へのリンクの HTML にして返します。クライアントは web で読みます。
 */
public class OsusumeServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	/** 表示するスレッドの数 */
	private static final int MAX = 10;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String url = req.getParameter("url");
		Matcher m = Pattern.compile("^http://([^/]+)/test/read\\.cgi/([^/]+)/([0-9]+)").matcher(url);
		if (!m.find()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String host = m.group(1);
		String board = m.group(2);
		String key = m.group(3);
		List<ThreadBean.ThreadInfo> list = new ThreadBean("http://" + host + "/" + board + "/")
				.getThreadList(getServletContext().getRealPath("/") + "/", "S");
		res.setContentType("text/html;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			out.println("<html><head><title>おすすめ2ch</title></head><body>");
			int n = 0;
			for (int i = 0; i < list.size() && n < MAX; i++) {
				// The key is the dat file name up to its first dot, e.g. 123.dat gives 123. The
				// current thread is skipped and does not count toward MAX.
				String k = list.get(i).getDatfile().replaceFirst("\\..*", "");
				if (!k.equals(key)) {
					out.println("<a href=\"http://" + host + "/test/read.cgi/" + board + "/" + ThreadBean.escapeHtml(k) + "/\">"
							+ list.get(i).getTitle().replace("&", "&amp;").replace("<", "&lt;") + "</a><br>");
					n++;
				}
			}
			out.println("</body></html>");
		} finally {
			out.close();
		}
	}
}
