package unnamed;

import com.docomostar.net.URLEncoder;

import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import w2ch.app.W2Ch;

public final class ThreadViewer extends BaseMenuScreen {
	private BoardEntry thread;
	private String[] lines;
	private String[][] splitCache;
	private byte[] rawData;
	private int mode;
	private String pendingUrl;
	private Vector[] filters;
	private boolean hasAgeFilter;
	private int pendingAction;

	private Stack history;
	private Hashtable idCounts;
	private String folderName;
	private boolean horizontalScroll;
	private static boolean useBuiltinPaging = true;
	private boolean[] hidden;
	private boolean saved;
	private int[] replyCount;
	private int[][] replyIndex;

	private String[] linkMenu;

	private String boardHost;
	private String boardDir;
	private String threadKey;
	private String[] replyMenu;
	private static final String[] saveMenu;
	private static final String[] menuItems;
	private static final String[] extraMenu;
	private int scrollIndex;

	public ThreadViewer(final MenuScreen menuscreen) {
		super(menuscreen);
		this.thread = null;
		this.lines = null;
		this.splitCache = null;
		this.rawData = null;
		this.mode = 0;
		this.pendingUrl = null;
		this.filters = new Vector[4];
		this.hasAgeFilter = false;
		this.pendingAction = -1;
		this.history = new Stack();
		this.idCounts = null;
		this.folderName = null;
		this.horizontalScroll = false;
		this.hidden = null;
		this.saved = false;
		this.replyCount = null;
		this.replyIndex = null;
		this.linkMenu = new String[] { "1:W2CH内蔵ﾌﾞﾗｳｻﾞ",
				"2:i-modeﾌﾞﾗｳｻﾞ", "3:i-modeﾌﾞﾗｳｻﾞ(戻る)", "4:2ch互換BBS",
				"#:ibisBrowserで表示" };
		this.boardHost = null;
		this.boardDir = null;
		this.threadKey = null;
		this.replyMenu = new String[] { "1:返事を書く", "2:新規に書く",
				"3:返事を書く(お久)", "4:新規に書く(お久)", "#:ibisBrowserで書く",
				"*:p2で書く" };
		this.scrollIndex = 0;
		this.folderName = this.getApp().getStoreName();
	}

	public ThreadViewer(final MenuScreen menuscreen,
			final BoardEntry boardentry, final String[] lines, final byte[] array) {
		super(menuscreen);
		this.thread = null;
		this.lines = null;
		this.splitCache = null;
		this.rawData = null;
		this.mode = 0;
		this.pendingUrl = null;
		this.filters = new Vector[4];
		this.hasAgeFilter = false;
		this.pendingAction = -1;
		this.history = new Stack();
		this.idCounts = null;
		this.folderName = null;
		this.horizontalScroll = false;
		this.hidden = null;
		this.saved = false;
		this.replyCount = null;
		this.replyIndex = null;
		this.linkMenu = new String[] { "1:W2CH内蔵ﾌﾞﾗｳｻﾞ",
				"2:i-modeﾌﾞﾗｳｻﾞ", "3:i-modeﾌﾞﾗｳｻﾞ(戻る)", "4:2ch互換BBS",
				"#:ibisBrowserで表示" };
		this.boardHost = null;
		this.boardDir = null;
		this.threadKey = null;
		this.replyMenu = new String[] { "1:返事を書く", "2:新規に書く",
				"3:返事を書く(お久)", "4:新規に書く(お久)", "#:ibisBrowserで書く",
				"*:p2で書く" };
		this.scrollIndex = 0;
		this.folderName = this.getApp().getStoreName();
		this.loadThread(boardentry, lines, array);
	}

	public static ThreadViewer findViewer(final BoardEntry boardEntry) {
		final ThreadViewer found = null;
		final Vector screens = getScreens();
		for (int i = 0; i < screens.size(); ++i) {
			final BaseMenuScreen screen = (BaseMenuScreen) screens.elementAt(i);
			if (screen instanceof ThreadViewer) {
				final ThreadViewer viewer = (ThreadViewer) screen;
				if (boardEntry.url.equals(viewer.thread.url)) {
					return viewer;
				}
			}
		}
		return found;
	}

	public final BoardEntry getThread() {
		return this.thread;
	}

	private void setDisplayStart(final int start) {
		final int last = start + this.lines.length - 1;
		final int current = this.thread.startNumber + this.thread.position;
		if (start <= current && current <= last) {
			this.thread.position = current - start;
		} else {
			this.thread.position = 0;
		}
		this.thread.startNumber = start;
	}

	private void loadThread(final BoardEntry boardentry, final String[] array, final byte[] array2) {
		W2Ch.showProgress("解析中...");
		try {
			this.getStorage().setWrap(true);
			(this.thread = new BoardEntry()).copyFrom(boardentry);
			this.lines = array;
			this.splitCache = null;
			this.rawData = array2;
			this.setDisplayStart(W2Ch.parseStartNumber(this.lines));
			this.reparseCaches();
			this.parseFilters();
			this.updateSoftLabels();
			if (this.thread.position < 0 || this.thread.position >= array.length) {
				this.thread.position = 0;
			}
			final LineBuilder stringbuffer = new LineBuilder(32768);
			for (int i = 0; i < this.lines.length; ++i) {
				stringbuffer.length = 0;
				final String a = this.lines[i];
				final int n = this.thread.startNumber + i;
				final String id = extractId(a);
				Integer n2 = null;
				if (id != null) {
					n2 = (Integer) this.idCounts.get(id);
				}
				final int index = a.indexOf("戻");
				int n5;
				if (index >= 0) {
					stringbuffer.append(a.substring(0, index));
					stringbuffer.append("(戻)");
					n5 = index + 1;
				} else {
					n5 = 0;
				}
				final int index2 = a.indexOf('/');
				if (index2 >= 0) {
					stringbuffer.append(a.substring(n5, index2 + 1));
					int lastNumber = this.thread.lastNumber;
					if (lastNumber <= 0) {
						lastNumber = this.thread.startNumber + this.lines.length - 1;
					}
					stringbuffer.append(Integer.toString(lastNumber));
					stringbuffer.append(a.substring(index2 + 1));
					if (n - 1 < this.replyCount.length) {
						final int n6 = this.replyCount[n - 1];
						if (n6 > 0) {
							final int index3 = stringbuffer.toString().indexOf(':');
							if (index3 >= 0) {
								new LineSplitter();
								final String[] parts = LineSplitter.split(a);
								final StringBuffer sb = new StringBuffer();
								ListRenderer.formatCount(parts.length, "(" + n6 + ")", sb);
								stringbuffer.insert(index3, sb.toString());
							}
						}
					}
					if (n2 != null && n2 > 1) {
						final String string = stringbuffer.toString();
						final int index4 = string.indexOf("ID:");
						if (index4 >= 0) {
							final int index5 = string.indexOf(2, index4 + 1);
							if (index5 >= 0) {
								stringbuffer.insert(index5 + 1, "(" + (int) n2 + ")");
							}
						}
					}
				}
				stringbuffer.append("\n");
				// a leading BEL marks a res shown in AA style
				if (stringbuffer.chars[0] == '\u0007') {
					stringbuffer.append('\u0007');
				}
				if ("0".equals(Colors.getAaSetting())) {
					if (stringbuffer.chars[0] == '\u0007') {
						this.lines[i] = stringbuffer.toString().substring(1);
					} else {
						this.lines[i] = stringbuffer.toString();
					}
				} else {
					this.lines[i] = stringbuffer.toString();
				}
			}
			this.computeHidden();
			if (useBuiltinPaging) {
				final long time = new Date().getTime();
				this.setContents(this.lines, this.hidden);
				final long time2 = new Date().getTime();
				System.out.println(new StringBuffer().append("setContentsText:").append(time2 - time).toString());
			}
			this.selectIndex(this.thread.position);
		} finally {
			W2Ch.hideProgress();
		}
	}

