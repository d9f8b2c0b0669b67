/*
 * Fetches the feed named by the url parameter through getFeedFetcher and writes only its title as
 * windows-31j text, once checkRejectURL has passed the URL.
 */
package ralvato;

import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.syndication.feed.synd.SyndFeed;

/**
 * フィードのタイトルを返すサーブレットです。<br>
 * url パラメタのフィードを FeedFetcher で取得し、タイトルをテキストで返します。
 */
public class FeedServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// A false result ends the request before any fetch.
		if (!checkRejectURL(res, req.getParameter("url"))) {
			return;
		}
		SyndFeed feed = getFeedFetcher().retrieveFeed(new URL(req.getParameter("url")));
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			out.print(feed.getTitle());
		} finally {
			out.close();
		}
	}
}
