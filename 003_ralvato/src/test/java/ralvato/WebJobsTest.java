package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ralvato.ServerJobsTest.enc;
import static ralvato.ServerJobsTest.get;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bbs.BbsServer;
import ralvato.ServerJobsTest.Reply;

/**
 * 簡易ブラウザ (web)、書き込み (write)、i モードのブラウザで開くページ、おすすめ・インポート・エクスポート・ibis、
 * トップページを、板のスタンドインと Jetty 上の web.xml どおりのサーブレットと JSP で試します。
 */
public class WebJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File dataDir;
	private static BbsServer bbs;
	private static Server jetty;
	private static String root;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		dataDir = Files.createTempDirectory("bbs").toFile();
		bbs = new BbsServer(dataDir);
		bbs.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbs.port()));
		jetty = new Server();
		root = ServerJobsTest.startWebApp(jetty, new File("src/main/webapp"), null);
		base = root + "/w2ch_client/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		bbs.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** クライアントと同じく、windows-31j で URL エンコードしたフォームを POST します。 */
	static Reply post(String url, String form) throws Exception {
		Reply r = new Reply();
		r.conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		r.conn.setDoOutput(true);
		r.conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = r.conn.getOutputStream();
		os.write(form.getBytes("windows-31j"));
		os.close();
		r.status = r.conn.getResponseCode();
		InputStream is = r.status < 400 ? r.conn.getInputStream() : r.conn.getErrorStream();
		r.body = is == null ? new byte[0] : BaseBean.readAll(is);
		return r;
	}

	/** web で開いた結果 (端末の画面 240x240) */
	static Reply web(String url, String more) throws Exception {
		return post(base + "web", "url=" + enc(url) + "&w=240&h=240&utn=WEBTEST" + more);
	}

	/** リンクの印 (\1 番号 URL \20 ラベル \2) */
	static String link(int no, String url, String label) {
		return "\u0001" + new java.text.DecimalFormat("0000").format(no) + url + "\u0010" + label + "\u0002";
	}

	@Test
	public void webPageBecomesPhoneText() throws Exception {
		Reply r = web("http://www.w2ch.test/index.html", "");
		assertEquals(200, r.status);
		assertEquals("text/plain;charset=windows-31j", r.header("Content-Type").replace(" ", ""));
		String t = r.text();
		assertTrue(t, t.startsWith("【テストのページ】\n" + link(0, "FEED:http://news.2ch.sc/newsplus/index.rss", "[FEED_RSS(ニュース)]\n")));
		assertTrue(t, t.contains("見出し\n本文です。\n<" + link(1, "http://www.w2ch.test/plain.htm", "文字コードなし") + ">"));
		assertTrue(t, t.contains("[" + link(2, "http://www.w2ch.test/photo.jpg", "写真") + "]"));
	}

	@Test
	public void eachContentType() throws Exception {
		// charset のない HTML は Shift_JIS で読む
		assertEquals("文字コードの指定がないページ", web("http://www.w2ch.test/plain.htm", "").text().trim());
		assertEquals("【フレーム】\n" + link(0, "http://www.w2ch.test/plain.htm", "menu") + "\n" + link(1, "http://www.w2ch.test/index.html", "main"),
				web("http://www.w2ch.test/frame.html", "").text().replaceAll("\\s+$", ""));
		Reply pdf = web("http://www.w2ch.test/doc.pdf", "");
		assertTrue(pdf.header("Content-Type").startsWith("text/plain"));
		assertEquals("W2Ch PDF text", pdf.text().trim());
		assertEquals("[" + link(0, "movie", "動画再生") + "]\n【http://www.w2ch.test/movie.3gp】", web("http://www.w2ch.test/movie.3gp", "").text().trim());
		assertEquals(404, web("http://www.w2ch.test/none.html", "").status);
		// 阻止リストの URL は取りに行かない
		Reply rejected = web("http://news.2ch.sc/rejected/", "");
		assertEquals(400, rejected.status);
		assertTrue(rejected.text().startsWith("この板は規制対象です。"));
	}

	@Test
	public void pageInASubfolder() throws Exception {
		// ルートからのフィードのリンクと、onclick に ' が一つの span
		File page = new File(dataDir, "www/www.w2ch.test/sub/page.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), ("<html><head><title>下のページ</title>\n<link rel=\"alternate\" type=\"application/rss+xml\" title=\"フィード\" href=\"/feed.rss\">\n"
				+ "</head><body><span onclick=\"hint(&quot;don't&quot;)\">ヒント</span>本文</body></html>\n").getBytes("MS932"));
		Reply r = web("http://www.w2ch.test/sub/page.html", "");
		assertEquals(200, r.status);
		assertEquals("【下のページ】\n" + link(0, "FEED:http://www.w2ch.test/feed.rss", "[FEED_RSS(フィード)]\n") + "本文", r.text().trim());
	}

	static BufferedImage image(Reply r) throws Exception {
		assertEquals("image/jpeg", r.header("Content-Type"));
		return ImageIO.read(new ByteArrayInputStream(r.body));
	}

	/** 画像の中央の色が rgb に近いか */
	static boolean colour(BufferedImage img, int rgb) {
		int c = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 40) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void imageReducedAndFourParts() throws Exception {
		// 640x480 の画像は 240x240 に収まる 240x180 になる
		BufferedImage small = image(web("http://www.w2ch.test/photo.jpg", ""));
		assertEquals(240, small.getWidth());
		assertEquals(180, small.getHeight());
		// 拡大: 480x360 の画像の四つの部分 (p=0 で作って保存し、1..3 は保存した画像から)
		int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
		for (int p = 0; p < 4; p++) {
			BufferedImage part = image(web("http://www.w2ch.test/photo.jpg", "&p=" + p));
			assertEquals(240, part.getWidth());
			assertEquals(180, part.getHeight());
			assertTrue("part " + p, colour(part, colours[p]));
		}
	}

	@Test
	public void findSearchPageOf2chSc() throws Exception {
		String t = web("http://find.2ch.net/?BBS=ALL&TYPE=TITLE&ENCODING=SJIS&STR=" + enc("天気") + "&COUNT=10", "").text();
		assertTrue(t, t.startsWith("\u0005【天気 - スレッド検索-15スレ中 1～10スレ目】\n\u0006・<" + link(0,
				"http://news.2ch.sc/test/read.cgi/newsplus/1700151200/", "【速報】ニュース43番目 天気") + ">(7)\n"));
		assertEquals(10, t.split("・").length - 1);
		String next = "http://find.2ch.sc/?STR=" + enc("天気") + "&COUNT=10&OFFSET=10";
		assertTrue(t, t.endsWith("1<" + link(10, next, "2") + "><" + link(11, next, "次へ") + ">\n"));
	}

	@Test
	public void open2chSearchIsRewrittenToItsOwnFind() throws Exception {
		File config = tmp.newFile("w2ch-config.xml");
		Files.write(config.toPath(), ("<w2ch-config><context-param><param-name>bbsdomain</param-name><param-value>open2ch.net</param-value></context-param>"
				+ "</w2ch-config>").getBytes("UTF-8"));
		File override = tmp.newFile("override-web.xml");
		Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param><param-name>config-path</param-name>"
				+ "<param-value>" + config.getAbsolutePath() + "</param-value></context-param></web-app>").getBytes("UTF-8"));
		Server other = new Server();
		try {
			String b = ServerJobsTest.startWebApp(other, new File("src/main/webapp"), override) + "/w2ch_client/web";
			String url = "http://find.2ch.net/?BBS=ALL&TYPE=TITLE&ENCODING=SJIS&STR=" + enc("着うた") + "&COUNT=10";
			String t = post(b, "url=" + enc(url) + "&w=240&h=240&utn=WEBTEST").text();
			assertEquals("【着うた - スレッド検索】\n<" + link(0, "http://hobby11.2ch.sc/test/read.cgi/chakumelo/1700000200/", "着うた総合 (3)") + ">", t.trim());
			// STR の後にパラメタが二つ以上あってもキーワードは STR の値だけ
			String t2 = post(b, "url=" + enc(url + "&OFFSET=0") + "&w=240&h=240&utn=WEBTEST").text();
			assertEquals(t, t2);
		} finally {
			other.stop();
		}
	}

	@Test
	public void writePostsToTheBoard() throws Exception {
		File dat = new File(dataDir, "news.2ch.sc/newsplus/dat/1700003600.dat");
		Reply r = post(base + "write", "server=" + enc("news.2ch.sc") + "&bbs=newsplus&key=1700003600&name=" + enc("テスト")
				+ "&mail=" + enc("sage") + "&content=" + enc("書き込み<テスト>\n二行目") + "&utn=WEBTEST");
		assertEquals("【書きこみました。】\n書きこみが終わりました。", r.text().trim());
		List<String> lines = Files.readAllLines(dat.toPath(), java.nio.charset.Charset.forName("MS932"));
		assertEquals(9, lines.size());
		String last = lines.get(8);
		assertTrue(last, last.startsWith("テスト<>sage<>") && last.endsWith("<>書き込み&lt;テスト&gt; <br> 二行目 <>"));
	}

	@Test
	public void refusedPostShowsTheBoardsError() throws Exception {
		File dat = new File(dataDir, "hobby11.2ch.sc/chakumelo/dat/1700000200.dat");
		long size = dat.length();
		Reply r = post(base + "write", "server=hobby11.2ch.sc&bbs=chakumelo&key=1700000200&name=&mail=&content=&utn=WEBTEST");
		assertEquals(200, r.status);
		assertEquals("【ＥＲＲＯＲ！】\nＥＲＲＯＲ：本文がありません！", r.text().trim());
		assertEquals(size, dat.length());
	}

	@Test
	public void pagesOpenedInThePhoneBrowser() throws Exception {
		String w = get(base + "write.jsp?s=" + enc("news.2ch.sc") + "&b=newsplus&k=1700000000&jam=W2Ch&m=" + enc(">>3\n\n")).text();
		assertTrue(w, w.contains("<form method=\"post\" action=\"http://news.2ch.sc/test/bbs.cgi\">")
				&& w.contains("name=\"bbs\" value=\"newsplus\"") && w.contains("name=\"key\" value=\"1700000000\"")
				&& w.contains("<textarea name=\"MESSAGE\" rows=\"5\" cols=\"20\">&gt;&gt;3\n\n</textarea>"));
		String launch = "data=\"/w2ch_client/W2Ch.jam\" type=\"application/x-jam\"><param name=\"top\" value=\"0\"></object><a ijam=";
		assertTrue(w, w.contains(launch));
		String o = get(base + "writeo.jsp?s=news.2ch.sc&b=newsplus&k=1700000000&jam=W2Ch").text();
		assertTrue(o, o.contains("name=\"key\" value=\"1700000000\"") && o.contains(launch));
		String t = get(base + "tbuild.jsp?s=news.2ch.sc&b=newsplus&top=1&jam=w2chs").text();
		assertTrue(t, t.contains("action=\"http://news.2ch.sc/test/bbs.cgi\"") && t.contains("name=\"subject\"") && !t.contains("name=\"key\"")
				&& t.contains("data=\"/w2ch_client/w2chs.jam\" type=\"application/x-jam\"><param name=\"top\" value=\"1\">"));
		String ret = get(base + "return.jsp?u=" + enc("http://www.w2ch.test/?a=1&b=2") + "&jam=W2Ch").text();
		assertTrue(ret, ret.contains("<a href=\"http://www.w2ch.test/?a=1&amp;b=2\">") && ret.contains(launch));
	}

	@Test
	public void osusumeThroughWeb() throws Exception {
		String t = web(base + "osusume?url=" + enc("http://hobby11.2ch.sc/test/read.cgi/chakumelo/1700000100/"), "").text();
		assertEquals("【おすすめ2ch】\n<" + link(0, "http://hobby11.2ch.sc/test/read.cgi/chakumelo/1700000200/", "着うた総合 (3)") + ">", t.trim());
	}

	@Test
	public void exportThenImportByUrl() throws Exception {
		String text = "http://news.2ch.sc/newsplus/dat/1.dat,スレ,x\nconfig\n1,2\n";
		Reply e = post(base + "exp", text);
		String url = e.text();
		assertTrue(url, url.startsWith(base + "exp?id="));
		assertEquals(text, post(base + "imp", url).text());
		assertEquals(404, post(base + "imp", base + "exp?id=none").status);
		assertEquals("http://www.w2ch.test/", post(base + "ibis", "url=" + enc("http://www.w2ch.test/") + "&id=WEBTEST&jam=W2Ch").text());
	}

	@Test
	public void topPage() throws Exception {
		String t = get(root + "/").text();
		assertTrue(t, t.contains("規制板&nbsp;:&nbsp;^http://[^/]*\\.2ch\\.sc/rejected/,^http://jbbs\\.livedoor\\.jp/rejected/,^https?://(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.|169\\.254\\.)<br>"));
		assertTrue(t, t.contains("最大動画サイズ&nbsp;:&nbsp;500KB<br>"));
		assertTrue(t, t.contains("data=\"/w2ch_client/W2Ch.jam\" type=\"application/x-jam\"></object>"));
		assertTrue(t, t.contains("<a href=\"http://hobby11.2ch.sc/test/read.cgi/chakumelo/1700000100/\">FOMA90xでW2Ch &amp; 専用ビューア Part1 (5)</a>"));
	}
}