	private int findVisibleAfter(final int n) {
		int n2 = -1;
		for (int i = n; i < this.hidden.length; ++i) {
			if (!this.hidden[i]) {
				n2 = i;
				break;
			}
		}
		return n2;
	}

	private int findVisibleBefore(final int n) {
		int n2 = -1;
		for (int i = n; i >= 0; --i) {
			if (!this.hidden[i]) {
				n2 = i;
				break;
			}
		}
		return n2;
	}

	protected final void selectIndex(final int cursorIdx) {
		if (useBuiltinPaging) {
			super.selectIndex(cursorIdx);
			return;
		}
		int n = cursorIdx;
		if (this.hidden[n]) {
			n = this.findVisibleAfter(cursorIdx);
			if (n < 0) {
				n = this.findVisibleBefore(cursorIdx);
			}
		}
		if (n >= 0) {
			final boolean[] array = new boolean[this.hidden.length];
			for (int i = 0; i < array.length; ++i) {
				array[i] = true;
			}
			array[n] = false;
			this.getStorage().setTopLine(0);
			this.getStorage().setCursorLine(0);
			this.setContents(this.lines, array);
		}
	}

	private static String extractId(final String s) {
		String substring = null;
		final int index = s.indexOf("ID:");
		if (index >= 0) {
			int n;
			for (n = index; n < s.length() && s.charAt(n) >= ' '; ++n) {
			}
			substring = s.substring(index + 3, n);
		}
		return substring;
	}

	private void addReply(final int n, final int n2) {
		if (n < 1 || n > this.replyCount.length) {
			return;
		}
		if (this.replyIndex[n - 1] == null) {
			this.replyIndex[n - 1] = new int[16];
		}
		if (this.replyCount[n - 1] >= this.replyIndex[n - 1].length) {
			final int[] replyIndexFragment = this.replyIndex[n - 1];
			this.replyIndex[n - 1] = new int[replyIndexFragment.length + 16];
			System.arraycopy(replyIndexFragment, 0, this.replyIndex[n - 1], 0, replyIndexFragment.length);
		}
		this.replyIndex[n - 1][this.replyCount[n - 1]] = n2;
		final int[] replyCount = this.replyCount;
		final int n3 = n - 1;
		++replyCount[n3];
	}

