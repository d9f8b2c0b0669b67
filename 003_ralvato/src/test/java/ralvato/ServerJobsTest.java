/*
 * Tests the board list, thread list, feed and settings-file handling of the web application
 * deployed from src/main/webapp on Jetty, with a local board server reached through the
 * http.proxy* properties. startWebApp is shared with MediaJobsTest: it starts a context on an
 * ephemeral port with JSP support and an optional override descriptor. Servlet replies are ZIP
 * archives whose first entry holds windows-31j CSV text, which entry unpacks into rows; thread
 * lists start with a row of page, page count and match count. Settings tests copy part of the web
 * application into a per-test TemporaryFolder and start a second server against their own settings
 * file.
 */
package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bbs.BbsServer;

/**
 * サーバの仕事 (板リスト、スレッド一覧、フィード、設定) を、板のスタンドインと
 * Jetty 上の web.xml どおりのサーブレットで試します。
 */
public class ServerJobsTest {

	/**
	 * A new folder for each test, so settingsFile can call newFolder("webapp") in every test
	 * without a name clash.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File dataDir;
	private static BbsServer bbs;
	private static Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		dataDir = Files.createTempDirectory("bbs").toFile();
		bbs = new BbsServer(dataDir);
		bbs.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbs.port()));
		jetty = new Server();
		// No override descriptor, so only the web.xml settings apply to this server.
		base = startWebApp(jetty, new File("src/main/webapp"), null) + "/w2ch_client/";
	}

	/** web.xml どおりの Web アプリケーションを、それ専用のクラスローダ (設定の static を分ける) で起動します。 */
	static String startWebApp(Server server, File webapp, File overrideXml) throws Exception {
		// Port 0 lets the system choose; the real port is read from getLocalPort after start.
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		// With context path "/" the servlet URLs are the returned origin plus the web
		// application's own paths.
		WebAppContext ctx = new WebAppContext(webapp.getPath(), "/");
		ctx.setExtraClasspath("target/classes;target/test-classes");
		if (overrideXml != null) {
			// The override descriptor's params are applied on top of web.xml; without it web.xml
			// alone applies.
			ctx.setOverrideDescriptor(overrideXml.getPath());
		}
		// JSP (Jasper) を Web アプリケーションで動かす
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		// Registers an InstanceManager under its class name for the JSP runtime; the starter added
		// next runs the Jasper initializer when the context starts.
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		server.setHandler(ctx);
		server.start();
		// Returns the origin only, with no trailing slash; callers append the paths.
		return "http://127.0.0.1:" + c.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		bbs.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** GET した結果: 状態、ヘッダを持つ接続、本体 */
	static class Reply {
		int status;
		HttpURLConnection conn;
		byte[] body;
		String header(String name) {
			// Reads the header of the completed connection; a missing header gives null, which is
			// how the lobj loop in MediaJobsTest ends.
			return conn.getHeaderField(name);
		}
		String text() throws Exception {
			return new String(body, "windows-31j");
		}
	}

	static Reply get(String url) throws Exception {
		Reply r = new Reply();
		r.conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		r.status = r.conn.getResponseCode();
		// Error replies are read from the error stream, since getInputStream throws for them.
		InputStream is = r.status < 400 ? r.conn.getInputStream() : r.conn.getErrorStream();
		r.body = BaseBean.readAll(is);
		return r;
	}

	/** ZIP のエントリを取り出し、CSV の行と列にします。 */
	static String[][] entry(byte[] zip, String name) throws Exception {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		// Only the first entry is read, and its name must match.
		ZipEntry e = zis.getNextEntry();
		assertEquals(name, e.getName());
		// getSize and getCompressedSize are -1 when the local header leaves them unset, so this
		// checks that the archive records sizes before the data.
		assertTrue("sizes in the local header", e.getSize() >= 0 && e.getCompressedSize() >= 0);
		String text = new String(BaseBean.readAll(zis), "windows-31j");
		// split drops trailing empty strings, so a final newline adds no empty row; the -1 limit
		// on the column split keeps trailing empty columns.
		String[] lines = text.split("\n");
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			rows[i] = lines[i].split(",", -1);
		}
		return rows;
	}

