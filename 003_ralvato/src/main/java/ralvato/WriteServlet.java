/*
 * Posts a reply to a board's test/bbs.cgi and returns the result page as text. The form is built
 * by hand in windows-31j with the field names the board expects, such as FROM and MESSAGE. A
 * Referer pointing at the thread page is set before posting, and dumpCookie is called after it.
 */
package ralvato;

import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 掲示板に書き込むサーブレットです。<br>
 * server (ホスト)、bbs (板)、key (スレッド) の test/bbs.cgi に name、mail、content を windows-31j で POST し、
 * 結果のページを HtmlBean.getWriteResult でテキストにして返します。
 */
public class WriteServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(WriteServlet.class);

	/** 掲示板の文字コード */
	private static final String ENC = "windows-31j";

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		req.setCharacterEncoding(ENC);
		String server = req.getParameter("server");
		String bbs = req.getParameter("bbs");
		String key = req.getParameter("key");
		log.info("utn=" + req.getParameter("utn") + " server=" + server + " bbs=" + bbs + " key=" + key);
		// bbs and key are required, since URLEncoder.encode throws NullPointerException on null.
		// Optional fields pass through nvl as empty strings, and time is the current Unix time in
		// seconds.
		String form = "bbs=" + URLEncoder.encode(bbs, ENC) + "&key=" + URLEncoder.encode(key, ENC)
				+ "&time=" + (System.currentTimeMillis() / 1000)
				+ "&FROM=" + URLEncoder.encode(nvl(req.getParameter("name")), ENC)
				+ "&mail=" + URLEncoder.encode(nvl(req.getParameter("mail")), ENC)
				+ "&MESSAGE=" + URLEncoder.encode(nvl(req.getParameter("content")), ENC)
				+ "&submit=" + URLEncoder.encode("書き込む", ENC);
		HtmlBean bean = new HtmlBean();
		bean.setReferer("http://" + server + "/test/read.cgi/" + bbs + "/" + key + "/");
		byte[] result = bean.postObject("http://" + server + "/test/bbs.cgi", form.getBytes(ENC));
		bean.dumpCookie();
		// The reply bytes are decoded as windows-31j before getWriteResult turns the page into
		// text.
		String text = bean.getWriteResult(new String(result, ENC));
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			out.println(text);
		} finally {
			out.close();
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
