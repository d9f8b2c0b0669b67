/*
 * Drives the client on the test phone through key presses and checks the rendered screen text. A
 * one-time setup adds a board with a two-post thread and a links page on the served web. Each test
 * then launches fresh and opens a page by entering its URL. It checks navigation, caching,
 * failures, image parts, saves to the phone folder, and links into threads and boards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nttdocomo.ui.IApplication;

import bbs.Board;

/** The built-in browser: pages through the server's web, its keys, and the links it follows. */
public class BrowserTest extends PhoneTest {
	/**
	 * Host of the served test pages; open appends the page name.
	 */
	private static final String SITE = "http://www.w2ch.test/";
	private static File www;

	@BeforeClass
	public static void pages() throws Exception {
		Board b = bbs.addBoard("news.2ch.sc", "brtest", "試験板", "ニュース");
		Files.write(b.datFile("1700900000").toPath(), ("名無しさん<><>2023/11/15(水) 07:13:20.00 ID:AAA<>最初 &gt;&gt;2 <>試験スレ\n"
				+ "名無しさん<>sage<>2023/11/15(水) 07:23:20.00 ID:BBB<>&gt;&gt;1 返事 <>\n").getBytes(Board.MS932));
		// The web folder is found four levels above a dat file of the new board.
		www = new File(b.datFile("0").getParentFile().getParentFile().getParentFile().getParentFile(), "www/www.w2ch.test");
		Files.write(new File(www, "links.html").toPath(), ("<html><head><title>links</title></head><body>"
				+ "<a href=\"http://news.2ch.sc/test/read.cgi/brtest/1700900000/\">thread</a><br>"
				+ "<a href=\"http://news.2ch.sc/brtest/\">board</a><br><a href=\"gone.html\">gone</a></body></html>\n").getBytes("US-ASCII"));
	}

	/**
	 * Launches anew and enters the URL after #, the URL input key.
	 */
	private static String open(String page) throws Exception {
		launch();
		return press("#", SITE + page);
	}

	@Test
	public void aUrlIsOpenedALinkFollowedAndBackShowsThePageFromTheCache() throws Exception {
		String screen = open("index.html");
		assertTrue(screen, screen.contains("見出し") && screen.contains("▶[[FEED_RSS(ニュース)]]"));
		screen = press("DOWN", "SELECT");
		assertTrue(screen, screen.contains("文字コードの指定がないページ"));
		File index = new File(www, "index.html");
		byte[] page = Files.readAllBytes(index.toPath());
		// With the file gone, showing the page again can only come from the cache; finally puts
		// the file back for the other tests.
		index.delete();
		try {
			screen = press("LEFT");
		} finally {
			Files.write(index.toPath(), page);
		}
		assertTrue("from the cache: " + screen, screen.contains("見出し"));
	}

	@Test
	public void backPutsTheCursorOnTheLinkFollowedFromTheCacheAndFetchedAgain() throws Exception {
		// n0 to n16 link on to the next page: 17 pages push n0 out of the 16 the browser keeps
		for (int i = 0; i <= 16; i++) {
			Files.write(new File(www, "n" + i + ".html").toPath(), ("<a href=\"n" + (i + 1) + ".html\">a</a> <a href=\"x.html\">b</a> <a href=\"n"
					+ (i + 1) + ".html\">c" + i + "</a>\n").getBytes("US-ASCII"));
		}
		open("n0.html");
		// Two DOWNs reach the third link, c0; following it and going back must leave the cursor on
		// c0.
		String screen = press("DOWN", "DOWN", "SELECT", "LEFT");
		assertTrue("from the cache: " + screen, screen.contains("<▶[c0]>"));
		String[] keys = new String[32];
		java.util.Arrays.fill(keys, 0, 16, "SELECT");
		java.util.Arrays.fill(keys, 16, 32, "LEFT");
		// Sixteen pages forward and sixteen back make n0 come from the server again, and the
		// cursor must still be on c0.
		screen = press(keys);
		assertTrue("fetched again: " + screen, screen.contains("<▶[c0]>"));
	}

	@Test
	public void upOntoTheFirstLinkThenSelectOpensIt() throws Exception {
		open("index.html");
		// One DOWN then two UPs must end on the first link, whose page is then opened.
		String screen = press("DOWN", "UP", "UP", "SELECT");
		assertTrue(screen, screen.contains("【速報】ニュース1番目"));
	}