	static String enc(String s) throws Exception {
		// Percent-encodes in windows-31j, so each Japanese character becomes a two-byte escape.
		return URLEncoder.encode(s, "windows-31j");
	}

	@Test
	public void boardListFromBbsmenuWithOwnerHeader() throws Exception {
		// TESTUTN0001 matches the owner-utn that web.xml sets, so isowner is true.
		Reply r = get(base + "board?utn=TESTUTN0001");
		assertEquals(200, r.status);
		assertEquals("true", r.header("isowner"));
		// Rows are joined back into lines so the list compares whole lines.
		List<String> rows = Arrays.asList(Arrays.stream(entry(r.body, "board")).map(a -> String.join(",", a)).toArray(String[]::new));
		// MS932 の文字 (～) を保ち、TARGET 付きのリンクから板を読む
		assertEquals(Arrays.asList("着メロ～着うた,http://hobby11.2ch.sc/chakumelo/,趣味",
				"したらばニュース,http://jbbs.livedoor.jp/news/1234/,ニュース",
				"ニュース速報+,http://news.2ch.sc/newsplus/,ニュース",
				"東京都,http://tokyo.machi.to/tokyo/,地域"), rows);
		assertEquals("false", get(base + "board?utn=OTHER").header("isowner"));
	}

	@Test
	public void boardLinkWithoutClosingTagKeepsTheNextBoard() throws Exception {
		BaseBean.setBbsMenu("http://menu.2ch.sc/bbsmenu.html");
		// The first link has no closing </A> before its <br>, so it is dropped and only the second
		// board is listed.
		List<BoardBean.Board> list = new BoardBean().parse("<B>趣味</B><BR>\n<A HREF=http://a.2ch.sc/x/ TARGET=_blank>板X<br>\n"
				+ "<A HREF=http://b.2ch.sc/y/ TARGET=_blank>板Y</A><br>\n");
		assertEquals(1, list.size());
		assertEquals("板Y", list.get(0).getBoard());
		assertEquals("http://b.2ch.sc/y/", list.get(0).getUrl());
	}

	@Test
	public void threadListPagedThenPagedFromSessionByKey() throws Exception {
		String board = "http://news.2ch.sc/newsplus/";
		Reply r = get(base + "thread?url=" + enc(board) + "&p=0&kw=&s=D");
		String[][] rows = entry(r.body, "thread");
		// Header row: page 0 of 3 with 45 threads; 20 threads a page plus the header make 21 rows.
		assertArrayEquals(new String[] {"0", "3", "45"}, rows[0]);
		assertEquals(21, rows.length);
		// The title ends with the reply count in parentheses, stripped here before comparing.
		assertEquals("【速報】ニュース45番目", URLDecoder.decode(rows[1][0], "windows-31j").replaceAll(" \\(.*", ""));
		assertEquals("1700158400.dat", URLDecoder.decode(rows[1][1], "windows-31j"));
		assertEquals(4, rows[1].length);
		// key= はセッション (;jsessionid=) に記憶した一覧を使う
		String key = base + "thread;jsessionid=" + r.header("jsessionid") + "?key=" + enc(board);
		String[][] last = entry(get(key + "&p=2&kw=").body, "thread");
		// The last page holds 45 - 2 × 20 = 5 threads, so 6 rows with the header.
		assertArrayEquals(new String[] {"2", "3", "45"}, last[0]);
		assertEquals(6, last.length);
		assertEquals("1700000000.dat", URLDecoder.decode(last[5][1], "windows-31j"));
	}

	@Test
	public void keywordFilterAndPageEdges() throws Exception {
		String board = enc("http://news.2ch.sc/newsplus/");
		String[][] hit = entry(get(base + "thread?url=" + board + "&p=0&kw=" + enc("天気") + "&s=").body, "thread");
		// 15 matches fit on one page.
		assertArrayEquals(new String[] {"0", "1", "15"}, hit[0]);
		for (int i = 1; i < hit.length; i++) {
			assertTrue(URLDecoder.decode(hit[i][0], "windows-31j").contains("天気"));
		}
		// ページ番号は 0..ページ数-1 に収める
		assertEquals("2", entry(get(base + "thread?url=" + board + "&p=9&kw=&s=").body, "thread")[0][0]);
		assertEquals("0", entry(get(base + "thread?url=" + board + "&p=-1&kw=&s=").body, "thread")[0][0]);
		String[][] none = entry(get(base + "thread?url=" + board + "&p=0&kw=" + enc("該当なし") + "&s=").body, "thread");
		// With no match the header is 0, 0, 0 and no thread rows follow.
		assertArrayEquals(new String[] {"0", "0", "0"}, none[0]);
		assertEquals(1, none.length);
	}

