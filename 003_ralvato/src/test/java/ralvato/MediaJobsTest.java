/*
 * Drives the media servlet and media.jsp end to end: a local board server answers the web
 * application's outgoing fetches through the http.proxy* system properties, while the tests' own
 * requests bypass the proxy and go straight to Jetty. start writes a settings file and an override
 * descriptor, so the web application gets a 300 KB download cap and ffmpeg conversion. Each test
 * then posts modes r, d, s, g or c for its own utn and polls s until a state appears. Status
 * replies are CSV: row 0 holds downloaded bytes, total bytes, the URL and seven conversion
 * settings, and each further row is one segment (done flag, byte size, seconds).
 */
package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bbs.BbsServer;

/**
 * 動画の取得・変換 (media) と動画のページ (media.jsp) を、板のスタンドインの動画と Debian の ffmpeg で試します。
 * 設定は media-file-size 300KB、変換間隔 300ms です。
 */
public class MediaJobsTest {

	private static final String SAMPLE = "http://movie.2ch.sc/movie/sample.mpg";
	private static File dataDir;
	private static File mediaDir;
	private static BbsServer bbs;
	private static Server jetty;
	private static String base;
	/**
	 * Filled from Random(1) in start, so the content is repeatable; at 400 KB it is larger than
	 * the 300 KB cap, so downloadStopsAtTheSizeCap can expect exactly its first 307200 bytes.
	 */
	private static byte[] big = new byte[400 * 1024];

