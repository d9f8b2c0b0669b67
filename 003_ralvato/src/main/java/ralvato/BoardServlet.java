/*
 * Builds the board list: it sets the isowner header to whether the given utn belongs to the owner,
 * turns each board from BoardBean into one name,URL,category line, and hands the whole text to
 * sendZip under the entry name board.
 */
package ralvato;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 板リストを返すサーブレットです。<br>
 * bbsmenu.html の板を「板名,URL,カテゴリ」の CSV にして、ZIP のエントリ board に入れて返します。
 * レスポンスヘッダ isowner には、utn がサーバオーナーのものかどうかを返します。
 */
public class BoardServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(BoardServlet.class);

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String utn = req.getParameter("utn");
		// A missing utn counts as not the owner, and isOwner is not called.
		boolean owner = utn != null && isOwner(utn);
		log.info("utn=" + utn + " isowner=" + owner);
		res.setHeader("isowner", Boolean.toString(owner));
		List<BoardBean.Board> list = new BoardBean().getBoardList();
		StringBuilder sb = new StringBuilder();
		for (BoardBean.Board b : list) {
			sb.append(b.getBoard()).append(',').append(b.getUrl()).append(',').append(b.getCategory()).append('\n');
		}
		sendZip(req, res, "board", sb.toString());
	}
}
