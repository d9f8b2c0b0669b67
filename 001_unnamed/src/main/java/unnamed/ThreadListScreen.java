/*
 * Shows one page of a board's thread list from the server and turns key presses and menu commands
 * into paging, searching, sorting, bookmarking and opening threads. fetchPage builds a request URL
 * from boardInfo[1], the keyword and pageIndex and starts a PageLoader with this screen.
 * parseResponse updates pageIndex, pageCount and totalCount from the first row of the reply, and
 * drawThreadList renders threadItems. The screen row of the first item is kept in firstItemRow, so
 * a selected row minus firstItemRow gives the index into threadItems.
 */
package unnamed;

import com.docomostar.net.URLDecoder;
import com.docomostar.net.URLEncoder;

import java.util.Vector;

import w2ch.app.W2Ch;

public final class ThreadListScreen
 extends BaseMenuScreen {
	private String category = null;
	private String[] boardInfo = null;
	private String[][] threadItems = null;
	private int totalCount = 0;
	private int pageCount = 0;
	private String keyword = null;
	private int pageIndex = 0;
	private int firstItemRow = -1;
	private int resNo = -1;
	/**
	 * Twelve labels returned by getMenuLabels.
	 */
	private static String[] menuLabels =
	{
		"1:先頭",
		"2:ﾛｰｶﾙﾙｰﾙ",
		"3:勢ｿｰﾄ",
		"4:日付ｿｰﾄ",
		"5:ﾘﾛｰﾄﾞ",
		"6:範囲指定",
		"7:画面切替",
		"8:ｽﾚ立",
		"9:最後",
		"0:一括受信",
		"*:情報表示",
		"#:"
	};

	/**
	 * Nothing is fetched here; the first request is made by a fetchPage call such as reload.
	 */
	public ThreadListScreen(MenuScreen parent, String category, String[] boardInfo, String keyword, int resNo)
	{
		super(parent);
		this.keyword = keyword;
		this.category = category;
		this.boardInfo = boardInfo;
		this.resNo = resNo;
		setText("\n\n");
		updateSoftLabels();
	}

	public final String buildTitle()
	{
		StringBuffer title = new StringBuffer();
		title = title.append("【スレ一覧】").append(boardInfo[0]);
		return title.toString();
	}

	/**
	 * With refresh the board URL goes in as url= together with a sort code; otherwise
	 * boardInfo[1] goes in as key= and no sort is sent. A null keyword is stored back as "".
	 */
	public final void fetchPage(boolean refresh, String sort)
	{
		String boardUrl = null;
		if(refresh && boardInfo != null)
		{
			boardUrl = boardInfo[1];
		}
		if(keyword == null)
		{
			keyword = "";
		}
		String url = null;
		if(boardUrl != null)
		{
			if(sort == null)
			{
				sort = "";
			}
			url = new StringBuffer().append(W2Ch.getServerUrl()).append("thread").append("?url=").append(URLEncoder.encode(boardInfo[1])).append("&p=").append(pageIndex).append("&kw=").append(URLEncoder.encode(keyword)).append("&s=").append(sort).toString();
		}
		else
		{
			url = new StringBuffer().append(W2Ch.getServerUrl()).append("thread").append("?key=").append(URLEncoder.encode(boardInfo[1])).append("&p=").append(pageIndex).append("&kw=").append(URLEncoder.encode(keyword)).toString();
		}
		// Any exception while creating or starting the loader is passed to showError.
		try
		{
			PageLoader loader = null;
			loader = new PageLoader(this, this, url, null);
			loader.start();
		}
		catch(Exception ex)
		{
			showError(ex);
		}
	}

	public final void drawThreadList(String title, String[] bbs, String keyword)
	{
		setBackground(Colors.getColor(2));
		int row = 0;
		StringBuffer text = new StringBuffer();
		ListRenderer.appendHeader(new StringBuffer().append("【").append(title).append("】").append("【").append(bbs[0]).append("】").append("(").append(totalCount).append(")").toString(), text);
		text.append("検索ｷｰﾜｰﾄﾞ:");
		row++;
		ListRenderer.appendField(0, "検索ｷｰﾜｰﾄﾞ", -1, 2, keyword, text);
		text.append('\n');
		row++;
		ListRenderer.appendLabel(1, " 板ﾌﾞｯｸﾏｰｸ ", text);
		// On any page but the first, an up row sits before the items, so firstItemRow is 3 there
		// and 2 on page 0.
		if(pageIndex != 0)
		{
			text.append('\n');
			row++;
			ListRenderer.appendLabel(2, "↑", text);
		}
		firstItemRow = row;
		text.append("\n");
		// Pages hold 20 items, so the numbers shown are absolute: on page 2 the first item is
		// labelled 41.
		int start = pageIndex * 20;
		int i = 0;
		for(; i < threadItems.length; i++)
		{
			String[] item = threadItems[i];
			text.append(new StringBuffer().append(Integer.toString(start + 1)).append(":").toString());
			ListRenderer.appendRow(row++, item[0], text);
			text.append(' ');
			text.append(item[2]);
			text.append(' ');
			text.append(item[3]);
			text.append('\n');
			start++;
		}
		// The down row is only added when a later page exists.
		if(pageIndex < pageCount - 1)
		{
			ListRenderer.appendLabel(row, "↓", text);
		}
		setText(text.toString());
	}

	/**
	 * The first table row carries the paging numbers and is dropped from the items; each item is
	 * [title, dat name, field, field], and only the first two are URL-decoded.
	 */
	public final String[][] parseResponse(byte[] bytes)
	{
		bytes = Cursor.extract(bytes, "thread");
		String[][] list = null;
		list = TableParser.parseTable(bytes);
		// first row holds page index, page count and total count
		pageIndex = Integer.parseInt(list[0][0]);
		pageCount = Integer.parseInt(list[0][1]);
		totalCount = Integer.parseInt(list[0][2]);
		// The item count is one less than the table's row count: a table of 21 rows gives 20
		// items.
		String[][] items = new String[list.length - 1][];
		for(int i = 0; i < items.length; i++)
		{
			items[i] = new String[4];
			items[i][0] = URLDecoder.decode(list[i + 1][0]);
			items[i][1] = URLDecoder.decode(list[i + 1][1]);
			items[i][2] = list[i + 1][2];
			items[i][3] = list[i + 1][3];
		}
		return items;
	}

	protected final void search(int cmd, String query)
	{
		keyword = query;
		pageIndex = 0;
		fetchPage(false, null);
	}

	protected final void onKey(int id, String text)
	{
		// Row 1 is the board bookmark label; the up and down rows are recognised by their text,
		// and any other row is taken as an item.
		int selected = getList().getSelectedIndex();
		if(selected < 0)
		{
			return;
		}
		else if(selected == 1)
		{
			W2Ch.showBusy("ﾌﾞｯｸﾏｰｸ追加中");
			BoardItem entry = new BoardItem();
			entry.title = boardInfo[0];
			entry.url = boardInfo[1];
			entry.category = boardInfo[2];
			entry.keyword = keyword;
			// The new bookmark stores the board's title, URL and category with the current
			// keyword.
			getApp().getBoardBookmarks().addItem(entry);
			goBack();
			redraw();
		}
		else if("↑".equals(text))
		{
			// Both page moves are clamped to the range 0 to pageCount - 1 before the page is
			// requested again.
			pageIndex--;
			if(pageIndex < 0)
			{
				pageIndex = 0;
			}
			fetchPage(false, null);
		}
		else if("↓".equals(text))
		{
			pageIndex++;
			if(pageIndex >= pageCount)
			{
				pageIndex = pageCount - 1;
			}
			fetchPage(false, null);
		}
		else
		{
			int row = selected - firstItemRow;
			openThread(threadItems[row], false);
		}
	}

	private void openThread(String[] info, boolean chooseRange)
	{
		getList().clear();
		int MAX = 1001;
		BoardEntry entry = buildRecord(info);
		System.out.println(new StringBuffer().append("resno=").append(resNo).toString());
		// Sets currentIndex relative to the entry's startNumber; for the viewer path this is
		// overwritten below with resNo - 1 once startNumber is forced to 1.
		if(resNo > 0)
		{
			entry.currentIndex = resNo - entry.startNumber;
		}
		if(chooseRange)
		{
			EntryInfoScreen screen = null;
			screen = new EntryInfoScreen(this, entry);
			W2Ch.switchScreen(screen);
		}
		else
		{
			// The viewer path loads from response 1 with a 1001-response limit; with resNo -1 the
			// currentIndex becomes -2.
			entry.startNumber = 1;
			entry.fetchCount = 1001;
			entry.currentIndex = resNo - 1;
			ThreadViewer viewer = null;
			viewer = new ThreadViewer(this);
			W2Ch.switchScreen(viewer);
			viewer.startLoad(entry, MAX, false, false);
		}
	}

	private BoardEntry buildRecord(String[] item)
	{
		// The dat URL is the board URL with "dat/" and the item's second field appended, so "B/"
		// and "N" give "B/dat/N".
		String datUrl = new StringBuffer().append(boardInfo[1]).append("dat/").append(item[1]).toString();
		BoardEntry entry = new BoardEntry();
		entry.boardName = boardInfo[0];
		((Item)entry).title = item[0];
		((Item)entry).url = datUrl;
		entry.fetchCount = 1001;
		return entry;
	}

	public final void reload()
	{
		pageIndex = 0;
		fetchPage(true, null);
	}

	/**
	 * Returns the shared static array, not a copy.
	 */
	protected final String[] getMenuLabels()
	{
		return menuLabels;
	}

	/**
	 * Each item on the page is looked up in the thread store by dat URL alone; only those not
	 * found are requested, and their indexes go into missingIndexes.
	 */
	private void fetchMissingDats()
	{
		W2Ch app = W2Ch.getInstance();
		BoardKey store = app.getThreadStore();
		Vector urls = new Vector();
		missingIndexes = new Vector();
		for(int i = 0; i < threadItems.length; i++)
		{
			String datUrl = new StringBuffer().append(boardInfo[1]).append("dat/").append(threadItems[i][1]).toString();
			Item key = new BoardEntry();
			key.url = datUrl;
			BoardEntry entry = (BoardEntry)store.findItem(key);
			if(entry == null)
			{
				urls.addElement(buildDatUrl(datUrl, 1, 1001, 1001, 0, null));
				missingIndexes.addElement(new Integer(i));
			}
		}
		// No fetcher is started when every thread on the page is already stored.
		if(urls.size() > 0)
		{
			DatFetcher loader = null;
			loader = new DatFetcher(this, this, urls, null);
			loader.setQuiet(false);
			loader.start();
		}
	}

	protected final void onCommand(int type, int key)
	{
		// The base class handles the command first; only type 0 commands are handled here.
		super.onCommand(type, key);
		if(type != 0)
		{
			return;
		}
		else if(key == 2)
		{
			openUrl(new StringBuffer().append(boardInfo[1]).append("head.txt").toString());
		}
		else if(key == 3)
		{
			// Both sort commands restart from page 0 and send the board URL with sort code "S" or
			// "D".
			pageIndex = 0;
			fetchPage(true, "S");
		}
		else if(key == 4)
		{
			pageIndex = 0;
			fetchPage(true, "D");
		}
		else if(key == 6)
		{
			int selected = getList().getSelectedIndex();
			if(selected >= 0)
			{
				int row = selected - firstItemRow;
				// Only rows 0 to 19 after firstItemRow open the range screen, so the header rows
				// and the down row are ignored.
				if(row >= 0 && row < 20)
				{
					openThread(threadItems[row], true);
				}
			}
		}
		else if(key == 8)
		{
			String url = boardInfo[1];
			host = null;
			boardPath = null;
			int schemeEnd = url.indexOf("//");
			if(schemeEnd >= 0)
			{
				int hostEnd = url.indexOf('/', schemeEnd + 2);
				if(hostEnd >= 0)
				{
					host = url.substring(schemeEnd + 2, hostEnd);
					int pathEnd = url.indexOf('/', hostEnd + 1);
					if(pathEnd >= 0)
					{
						boardPath = url.substring(hostEnd + 1, pathEnd);
					}
				}
			}
			url = new StringBuffer().append(W2Ch.getServerUrl()).append("tbuild.jsp").append("?s=").append(URLEncoder.encode(host)).append("&b=").append(boardPath).append("&top=1").toString();
			url = new StringBuffer().append(url).append("&jam=").append(W2Ch.getJamToken()).toString();
			W2Ch.getInstance();
			W2Ch.openBrowser(url, false);
		}
		else if(key == 0)
		{
			fetchMissingDats();
		}
	}

	/**
	 * Set only by the host and board path parsing in onCommand.
	 */
	private String host = null;
	private String boardPath = null;
	/**
	 * Indexes into threadItems of the threads requested by fetchMissingDats.
	 */
	private Vector missingIndexes = null;

}