	private void reparseCaches() {
		final long time = new Date().getTime();
		new LineSplitter();
		this.replyCount = new int[1001];
		this.replyIndex = new int[1001][];
		for (int i = 0; i < this.replyCount.length; ++i) {
			this.replyCount[i] = 0;
			this.replyIndex[i] = null;
		}
		this.idCounts = new Hashtable();
		for (int j = 0; j < this.lines.length; ++j) {
			final String[] a = LineSplitter.split(this.lines[j]);
			for (int k = 0; k < a.length; ++k) {
				if (a[k].indexOf(">>") == 0) {
					try {
						final int index = a[k].indexOf('-');
						if (index > 2) {
							if (index < a[k].length() - 1) {
								final int int1 = Integer.parseInt(a[k].substring(2, index));
								final int int2 = Integer.parseInt(a[k].substring(index + 1));
								final int last = Math.min(int2, Math.min(this.thread.startNumber + j - 1, this.replyCount.length));
								for (int l = Math.max(int1, 1); l <= last; ++l) {
									this.addReply(l, j);
								}
							} else {
								final int int3 = Integer.parseInt(a[k].substring(2, index));
								if (int3 < this.thread.startNumber + j) {
									this.addReply(int3, j);
								}
							}
						} else {
							final int int4 = Integer.parseInt(a[k].substring(2));
							if (int4 < this.thread.startNumber + j) {
								this.addReply(int4, j);
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			final String id = extractId(this.lines[j]);
			if (id != null && id.length() > 0 && id.indexOf("???") < 0) {
				final Integer n = (Integer) this.idCounts.get(id);
				if (n == null) {
					this.idCounts.put(id, new Integer(1));
				} else {
					this.idCounts.put(id, new Integer((int) n + 1));
				}
			}
		}
		final long time2 = new Date().getTime();
		System.out.println(new StringBuffer().append("countID:").append(time2 - time).toString());
	}

	private String lineAt(final int n) {
		String s = "";
		if (!this.hidden[n]) {
			s = this.lines[n];
		}
		return s;
	}

	private static boolean containsAny(final String s, final Vector vector) {
		boolean b = false;
		for (int i = 0; i < vector.size(); ++i) {
			if (s.indexOf((String) vector.elementAt(i)) >= 0) {
				b = true;
				break;
			}
		}
		return b;
	}

	private static String[] splitFields(final String s) {
		final String[] array = new String[4];
		final int index = s.indexOf(58);
		if (index >= 0) {
			final int index2 = s.indexOf(91);
			if (index2 >= 0) {
				array[0] = s.substring(index + 1, index2);
				final int index3 = s.indexOf(93, index2 + 1);
				if (index3 >= 0) {
					array[1] = s.substring(index2 + 1, index3);
					final int index4 = s.indexOf('\n', index3 + 2);
					if (index4 >= 0) {
						array[2] = s.substring(index3 + 2, index4);
						array[3] = s.substring(index4 + 1);
					}
				}
			}
		}
		return array;
	}

	static void saveThenOpenStatic(final ThreadViewer threadViewer, final boolean b, final String s) {
		threadViewer.saveThenOpen(b, s);
	}

	static String[] setLines(final ThreadViewer threadViewer, final String[] lines) {
		return threadViewer.lines = lines;
	}

	static byte[] setRawData(final ThreadViewer threadViewer, final byte[] rawData) {
		return threadViewer.rawData = rawData;
	}

	static byte[] getRawData(final ThreadViewer threadViewer) {
		return threadViewer.rawData;
	}

	static void applyThreadUpdate(final ThreadViewer threadViewer, final BoardEntry boardEntry, final byte[] array, final String speed, final String offset, final String lastNumber, final boolean b2, final boolean b3) {
		try {
			if (array == null) {
				throw new Exception("スレッドが見つかりません。");
			}
			if (speed != null) {
				boardEntry.speed = speed;
			}
			if (lastNumber != null) {
				boardEntry.lastNumber = Integer.parseInt(lastNumber);
			}
			if (offset != null) {
				boardEntry.byteOffset = Integer.parseInt(offset);
			}
			if (array.length != 0) {
				boardEntry.dataLength = array.length;
			}
			if (threadViewer.thread == null) {
				threadViewer.loadThread(boardEntry, threadViewer.lines, threadViewer.rawData);
				threadViewer.paint(threadViewer.getGraphics());
				return;
			}
			threadViewer.lines = threadViewer.lines;
			threadViewer.splitCache = null;
			if (threadViewer.lines != null && threadViewer.lines.length > 0) {
				threadViewer.setDisplayStart(W2Ch.parseStartNumber(threadViewer.lines));
			}
			threadViewer.reparseCaches();
			int n2 = threadViewer.getCurrentIndex();
			if (threadViewer.thread.dateMark != null) {
				threadViewer.thread.locate(threadViewer.lines);
				n2 = threadViewer.thread.position;
			}
			if (b3) {
				++n2;
			}
			threadViewer.loadThread(threadViewer.thread, threadViewer.lines, threadViewer.rawData);
			threadViewer.selectIndex(n2);
			threadViewer.display();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// lets a checked exception pass without a throws clause
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static Vector parseWords(final String s) {
		final Vector vector = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			final char char1 = s.charAt(i);
			if (char1 == ' ' || char1 == '　') {
				if (sb.length() != 0) {
					vector.addElement(sb.toString());
					sb = new StringBuffer();
				}
			} else {
				sb.append(char1);
			}
		}
		if (sb.length() != 0) {
			vector.addElement(sb.toString());
		}
		return vector;
	}

	private void parseFilters() {
		final String[] globalWords = this.getApp().getAboneWords();
		final String[] threadWords = this.thread.aboneWords;
		this.filters[0] = parseWords(globalWords[0] + " " + threadWords[0]);
		this.filters[1] = parseWords(globalWords[1] + " " + threadWords[1]);
		this.filters[2] = parseWords(globalWords[2] + " " + threadWords[2]);
		this.filters[3] = parseWords(globalWords[3] + " " + threadWords[3]);
		this.hasAgeFilter = false;
		int i = 0;
		while (i < this.filters[2].size()) {
			final String s = (String) this.filters[2].elementAt(i);
			if ("age".equals(s.toLowerCase())) {
				this.hasAgeFilter = true;
				this.filters[2].removeElement(s);
				break;
			}
			++i;
		}
	}

	private boolean[] computeHidden() {
		this.hidden = new boolean[this.lines.length];
		for (int i = 0; i < this.hidden.length; ++i) {
			this.hidden[i] = false;
		}
		if (this.filters[0].size() != 0 || this.filters[1].size() != 0
				|| this.filters[2].size() != 0
				|| this.filters[3].size() != 0 || this.hasAgeFilter) {
			for (int j = 0; j < this.lines.length; ++j) {
				this.hidden[j] = this.isHidden(j, this.hidden);
			}
		}
		return this.hidden;
	}

	private boolean isHidden(final int n, final boolean[] array) {
		boolean b = false;
		if (n >= 0 && n < this.lines.length) {
			final String[] splitFields = splitFields(this.lines[n]);
			if (!b) {
				b = containsAny(splitFields[0], this.filters[0]);
			}
			if (!b) {
				b = containsAny(splitFields[1], this.filters[2]);
			}
			if (!b) {
				b = containsAny(splitFields[2], this.filters[1]);
			}
			if (!b) {
				b = containsAny(splitFields[3], this.filters[3]);
			}
			if (!b && this.hasAgeFilter) {
				b = splitFields[1].indexOf("sage") != 0;
			}
		}
		if (!b) {
			final String s = this.lines[n];
			new LineSplitter();
			final String[] a = LineSplitter.split(s);
			for (int i = 0; i < a.length; ++i) {
				if (a[i].indexOf(">>") == 0) {
					try {
						// a res that anchors a hidden res is hidden too
						if (array[Integer.parseInt(a[i].substring(2)) - this.thread.startNumber]) {
							return true;
						}
					} catch (Throwable t) {
					}
				}
			}
		}
		return b;
	}

	protected final int getCurrentIndex() {
		if (this.getStorage().getLayout() != null) {
			return super.getCurrentIndex();
		}
		return this.scrollIndex;
	}

	protected final void moveNext(final boolean b) {
		if (useBuiltinPaging) {
			super.moveNext(b);
			return;
		}
		final int n = this.getCurrentIndex() + 1;
		if (n < this.lines.length) {
			final int visibleAfter = this.findVisibleAfter(n);
			if (visibleAfter < 0) {
				if (!b) {
					this.handleLoadMore(b);
				}
			} else {
				this.selectIndex(visibleAfter);
			}
		} else if (!b) {
			this.handleLoadMore(b);
		}
	}

	protected final void handleSelect(final boolean b) {
		if (this.isHandled()) {
			return;
		}
		final int currentIndex = this.getCurrentIndex();
		if (currentIndex < 0) {
			return;
		}
		System.out.println(new StringBuffer().append("residx=").append(currentIndex).toString());
		boolean b2 = false;
		if (this.lines[currentIndex].length() > 0 && this.lines[currentIndex].charAt(0) == '\u0007') {
			b2 = true;
		}
		if (b2) {
			if (this.horizontalScroll) {
				if (!this.getStorage().scrollDown(32)) {
					this.moveNext(b);
				}
			} else {
				this.moveNext(b);
			}
		} else {
			this.moveNext(b);
		}
		this.paint(this.getGraphics());
		if (this.getStorage().getScrollX() == 0) {
			this.horizontalScroll = false;
			this.setRenderer(new ListRenderer(this.getGraphics()));
		}
	}

	protected final void handleNavigate() {
		if (this.isHandled()) {
			return;
		}
		final Cursor listCursor = this.getStorage();
		if (this.horizontalScroll) {
			if (!listCursor.scrollUp(32)) {
				this.movePrevious();
				if (this.getStorage().getScrollX() == 0) {
					this.horizontalScroll = false;
					this.setRenderer(new ListRenderer(this.getGraphics()));
				}
			}
		} else {
			this.movePrevious();
			if (this.getStorage().getScrollX() == 0) {
				this.horizontalScroll = false;
				this.setRenderer(new ListRenderer(this.getGraphics()));
			}
		}
		this.paint(this.getGraphics());
	}

	protected final void movePrevious() {
		if (useBuiltinPaging) {
			super.movePrevious();
			return;
		}
		final int previous = this.findVisibleBefore(this.getCurrentIndex() - 1);
		if (previous >= 0) {
			this.selectIndex(previous);
		}
	}

	protected final void handleScroll(final boolean b) {
		super.handleScroll(b);
		if (this.getStorage().getScrollX() == 0) {
			this.horizontalScroll = false;
			this.setRenderer(new ListRenderer(this.getGraphics()));
		}
	}

	protected final void handlePage(final boolean b) {
		if (useBuiltinPaging) {
			super.handlePage(b);
		} else {
			super.handlePage(true);
		}
		if (this.getStorage().getScrollX() == 0) {
			this.horizontalScroll = false;
			this.setRenderer(new ListRenderer(this.getGraphics()));
		}
	}

	protected final void handleLoadMore(final boolean b) {
		if (b) {
			return;
		}
		try {
			if (!this.isHandled()) {
				this.thread.position = this.getCurrentIndex();
				this.startLoad(this.thread, this.thread.getLoadCount(), true, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Vector findByText(final String s) {
		final Vector vector = new Vector();
		if (s != null && s.length() != 0 && s.indexOf("???") != 0) {
			for (int i = 0; i < this.lines.length; ++i) {
				final String s2 = this.lines[i];
				final int index = s2.indexOf('\n');
				final int index2 = s2.indexOf('\n', index + 1);
				if (index >= 0 && index2 >= 0) {
					final String substring = s2.substring(index, index2);
					if (substring.indexOf(s) >= 0) {
						vector.addElement(this.lineAt(i));
					}
				}
			}
		}
		return vector;
	}

	private Vector collectReferences() {
		final String[] splitCached = this.splitCached(this.getCurrentIndex());
		final Vector vector = new Vector();
		for (int i = 0; i < splitCached.length; ++i) {
			final String s = splitCached[i];
			if (s.indexOf(">>") == 0) {
				vector.addElement(s.substring(2));
			}
		}
		return vector;
	}

	private Vector collectReferenceLines() {
		final Vector vector = new Vector();
		final Vector collectReferences = this.collectReferences();
		final Hashtable hashtable = new Hashtable();
		for (int i = 0; i < collectReferences.size(); ++i) {
			final String s = (String) collectReferences.elementAt(i);
			final int index = s.indexOf('-');
			if (index < 0) {
				int int1 = -1;
				try {
					int1 = Integer.parseInt(s) - this.thread.startNumber;
				} catch (Exception ex) {
				}
				if (int1 < 0 || int1 >= this.lines.length) {
					continue;
				}
				final String string = Integer.toString(int1);
				if (hashtable.get(string) != null) {
					continue;
				}
				hashtable.put(string, "");
				vector.addElement(this.lineAt(int1));
			} else {
				int n = 0;
				int int2 = -1;
				try {
					n = Integer.parseInt(s.substring(0, index)) - this.thread.startNumber;
					int2 = n;
					if (s.substring(index + 1).length() != 0) {
						int2 = Integer.parseInt(s.substring(index + 1)) - this.thread.startNumber;
					}
				} catch (Exception ex) {
				}
				final int last = Math.min(int2, this.lines.length - 1);
				for (int j = Math.max(n, 0); j <= last; ++j) {
					if (j >= 0 && j < this.lines.length) {
						final String string2 = Integer.toString(j);
						if (hashtable.get(string2) == null) {
							hashtable.put(string2, "");
							vector.addElement(this.lineAt(j));
						}
					}
				}
			}
		}
		return vector;
	}

	private String[] splitCached(final int n) {
		if (this.splitCache == null) {
			this.splitCache = new String[this.lines.length][];
		}
		new LineSplitter();
		String[] x;
		if ((x = this.splitCache[n]) == null) {
			x = LineSplitter.split(this.lines[n]);
			this.splitCache[n] = x;
		}
		return x;
	}

	private void collectReplies(final Vector vector, final int n, final Hashtable hashtable) {
		final int n2 = n + this.thread.startNumber - 1;
		for (int i = 0; i < this.replyCount[n2]; ++i) {
			final int replyIndex = this.replyIndex[n2][i];
			final String string = Integer.toString(replyIndex);
			if (hashtable.get(string) == null) {
				hashtable.put(string, "dummy");
				vector.addElement(this.lineAt(replyIndex));
				this.collectReplies(vector, replyIndex, hashtable);
			}
		}
	}

	private Vector collectAllReplies() {
		final Hashtable hashtable = new Hashtable();
		final Vector vector = new Vector();
		this.collectReplies(vector, this.getCurrentIndex(), hashtable);
		return vector;
	}

	private void openList(final Vector vector) {
		final CheckListScreen checkListScreen = new CheckListScreen(this, true);
		W2Ch.setScreen(checkListScreen);
		final String[] array = new String[vector.size()];
		final boolean[] array2 = new boolean[vector.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (String) vector.elementAt(i);
			array2[i] = false;
		}
		checkListScreen.setContents(array, array2);
		checkListScreen.display();
	}

	public final String getTitleLabel() {
		return "【スレ内容】" + this.thread.title;
	}

	public final void reloadCurrent() {
		this.thread.position = this.getCurrentIndex();
		this.startLoad(this.thread, this.thread.getLoadCount(), true, false);
	}

	public final String getCurrentId() {
		String s = "";
		final String[] splitCached = this.splitCached(this.getCurrentIndex());
		for (int i = 0; i < splitCached.length; ++i) {
			final String s2 = splitCached[i];
			if (s2.indexOf("ID:") == 0) {
				s = s2.substring(3);
				break;
			}
		}
		return s;
	}

	public static String parseDateKey(final String s) {
		final String s2 = splitFields(s)[2];
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s2.length(); ++i) {
			final char char1 = s2.charAt(i);
			if (Character.isDigit(char1)) {
				sb.append(char1);
			}
			if (sb.length() >= 14) {
				break;
			}
		}
		return sb.toString();
	}

	public static String threadTitle(final BoardEntry boardEntry) {
		String title = boardEntry.title;
		final int lastIndex = title.lastIndexOf(40);
		if (lastIndex > 0) {
			title = title.substring(0, lastIndex) + "(" + boardEntry.lastNumber + ")";
		}
		return title;
	}

	public final void saveThread() {
		this.thread.position = this.getCurrentIndex();
		this.thread.title = threadTitle(this.thread);
		if (this.thread.dateMark != null) {
			this.thread.dateKey = parseDateKey(this.lines[this.getCurrentIndex()]);
		}
		this.getStore().save(this.folderName, this.thread, this.rawData);
	}

	public final boolean isSaved() {
		return this.saved;
	}

	private BoardKey getStore() {
		final W2Ch w2Ch = W2Ch.getInstance();
		if (this.folderName.equals(w2Ch.getStoreName())) {
			return w2Ch.getDefaultBoardKey();
		}
		final BoardKey store = new BoardKey();
		store.open(this.folderName);
		return store;
	}

	public final void saveAndExit() {
		W2Ch.getInstance();
		W2Ch.showProgress("スレ情報保存中");
		this.saveThread();
		this.getApp().onThreadSaved();
		this.getApp().onSaveFinished();
		this.refresh();
	}

	private void saveThenOpen(final boolean b, final String s) {
		if (b) {
			this.saveAndExit();
		}
		W2Ch.openBrowser(s, false);
		this.refresh();
	}

	private void openUrl(final String s, final boolean b) {
		if (b) {
			final String string = W2Ch.getServerUrl() + "return.jsp?u="
					+ URLEncoder.encode(s) + "&jam=" + W2Ch.getJamParam();
			this.saveAndExit();
			W2Ch.launchBrowser(string);
			this.refresh();
		} else {
			if (W2Ch.openBrowser(s, true)) {
				return;
			}
			if (!b) {
				this.openScreen(new UrlForm(this, s));
			} else {
				this.saveThenOpen(true, s);
			}
		}
	}

	private StringBuffer collectFilteredLines() {
		final int currentIndex = this.getCurrentIndex();
		final Vector a = this.getStorage()
				.getLines(0, currentIndex);
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.size(); ++i) {
			String s = (String) a.elementAt(i);
			if (s.length() > 0 && s.charAt(0) == ' ') {
				s = s.substring(1);
			}
			sb.append(s);
			sb.append('\n');
		}
		return sb;
	}

	public final void gotoAnchor(final String s) {
		try {
			String s2 = s.substring(2);
			final int index = s2.indexOf('-');
			if (index >= 0) {
				s2 = s2.substring(0, index);
			}
			final int n = Integer.parseInt(s2) - this.thread.startNumber;
			if (n >= 0 && n < this.lines.length) {
				this.pushHistory(this.getCurrentIndex());
				this.selectIndex(n);
				this.display();
			}
		} catch (Exception ex) {
		}
	}

	public final void searchId(final String s) {
		this.openList(this.findByText(s.substring(3)));
	}

	private void pushHistory(final int n) {
		if (this.history.size() >= 10) {
			this.history.removeElementAt(0);
		}
		this.history.push(new Integer(n));
	}

	private void openOtherLink(final String s) {
		String[] array = this.getLinkParts(s);
		if (array == null) {
			array = new String[] { "", s, "その他" };
		}
		this.showThreadList(this, array[2], array, "");
	}

	private void parseBoardUrl(final String s) {
		this.boardHost = null;
		this.boardDir = null;
		this.threadKey = null;
		final int index = s.indexOf("//");
		if (index >= 0) {
			final int index2 = s.indexOf('/', index + 2);
			if (index2 >= 0) {
				this.boardHost = s.substring(index + 2, index2);
				final int index3 = s.indexOf("/dat", index2 + 1);
				if (index3 >= 0) {
					this.boardDir = s.substring(index2 + 1, index3);
					final int index4 = s.indexOf('.', index3 + 4);
					if (index4 >= 0) {
						this.threadKey = s.substring(index3 + 5, index4);
					}
				}
			}
		}
	}

	private String buildThreadUrl(final String s) {
		this.parseBoardUrl(s);
		String s2;
		if (this.boardHost.indexOf("machi.to") >= 0) {
			s2 = "http://" + this.boardHost + "/bbs/read.pl?BBS="
					+ this.boardDir + "&KEY=" + this.threadKey + "";
		} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
			s2 = "http://" + this.boardHost + "/bbs/read.cgi/"
					+ this.boardDir + "/" + this.threadKey;
		} else {
			s2 = "http://" + this.boardHost + "/test/read.cgi/"
					+ this.boardDir + "/" + this.threadKey + "/";
		}
		return s2;
	}

	private void openWriteForm(final int n) {
		if (this.isNewerLoaded()) {
			this.abortLoading();
		}
		this.parseBoardUrl(this.thread.url);
		this.saveAndExit();
		this.refresh();
		W2Ch.setScreen(this);
		String b = "";
		ReplyForm replyForm = null;
		if (this.boardHost.indexOf("machi.to") >= 0) {
			b = "http://" + this.boardHost
					+ "/bbs/read.pl?IMODE=TRUE&KEY="
					+ this.threadKey + "&BBS=" + this.boardDir + "&WRITEBOX=TRUE";
		} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
			b = "http://" + this.boardHost + "/bbs/i.cgi/"
					+ this.boardDir + "/" + this.threadKey + "/w";
		} else {
			final String[] login = W2Ch.getLoginInfo();
			if (login == null) {
				String s = "writeo.jsp";
				if (n == 1 || n == 2) {
					s = "write.jsp";
				}
				b = W2Ch.getServerUrl() + s + "?s="
						+ URLEncoder.encode(this.boardHost) + "&b=" + this.boardDir
						+ "&k=" + this.threadKey;
				b += "&jam=" + W2Ch.getJamParam();
				if (n == 1 || n == 3) {
					b = b
							+ "&m="
							+ URLEncoder.encode(">>"
									+ (this.thread.startNumber + this.getCurrentIndex())
									+ "\n\n");
				}
			} else {
				String k = "";
				String m = "";
				if (n == 1 || n == 3) {
					m = Integer.toString(this.thread.startNumber
							+ this.getCurrentIndex());
					k = ">>" + m;
				}
				replyForm = new ReplyForm(this, this.thread.title,
						this.boardHost, this.boardDir, this.threadKey, login[0],
						login[1], k, m);
			}
		}
		if (replyForm == null) {
			W2Ch.openBrowser(b, false);
		} else {
			W2Ch.setScreen(replyForm);
		}
	}

	public final void refreshFilters() {
		W2Ch.getInstance();
		W2Ch.showProgress("解析中...");
		try {
			this.parseFilters();
			final int currentIndex = this.getCurrentIndex();
			this.computeHidden();
			if (useBuiltinPaging) {
				this.setContents(this.lines, this.hidden);
			}
			this.selectIndex(currentIndex);
			this.getStorage().setScrollX(0);
			this.display();
		} finally {
			W2Ch.hideProgress();
		}
	}

	public final void searchText(final String s, final boolean b,
			final boolean b2) {
		this.getApp().addRecentSearchWord(s);
		this.getApp().setSearchForward(b);
		if (!b2) {
			int n = -1;
			final String lowerCase = s.toLowerCase();
			final int currentIndex = this.getCurrentIndex();
			int i;
			if (b) {
				i = currentIndex + 1;
				while (i < this.lines.length) {
					if (this.lines[i].toLowerCase().indexOf(lowerCase) >= 0) {
						n = i;
						break;
					}
					++i;
				}
			} else {
				i = currentIndex - 1;
				while (i >= 0) {
					if (this.lines[i].toLowerCase().indexOf(lowerCase) >= 0) {
						n = i;
						break;
					}
					--i;
				}
			}
			if (n >= 0) {
				this.pushHistory(currentIndex);
				this.selectIndex(n);
				this.display();
			}
		} else {
			this.setSoftLabel(1, "中断");
			final String s2 = s.toLowerCase();
			final Hashtable hashtable = new Hashtable();
			int n2 = 0;
			final Vector vector = new Vector();
			for (int j = 0; j < this.lines.length; ++j) {
				if ((this.getKeypadState() & 0x400000) != 0x0) {
					break;
				}
				final String lowerCase2 = this.lines[j].toLowerCase();
				if (lowerCase2.indexOf(s2) >= 0) {
					final String string = Integer.toString(j);
					if (hashtable.get(string) == null) {
						++n2;
						this.showStatus(new String[] { n2 + "件Hit" });
						vector.addElement(this.lineAt(j));
						this.collectReplies(vector, j, hashtable);
						this.refresh();
					}
				}
			}
			this.updateSoftLabels();
			this.openList(vector);
		}
	}

	public final void processIMEEvent(final int n, final String s) {
		super.processIMEEvent(n, s);
		if (n != 0) {
			return;
		}
		try {
			if (this.pendingAction == 1) {
				final int int1 = Integer.parseInt(s);
				if (this.thread.startNumber <= int1 && int1 <= this.lines.length
						+ this.thread.startNumber - 1) {
					this.pushHistory(this.getCurrentIndex());
					this.selectIndex(int1 - this.thread.startNumber);
					this.display();
				}
			} else if (this.pendingAction == 2) {
				final String s2 = s;
				StoreManager.getScratchpad().write("p2user", s2.getBytes());
				this.parseBoardUrl(this.thread.url);
				W2Ch.openBrowser("http://p2.2ch.net/p2/post_form.php?host=" + this.boardHost + "&bbs=" + this.boardDir + "&key=" + this.threadKey + "&b=k&user=" + s2, false);
			}
		} catch (Exception ex) {
		}
	}

	protected final String[] getMenuItems() {
		return ThreadViewer.menuItems;
	}

	protected final String getSoftLabel() {
		return "←→:ﾚｽ切替";
	}

	protected final void showExtraMenu() {
		this.mode = 4;
		this.showMenuList(ThreadViewer.extraMenu);
	}

	protected final void handleItemSelect() {
		if (this.getStorage().getItems() != null && this.getStorage().getSelectedIndex() >= 0 && this.getStorage().getSelectedIndex() < this.getStorage().getItems().length) {
			final String s = this.getStorage().getItems()[this.getStorage().getSelectedIndex()];
			final int anchorPos = s.indexOf(">>");
			final char char1 = s.charAt(0);
			if ("(戻)".equals(s)) {
				int back = -1;
				if (this.history.size() > 0) {
					back = (int) this.history.pop();
				}
				if (back >= 0) {
					this.selectIndex(back);
					this.display();
				}
			} else if ('0' <= char1 && char1 <= '9') {
				final StringBuffer collectFilteredLines = this.collectFilteredLines();
				collectFilteredLines.append("--- 以下スレ情報 ---\n");
				collectFilteredLines.append(threadTitle(this.thread) + "\n");
				collectFilteredLines.append(this.buildThreadUrl(this.thread.url) + "\n");
				this.pendingAction = 0;
				this.openTextInput(collectFilteredLines.toString(), 1);
			} else if (anchorPos == 0) {
				this.gotoAnchor(s);
			} else if (s.indexOf("ID:") == 0) {
				this.searchId(s);
			} else if (s.indexOf("color") == 0) {
				this.applyColors(s);
			} else if (s.indexOf("(") == 0) {
				this.openList(this.collectAllReplies());
			} else {
				final String s2 = s;
				final String[] linkParts = this.getLinkParts(s);
				if (this.isBoardUrl(s2)) {
					this.getApp().handleThreadUrl(this, s2, null);
				} else if (linkParts != null) {
					this.openOtherLink(s2);
				} else {
					this.mode = 1;
					this.pendingUrl = s2;
					this.showMenuList(this.linkMenu);
				}
			}
		}
	}

	public static byte[] fetchThreadData(final String s) {
		final W2Ch w2Ch = W2Ch.getInstance();
		W2Ch.showProgress("スレ内容取得中");
		byte[] data;
		try {
			final DataStore store = w2Ch.getDefaultBoardKey().getDataStore();
			final String name = s + ".jar";
			if (store.exists(name)) {
				data = store.read(name);
				// a six-byte "import" record holds no thread data
				if (data.length == 6 && "import".equals(new String(data))) {
					data = null;
				}
			} else {
				data = null;
			}
		} finally {
			((MenuScreen) ScreenManager.getCurrent()).refresh();
		}
		return data;
	}

	public final void startLoad(final BoardEntry boardEntry, final int n, final boolean b, final boolean b2) {
		boolean diff = b;
		int offset = 0;
		final String url = boardEntry.url;
		final int startNumber = boardEntry.startNumber;
		final int resCount = boardEntry.resCount;
		if (n > 1001) {
			diff = false;
		}
		if (diff && this.rawData != null) {
			offset = boardEntry.byteOffset;
		}
		String datUrl = this.buildDatUrl(url, startNumber, n, resCount, offset, boardEntry.dateMark);
		if (resCount == 1001 && diff) {
			datUrl = datUrl + "&diff=1";
		} else {
			diff = false;
		}
		if (boardEntry.dateMark != null) {
			boardEntry.dateKey = parseDateKey(this.lines[this.getCurrentIndex()]);
		}
		new ThreadLoader(this, this, datUrl, diff,
				boardEntry, b2).start();
	}

	protected final void suspendView() {
		if (this.getStorage().getLayout() != null) {
			this.scrollIndex = this.getCurrentIndex();
			this.getStorage().releaseLayout();
		}
	}

	public final void resumeView() {
		if (this.getStorage().getLayout() == null && this.lines != null) {
			W2Ch.showProgress("解析中...");
			try {
				this.computeHidden();
				if (useBuiltinPaging) {
					this.setContents(this.lines, this.hidden);
				}
				this.selectIndex(this.scrollIndex);
				this.getStorage().setScrollX(0);
			} finally {
				W2Ch.hideProgress();
			}
		}
	}

	protected final String getStatusText() {
		if (this.horizontalScroll) {
			return "H " + super.getStatusText();
		}
		return super.getStatusText();
	}

	public static boolean isBuiltinPaging() {
		return useBuiltinPaging;
	}

	public static void setBuiltinPaging(final boolean useBuiltinPaging) {
		ThreadViewer.useBuiltinPaging = useBuiltinPaging;
	}

	public final void release() {
		super.release();
		this.lines = null;
		this.rawData = null;
		this.hidden = null;
		this.replyIndex = null;
		this.splitCache = null;
		this.replyCount = null;
	}

	protected final void handleKey(final int n) {
		if (n == 17 || n == 19 || n == 30 || n == 31) {
			super.handleKey(n);
		}
		if (!this.isHandled() && (n == 16 || n == 18)) {
			super.handleKey(n);
		}
	}

	public final void showMenu() {
		if (this.rawData != null && this.lines != null && this.thread != null) {
			this.mode = 3;
			String[] array = new String[3];
			array[0] = ThreadViewer.saveMenu[0];
			array[1] = ThreadViewer.saveMenu[1];
			array[2] = ThreadViewer.saveMenu[2];
			if (StoreManager.getStatus().isAvailable() && this.getApp().isScratchpadEnabled()) {
				array = ThreadViewer.saveMenu;
			}
			this.showMenuList(array);
			return;
		}
		super.showMenu();
	}

	protected final void onMenuSelected(final String s) {
		final W2Ch w2Ch = W2Ch.getInstance();
		if (this.mode == 0) {
			super.onMenuSelected(s);
		}
		if (this.mode == 1) {
			final int choice = menuIndexOf(s);
			if (choice == 1) {
				final String url = this.pendingUrl;
				final BrowserScreen browser = new BrowserScreen(this);
				W2Ch.setScreen(browser);
				browser.load(url, (String) null);
			}
			if (choice == 2) {
				this.openUrl(this.pendingUrl, false);
			}
			if (choice == 3) {
				this.openUrl(this.pendingUrl, true);
			}
			if (choice == 4) {
				if (this.isBoardUrl(this.pendingUrl)) {
					this.getApp().handleThreadUrl(this, this.pendingUrl, null);
				} else {
					this.openOtherLink(this.pendingUrl);
				}
			}
			if (choice == 11) {
				if (!W2Ch.isIbisAvailable()) {
					this.showIbisMissing();
				} else {
					this.saveAndExit();
					w2Ch.openInIbis(this.pendingUrl);
				}
			}
		}
		if (this.mode == 2 && !this.isNewerLoaded()) {
			final int choice = menuIndexOf(s);
			if (choice == 10) {
				this.pendingAction = 2;
				String p = "この文字を消して、P2のUSERIDを入力してください。";
				final DataStore store = StoreManager.getScratchpad();
				if (store.exists("p2user")) {
					p = new String(store.read("p2user"));
				}
				this.openTextInput(p, 1);
			} else if (choice == 11) {
				if (!W2Ch.isIbisAvailable()) {
					this.showIbisMissing();
				} else {
					this.parseBoardUrl(this.thread.url);
					this.saveAndExit();
					String s2;
					if (this.boardHost.indexOf("machi.to") >= 0) {
						s2 = "http://" + this.boardHost + "/bbs/read.cgi/" + this.boardDir + "/" + this.threadKey + "/l1";
					} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
						s2 = "http://" + this.boardHost + "/bbs/read.cgi/"
								+ this.boardDir + "/" + this.threadKey + "/l1";
					} else {
						s2 = "http://" + this.boardHost + "/test/read.cgi/"
								+ this.boardDir + "/" + this.threadKey + "/l1";
					}
					System.out.println(new StringBuffer().append("url=").append(s2).toString());
					this.getApp().openInIbis(s2);
				}
			} else {
				this.openWriteForm(choice);
			}
		}
		if (this.mode == 3) {
			final int choice = menuIndexOf(s);
			if (choice == 1 || choice == 2 || choice == 3 || choice == 4) {
				if (choice == 1) {
					this.thread.title = threadTitle(this.thread);
					W2Ch.showProgress("スレ情報保存中");
					this.saveThread();
					this.refresh();
					this.saved = false;
				}
				if (choice == 2) {
					this.saved = true;
				}
				if (choice == 3) {
					W2Ch.showProgress("スレ情報削除中");
					this.getStore().delete(this.thread);
					this.refresh();
					this.saved = true;
				}
				if (choice == 4) {
					W2Ch.showProgress("スレ情報保存中");
					final BoardKey boardKey = new BoardKey();
					boardKey.open("SP");
					boardKey.save("SP", this.thread, this.rawData);
					this.refresh();
					this.saved = false;
				}
				this.cleanup();
				this.goBack();
			}
		}
		if (this.mode == 4) {
			final int choice = menuIndexOf(s);
			if (choice == 1) {
				this.saveAndExit();
				this.refresh();
				final String buildThreadUrl = this.buildThreadUrl(this.thread.url);
				final String target = W2Ch.getServerUrl() + "osusume?url="
						+ URLEncoder.encode(buildThreadUrl);
				final BrowserScreen browser = new BrowserScreen(this);
				W2Ch.setScreen(browser);
				browser.load(target, (String) null);
			}
			if (choice == 2) {
				this.openList(this.collectAllReplies());
			}
			if (choice == 3) {
				this.searchNextThread();
			}
			if (choice == 4) {
				this.saveAndExit();
				this.refresh();
				final String target = "http://p2.2ch.io/getf.cgi?" + this.buildThreadUrl(this.thread.url);
				final BrowserScreen browser = new BrowserScreen(this);
				W2Ch.setScreen(browser);
				browser.load(target, (String) null);
			}
			if (choice == 5) {
				W2Ch.setScreen(new EntryInfoScreen(this, this.thread));
			}
			if (choice == 6) {
				W2Ch.setScreen(new ImageListForm(this, this.thread.aboneWords));
			}
			if (choice == 8) {
				W2Ch.setScreen(new HelpForm(this));
			}
		}
	}

	private void searchNextThread() {
		this.saveAndExit();
		final String s = "01234567890１２３４５６７８９０";
		String substring = this.thread.title;
		final int lastIndex = substring.lastIndexOf(40);
		if (lastIndex >= 0) {
			substring = substring.substring(0, lastIndex);
		}
		// cut the title before its trailing part number
		int i = substring.length() - 1;
		while (i >= 0) {
			if (s.indexOf(substring.charAt(i)) >= 0) {
				int j;
				int index;
				for (j = i; j >= 0; --j) {
					index = s.indexOf(substring.charAt(j));
					if (index < 0) {
						break;
					}
				}
				if (j > 0) {
					substring = substring.substring(0, j + 1);
				}
				break;
			}
			--i;
		}
		final Vector parseWords = parseWords(substring);
		String element = "";
		for (int k = 0; k < parseWords.size(); ++k) {
			final String s2 = (String) parseWords.elementAt(k);
			if (element.length() < s2.length()) {
				element = s2;
			}
		}
		this.getApp().handleThreadUrl(this, this.buildThreadUrl(this.thread.url), element);
	}

	public final synchronized void changeDisplayStyle(final int n) {
		if ("0".equals(Colors.getAaSetting())) {
			for (int i = 0; i < this.lines.length; ++i) {
				if (this.lines[i].charAt(0) == '\u0007') {
					this.lines[i] = this.lines[i].substring(1);
				}
			}
		} else {
			for (int j = 0; j < this.lines.length; ++j) {
				if (this.lines[j].indexOf(7, 2) > 0) {
					final StringBuffer sb = new StringBuffer();
					if (this.lines[j].charAt(0) != '\u0007') {
						sb.append('\u0007');
					}
					sb.append(this.lines[j]);
					this.lines[j] = sb.toString();
				}
			}
		}
		final int currentIndex = this.getCurrentIndex();
		System.out.println(new StringBuffer().append("changeDisplayStyle:dispidx=").append(currentIndex).toString());
		Colors.setDisplayStyle(n);
		this.getStorage().setFontSize(Colors.getFontSize());
		this.getStorage().setWrap(Colors.isWrap());
		final String[] contents = this.getContents();
		boolean[] array = this.getHiddenFlags();
		if (ThreadViewer.useBuiltinPaging) {
			array = this.hidden;
		}
		this.setContents(contents, array);
		if (this.getOverlay() != null) {
			this.redrawOverlay();
		}
		this.selectIndex(currentIndex);
		this.display();
		this.onDisplayStyleChanged(n);
	}

	protected final void handleMenuItem(final int currentLabel, final int n) {
		if (currentLabel == 0) {
			if (n == 21) {
				this.showMenu();
			}
			if (n == 22) {
				this.mode = 0;
				this.showSecondMenu();
			}
			if (n == 32) {
				this.showExtraMenu();
			}
			if (n == 1) {
				this.pushHistory(this.getCurrentIndex());
				if (ThreadViewer.useBuiltinPaging) {
					this.scrollToTop();
				} else {
					this.selectIndex(0);
					this.display();
				}
			}
			if (n == 2) {
				this.openList(this.collectReferenceLines());
			}
			if (n == 3) {
				this.openList(this.findByText(this.getCurrentId()));
			}
			if (n == 4) {
				this.openSearch();
			}
			if (n == 5) {
				this.reloadCurrent();
			}
			if (n == 6) {
				final String s = this.collectFilteredLines().toString();
				W2Ch.setScreen(new ThreadInfoForm(this, this.thread.aboneWords, splitFields(s)));
			}
			if (n == 7) {
				W2Ch.setScreen(new FilterForm(this));
			}
			if (n == 8) {
				final int currentIndex = this.getCurrentIndex();
				final String s = this.lines[currentIndex];
				if (s.charAt(0) == '\u0007') {
					if (this.horizontalScroll) {
						this.lines[currentIndex] = s.substring(1);
						this.horizontalScroll = false;
						this.refreshFilters();
					} else {
						this.horizontalScroll = true;
						this.setRenderer(new ListRenderer(this.getGraphics()));
					}
				} else {
					final StringBuffer sb = new StringBuffer();
					sb.append('\u0007');
					sb.append(s);
					this.lines[currentIndex] = sb.toString();
					this.refreshFilters();
				}
			}
			if (n == 9) {
				this.pushHistory(this.getCurrentIndex());
				this.selectIndex(this.lines.length - 1);
				this.display();
			}
			if (n == 0) {
				this.mode = 2;
				this.showMenuList(this.replyMenu);
			}
			if (n == 11) {
				this.pendingAction = 1;
				this.openTextInput("", 0);
			}
			if (n == 10) {
				String s2 = "【" + this.thread.boardName + "】\n";
				s2 = s2 + this.thread.title + "\n";
				s2 = s2 + "スレ速度:" + this.thread.speed + "件/時\n";
				System.gc();
				final long spFree = StoreManager.getScratchpad().getFreeSpace();
				final long freeMemory = Runtime.getRuntime().freeMemory();
				s2 = s2 + "Heap Free:" + freeMemory + "(" + freeMemory / 1024L + "KB)\nSP Free:" + spFree + "(" + spFree / 1024L + "KB)";
				this.openScreen(new MessageScreen(s2, 1));
			}
		}
	}

	static {
		saveMenu = new String[] { "1:保存する", "2:保存しない", "3:削除",
				"4:SPに保存する" };
		menuItems = new String[] { "\ue70c:MENU2", "1:先頭", "2:アンカーを表示",
				"3:ID抽出", "4:検索", "5:新着受信", "6:レスあぼーん", "7:画面切替",
				"8:AA切替", "9:最後", "0:書込", "*:情報表示", "#:レス番号指定" };
		extraMenu = new String[] { "1:おすすめ2ch", "2:参照ﾂﾘｰ表示", "3:次ｽﾚ検索",
				"4:関連ｷｰﾜｰﾄﾞ", "5:ﾀﾞｳﾝﾛｰﾄﾞ設定", "6:あぼーん設定", "7:", "8:設定",
				"9:", "0:", "*:", "#:" };
	}
}