	@Test
	public void sortOrdersAndBoardTypes() throws Exception {
		String[][] s = entry(get(base + "thread?url=" + enc("http://news.2ch.sc/newsplus/") + "&p=0&kw=&s=S").body, "thread");
		// For sort S column 3 must never increase down the list.
		for (int i = 2; i < s.length; i++) {
			assertTrue(Double.parseDouble(s[i - 1][3]) >= Double.parseDouble(s[i][3]));
		}
		// 2ch の subject.txt の順は最後の書き込み順、D は作成日時の新しい順
		String[][] plain = entry(get(base + "thread?url=" + enc("http://jbbs.livedoor.jp/news/1234/") + "&p=0&kw=&s=").body, "thread");
		assertEquals("したらばのスレ(4)", URLDecoder.decode(plain[1][0], "windows-31j"));
		assertEquals("1700000300.cgi", URLDecoder.decode(plain[1][1], "windows-31j"));
		String[][] date = entry(get(base + "thread?url=" + enc("http://jbbs.livedoor.jp/news/1234/") + "&p=0&kw=&s=D").body, "thread");
		assertEquals("二つ目のスレ(2)", URLDecoder.decode(date[1][0], "windows-31j"));
		String[][] machi = entry(get(base + "thread?url=" + enc("http://tokyo.machi.to/tokyo/") + "&p=0&kw=&s=S").body, "thread");
		assertEquals("新宿のスレ(6)", URLDecoder.decode(machi[1][0], "windows-31j"));
		String[][] amp = entry(get(base + "thread?url=" + enc("http://hobby11.2ch.sc/chakumelo/") + "&p=0&kw=W2Ch&s=").body, "thread");
		// The & in the title comes back as a literal &.
		assertEquals("FOMA90xでW2Ch & 専用ビューア Part1 (5)", URLDecoder.decode(amp[1][0], "windows-31j"));
	}

	@Test
	public void speedSortWithAThreadMadeThisSecond() throws Exception {
		// 立てたのと同じ秒 (経過 0 秒) に勢いで並べる
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		BbsServer.addThread(bbs.board("hobby11.2ch.sc", "/chakumelo/"), System.currentTimeMillis() / 1000, "立てたばかりのスレ", 1);
		Reply r = get(base + "thread?url=" + enc("http://hobby11.2ch.sc/chakumelo/") + "&p=0&kw=&s=S");
		assertEquals(200, r.status);
		// The new one-reply thread sorts first and the request still returns 200.
		assertEquals("立てたばかりのスレ (1)", URLDecoder.decode(entry(r.body, "thread")[1][0], "windows-31j"));
	}

	@Test
	public void rejectedBoardGets400() throws Exception {
		Reply r = get(base + "thread?url=" + enc("http://news.2ch.sc/rejected/") + "&p=0&kw=&s=");
		// A rejected board gets 400 with a plain-text message; both board URL forms are rejected,
		// while a normal board still gets 200.
		assertEquals(400, r.status);
		assertTrue(r.header("Content-Type").startsWith("text/plain"));
		assertTrue(r.text().startsWith("この板は規制対象です。"));
		assertEquals(400, get(base + "thread?url=" + enc("http://jbbs.livedoor.jp/rejected/1/") + "&p=0&kw=&s=").status);
		assertEquals(200, get(base + "thread?url=" + enc("http://news.2ch.sc/newsplus/") + "&p=0&kw=&s=").status);
	}

	@Test
	public void feedTitle() throws Exception {
		Reply r = get(base + "feed?url=" + enc("http://tokyo.machi.to/tokyo/index.rss"));
		assertEquals(200, r.status);
		// The body is just the feed title; a feed that cannot be read gives 404.
		assertEquals("東京都", r.text());
		assertEquals(404, get(base + "feed?url=" + enc("http://tokyo.machi.to/none/index.rss")).status);
	}

