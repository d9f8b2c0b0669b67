package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bbs.BbsServer;
import bbs.Board;

/**
 * スレッド (dat、noradat) の仕事を、板のスタンドインと Jetty 上の web.xml どおりのサーブレットで試します。
 * 返事はクライアント (DatScreen.unpackDat、splitByRecordSeparator、mergeDat) と同じ手順で読みます。
 */
public class DatJobsTest {

	private static BbsServer bbs;
	private static Server jetty;
	private static String base;
	private static Board news;
	private static Board machi;
	private static Board jbbs;

	@BeforeClass
	public static void start() throws Exception {
		// まちBBS としたらばのキャッシュ (設定ファイルの dat-cache) を前の実行から持ち越さない
		deleteAll(new File("target/w2ch-work/dat"));
		bbs = new BbsServer(Files.createTempDirectory("bbs").toFile());
		bbs.start(0);
		news = bbs.addBoard("news.2ch.sc", "datnews", "ニュース", "ニュース");
		machi = bbs.addBoard("tokyo.machi.to", "dattokyo", "東京", "地域");
		jbbs = bbs.addBoard("jbbs.livedoor.jp", "game/99", "したらば", "地域");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbs.port()));
		jetty = new Server();
		base = ServerJobsTest.startWebApp(jetty, new File("src/main/webapp"), null) + "/w2ch_client/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		bbs.stop();
		// noradat がキャッシュのフォルダを Web アプリケーションのルートに作る
		deleteAll(new File("src/main/webapp/noradat"));
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void deleteAll(File f) {
		File[] subs = f.listFiles();
		if (subs != null) {
			for (File s : subs) {
				deleteAll(s);
			}
		}
		f.delete();
	}

	/** dat の URL (クライアントの DatScreen.buildDatUrl の形) */
	static String dat(String thread, int start, int finish, int last, int maxresno) throws Exception {
		return base + "dat?url=" + ServerJobsTest.enc(thread) + "&start=" + start + "&finish=" + finish + "&last=" + last + "&maxresno=" + maxresno;
	}

	/** ヘッダの i 番目のサイズ */
	static int size(byte[] data, int i) {
		return Integer.parseInt(new String(data, i * 6, 6));
	}

	/** クライアントと同じく、ヘッダのサイズの ZIP (エントリ datfile) を展開してつなぎ、0x1E ごとのレコードにします。 */
	static List<String> records(byte[] data) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int pos = 60;
		for (int i = 0; i < 10; i++) {
			int len = size(data, i);
			if (len > 0) {
				ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data, pos, len));
				ZipEntry e = zis.getNextEntry();
				assertEquals("datfile", e.getName());
				assertEquals(ZipEntry.DEFLATED, e.getMethod());
				assertTrue("sizes in the local header", e.getSize() >= 0 && e.getCompressedSize() >= 0);
				all.write(BaseBean.readAll(zis));
			}
			pos += len;
		}
		assertEquals(data.length, pos);
		List<String> list = new ArrayList<String>();
		String text = new String(all.toByteArray(), "windows-31j");
		for (int i = 0, j; (j = text.indexOf('\u001e', i)) >= 0; i = j + 1) {
			list.add(text.substring(i, j));
		}
		return list;
	}

	/** クライアントの W2Ch.parseFolderIndex: 「戻」の 7 文字後から '/' までの番号 */
	static int number(String record) {
		int idx = record.indexOf('戻') + 7;
		return Integer.parseInt(record.substring(idx, record.indexOf('/', idx)));
	}

	/** クライアントの DatScreen.mergeDat */
	static byte[] merge(byte[] old, byte[] diff) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int top = -1;
		for (int i = 0; i < 10; i++) {
			boolean fresh = size(diff, i) > 0;
			out.write(fresh ? diff : old, i * 6, 6);
			if (fresh && top < 0) {
				top = i;
			}
		}
		for (int i = 0, op = 60, np = 60; i < 10; i++) {
			if (i < top) {
				out.write(old, op, size(old, i));
				op += size(old, i);
			} else {
				out.write(diff, np, size(diff, i));
				np += size(diff, i);
			}
		}
		return out.toByteArray();
	}

	/** n 件のレスを dat に書き足します。 */
	static void append(Board b, long key, int from, int n) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + n; i++) {
			sb.append("追加<>sage<>").append(BbsServer.date(key + i * 60L, "X" + i)).append("<>&gt;&gt;").append(i - 1).append(" 追加 <>\n");
		}
		Files.write(b.datFile(Long.toString(key)).toPath(), sb.toString().getBytes(Board.MS932), StandardOpenOption.APPEND);
	}

	@Test
	public void threadAsTheClientUnpacksIt() throws Exception {
		BbsServer.addThread(news, 1700000000L, "読むスレ", 3);
		ServerJobsTest.Reply r = ServerJobsTest.get(dat("http://news.2ch.sc/datnews/dat/1700000000.dat", 1, 1001, 1001, 0));
		assertEquals(200, r.status);
		assertEquals("3", r.header("max-resno"));
		assertEquals("3", r.header("readed-max-resno"));
		Double.parseDouble(r.header("thread-speed"));
		assertNull(r.header("feed-date"));
		List<String> recs = records(r.body);
		assertEquals(3, recs.size());
		assertEquals("\u00010000戻\u0010(戻)\u0002\n1/:名無しさん[] 2023/11/15(水) 07:13:20.00 \u00010001ID:ID0\u0010ID:ID0\u0002\n"
				+ "読むスレの本文です。 \n 二行目 ", recs.get(0));
		assertEquals("\u00010000戻\u0010(戻)\u0002\n2/:名無しさん[sage] 2023/11/15(水) 07:23:20.00 \u00010001ID:ID1\u0010ID:ID1\u0002\n"
				+ "\u00010002>>1\u0010>>1\u0002 レス2 \n 二行目 ", recs.get(1));
		assertEquals(1, number(recs.get(0)));
	}

	@Test
	public void rangesAndNewestAtTheEdges() throws Exception {
		long key = 1700001000L;
		BbsServer.addThread(news, key, "長いスレ", 250);
		String url = "http://news.2ch.sc/datnews/dat/" + key + ".dat";
		// 先頭から: 100 件ごとの ZIP
		ServerJobsTest.Reply r = ServerJobsTest.get(dat(url, 1, 101, 1001, 0));
		List<String> recs = records(r.body);
		assertEquals(101, recs.size());
		assertTrue(size(r.body, 0) > 0 && size(r.body, 1) > 0 && size(r.body, 2) == 0);
		assertEquals("101", r.header("readed-max-resno"));
		assertEquals("250", r.header("max-resno"));
		// 最新 101 件
		recs = records(ServerJobsTest.get(dat(url, 1, 1001, 101, 0)).body);
		assertEquals(101, recs.size());
		assertEquals(150, number(recs.get(0)));
		assertEquals(250, number(recs.get(100)));
		// 終わりはレス数で切る
		recs = records(ServerJobsTest.get(dat(url, 201, 301, 1001, 0)).body);
		assertEquals(50, recs.size());
		assertEquals(201, number(recs.get(0)));
		// 開始がレス数を超えると最後のレス
		r = ServerJobsTest.get(dat(url, 301, 401, 101, 0));
		assertEquals(1, records(r.body).size());
		assertEquals(250, number(records(r.body).get(0)));
		assertArrayEquals(new int[] {1, 1}, DatBean.getRange(1, 1, 1001, 1001));
		assertArrayEquals(new int[] {902, 1001}, DatBean.getRange(1001, 1, 1001, 100));
	}

	@Test
	public void diffMergesIntoTheWholeThread() throws Exception {
		long key = 1700002000L;
		BbsServer.addThread(news, key, "伸びるスレ", 250);
		String url = "http://news.2ch.sc/datnews/dat/" + key + ".dat";
		byte[] old = ServerJobsTest.get(dat(url, 1, 1001, 1001, 0)).body;
		append(news, key, 251, 60);
		ServerJobsTest.Reply r = ServerJobsTest.get(dat(url, 1, 1001, 1001, 250) + "&diff=1");
		assertEquals("310", r.header("readed-max-resno"));
		// 250 番までの ZIP 0、1 は送らず、251 番を含む ZIP 2 から後
		assertArrayEquals(new int[] {0, 0}, new int[] {size(r.body, 0), size(r.body, 1)});
		assertTrue(size(r.body, 2) > 0 && size(r.body, 3) > 0);
		byte[] whole = ServerJobsTest.get(dat(url, 1, 1001, 1001, 0)).body;
		assertEquals(records(whole), records(merge(old, r.body)));
		assertEquals(310, records(whole).size());
		// 新しいレスがなければ空、diff がなければ maxresno は使わない
		assertEquals(0, ServerJobsTest.get(dat(url, 1, 1001, 1001, 310) + "&diff=1").body.length);
		assertEquals(310, records(ServerJobsTest.get(dat(url, 1, 1001, 1001, 310)).body).size());
	}

	@Test
	public void goneThreadAndRejectedBoard() throws Exception {
		BbsServer.addThread(news, 1700003000L, "落ちるスレ", 2);
		String url = "http://news.2ch.sc/datnews/dat/1700003000.dat";
		assertEquals(200, ServerJobsTest.get(dat(url, 1, 1001, 1001, 0)).status);
		news.datFile("1700003000").delete();
		assertEquals(302, ServerJobsTest.get(dat(url, 1, 1001, 1001, 0)).status);
		assertEquals(302, ServerJobsTest.get(dat("http://tokyo.machi.to/dattokyo/dat/1.cgi", 1, 1001, 1001, 0)).status);
		assertEquals(302, ServerJobsTest.get(dat("http://jbbs.livedoor.jp/game/99/dat/1.cgi", 1, 1001, 1001, 0)).status);
		ServerJobsTest.Reply r = ServerJobsTest.get(dat("http://news.2ch.sc/rejected/dat/1.dat", 1, 1001, 1001, 0));
		assertEquals(400, r.status);
		assertTrue(r.text().startsWith("この板は規制対象です。"));
	}

	@Test
	public void machiAndLivedoorReadAsThe2chThreadAndContinueFromTheCache() throws Exception {
		long key = 1700004000L;
		for (Board b : new Board[] {news, machi, jbbs}) {
			BbsServer.addThread(b, key, "同じスレ", 5);
		}
		List<String> ch = records(ServerJobsTest.get(dat("http://news.2ch.sc/datnews/dat/" + key + ".dat", 1, 1001, 1001, 0)).body);
		String murl = "http://tokyo.machi.to/dattokyo/dat/" + key + ".cgi";
		String jurl = "http://jbbs.livedoor.jp/game/99/dat/" + key + ".cgi";
		assertEquals(ch, records(ServerJobsTest.get(dat(murl, 1, 1001, 1001, 0)).body));
		assertEquals(ch, records(ServerJobsTest.get(dat(jurl, 1, 1001, 1001, 0)).body));
		// 2 回目はキャッシュの続き (6-) を取得する
		for (Board b : new Board[] {news, machi, jbbs}) {
			append(b, key, 6, 2);
		}
		ch = records(ServerJobsTest.get(dat("http://news.2ch.sc/datnews/dat/" + key + ".dat", 1, 1001, 1001, 0)).body);
		assertEquals(7, ch.size());
		assertEquals(ch, records(ServerJobsTest.get(dat(murl, 1, 1001, 1001, 0)).body));
		assertEquals(ch, records(ServerJobsTest.get(dat(jurl, 1, 1001, 1001, 0)).body));
		assertTrue(new File("target/w2ch-work/dat/tokyo.machi.to/dattokyo/dat/" + key + ".cgi").isFile());
	}

	@Test
	public void recordLinksAnchorsUrlsIdsAndAA() throws Exception {
		DatBean bean = new DatBean("http://news.2ch.sc/x/dat/1.dat");
		String rec = bean.getRecord(12, new String[] {"名無し</b>◆Trip<b>", "sage", "2023/11/15(水) 07:13:20.00 ID:ab/+C",
				" <a href=\"../test/read.cgi/x/1/3\" target=\"_blank\">&gt;&gt;3</a>,5 ＞＞１０－１１ <br> ttp://a.jp/?b=1&amp;c=2 ", ""});
		assertEquals("\u00010000戻\u0010(戻)\u0002\n12/:名無し◆Trip[sage] 2023/11/15(水) 07:13:20.00 \u00010001ID:ab/+C\u0010ID:ab/+C\u0002\n"
				+ " \u00010002>>3\u0010>>3\u0002\u00010003>>5\u0010,5\u0002 \u00010004>>10-11\u0010＞＞１０－１１\u0002 \n "
				+ "\u00010005http://a.jp/?b=1&c=2\u0010ttp://a.jp/?b=1&c=2\u0002 ", rec);
		// 前がアンカーでない , は文字のまま、AA のレスは \7 で始まる
		String aa = bean.getRecord(1, new String[] {"n", "", "d", "a,5 <br> 　　　　(´・ω・`)", ""});
		assertTrue(aa, aa.startsWith("\u0007\u00010000戻") && aa.endsWith("\na,5 \n 　　　　(´・ω・`)"));
	}

	@Test
	public void largeThreadInTenZipsSentInBlocks() throws Exception {
		long key = 1700005000L;
		Random rnd = new Random(1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			sb.append("名無し<><>").append(BbsServer.date(key + i, "L" + i)).append("<>");
			for (int j = 0; j < 200; j++) {
				sb.append((char) ('ぁ' + rnd.nextInt(83)));
			}
			sb.append("<>\n");
		}
		Files.write(news.datFile(Long.toString(key)).toPath(), sb.toString().getBytes(Board.MS932));
		List<String> blks = new ArrayList<String>();
		ServerJobsTest.Reply r = ServerJobsTest.get(dat("http://news.2ch.sc/datnews/dat/" + key + ".dat", 1, 1001, 1001, 0));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(r.body);
		while (r.header("blk") != null) {
			blks.add(r.header("blk"));
			r = ServerJobsTest.get(base + "lobj;jsessionid=" + r.header("jsessionid") + "?blk=" + r.header("blk"));
			all.write(r.body);
		}
		assertTrue(blks.size() >= 1);
		byte[] data = all.toByteArray();
		for (int i = 0; i < 10; i++) {
			assertTrue(size(data, i) > 0);
		}
		List<String> recs = records(data);
		assertEquals(1000, recs.size());
		assertEquals(1000, number(recs.get(999)));
	}

	@Test
	public void feedReadAsThread() throws Exception {
		BbsServer.addThread(machi, 1700006000L, "フィードのスレ", 1);
		ServerJobsTest.Reply r = ServerJobsTest.get(dat("http://tokyo.machi.to/dattokyo/index.rss?w2chfeed=true", 1, 1001, 1001, 0));
		assertEquals(200, r.status);
		assertTrue(r.header("feed-date").matches("\\d{14}"));
		assertNull(r.header("thread-speed"));
		List<String> recs = records(r.body);
		assertEquals(r.header("max-resno"), Integer.toString(recs.size()));
		assertTrue(recs.toString(), recs.stream().anyMatch(s -> s.startsWith("\u00010000戻\u0010(戻)\u0002\n")
				&& s.contains(":東京[] \nフィードのスレ\n\u00010001http://tokyo.machi.to/test/read.cgi/dattokyo/1700006000/\u0010")));
	}

	@Test
	public void noradatMessageLines() throws Exception {
		long key = 1700007000L;
		BbsServer.addThread(machi, key, "ノラのスレ", 3);
		BbsServer.addThread(jbbs, key, "ノラのスレ", 3);
		String[] urls = {"http://tokyo.machi.to/bbs/offlaw.cgi/dattokyo/" + key, "http://jbbs.livedoor.jp/bbs/rawmode.cgi/game/99/" + key,
				"http://news.2ch.sc/datnews/dat/" + key + ".dat"};
		BbsServer.addThread(news, key, "ノラのスレ", 3);
		for (String u : urls) {
			ServerJobsTest.Reply r = ServerJobsTest.get(base + "noradat?url=" + ServerJobsTest.enc(u) + "&imgpath=/img&from=1");
			String[] lines = r.text().split("\n");
			assertEquals(u, 2, lines.length);
			assertEquals(u, "2<>名無しさん<>sage<>2023/11/15(水) 09:20:00.00<>ID:ID1<><a onclick=a('a1_0')>&gt;&gt;1</a> レス2 <br> 二行目 <>1", lines[0]);
		}
	}

	@Test
	public void noradatResumesAfterTheCachedMessages() throws Exception {
		long key = 1700008000L;
		BbsServer.addThread(machi, key, "続きのスレ", 3);
		BbsServer.addThread(jbbs, key, "続きのスレ", 3);
		for (String[] t : new String[][] {{"tokyo.machi.to", "/bbs/offlaw.cgi/dattokyo/", "MS932"}, {"jbbs.livedoor.jp", "/bbs/rawmode.cgi/game/99/", "EUC-JP"}}) {
			// 1 と 2 を持つキャッシュ (どちらも windows-31j で持つ)
			String[] dat = new String(bbs.dat(t[0], t[1] + key + "/"), t[2]).split("\n");
			File cache = new File("src/main/webapp/noradat/" + t[0] + t[1] + key + ".dat");
			cache.getParentFile().mkdirs();
			Files.write(cache.toPath(), (dat[0] + "\n" + dat[1] + "\n").getBytes("MS932"));
			String u = "http://" + t[0] + t[1] + key;
			String[] lines = ServerJobsTest.get(base + "noradat?url=" + ServerJobsTest.enc(u) + "&imgpath=/img&from=0").text().split("\n");
			assertEquals(u, 3, lines.length);
			assertTrue(u, lines[2].startsWith("3<>"));
		}
	}
}
