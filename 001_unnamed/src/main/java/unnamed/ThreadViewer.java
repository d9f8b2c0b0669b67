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
	private String folder;
	private boolean horizontalScroll;
	private static boolean showAllResponses = true;
	private boolean[] hidden;
	private boolean skipSave;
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

	public ThreadViewer(final MenuScreen parent) {
		super(parent);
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
		this.folder = null;
		this.horizontalScroll = false;
		this.hidden = null;
		this.skipSave = false;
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
		this.folder = this.getApp().getStoreName();
	}

	public ThreadViewer(final MenuScreen parent,
			final BoardEntry entry, final String[] threadLines, final byte[] raw) {
		super(parent);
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
		this.folder = null;
		this.horizontalScroll = false;
		this.hidden = null;
		this.skipSave = false;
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
		this.folder = this.getApp().getStoreName();
		this.loadThread(entry, threadLines, raw);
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
		final int current = this.thread.startNumber + this.thread.currentIndex;
		if (start <= current && current <= last) {
			this.thread.currentIndex = current - start;
		} else {
			this.thread.currentIndex = 0;
		}
		this.thread.startNumber = start;
	}

	private void loadThread(final BoardEntry entry, final String[] threadLines, final byte[] raw) {
		W2Ch.showProgress("解析中...");
		try {
			this.getStorage().setWrap(true);
			(this.thread = new BoardEntry()).copyFrom(entry);
			this.lines = threadLines;
			this.splitCache = null;
			this.rawData = raw;
			this.setDisplayStart(W2Ch.parseStartNumber(this.lines));
			this.reparseCaches();
			this.parseFilters();
			this.updateSoftLabels();
			if (this.thread.currentIndex < 0 || this.thread.currentIndex >= threadLines.length) {
				this.thread.currentIndex = 0;
			}
			final LineBuilder buffer = new LineBuilder(32768);
			for (int i = 0; i < this.lines.length; ++i) {
				buffer.length = 0;
				final String line = this.lines[i];
				final int number = this.thread.startNumber + i;
				final String id = extractId(line);
				Integer idCount = null;
				if (id != null) {
					idCount = (Integer) this.idCounts.get(id);
				}
				final int backPos = line.indexOf("戻");
				int restStart;
				if (backPos >= 0) {
					buffer.append(line.substring(0, backPos));
					buffer.append("(戻)");
					restStart = backPos + 1;
				} else {
					restStart = 0;
				}
				final int slashPos = line.indexOf('/');
				if (slashPos >= 0) {
					buffer.append(line.substring(restStart, slashPos + 1));
					int lastNumber = this.thread.maxNumber;
					if (lastNumber <= 0) {
						lastNumber = this.thread.startNumber + this.lines.length - 1;
					}
					buffer.append(Integer.toString(lastNumber));
					buffer.append(line.substring(slashPos + 1));
					if (number - 1 < this.replyCount.length) {
						final int replies = this.replyCount[number - 1];
						if (replies > 0) {
							final int colonPos = buffer.toString().indexOf(':');
							if (colonPos >= 0) {
								new LineSplitter();
								final String[] parts = LineSplitter.split(line);
								final StringBuffer sb = new StringBuffer();
								ListRenderer.formatCount(parts.length, "(" + replies + ")", sb);
								buffer.insert(colonPos, sb.toString());
							}
						}
					}
					if (idCount != null && idCount > 1) {
						final String text = buffer.toString();
						final int idPos = text.indexOf("ID:");
						if (idPos >= 0) {
							final int idEnd = text.indexOf(2, idPos + 1);
							if (idEnd >= 0) {
								buffer.insert(idEnd + 1, "(" + (int) idCount + ")");
							}
						}
					}
				}
				buffer.append("\n");
				// a leading BEL marks a res shown in AA style
				if (buffer.chars[0] == '\u0007') {
					buffer.append('\u0007');
				}
				if ("0".equals(Colors.getAaSetting())) {
					if (buffer.chars[0] == '\u0007') {
						this.lines[i] = buffer.toString().substring(1);
					} else {
						this.lines[i] = buffer.toString();
					}
				} else {
					this.lines[i] = buffer.toString();
				}
			}
			this.computeHidden();
			if (showAllResponses) {
				final long time = new Date().getTime();
				this.setContents(this.lines, this.hidden);
				final long time2 = new Date().getTime();
				System.out.println(new StringBuffer().append("setContentsText:").append(time2 - time).toString());
			}
			this.selectIndex(this.thread.currentIndex);
		} finally {
			W2Ch.hideProgress();
		}
	}

	private int findVisibleAfter(final int from) {
		int result = -1;
		for (int i = from; i < this.hidden.length; ++i) {
			if (!this.hidden[i]) {
				result = i;
				break;
			}
		}
		return result;
	}

	private int findVisibleBefore(final int from) {
		int result = -1;
		for (int i = from; i >= 0; --i) {
			if (!this.hidden[i]) {
				result = i;
				break;
			}
		}
		return result;
	}

	protected final void selectIndex(final int cursorIdx) {
		if (showAllResponses) {
			super.selectIndex(cursorIdx);
			return;
		}
		int visible = cursorIdx;
		if (this.hidden[visible]) {
			visible = this.findVisibleAfter(cursorIdx);
			if (visible < 0) {
				visible = this.findVisibleBefore(cursorIdx);
			}
		}
		if (visible >= 0) {
			final boolean[] hideOthers = new boolean[this.hidden.length];
			for (int i = 0; i < hideOthers.length; ++i) {
				hideOthers[i] = true;
			}
			hideOthers[visible] = false;
			this.getStorage().setTopLine(0);
			this.getStorage().setCursorLine(0);
			this.setContents(this.lines, hideOthers);
		}
	}

	private static String extractId(final String line) {
		String id = null;
		final int pos = line.indexOf("ID:");
		if (pos >= 0) {
			int end;
			for (end = pos; end < line.length() && line.charAt(end) >= ' '; ++end) {
			}
			id = line.substring(pos + 3, end);
		}
		return id;
	}

	private void addReply(final int number, final int source) {
		if (number < 1 || number > this.replyCount.length) {
			return;
		}
		if (this.replyIndex[number - 1] == null) {
			this.replyIndex[number - 1] = new int[16];
		}
		if (this.replyCount[number - 1] >= this.replyIndex[number - 1].length) {
			final int[] replyIndexFragment = this.replyIndex[number - 1];
			this.replyIndex[number - 1] = new int[replyIndexFragment.length + 16];
			System.arraycopy(replyIndexFragment, 0, this.replyIndex[number - 1], 0, replyIndexFragment.length);
		}
		this.replyIndex[number - 1][this.replyCount[number - 1]] = source;
		++this.replyCount[number - 1];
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
			final String[] parts = LineSplitter.split(this.lines[j]);
			for (int k = 0; k < parts.length; ++k) {
				if (parts[k].indexOf(">>") == 0) {
					try {
						final int dash = parts[k].indexOf('-');
						if (dash > 2) {
							if (dash < parts[k].length() - 1) {
								final int from = Integer.parseInt(parts[k].substring(2, dash));
								final int to = Integer.parseInt(parts[k].substring(dash + 1));
								final int last = Math.min(to, Math.min(this.thread.startNumber + j - 1, this.replyCount.length));
								for (int l = Math.max(from, 1); l <= last; ++l) {
									this.addReply(l, j);
								}
							} else {
								final int number = Integer.parseInt(parts[k].substring(2, dash));
								if (number < this.thread.startNumber + j) {
									this.addReply(number, j);
								}
							}
						} else {
							final int number = Integer.parseInt(parts[k].substring(2));
							if (number < this.thread.startNumber + j) {
								this.addReply(number, j);
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			final String id = extractId(this.lines[j]);
			if (id != null && id.length() > 0 && id.indexOf("???") < 0) {
				final Integer count = (Integer) this.idCounts.get(id);
				if (count == null) {
					this.idCounts.put(id, new Integer(1));
				} else {
					this.idCounts.put(id, new Integer((int) count + 1));
				}
			}
		}
		final long time2 = new Date().getTime();
		System.out.println(new StringBuffer().append("countID:").append(time2 - time).toString());
	}

	private String lineAt(final int index) {
		String line = "";
		if (!this.hidden[index]) {
			line = this.lines[index];
		}
		return line;
	}

	private static boolean containsAny(final String text, final Vector words) {
		boolean found = false;
		for (int i = 0; i < words.size(); ++i) {
			if (text.indexOf((String) words.elementAt(i)) >= 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static String[] splitFields(final String line) {
		final String[] fields = new String[4];
		final int colon = line.indexOf(58);
		if (colon >= 0) {
			final int open = line.indexOf(91);
			if (open >= 0) {
				fields[0] = line.substring(colon + 1, open);
				final int close = line.indexOf(93, open + 1);
				if (close >= 0) {
					fields[1] = line.substring(open + 1, close);
					final int newline = line.indexOf('\n', close + 2);
					if (newline >= 0) {
						fields[2] = line.substring(close + 2, newline);
						fields[3] = line.substring(newline + 1);
					}
				}
			}
		}
		return fields;
	}

	static void saveThenOpenStatic(final ThreadViewer threadViewer, final boolean save, final String url) {
		threadViewer.saveThenOpen(save, url);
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

	static void applyThreadUpdate(final ThreadViewer threadViewer, final BoardEntry boardEntry, final byte[] data, final String speed, final String lastReadNumber, final String maxNumber, final boolean diff, final boolean advance) {
		try {
			if (data == null) {
				throw new Exception("スレッドが見つかりません。");
			}
			if (speed != null) {
				boardEntry.speed = speed;
			}
			if (maxNumber != null) {
				boardEntry.maxNumber = Integer.parseInt(maxNumber);
			}
			if (lastReadNumber != null) {
				boardEntry.lastReadNumber = Integer.parseInt(lastReadNumber);
			}
			if (data.length != 0) {
				boardEntry.dataLength = data.length;
			}
			if (threadViewer.thread == null) {
				threadViewer.loadThread(boardEntry, threadViewer.lines, threadViewer.rawData);
				threadViewer.paint(threadViewer.getGraphics());
				return;
			}
			threadViewer.splitCache = null;
			if (threadViewer.lines != null && threadViewer.lines.length > 0) {
				threadViewer.setDisplayStart(W2Ch.parseStartNumber(threadViewer.lines));
			}
			threadViewer.reparseCaches();
			int index = threadViewer.getCurrentIndex();
			if (threadViewer.thread.feedDate != null) {
				threadViewer.thread.selectByDate(threadViewer.lines);
				index = threadViewer.thread.currentIndex;
			}
			if (advance) {
				++index;
			}
			threadViewer.loadThread(threadViewer.thread, threadViewer.lines, threadViewer.rawData);
			threadViewer.selectIndex(index);
			threadViewer.display();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// lets a checked exception pass without a throws clause
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static Vector parseWords(final String text) {
		final Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			final char ch = text.charAt(i);
			if (ch == ' ' || ch == '　') {
				if (word.length() != 0) {
					words.addElement(word.toString());
					word = new StringBuffer();
				}
			} else {
				word.append(ch);
			}
		}
		if (word.length() != 0) {
			words.addElement(word.toString());
		}
		return words;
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
			final String word = (String) this.filters[2].elementAt(i);
			if ("age".equals(word.toLowerCase())) {
				this.hasAgeFilter = true;
				this.filters[2].removeElement(word);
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

	private boolean isHidden(final int index, final boolean[] hiddenSoFar) {
		boolean result = false;
		if (index >= 0 && index < this.lines.length) {
			final String[] fields = splitFields(this.lines[index]);
			if (!result) {
				result = containsAny(fields[0], this.filters[0]);
			}
			if (!result) {
				result = containsAny(fields[1], this.filters[2]);
			}
			if (!result) {
				result = containsAny(fields[2], this.filters[1]);
			}
			if (!result) {
				result = containsAny(fields[3], this.filters[3]);
			}
			if (!result && this.hasAgeFilter) {
				result = fields[1].indexOf("sage") != 0;
			}
		}
		if (!result) {
			final String line = this.lines[index];
			new LineSplitter();
			final String[] parts = LineSplitter.split(line);
			for (int i = 0; i < parts.length; ++i) {
				if (parts[i].indexOf(">>") == 0) {
					try {
						// a res that anchors a hidden res is hidden too
						if (hiddenSoFar[Integer.parseInt(parts[i].substring(2)) - this.thread.startNumber]) {
							return true;
						}
					} catch (Throwable t) {
					}
				}
			}
		}
		return result;
	}

	protected final int getCurrentIndex() {
		if (this.getStorage().getLayout() != null) {
			return super.getCurrentIndex();
		}
		return this.scrollIndex;
	}

	protected final void moveNext(final boolean b) {
		if (showAllResponses) {
			super.moveNext(b);
			return;
		}
		final int next = this.getCurrentIndex() + 1;
		if (next < this.lines.length) {
			final int visibleAfter = this.findVisibleAfter(next);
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
		boolean isAa = false;
		if (this.lines[currentIndex].length() > 0 && this.lines[currentIndex].charAt(0) == '\u0007') {
			isAa = true;
		}
		if (isAa) {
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
		if (showAllResponses) {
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
		if (showAllResponses) {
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
				this.thread.currentIndex = this.getCurrentIndex();
				this.startLoad(this.thread, this.thread.getEndNumber(), true, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Vector findByText(final String text) {
		final Vector result = new Vector();
		if (text != null && text.length() != 0 && text.indexOf("???") != 0) {
			for (int i = 0; i < this.lines.length; ++i) {
				final String line = this.lines[i];
				final int start = line.indexOf('\n');
				final int end = line.indexOf('\n', start + 1);
				if (start >= 0 && end >= 0) {
					final String section = line.substring(start, end);
					if (section.indexOf(text) >= 0) {
						result.addElement(this.lineAt(i));
					}
				}
			}
		}
		return result;
	}

	private Vector collectReferences() {
		final String[] parts = this.splitCached(this.getCurrentIndex());
		final Vector result = new Vector();
		for (int i = 0; i < parts.length; ++i) {
			final String part = parts[i];
			if (part.indexOf(">>") == 0) {
				result.addElement(part.substring(2));
			}
		}
		return result;
	}

	private Vector collectReferenceLines() {
		final Vector result = new Vector();
		final Vector refs = this.collectReferences();
		final Hashtable seen = new Hashtable();
		for (int i = 0; i < refs.size(); ++i) {
			final String ref = (String) refs.elementAt(i);
			final int dash = ref.indexOf('-');
			if (dash < 0) {
				int index = -1;
				try {
					index = Integer.parseInt(ref) - this.thread.startNumber;
				} catch (Exception ex) {
				}
				if (index < 0 || index >= this.lines.length) {
					continue;
				}
				final String key = Integer.toString(index);
				if (seen.get(key) != null) {
					continue;
				}
				seen.put(key, "");
				result.addElement(this.lineAt(index));
			} else {
				int from = 0;
				int to = -1;
				try {
					from = Integer.parseInt(ref.substring(0, dash)) - this.thread.startNumber;
					to = from;
					if (ref.substring(dash + 1).length() != 0) {
						to = Integer.parseInt(ref.substring(dash + 1)) - this.thread.startNumber;
					}
				} catch (Exception ex) {
				}
				final int last = Math.min(to, this.lines.length - 1);
				for (int j = Math.max(from, 0); j <= last; ++j) {
					if (j >= 0 && j < this.lines.length) {
						final String key = Integer.toString(j);
						if (seen.get(key) == null) {
							seen.put(key, "");
							result.addElement(this.lineAt(j));
						}
					}
				}
			}
		}
		return result;
	}

	private String[] splitCached(final int index) {
		if (this.splitCache == null) {
			this.splitCache = new String[this.lines.length][];
		}
		new LineSplitter();
		String[] parts;
		if ((parts = this.splitCache[index]) == null) {
			parts = LineSplitter.split(this.lines[index]);
			this.splitCache[index] = parts;
		}
		return parts;
	}

	private void collectReplies(final Vector result, final int index, final Hashtable seen) {
		final int number = index + this.thread.startNumber - 1;
		for (int i = 0; i < this.replyCount[number]; ++i) {
			final int reply = this.replyIndex[number][i];
			final String key = Integer.toString(reply);
			if (seen.get(key) == null) {
				seen.put(key, "dummy");
				result.addElement(this.lineAt(reply));
				this.collectReplies(result, reply, seen);
			}
		}
	}

	private Vector collectAllReplies() {
		final Hashtable seen = new Hashtable();
		final Vector result = new Vector();
		this.collectReplies(result, this.getCurrentIndex(), seen);
		return result;
	}

	private void openList(final Vector items) {
		final CheckListScreen checkListScreen = new CheckListScreen(this, true);
		W2Ch.setScreen(checkListScreen);
		final String[] texts = new String[items.size()];
		final boolean[] hiddenFlags = new boolean[items.size()];
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = (String) items.elementAt(i);
			hiddenFlags[i] = false;
		}
		checkListScreen.setContents(texts, hiddenFlags);
		checkListScreen.display();
	}

	public final String getTitleLabel() {
		return "【スレ内容】" + this.thread.title;
	}

	public final void reloadCurrent() {
		this.thread.currentIndex = this.getCurrentIndex();
		this.startLoad(this.thread, this.thread.getEndNumber(), true, false);
	}

	public final String getCurrentId() {
		String id = "";
		final String[] parts = this.splitCached(this.getCurrentIndex());
		for (int i = 0; i < parts.length; ++i) {
			final String part = parts[i];
			if (part.indexOf("ID:") == 0) {
				id = part.substring(3);
				break;
			}
		}
		return id;
	}

	public static String parseDateKey(final String line) {
		final String date = splitFields(line)[2];
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < date.length(); ++i) {
			final char ch = date.charAt(i);
			if (Character.isDigit(ch)) {
				sb.append(ch);
			}
			if (sb.length() >= 14) {
				break;
			}
		}
		return sb.toString();
	}

	public static String threadTitle(final BoardEntry boardEntry) {
		String title = boardEntry.title;
		final int paren = title.lastIndexOf(40);
		if (paren > 0) {
			title = title.substring(0, paren) + "(" + boardEntry.maxNumber + ")";
		}
		return title;
	}

	public final void saveThread() {
		this.thread.currentIndex = this.getCurrentIndex();
		this.thread.title = threadTitle(this.thread);
		if (this.thread.feedDate != null) {
			this.thread.currentPostDate = parseDateKey(this.lines[this.getCurrentIndex()]);
		}
		this.getStore().save(this.folder, this.thread, this.rawData);
	}

	public final boolean isSaveSkipped() {
		return this.skipSave;
	}

	private BoardKey getStore() {
		final W2Ch w2Ch = W2Ch.getInstance();
		if (this.folder.equals(w2Ch.getStoreName())) {
			return w2Ch.getDefaultBoardKey();
		}
		final BoardKey store = new BoardKey();
		store.importDirectory(this.folder);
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

	private void saveThenOpen(final boolean save, final String url) {
		if (save) {
			this.saveAndExit();
		}
		W2Ch.openBrowser(url, false);
		this.refresh();
	}

	private void openUrl(final String url, final boolean viaReturn) {
		if (viaReturn) {
			final String returnUrl = W2Ch.getServerUrl() + "return.jsp?u="
					+ URLEncoder.encode(url) + "&jam=" + W2Ch.getJamParam();
			this.saveAndExit();
			W2Ch.launchBrowser(returnUrl);
			this.refresh();
		} else {
			if (W2Ch.openBrowser(url, true)) {
				return;
			}
			if (!viaReturn) {
				this.openScreen(new UrlForm(this, url));
			} else {
				this.saveThenOpen(true, url);
			}
		}
	}

	private StringBuffer collectFilteredLines() {
		final int currentIndex = this.getCurrentIndex();
		final Vector shown = this.getStorage()
				.getLines(0, currentIndex);
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < shown.size(); ++i) {
			String line = (String) shown.elementAt(i);
			if (line.length() > 0 && line.charAt(0) == ' ') {
				line = line.substring(1);
			}
			sb.append(line);
			sb.append('\n');
		}
		return sb;
	}

	public final void gotoAnchor(final String anchor) {
		try {
			String number = anchor.substring(2);
			final int dash = number.indexOf('-');
			if (dash >= 0) {
				number = number.substring(0, dash);
			}
			final int index = Integer.parseInt(number) - this.thread.startNumber;
			if (index >= 0 && index < this.lines.length) {
				this.pushHistory(this.getCurrentIndex());
				this.selectIndex(index);
				this.display();
			}
		} catch (Exception ex) {
		}
	}

	public final void searchId(final String label) {
		this.openList(this.findByText(label.substring(3)));
	}

	private void pushHistory(final int index) {
		if (this.history.size() >= 10) {
			this.history.removeElementAt(0);
		}
		this.history.push(new Integer(index));
	}

	private void openOtherLink(final String url) {
		String[] board = this.getLinkParts(url);
		if (board == null) {
			board = new String[] { "", url, "その他" };
		}
		this.openBoard(this, board[2], board, "");
	}

	private void parseBoardUrl(final String url) {
		this.boardHost = null;
		this.boardDir = null;
		this.threadKey = null;
		final int schemePos = url.indexOf("//");
		if (schemePos >= 0) {
			final int hostEnd = url.indexOf('/', schemePos + 2);
			if (hostEnd >= 0) {
				this.boardHost = url.substring(schemePos + 2, hostEnd);
				final int datPos = url.indexOf("/dat", hostEnd + 1);
				if (datPos >= 0) {
					this.boardDir = url.substring(hostEnd + 1, datPos);
					final int dotPos = url.indexOf('.', datPos + 4);
					if (dotPos >= 0) {
						this.threadKey = url.substring(datPos + 5, dotPos);
					}
				}
			}
		}
	}

	private String buildThreadUrl(final String datUrl) {
		this.parseBoardUrl(datUrl);
		String url;
		if (this.boardHost.indexOf("machi.to") >= 0) {
			url = "http://" + this.boardHost + "/bbs/read.pl?BBS="
					+ this.boardDir + "&KEY=" + this.threadKey + "";
		} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
			url = "http://" + this.boardHost + "/bbs/read.cgi/"
					+ this.boardDir + "/" + this.threadKey;
		} else {
			url = "http://" + this.boardHost + "/test/read.cgi/"
					+ this.boardDir + "/" + this.threadKey + "/";
		}
		return url;
	}

	private void openWriteForm(final int choice) {
		if (this.isNewerLoaded()) {
			this.abortLoading();
		}
		this.parseBoardUrl(this.thread.url);
		this.saveAndExit();
		this.refresh();
		W2Ch.setScreen(this);
		String url = "";
		ReplyForm replyForm = null;
		if (this.boardHost.indexOf("machi.to") >= 0) {
			url = "http://" + this.boardHost
					+ "/bbs/read.pl?IMODE=TRUE&KEY="
					+ this.threadKey + "&BBS=" + this.boardDir + "&WRITEBOX=TRUE";
		} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
			url = "http://" + this.boardHost + "/bbs/i.cgi/"
					+ this.boardDir + "/" + this.threadKey + "/w";
		} else {
			final String[] login = W2Ch.getLoginInfo();
			if (login == null) {
				String page = "writeo.jsp";
				if (choice == 1 || choice == 2) {
					page = "write.jsp";
				}
				url = W2Ch.getServerUrl() + page + "?s="
						+ URLEncoder.encode(this.boardHost) + "&b=" + this.boardDir
						+ "&k=" + this.threadKey;
				url += "&jam=" + W2Ch.getJamParam();
				if (choice == 1 || choice == 3) {
					url = url
							+ "&m="
							+ URLEncoder.encode(">>"
									+ (this.thread.startNumber + this.getCurrentIndex())
									+ "\n\n");
				}
			} else {
				String quote = "";
				String resNumber = "";
				if (choice == 1 || choice == 3) {
					resNumber = Integer.toString(this.thread.startNumber
							+ this.getCurrentIndex());
					quote = ">>" + resNumber;
				}
				replyForm = new ReplyForm(this, this.thread.title,
						this.boardHost, this.boardDir, this.threadKey, login[0],
						login[1], quote, resNumber);
			}
		}
		if (replyForm == null) {
			W2Ch.openBrowser(url, false);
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
			if (showAllResponses) {
				this.setContents(this.lines, this.hidden);
			}
			this.selectIndex(currentIndex);
			this.getStorage().setScrollX(0);
			this.display();
		} finally {
			W2Ch.hideProgress();
		}
	}

	public final void searchText(final String word, final boolean forward,
			final boolean list) {
		this.getApp().addRecentSearchWord(word);
		this.getApp().setSearchForward(forward);
		if (!list) {
			int found = -1;
			final String needle = word.toLowerCase();
			final int currentIndex = this.getCurrentIndex();
			int i;
			if (forward) {
				i = currentIndex + 1;
				while (i < this.lines.length) {
					if (this.lines[i].toLowerCase().indexOf(needle) >= 0) {
						found = i;
						break;
					}
					++i;
				}
			} else {
				i = currentIndex - 1;
				while (i >= 0) {
					if (this.lines[i].toLowerCase().indexOf(needle) >= 0) {
						found = i;
						break;
					}
					--i;
				}
			}
			if (found >= 0) {
				this.pushHistory(currentIndex);
				this.selectIndex(found);
				this.display();
			}
		} else {
			this.setSoftLabel(1, "中断");
			final String needle = word.toLowerCase();
			final Hashtable seen = new Hashtable();
			int hits = 0;
			final Vector result = new Vector();
			for (int j = 0; j < this.lines.length; ++j) {
				if ((this.getKeypadState() & 0x400000) != 0x0) {
					break;
				}
				final String line = this.lines[j].toLowerCase();
				if (line.indexOf(needle) >= 0) {
					final String key = Integer.toString(j);
					if (seen.get(key) == null) {
						++hits;
						this.showStatus(new String[] { hits + "件Hit" });
						result.addElement(this.lineAt(j));
						this.collectReplies(result, j, seen);
						this.refresh();
					}
				}
			}
			this.updateSoftLabels();
			this.openList(result);
		}
	}

	public final void processIMEEvent(final int type, final String text) {
		super.processIMEEvent(type, text);
		if (type != 0) {
			return;
		}
		try {
			if (this.pendingAction == 1) {
				final int number = Integer.parseInt(text);
				if (this.thread.startNumber <= number && number <= this.lines.length
						+ this.thread.startNumber - 1) {
					this.pushHistory(this.getCurrentIndex());
					this.selectIndex(number - this.thread.startNumber);
					this.display();
				}
			} else if (this.pendingAction == 2) {
				StoreManager.getScratchpad().write("p2user", text.getBytes());
				this.parseBoardUrl(this.thread.url);
				W2Ch.openBrowser("http://p2.2ch.net/p2/post_form.php?host=" + this.boardHost + "&bbs=" + this.boardDir + "&key=" + this.threadKey + "&b=k&user=" + text, false);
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
			final String item = this.getStorage().getItems()[this.getStorage().getSelectedIndex()];
			final int anchorPos = item.indexOf(">>");
			final char first = item.charAt(0);
			if ("(戻)".equals(item)) {
				int back = -1;
				if (this.history.size() > 0) {
					back = (int) this.history.pop();
				}
				if (back >= 0) {
					this.selectIndex(back);
					this.display();
				}
			} else if ('0' <= first && first <= '9') {
				final StringBuffer quote = this.collectFilteredLines();
				quote.append("--- 以下スレ情報 ---\n");
				quote.append(threadTitle(this.thread) + "\n");
				quote.append(this.buildThreadUrl(this.thread.url) + "\n");
				this.pendingAction = 0;
				this.openTextInput(quote.toString(), 1);
			} else if (anchorPos == 0) {
				this.gotoAnchor(item);
			} else if (item.indexOf("ID:") == 0) {
				this.searchId(item);
			} else if (item.indexOf("color") == 0) {
				this.applyColors(item);
			} else if (item.indexOf("(") == 0) {
				this.openList(this.collectAllReplies());
			} else {
				final String[] board = this.getLinkParts(item);
				if (this.isBoardUrl(item)) {
					this.getApp().handleThreadUrl(this, item, null);
				} else if (board != null) {
					this.openOtherLink(item);
				} else {
					this.mode = 1;
					this.pendingUrl = item;
					this.showMenuList(this.linkMenu);
				}
			}
		}
	}

	public static byte[] fetchThreadData(final String fileKey) {
		final W2Ch w2Ch = W2Ch.getInstance();
		W2Ch.showProgress("スレ内容取得中");
		byte[] data;
		try {
			final DataStore store = w2Ch.getDefaultBoardKey().getDataStore();
			final String name = fileKey + ".jar";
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

	public final void startLoad(final BoardEntry boardEntry, final int finish, final boolean diffWanted, final boolean advance) {
		boolean diff = diffWanted;
		int offset = 0;
		final String url = boardEntry.url;
		final int startNumber = boardEntry.startNumber;
		final int fetchCount = boardEntry.fetchCount;
		if (finish > 1001) {
			diff = false;
		}
		if (diff && this.rawData != null) {
			offset = boardEntry.lastReadNumber;
		}
		String datUrl = this.buildDatUrl(url, startNumber, finish, fetchCount, offset, boardEntry.feedDate);
		if (fetchCount == 1001 && diff) {
			datUrl = datUrl + "&diff=1";
		} else {
			diff = false;
		}
		if (boardEntry.feedDate != null) {
			boardEntry.currentPostDate = parseDateKey(this.lines[this.getCurrentIndex()]);
		}
		new ThreadLoader(this, this, datUrl, diff,
				boardEntry, advance).start();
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
				if (showAllResponses) {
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

	public static boolean isShowAllResponses() {
		return showAllResponses;
	}

	public static void setShowAllResponses(final boolean showAllResponses) {
		ThreadViewer.showAllResponses = showAllResponses;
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

	protected final void handleKey(final int key) {
		if (key == 17 || key == 19 || key == 30 || key == 31) {
			super.handleKey(key);
		}
		if (!this.isHandled() && (key == 16 || key == 18)) {
			super.handleKey(key);
		}
	}

	public final void showMenu() {
		if (this.rawData != null && this.lines != null && this.thread != null) {
			this.mode = 3;
			String[] items = new String[3];
			items[0] = ThreadViewer.saveMenu[0];
			items[1] = ThreadViewer.saveMenu[1];
			items[2] = ThreadViewer.saveMenu[2];
			if (StoreManager.getStatus().isAvailable() && this.getApp().isScratchpadEnabled()) {
				items = ThreadViewer.saveMenu;
			}
			this.showMenuList(items);
			return;
		}
		super.showMenu();
	}

	protected final void onMenuSelected(final String command) {
		final W2Ch w2Ch = W2Ch.getInstance();
		if (this.mode == 0) {
			super.onMenuSelected(command);
		}
		if (this.mode == 1) {
			final int choice = menuIndexOf(command);
			if (choice == 1) {
				final BrowserScreen browser = new BrowserScreen(this);
				W2Ch.setScreen(browser);
				browser.load(this.pendingUrl, (String) null);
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
			final int choice = menuIndexOf(command);
			if (choice == 10) {
				this.pendingAction = 2;
				String prompt = "この文字を消して、P2のUSERIDを入力してください。";
				final DataStore store = StoreManager.getScratchpad();
				if (store.exists("p2user")) {
					prompt = new String(store.read("p2user"));
				}
				this.openTextInput(prompt, 1);
			} else if (choice == 11) {
				if (!W2Ch.isIbisAvailable()) {
					this.showIbisMissing();
				} else {
					this.parseBoardUrl(this.thread.url);
					this.saveAndExit();
					String url;
					if (this.boardHost.indexOf("machi.to") >= 0) {
						url = "http://" + this.boardHost + "/bbs/read.cgi/" + this.boardDir + "/" + this.threadKey + "/l1";
					} else if (this.boardHost.indexOf("livedoor.jp") >= 0) {
						url = "http://" + this.boardHost + "/bbs/read.cgi/"
								+ this.boardDir + "/" + this.threadKey + "/l1";
					} else {
						url = "http://" + this.boardHost + "/test/read.cgi/"
								+ this.boardDir + "/" + this.threadKey + "/l1";
					}
					System.out.println(new StringBuffer().append("url=").append(url).toString());
					this.getApp().openInIbis(url);
				}
			} else {
				this.openWriteForm(choice);
			}
		}
		if (this.mode == 3) {
			final int choice = menuIndexOf(command);
			if (choice == 1 || choice == 2 || choice == 3 || choice == 4) {
				if (choice == 1) {
					this.thread.title = threadTitle(this.thread);
					W2Ch.showProgress("スレ情報保存中");
					this.saveThread();
					this.refresh();
					this.skipSave = false;
				}
				if (choice == 2) {
					this.skipSave = true;
				}
				if (choice == 3) {
					W2Ch.showProgress("スレ情報削除中");
					this.getStore().delete(this.thread);
					this.refresh();
					this.skipSave = true;
				}
				if (choice == 4) {
					W2Ch.showProgress("スレ情報保存中");
					final BoardKey boardKey = new BoardKey();
					boardKey.importDirectory("SP");
					boardKey.save("SP", this.thread, this.rawData);
					this.refresh();
					this.skipSave = false;
				}
				this.cleanup();
				this.goBack();
			}
		}
		if (this.mode == 4) {
			final int choice = menuIndexOf(command);
			if (choice == 1) {
				this.saveAndExit();
				this.refresh();
				final String readUrl = this.buildThreadUrl(this.thread.url);
				final String target = W2Ch.getServerUrl() + "osusume?url="
						+ URLEncoder.encode(readUrl);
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
		final String digits = "01234567890１２３４５６７８９０";
		String title = this.thread.title;
		final int paren = title.lastIndexOf(40);
		if (paren >= 0) {
			title = title.substring(0, paren);
		}
		// cut the title before its trailing part number
		int i = title.length() - 1;
		while (i >= 0) {
			if (digits.indexOf(title.charAt(i)) >= 0) {
				int j;
				int pos;
				for (j = i; j >= 0; --j) {
					pos = digits.indexOf(title.charAt(j));
					if (pos < 0) {
						break;
					}
				}
				if (j > 0) {
					title = title.substring(0, j + 1);
				}
				break;
			}
			--i;
		}
		final Vector words = parseWords(title);
		String longest = "";
		for (int k = 0; k < words.size(); ++k) {
			final String word = (String) words.elementAt(k);
			if (longest.length() < word.length()) {
				longest = word;
			}
		}
		this.getApp().handleThreadUrl(this, this.buildThreadUrl(this.thread.url), longest);
	}

	public final synchronized void changeDisplayStyle(final int style) {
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
		Colors.setDisplayStyle(style);
		this.getStorage().setFontSize(Colors.getFontSize());
		this.getStorage().setWrap(Colors.isWrap());
		final String[] contents = this.getContents();
		boolean[] hiddenFlags = this.getHiddenFlags();
		if (ThreadViewer.showAllResponses) {
			hiddenFlags = this.hidden;
		}
		this.setContents(contents, hiddenFlags);
		if (this.getOverlay() != null) {
			this.redrawOverlay();
		}
		this.selectIndex(currentIndex);
		this.display();
		this.onDisplayStyleChanged(style);
	}

	protected final void handleMenuItem(final int type, final int key) {
		if (type == 0) {
			if (key == 21) {
				this.showMenu();
			}
			if (key == 22) {
				this.mode = 0;
				this.showSecondMenu();
			}
			if (key == 32) {
				this.showExtraMenu();
			}
			if (key == 1) {
				this.pushHistory(this.getCurrentIndex());
				if (ThreadViewer.showAllResponses) {
					this.scrollToTop();
				} else {
					this.selectIndex(0);
					this.display();
				}
			}
			if (key == 2) {
				this.openList(this.collectReferenceLines());
			}
			if (key == 3) {
				this.openList(this.findByText(this.getCurrentId()));
			}
			if (key == 4) {
				this.openSearch();
			}
			if (key == 5) {
				this.reloadCurrent();
			}
			if (key == 6) {
				final String s = this.collectFilteredLines().toString();
				W2Ch.setScreen(new ThreadInfoForm(this, this.thread.aboneWords, splitFields(s)));
			}
			if (key == 7) {
				W2Ch.setScreen(new FilterForm(this));
			}
			if (key == 8) {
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
			if (key == 9) {
				this.pushHistory(this.getCurrentIndex());
				this.selectIndex(this.lines.length - 1);
				this.display();
			}
			if (key == 0) {
				this.mode = 2;
				this.showMenuList(this.replyMenu);
			}
			if (key == 11) {
				this.pendingAction = 1;
				this.openTextInput("", 0);
			}
			if (key == 10) {
				String info = "【" + this.thread.boardName + "】\n";
				info = info + this.thread.title + "\n";
				info = info + "スレ速度:" + this.thread.speed + "件/時\n";
				System.gc();
				final long spFree = StoreManager.getScratchpad().getFreeSpace();
				final long freeMemory = Runtime.getRuntime().freeMemory();
				info = info + "Heap Free:" + freeMemory + "(" + freeMemory / 1024L + "KB)\nSP Free:" + spFree + "(" + spFree / 1024L + "KB)";
				this.openScreen(new MessageScreen(info, 1));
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