	@Test
	public void settingsFileOverContextParams() throws Exception {
		// Web アプリケーションの写しに、owner-utn と jam-list だけを持つ設定ファイルを与える
		File[] w = settingsFile("<context-param><param-name>jam-list</param-name><param-value>\n  2048000,240x320\n  1024000,240x240,w2chs\n</param-value></context-param>");
		File webapp = w[0];
		Server other = new Server();
		try {
			String b = startWebApp(other, webapp, w[1]) + "/board?utn=";
			// owner-utn from the file replaces the one in web.xml.
			assertEquals("true", get(b + "FILEUTN").header("isowner"));
			assertEquals("false", get(b + "TESTUTN0001").header("isowner"));
			// bbsmenu はファイルにないので web.xml の値で読む
			assertEquals(4, entry(get(b + "FILEUTN").body, "board").length);
			// A named line yields a jam file under that name with UseStorage = ext; an unnamed
			// line gets nsdw2ch plus its size and no UseStorage.
			String jam = new String(Files.readAllBytes(new File(webapp, "w2ch_client/w2chs.jam").toPath()), "windows-31j");
			assertTrue(jam, jam.contains("SPsize = 1024000\r\n") && jam.contains("DrawArea = 240x240\r\n")
					&& jam.contains("AppParam = w2chs\r\n") && jam.contains("UseStorage = ext\r\n") && jam.contains("AppClass = w2ch.app.W2Ch\r\n"));
			String nsd = new String(Files.readAllBytes(new File(webapp, "w2ch_client/nsdw2ch2048000.jam").toPath()), "windows-31j");
			assertTrue(nsd, nsd.contains("AppParam = nsdw2ch2048000\r\n") && !nsd.contains("UseStorage"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void emptyNumberAndIndentedRejectListInTheSettingsFile() throws Exception {
		// 字下げと空行のある阻止リスト (XML の値によくある形) と、値のない timer-interval
		File[] w = settingsFile("<context-param><param-name>reject-url</param-name><param-value>\n    ^http://[^/]*\\.2ch\\.sc/rejected/\n\n    ^http://jbbs\\.livedoor\\.jp/rejected/\n  </param-value></context-param>"
				+ "<context-param><param-name>timer-interval</param-name><param-value></param-value></context-param>");
		Server other = new Server();
		try {
			String b = startWebApp(other, w[0], w[1]);
			// The indented list with its blank line still matches both patterns, and the empty
			// timer-interval does not stop the application from serving.
			assertEquals("true", get(b + "/board?utn=FILEUTN").header("isowner"));
			assertEquals(200, get(b + "/thread?url=" + enc("http://news.2ch.sc/newsplus/") + "&p=0&kw=&s=").status);
			assertEquals(400, get(b + "/thread?url=" + enc("http://news.2ch.sc/rejected/") + "&p=0&kw=&s=").status);
		} finally {
			other.stop();
		}
	}

	/** Web アプリケーションの写しと、owner-utn (FILEUTN) と params を持つ設定ファイルを指す override-web.xml */
	private File[] settingsFile(String params) throws Exception {
		// Only web.xml and W2Ch.jam are copied; the jam files for jam-list are written into this
		// copy, which is why the test reads them from there.
		File webapp = tmp.newFolder("webapp");
		for (String f : new String[] {"WEB-INF/web.xml", "w2ch_client/W2Ch.jam"}) {
			File to = new File(webapp, f);
			to.getParentFile().mkdirs();
			Files.copy(new File("src/main/webapp", f).toPath(), to.toPath());
		}
		File config = tmp.newFile("w2ch-config.xml");
		// owner-utn is always FILEUTN here; params are appended inside the same root element.
		Files.write(config.toPath(), ("<w2ch-config><context-param><param-name>owner-utn</param-name><param-value>FILEUTN</param-value></context-param>"
				+ params + "</w2ch-config>").getBytes("UTF-8"));
		File override = tmp.newFile("override-web.xml");
		// The override only adds config-path, so web.xml stays in force and the settings file adds
		// to it.
		Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param><param-name>config-path</param-name>"
				+ "<param-value>" + config.getAbsolutePath() + "</param-value></context-param></web-app>").getBytes("UTF-8"));
		return new File[] {webapp, override};
	}
}