	@Test
	public void aFailedFetchRestoresThePreviousPage() throws Exception {
		open("links.html");
		// The third link on links.html points at a page that does not exist.
		String screen = press("DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("404"));
		// After SELECT and *, the browser must be back on links.html, with the title naming that
		// URL.
		screen = press("SELECT", "*");
		assertTrue(screen, screen.contains("【簡易ブラウザ】" + SITE + "links.html"));
	}

	@Test
	public void aFailedUrlInputKeepsTheWayBack() throws Exception {
		open("index.html");
		String screen = press("DOWN", "SELECT", "#", SITE + "gone.html");
		assertTrue(screen, screen.contains("404"));
		// The failed input adds no step, so one LEFT from the followed page returns to index.html.
		screen = press("SELECT", "LEFT");
		assertTrue(screen, screen.contains("見出し"));
	}

	@Test
	public void textPageKeysCopyBookmarkSearchAndSaveToSd() throws Exception {
		open("index.html");
		String screen = press("DOWN", "2");
		assertTrue(screen, screen.contains("[入力] <文字コードなし>[写真]<PDF><"));
		screen = press("", "1", "4", "SELECT", "本文", "DOWN", "DOWN", "SELECT");
		assertTrue("the found line at the top: " + screen, screen.startsWith("本文です。"));
		press("3", "8", "SOFT1", "LEFT");
		screen = press("LEFT");
		assertTrue(screen, screen.contains("【web】") && screen.contains("[【テストのページ】]"));
		screen = press("RIGHT");
		assertTrue(screen, screen.contains("【SD") && screen.contains("【簡易ブラウザ】" + SITE + "index.html"));
	}

	@Test
	public void anImageIsShownEnlargedInFourPartsAndSaved() throws Exception {
		String screen = open("photo.jpg");
		assertEquals(screen, 1, count(screen, "[画像 240x180]"));
		screen = press("4");
		// the 2×2 parts of 480×360; the left two are on the 240-wide screen
		assertTrue(screen, screen.startsWith("[画像 240x180]\n[画像 240x180]") && screen.contains("[縮小]"));
		screen = press("SOFT1");
		assertTrue(screen, count(screen, "[画像") == 1 && screen.contains("[戻る]"));
		File[] before = phone.listFiles();
		// Pressing 0 must write exactly one new file into the phone folder.
		press("0");
		assertEquals(before.length + 1, phone.listFiles().length);
		screen = press("8", "SOFT1", "LEFT");
		assertTrue(screen, screen.contains("【SD") && screen.contains("[【簡易ブラウザ】" + SITE + "photo.jpg]"));
	}

	@Test
	public void sixOpensTheLinkInThePhonesBrowser() throws Exception {
		open("index.html");
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The launch request is printed to standard output, which is captured here and restored in
		// finally.
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			press("DOWN", "6");
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString("UTF-8"), seen.toString("UTF-8").contains("[launch browser] " + SITE + "plain.htm"));
		// Opening the phone browser ends the app.
		assertTrue(IApplication.getCurrentApp().isTerminated());
	}

	@Test
	public void aFeedLinkIsReadAsAThread() throws Exception {
		open("index.html");
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("ニュース速報+") && screen.contains("【速報】ニュース1番目"));
	}

	@Test
	public void threadAndBoardLinksOpenTheThreadListAndTheThread() throws Exception {
		open("links.html");
		String screen = press("DOWN", "SELECT");
		assertTrue(screen, screen.contains("【試験板】(1)") && screen.contains("検索ｷｰﾜｰﾄﾞ:▶[＿]"));
		open("links.html");
		screen = press("SELECT");
		assertTrue(screen, screen.contains("【試験板】(1)") && screen.contains("[試験スレ (2)]"));
		screen = press("DOWN", "DOWN", "SELECT");
		// The thread's >> anchors are shown as links.
		assertTrue(screen, screen.contains("最初 [>>2]") && screen.contains("[>>1] 返事"));
	}

	@Test
	public void anAnchorInTheExtractedPostsGoesBackIntoTheThread() throws Exception {
		open("links.html");
		press("SELECT", "DOWN", "DOWN", "SELECT");
		String screen = press("2", "*");
		assertTrue(screen, screen.contains("【レス抽出】試験スレ") && screen.contains("[>>1] 返事"));
		assertFalse(screen, screen.contains("最初"));
		screen = press("SELECT", "DOWN", "DOWN", "SELECT");
		// Following an anchor from the extraction must land on post 1 in the thread.
		assertTrue("post 1 in the thread: " + screen, screen.contains("▶[(戻)]\n1/2") && screen.contains("最初 [>>2]"));
	}

	private static int count(String s, String part) {
		int n = 0;
		// Each search restarts one character on, so overlapping matches count: count("aaa", "aa")
		// is 2.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
