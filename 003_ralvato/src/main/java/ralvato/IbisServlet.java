/*
 * Logs the url, id and jam parameters and echoes the url back as windows-31j text.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ibisBrowser へ渡す URL を受け付けるサーブレットです。<br>
 * url、id (UTN)、jam を記録し、受け付けた URL を返します。クライアントは応答をログに出すだけです。
 */
public class IbisServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(IbisServlet.class);

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// This must come before the first getParameter call, because parameters are decoded with
		// the encoding in effect when they are first read.
		req.setCharacterEncoding("windows-31j");
		String url = req.getParameter("url");
		log.info("ibis id=" + req.getParameter("id") + " jam=" + req.getParameter("jam") + " url=" + url);
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			out.print(url);
		} finally {
			out.close();
		}
	}
}
