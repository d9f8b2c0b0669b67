package ralvato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 板リストを表します。<br>
 * bbsmenu.html の情報を使って、板リストを作成します。
 *
 */
public class BoardBean extends BaseBean {
	
	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(BoardBean.class);
	
	private List<Board> menu = null;
	
	private static final String CATE_START_TAG = "<B>";
	private static final String CATE_FINISH_TAG = "</B>";

	public static class Board implements Serializable {
		
		private static final long serialVersionUID = 4365562582029620541L;
		
		private String category = null;
		private String board = null;
		private String url = null;
		
		public String getBoard() {
			return board;
		}
		public void setBoard(String board) {
			this.board = board;
		}
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * bbsmenu.html の情報を使って、板リストを作成します。<br>
	 * bbsmenu はキャッシュを参照し、なければ取得します。<br>
	 * bbsmenu.html の情報を使って parse します。
	 * 
	 * @throws Exception 処理エラー
	 */
	public BoardBean() throws Exception {
		// The menu bytes are decoded as MS932, the Windows form of Shift_JIS.
		byte[] bmenu = getObject(BaseBean.getBbsMenu(), false);
		log.debug("bbsmenu size=" + bmenu.length);
		menu = parse(new String(bmenu, "MS932"));
		log.debug("menu.size()=" + menu.size());
	}

	/**
	 * bbsmenu.html の各カテゴリ内の板をパースします。
	 */
	public void parseBoard(List<Board> list, String catename, String menutext) {
		int idx = 0;
		for (;;) {
			idx = menutext.indexOf("<A HREF=", idx);
			if (idx < 0) {
				return;
			}
			// </A> が出てこない板がある
			String name = null;
			String url = null;

			// The URL ends at " TARGET=" if present, otherwise at the first '>'. The text after
			// "<A HREF=" is taken as is, quotes included.
			int idx1 = menutext.indexOf(" TARGET=", idx + "<A HREF=".length());
			if (idx1 < 0) {
				idx1 = menutext.indexOf('>', idx + "<A HREF=".length());
			}
			if (idx1 < 0) {
				return;
			}
			url = menutext.substring(idx + "<A HREF=".length(), idx1);

			idx = menutext.indexOf(">", idx1) + 1;
			idx1 = menutext.indexOf("</A>", idx);
			// A link with no closing </A> before the next link is skipped, and parsing goes on at
			// that next link; with no next link either, parsing of the category ends.
			int next = menutext.indexOf("<A HREF=", idx);
			if (next >= 0 && (idx1 < 0 || next < idx1)) {
				idx = next;
				continue;
			}
			if (idx1 < 0) {
				break;
			}
			name = menutext.substring(idx, idx1);
			idx = idx1 + "</A>".length();
			
			Board b = new Board();
			b.setCategory(catename);
			// Commas in board names become full-width commas so that the names do not break CSV
			// output.
			b.setBoard(name.replaceAll(",", "，")); // カンマを置換
			b.setUrl(url);
			list.add(b);
		}
	}
	
	/**
	 * bbsmenu.html の一つのカテゴリー部分をパースして、カテゴリ内の板をパースします。
	 * 
	 * @param list 板リスト
	 * @param menutext bbsmenu.html のテキスト
	 * @param idx カテゴリ開始タグの位置
	 * 
	 * @return 次のカテゴリの先頭位置
	 */
	public int parseCategory(List<Board> list, String menutext, int idx) {
		// Precondition: idx points at a "<B>" with a "</B>" after it; otherwise substring throws.
		int i = menutext.indexOf(CATE_FINISH_TAG, idx);
		String catename = menutext.substring(idx + CATE_START_TAG.length(), i);
		// 次のカテゴリ開始まで
		int lastidx = menutext.indexOf(CATE_START_TAG, i + CATE_FINISH_TAG.length());
		if (lastidx < 0) {
			lastidx = menutext.length();
		}
		log.debug("text=" + menutext.substring(i + CATE_FINISH_TAG.length(), lastidx));
		parseBoard(list, catename, menutext.substring(i + CATE_FINISH_TAG.length(), lastidx));
		return lastidx;
	}
	
	/**
	 * bbsmenu.html のカテゴリをパースして、カテゴリの板をパースします。
	 * 
	 * @param menutext bbsmenu.html のテキスト
	 * @return 板リスト
	 */
	public List<Board> parse(String menutext) {
		List<Board> ret = new ArrayList<Board>();
		for (int idx = 0; idx < menutext.length();) {
			// <B>カテゴリ
			idx = menutext.indexOf(CATE_START_TAG, idx);
			if (idx < 0) {
				break;
			}
			idx = parseCategory(ret, menutext, idx);
		}
		return ret;
	}
	
	/**
	 * 板リストを返します。
	 * 
	 * @return 板リスト
	 */
	public List<Board> getBoardList() {
		// A new list is returned so callers can change it without changing menu; the Board objects
		// themselves are shared.
		ArrayList<Board> ret = new ArrayList<Board>();
		for (int i = 0; i < menu.size(); i++) {
			Board b = menu.get(i);
			ret.add(b);
		}
		return ret;
	}
}
