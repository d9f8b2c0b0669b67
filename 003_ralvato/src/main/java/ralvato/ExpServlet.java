/*
 * Keeps exported text. A POST writes its body to a file in the exp directory, named by a base-36
 * id made from the current time, and answers with this servlet's URL plus ?id=. Any other method
 * sends the named file back unchanged.
 */
package ralvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * エクスポートしたテキストを預かるサーブレットです。<br>
 * POST の本文をそのまま保存し、それを返す URL (exp?id=...) を返します。
 * クライアントはこの URL をインポート (imp) に渡します。
 */
public class ExpServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ExpServlet.class);

	/** 保存先のディレクトリ (dat-cache の下の exp) */
	private File getExpDir() {
		String path = BaseBean.getDatCache() == null ? getServletContext().getRealPath("/") + "dat/" : BaseBean.getDatCache();
		File dir = new File(path, "exp");
		// This runs on every call, so the directory exists for both the write and the read.
		dir.mkdirs();
		return dir;
	}

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		res.setContentType("text/plain;charset=windows-31j");
		if ("POST".equals(req.getMethod())) {
			byte[] text = BaseBean.readAll(req.getInputStream());
			String id = Long.toString(System.currentTimeMillis(), 36);
			FileOutputStream fos = new FileOutputStream(new File(getExpDir(), id + ".txt"));
			try {
				fos.write(text);
			} finally {
				fos.close();
			}
			// Anything from a semicolon on is cut from the request URL before the id is appended.
			String url = req.getRequestURL().toString().replaceFirst(";.*", "") + "?id=" + id;
			log.info("export " + text.length + " bytes: " + url);
			PrintWriter out = res.getWriter();
			try {
				out.print(url);
			} finally {
				out.close();
			}
		} else {
			String id = req.getParameter("id");
			File f = new File(getExpDir(), id + ".txt");
			// Only lowercase letters and digits are accepted, the same characters a base-36 id
			// uses; anything else, or a missing file, gets 404.
			if (id == null || !id.matches("[0-9a-z]+") || !f.isFile()) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			OutputStream os = res.getOutputStream();
			try {
				os.write(BaseBean.readAll(new FileInputStream(f)));
			} finally {
				os.close();
			}
		}
	}
}
