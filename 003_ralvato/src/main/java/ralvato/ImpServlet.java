/*
 * Reads a URL from the POST body and checks it with checkRejectURL. It then fetches the URL
 * through BaseBean.getObject and returns the fetched bytes unchanged as windows-31j text.
 */
package ralvato;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * インポートするテキストを取得するサーブレットです。<br>
 * POST の本文の URL (エクスポートで返した exp?id=... など) を取得し、その内容をそのまま返します。
 */
public class ImpServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ImpServlet.class);

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// trim removes the spaces or newline a client may send around the URL, so they do not
		// become part of it.
		String url = new String(BaseBean.readAll(req.getInputStream()), "windows-31j").trim();
		log.info("import url=" + url);
		if (!checkRejectURL(res, url)) {
			return;
		}
		byte[] text = new BaseBean().getObject(url, false);
		res.setContentType("text/plain;charset=windows-31j");
		OutputStream os = res.getOutputStream();
		try {
			os.write(text);
		} finally {
			os.close();
		}
	}
}
