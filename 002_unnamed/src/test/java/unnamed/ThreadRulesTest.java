package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import bbs.Board;
import bbs.BbsServer;
import w2ch.app.W2Ch;

/** The rules under the thread jobs: the dat records as the server sends them, the diff merge, あぼーん and the save menu. */
public class ThreadRulesTest extends PhoneTest {
	private static Board news;

	@BeforeClass
	public static void board() throws Exception {
		news = bbs.board("news.2ch.sc", "/newsplus/");
		// the server keeps a board's thread list a while: the threads the list tests open are written first
		BbsServer.addThread(news, 1700700000L, "落ちるスレ", 3);
		StringBuilder sb = new StringBuilder();
		String[][] posts = {{"名無しさん", "", "ID:AAA", "最初", "あぼーんのスレ"}, {"荒らし", "sage", "ID:BBB", "名前で消える", ""},
				{"名無しさん", "sage", "ID:CCC", "IDで消える", ""}, {"名無しさん", "spam", "ID:DDD", "メールで消える", ""},
				{"名無しさん", "sage", "ID:EEE", "禁句で消える", ""}, {"名無しさん", "sage", "ID:FFF", "&gt;&gt;2 返事も消える", ""},
				{"名無しさん", "sage", "ID:GGG", "残る", ""}};
		for (String[] p : posts) {
			sb.append(p[0]).append("<>").append(p[1]).append("<>2023/11/17(金) 11:00:00.00 ").append(p[2]).append("<>")
					.append(p[3]).append(" <>").append(p[4]).append('\n');
		}
		Files.write(news.datFile("1700600000").toPath(), sb.toString().getBytes(Board.MS932));
	}

	/** The server's dat reply for a news thread, as ThreadBodyFetcher asks for it. */
	private static byte[] dat(long key, int start, int maxresno, boolean diff) throws Exception {
		String url = jam.substring(0, jam.lastIndexOf('/') + 1) + "dat?url="
				+ URLEncoder.encode("http://news.2ch.sc/newsplus/dat/" + key + ".dat", "MS932") + "&start=" + start
				+ "&finish=1001&last=1001&maxresno=" + maxresno + (diff ? "&diff=1" : "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void recordsCarryTheirNumberAndTheHeaderLineTheViewReads() throws Exception {
		launch();
		BbsServer.addThread(news, 1700400000L, "記録のスレ", 120);
		String[] records = DatScreen.splitByRecordSeparator(DatScreen.unpackDat(dat(1700400000L, 51, 0, false)));
		assertEquals(70, records.length);
		assertEquals(51, W2Ch.parseStartNumber(records));
		String[] lines = records[69].split("\n");
		// line 2 is what ID extraction (findByText) and the ID あぼーん (parseHeader) read
		assertTrue(lines[1], lines[1].startsWith("120/:名無しさん[sage] 2023/11/20(月) 18:10:00.00 ") && lines[1].contains("ID:ID119"));
		assertTrue(records[69], lines[2].contains(">>1\u0010>>1\u0002 レス120"));
		assertEquals("20231120181000", ThreadView.extractDate(records[69]));
	}

	@Test
	public void diffMergeKeepsTheOldBlocksAndTakesTheNewOnes() throws Exception {
		launch();
		BbsServer.addThread(news, 1700500000L, "差分のスレ", 150);
		byte[] old = dat(1700500000L, 1, 0, false);
		BbsServer.addThread(news, 1700500000L, "差分のスレ", 230);
		byte[] diff = dat(1700500000L, 1, 150, true);
		assertEquals("the block before post 151 is not sent", "000000", new String(diff, 0, 6));
		String[] records = DatScreen.splitByRecordSeparator(DatScreen.unpackDat(DatScreen.mergeDat(old, diff)));
		assertEquals(230, records.length);
		for (int i = 0; i < records.length; i++) {
			assertTrue(records[i], records[i].contains("\n" + (i + 1) + "/:"));
		}
		assertEquals("nothing new: an empty reply, which leaves the view as it is", 0, dat(1700500000L, 1, 230, true).length);
		// a slot the new header leaves empty keeps the old bytes as it keeps the old length
		String zeros = "000000000000000000000000000000000000000000";
		byte[] three = ("000002000002000002" + zeros + "AABBCC").getBytes();
		assertEquals("000002000001000002" + zeros + "AAbCC",
				new String(DatScreen.mergeDat(three, ("000000000001000000" + zeros + "b").getBytes())));
		assertEquals(new String(three), new String(DatScreen.mergeDat(three, ("000000000000000000" + zeros).getBytes())));
	}

	@Test
	public void aGoneThreadIsReportedAsDatOchi() throws Exception {
		ThreadListTest.openNewsBoard();
		ThreadListTest.focus("[落ちるスレ", "DOWN");
		assertTrue(press("SELECT").contains("3/3"));
		assertTrue(news.datFile("1700700000").delete());
		String screen = press("5");
		assertTrue(screen, screen.contains("DAT落ちかも") && screen.contains("3/3"));
	}

	@Test
	public void aboneHidesByNameIdMailContentAgeAndTheRepliesToAHiddenPost() throws Exception {
		ThreadListTest.openNewsBoard();
		String[] words = W2Ch.getInstance().getAboneWords();
		words[0] = "荒らし";
		words[1] = "CCC";
		words[2] = "spam";
		words[3] = "禁句";
		ThreadListTest.focus("[あぼーんのスレ", "DOWN");
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("最初") && screen.contains("残る"));
		for (String gone : new String[] {"名前で", "IDで", "メールで", "禁句で", "返事も"}) {
			assertFalse(gone + ": " + screen, screen.contains(gone));
		}
		words[0] = words[1] = words[3] = "";
		words[2] = "age";
		press("SOFT1", "2");
		ThreadListTest.focus("[あぼーんのスレ", "DOWN");
		screen = press("SELECT");
		assertTrue("age hides the posts without sage: " + screen, screen.contains("名前で消える") && screen.contains("残る"));
		assertFalse(screen, screen.contains("最初") || screen.contains("メールで"));
	}

	@Test
	public void theSaveMenuOffersSpOnlyWhenAnSdFolderIsChosen() throws Exception {
		ThreadListTest.openNewsBoard();
		ThreadListTest.focus("[【速報】ニュース45番目", "DOWN");
		String screen = press("SELECT", "SOFT1");
		assertTrue(screen, screen.contains("3:削除") && !screen.contains("4:SPに保存する"));
		press("2");
		launch();
		screen = press("RIGHT", "RIGHT", "SELECT", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("ﾌｫﾙﾀﾞ:▶<SDFolder0>"));
		press("LEFT", "LEFT", "DOWN", "SELECT", "DOWN", "SELECT");
		ThreadListTest.focus("[【速報】ニュース45番目", "DOWN");
		screen = press("SELECT", "SOFT1");
		assertTrue(screen, screen.contains("4:SPに保存する"));
		press("4", "SOFT1", "SOFT1", "RIGHT", "RIGHT");
		screen = press("SELECT", "UP", "SELECT");
		assertTrue("saved to SP: " + screen, screen.contains("ﾌｫﾙﾀﾞ:▶<SP>") && screen.contains("[【速報】ニュース45番目 (9)]"));
	}
}
