/*
 * Answers requests for the next blocks of a large response by calling the shared block sender with
 * null data. The bytes must therefore already be in the session from an earlier response.
 */
package ralvato;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 128KB を超えるレスポンスの続きのブロックを返すサーブレットです。<br>
 * ブロック番号は blk パラメタで受け取り、セッションに記憶したバイト配列から送ります。
 */
public class LobjServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		sendLargeObject(req, res, null);
	}
}
