/*
 * Chooses a MediaBean action from mode and then returns the directory's status as CSV. Mode g
 * instead returns one segment through the large-response block sender. An unknown or missing mode
 * only reports status.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 動画を携帯電話向けに変換するサーブレットです。<p>
 * utn パラメタの UTN のディレクトリで、url パラメタの動画を mode パラメタに従って扱います。
 * r:取得を始める、d:変換を始める (fs,fr,br,abr,s,v,qscale)、c:中止して消す、s:状態のみ。
 * これらは状態 ({@link MediaBean#getStatus(String)}) を CSV で返します。
 * g は idx パラメタの分割ファイルを返します。
 */
public class MediaServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// クライアントはパラメタを windows-31j で URL エンコードする
		req.setCharacterEncoding("windows-31j");
		// This Jetty attribute sets how query-string parameters are decoded; setCharacterEncoding
		// covers the request body.
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "windows-31j");
		String url = req.getParameter("url");
		String mode = req.getParameter("mode");
		MediaBean bean = new MediaBean(getServletContext().getRealPath("/"), req.getParameter("utn"));
		if ("g".equals(mode)) {
			// idx is required for g; a missing or non-numeric value throws NumberFormatException.
			byte[] data = bean.getSegment(Integer.parseInt(req.getParameter("idx")));
			res.setContentType("video/3gpp");
			sendLargeObject(req, res, data);
			return;
		}
		if ("r".equals(mode)) {
			bean.refresh(url);
		} else if ("d".equals(mode)) {
			// The order must match MediaBean's settings, which are copied after the total and URL;
			// absent parameters become null cells.
			String[] names = {"fs", "fr", "br", "abr", "s", "v", "qscale"};
			String[] setting = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				setting[i] = req.getParameter(names[i]);
			}
			bean.convert(url, setting);
		} else if ("c".equals(mode)) {
			bean.cancel();
		}
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter out = res.getWriter();
		try {
			out.print(MediaBean.toCsv(bean.getStatus(url)));
		} finally {
			out.close();
		}
	}
}