	@BeforeClass
	public static void start() throws Exception {
		dataDir = Files.createTempDirectory("bbs").toFile();
		bbs = new BbsServer(dataDir);
		bbs.start(0);
		new Random(1).nextBytes(big);
		// The board server serves files from a host-named directory under dataDir, so this file
		// becomes the body of the big.mpg URL.
		Files.write(new File(dataDir, "movie.2ch.sc/movie/big.mpg").toPath(), big);
		// The proxy makes the web application's own URL fetches reach the board server; the test's
		// requests open connections with Proxy.NO_PROXY to avoid it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbs.port()));
		File work = Files.createTempDirectory("media").toFile();
		mediaDir = new File(work, "media");
		File config = new File(work, "w2ch-config.xml");
		StringBuilder sb = new StringBuilder("<w2ch-config>");
		// media-file-size is counted in KB here: 300 becomes the 307200-byte cap asserted in
		// downloadStopsAtTheSizeCap.
		String[][] params = {{"media-cache", mediaDir.getPath()}, {"media-file-size", "300"}, {"media-convert-interval", "300"},
				{"media-convert-timeout", "60000"}, {"ffmpeg-path", "ffmpeg"}, {"ffmpeg-options", "-vcodec mpeg4 -acodec aac"}};
		for (String[] p : params) {
			sb.append("<context-param><param-name>" + p[0] + "</param-name><param-value>" + p[1] + "</param-value></context-param>");
		}
		Files.write(config.toPath(), sb.append("</w2ch-config>").toString().getBytes("UTF-8"));
		File override = new File(work, "override-web.xml");
		// The override only adds config-path, so web.xml stays in force and the params above are
		// read from the file it names.
		Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><context-param><param-name>config-path</param-name>"
				+ "<param-value>" + config.getAbsolutePath() + "</param-value></context-param></web-app>").getBytes("UTF-8"));
		jetty = new Server();
		// media.jsp のための JSP エンジン (apache-jsp の ServletContainerInitializer)
		Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		base = ServerJobsTest.startWebApp(jetty, new File("src/main/webapp"), override) + "/w2ch_client/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		bbs.stop();
		// Clearing the properties keeps the proxy from leaking into other test classes run in the
		// same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** クライアントと同じく media に POST します。 */
	static ServerJobsTest.Reply post(String body) throws Exception {
		ServerJobsTest.Reply r = new ServerJobsTest.Reply();
		r.conn = (HttpURLConnection) new URL(base + "media").openConnection(Proxy.NO_PROXY);
		r.conn.setDoOutput(true);
		try (OutputStream os = r.conn.getOutputStream()) {
			// The body is encoded as windows-31j, the same charset enc uses for the url value
			// inside it.
			os.write(body.getBytes("windows-31j"));
		}
		r.status = r.conn.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx replies, so those are read
		// from the error stream; this lets tests assert a 404.
		r.body = BaseBean.readAll(r.status < 400 ? r.conn.getInputStream() : r.conn.getErrorStream());
		return r;
	}

	static String[][] status(String utn, String mode, String url) throws Exception {
		// mode is one letter: s polls, r starts a download, c cancels; any reply other than 200
		// fails the test here.
		ServerJobsTest.Reply r = post("utn=" + utn + "&mode=" + mode + "&url=" + ServerJobsTest.enc(url));
		assertEquals(200, r.status);
		return Csv.parse(r.body);
	}

	/** 状態が条件を満たすまで s で待ちます。 */
	static String[][] await(String utn, String url, java.util.function.Predicate<String[][]> done) throws Exception {
		// 300 polls 100 ms apart give about 30 s plus request time before giving up.
		for (int i = 0; i < 300; i++) {
			String[][] s = status(utn, "s", url);
			if (done.test(s)) {
				return s;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out: " + utn);
	}

	/** 取得が終わり、分割があってどれも完了している */
	static boolean converted(String[][] s) {
		// At least one segment row is required, so a reply with only row 0 is not done even though
		// the loop finds nothing to reject.
		boolean ok = s.length > 1;
		for (int i = 1; i < s.length; i++) {
			ok &= "1".equals(s[i][0]);
		}
		return ok;
	}

	static String convert(String fs) {
		// The values follow columns 3 to 9 of status row 0, fs first; fs 20 splits the sample into
		// several segments and fs 1000 into one.
		return "&fs=" + fs + "&fr=8&br=30&abr=30&s=176x144&v=256&qscale=0";
	}

	@Test
	public void downloadThenConvertIntoSegments() throws Exception {
		// Before any request both byte counts are -1 and the row shows the default settings.
		assertArrayEquals(new String[] {"-1", "-1", SAMPLE, "300", "8", "30", "30", "240x176", "256", "0"}, status("U1", "s", SAMPLE)[0]);
		status("U1", "r", SAMPLE);
		// The download is complete once downloaded equals total.
		String[][] s = await("U1", SAMPLE, a -> a[0][0].equals(a[0][1]));
		long size = new File(dataDir, "movie.2ch.sc/movie/sample.mpg").length();
		assertEquals(Long.toString(size), s[0][1]);
		post("utn=U1&mode=d&url=" + ServerJobsTest.enc(SAMPLE) + convert("20"));
		s = await("U1", SAMPLE, MediaJobsTest::converted);
		assertArrayEquals(new String[] {s[0][0], s[0][1], SAMPLE, "20", "8", "30", "30", "176x144", "256", "0"}, s[0]);
		assertTrue(s.length > 2);
		double seconds = 0;
		for (int i = 1; i < s.length; i++) {
			ServerJobsTest.Reply g = post("utn=U1&mode=g&url=" + ServerJobsTest.enc(SAMPLE) + "&idx=" + (i - 1));
			// Each segment fetched with idx i-1 must match the size in its row and carry the 3GP
			// brand at bytes 4 to 10 of its ftyp box.
			assertEquals(s[i][1], Integer.toString(g.body.length));
			assertEquals("ftyp3gp", new String(g.body, 4, 7, "ISO-8859-1"));
			seconds += Double.parseDouble(s[i][2]);
		}
		// The segment durations add up to the length of the sample, about 6 s.
		assertEquals(6.0, seconds, 0.5);
		// 分割の番号が範囲の外なら 404
		assertEquals(404, post("utn=U1&mode=g&url=" + ServerJobsTest.enc(SAMPLE) + "&idx=" + (s.length - 1)).status);
	}

	@Test
	public void pageListsSegmentsAndLinksBackToTheApp() throws Exception {
		post("utn=U2&mode=d&url=" + ServerJobsTest.enc(SAMPLE) + convert("1000"));
		String[][] s = await("U2", SAMPLE, MediaJobsTest::converted);
		// fs 1000 gives exactly one segment, so s has row 0 plus one row.
		assertEquals(2, s.length);
		String page = base + "media.jsp?utn=U2&url=" + ServerJobsTest.enc(SAMPLE);
		ServerJobsTest.Reply r = ServerJobsTest.get(page + "&jam=W2Ch&top=1");
		String html = r.text();
		// The link shows the size in whole KB by integer division, e.g. 5000 bytes shows as 4KB.
		assertTrue(html, html.contains("<a href=\"media.jsp?utn=U2&amp;url=http%3A%2F%2Fmovie.2ch.sc%2Fmovie%2Fsample.mpg&amp;idx=0\">1:"
				+ Long.parseLong(s[1][1]) / 1024 + "KB(" + s[1][2] + "秒)</a>"));
		assertTrue(html, html.contains("<object declare id=\"app\" data=\"W2Ch.jam\" type=\"application/x-jam\"><param name=\"top\" value=\"1\"></object>"));
		assertTrue(html, html.contains("<a ijam=\"#app\""));
		// Without top the app parameter is 0, and without jam the page has no app link at all.
		assertTrue(ServerJobsTest.get(page + "&jam=W2Ch").text().contains("<param name=\"top\" value=\"0\">"));
		assertTrue(!ServerJobsTest.get(page).text().contains("ijam"));
		// The page with idx returns the same bytes as mode g for that segment.
		assertArrayEquals(post("utn=U2&mode=g&url=" + ServerJobsTest.enc(SAMPLE) + "&idx=0").body, ServerJobsTest.get(page + "&idx=0").body);
	}

	@Test
	public void downloadStopsAtTheSizeCap() throws Exception {
		String url = "http://movie.2ch.sc/movie/big.mpg";
		status("U3", "r", url);
		String[][] s = await("U3", url, a -> a[0][0].equals(a[0][1]));
		// 300 × 1024 = 307200: the download stops at the cap although big.mpg is 409600 bytes.
		assertEquals("307200", s[0][1]);
		// 128KB を超えるので、クライアントと同じく blk に従って lobj で続きを受け取る
		ServerJobsTest.Reply r = post("utn=U3&mode=g&url=" + ServerJobsTest.enc(url) + "&idx=-1");
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		got.write(r.body);
		String session = r.header("jsessionid");
		// Each reply names the next block in its blk header and the loop ends at a reply without
		// one; the jsessionid of the first reply keeps every lobj request in the same session.
		while (r.header("blk") != null) {
			r = ServerJobsTest.get(base + "lobj;jsessionid=" + session + "?blk=" + r.header("blk"));
			got.write(r.body);
		}
		assertArrayEquals(Arrays.copyOf(big, 307200), got.toByteArray());
		// 取得できない動画は全体 -1
		String none = "http://movie.2ch.sc/movie/none.mpg";
		status("U3", "r", none);
		// A missing file sets total to -1 and yields no segment rows.
		assertEquals(1, await("U3", none, a -> a[0][1].equals("-1")).length);
	}

	@Test
	public void cancelStopsTheConversionAndDeletesIt() throws Exception {
		post("utn=U4&mode=d&url=" + ServerJobsTest.enc(SAMPLE) + convert("20"));
		// Waiting for two segment rows means conversion is under way when c arrives.
		await("U4", SAMPLE, a -> a.length > 2);
		String[][] c = status("U4", "c", SAMPLE);
		assertEquals(1, c.length);
		assertEquals("-1", c[0][1]);
		Thread.sleep(1000);
		// The pause lets the conversion stop; an empty array rather than null also shows the U4
		// directory itself still exists.
		assertArrayEquals(new String[0], new File(mediaDir, "U4").list());
		assertEquals("-1", status("U4", "s", SAMPLE)[0][0]);
	}

	@Test
	public void timeoutLeavesTheLastSegmentUnfinishedAndConvertContinues() throws Exception {
		// この JVM の MediaBean (Web アプリケーションとは別の設定) を直に使う
		BaseBean.setMediaCache(mediaDir.getPath());
		MediaBean.setFfmpegPath("ffmpeg");
		MediaBean.setFfmpegOptions("-vcodec mpeg4 -acodec aac");
		MediaBean.setVideoBitrateUnit(1000);
		MediaBean.setAudioBitrateUnit(1000);
		MediaBean.setMaxMediaSize(300 * 1024);
		// A timeout of 1 stops the first conversion almost at once.
		MediaBean.setMediaConvertTimeout(1);
		MediaBean bean = new MediaBean(null, "U5");
		String[] setting = {"1000", "8", "30", "30", "176x144", "256", "0"};
		bean.convert(SAMPLE, setting);
		// 止められた変換は未完了の分割を media.seg に書く
		for (int i = 0; i < 100 && !new File(mediaDir, "U5/media.seg").isFile(); i++) {
			Thread.sleep(100);
		}
		// Extra wait after media.seg appears, before status is read.
		Thread.sleep(500);
		String[][] s = bean.getStatus(SAMPLE).toArray(new String[0][]);
		assertEquals(2, s.length);
		// The single segment is left unfinished, flag 0.
		assertEquals("0", s[1][0]);
		// With the longer timeout the second convert finishes the same segment; the setting stays
		// 60000 for the rest of this JVM.
		MediaBean.setMediaConvertTimeout(60000);
		bean.convert(SAMPLE, setting);
		// Up to 100 polls of 100 ms; converted is tested on the status read by the previous poll.
		for (int i = 0; i < 100 && !converted(s); i++) {
			Thread.sleep(100);
			s = bean.getStatus(SAMPLE).toArray(new String[0][]);
		}
		assertEquals(2, s.length);
		assertEquals("1", s[1][0]);
		assertEquals(6.0, Double.parseDouble(s[1][2]), 0.5);
	}
}
