/*
 * Serves a thread's posts. It loads every post through DatBean.getDat and answers 302 with a text
 * message when none come back. Otherwise it picks the range with getRange, works out how many
 * leading ZIP blocks a diff request may skip, sets the count headers and sends pack's output.
 */
package ralvato;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スレッドの内容 (dat) を返すサーブレットです。<p>
 * url パラメタのスレッドの、start から finish までのレスの新しい last 件を、DatBean の形 (60 バイトの
 * ヘッダと 10 個までの ZIP) で返します。diff=1 の場合は maxresno 番の次のレスを含む ZIP から後だけを送り、
 * 前の ZIP のサイズは 0 にします (新しいレスがなければ空)。<br>
 * レスポンスヘッダ: thread-speed (勢い)、readed-max-resno (送った最後の番号)、max-resno (レス数)、
 * feed-date (フィードの最新の日時)。スレッドがない (dat 落ち) 場合は、クライアントが dat 落ちと読む 302 を返します。
 */
public class DatServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(DatServlet.class);

	/** 数値のパラメタ、ない場合は def */
	private static int getInt(HttpServletRequest req, String name, int def) {
		String v = req.getParameter(name);
		// An empty value counts as absent; a non-numeric one throws NumberFormatException.
		return v == null || v.length() == 0 ? def : Integer.parseInt(v);
	}

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// クライアントはパラメタを windows-31j で URL エンコードする (Jetty のクエリ文字コードの指定)
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "windows-31j");
		String url = req.getParameter("url");
		if (!checkRejectURL(res, url)) {
			return;
		}
		DatBean bean = new DatBean(url);
		List<String[]> dat = bean.getDat(getServletContext().getRealPath("/") + "/");
		if (dat == null || dat.isEmpty()) {
			log.info("dat落ち " + url);
			res.setStatus(HttpServletResponse.SC_FOUND);
			res.setContentType("text/plain;charset=windows-31j");
			PrintWriter out = res.getWriter();
			try {
				out.println("スレッドが見つかりません。(dat落ち)");
			} finally {
				out.close();
			}
			return;
		}
		// With the defaults, the range is posts 1 to 1001, cut at the thread length, and at most
		// the newest 1001 are kept.
		int[] range = DatBean.getRange(dat.size(), getInt(req, "start", 1), getInt(req, "finish", 1001), getInt(req, "last", 1001));
		int top = 0;
		if ("1".equals(req.getParameter("diff"))) {
			int maxresno = getInt(req, "maxresno", 0);
			// top is the first block with new posts. For example, range 1-350 with maxresno 250
			// gives (251-1)/100 = 2, so blocks 0 and 1 go out with size 0. A maxresno of 350 or
			// more gives BLOCKS, which means nothing is new.
			top = maxresno >= range[1] ? DatBean.BLOCKS : Math.min(Math.max(0, (maxresno + 1 - range[0]) / DatBean.BLOCK_RES), DatBean.BLOCKS - 1);
		}
		log.info("total=" + dat.size() + " range=" + range[0] + "-" + range[1] + " top=" + top);
		res.setHeader("max-resno", Integer.toString(dat.size()));
		res.setHeader("readed-max-resno", Integer.toString(range[1]));
		String speed = bean.getThreadSpeed(dat.size());
		if (speed != null) {
			res.setHeader("thread-speed", speed);
		}
		if (bean.getFeedDate() != null) {
			res.setHeader("feed-date", bean.getFeedDate());
		}
		res.setContentType("application/octet-stream");
		// When top reaches BLOCKS, an empty body is sent in place of the header and ZIPs.
		sendLargeObject(req, res, top >= DatBean.BLOCKS ? new byte[0] : bean.pack(dat, range[0], range[1], top));
	}
}
