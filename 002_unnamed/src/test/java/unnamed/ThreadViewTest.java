package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nttdocomo.ui.IApplication;

import bbs.Board;
import bbs.BbsServer;

/** A thread read, searched, filtered, refreshed and left; reopened at start; URLs in posts. */
public class ThreadViewTest extends PhoneTest {
	private static Board news;

	@BeforeClass
	public static void threads() throws Exception {
		launch(); // the board list is cached now: a board added later is unknown to the phone
		news = bbs.board("news.2ch.sc", "/newsplus/");
		// The URLs in posts 1 to 3 are the ones urlsInAPostOpenTheirBoardsThreadList follows, and
		// post 4 has no anchor, so it stays out of the reply tree.
		write(1700200000L, "試験スレ", "名無しさん<><>2023/11/17(金) 10:00:00.00 ID:AAA<>最初 http://news.2ch.sc/test/read.cgi/newsplus/1700158400/ <>",
				"名無しさん<>sage<>2023/11/17(金) 10:01:00.00 ID:BBB<>&gt;&gt;1 二番目 http://news.2ch.sc/newsplus/ <>",
				"名無しさん<>sage<>2023/11/17(金) 10:02:00.00 ID:AAA<>&gt;&gt;2 三番目 http://hobby11.2ch.sc/test/read.cgi/newboard/1700300000/ <>",
				"荒らし<>age<>2023/11/17(金) 10:03:00.00 ID:CCC<>消したい言葉 <>",
				"名無しさん<>sage<>2023/11/17(金) 10:04:00.00 ID:DDD<>&gt;&gt;3 最後 <>");
		write(1700190000L, "新着スレ", "名無しさん<><>2023/11/17(金) 09:00:00.00 ID:EEE<>一番目 <>");
		// 150 posts, more than the 101 newest, so the range choices give different first posts.
		BbsServer.addThread(news, 1700180000L, "長いスレ", 150);
		// A board on another host, added after the board list was cached; it is reached only
		// through the URL in post 3.
		BbsServer.addThread(bbs.addBoard("hobby11.2ch.sc", "newboard", "新しい板", "趣味"), 1700300000L, "新しい板のスレ", 2);
	}

	/** Writes (or adds posts to) a thread of the news board; the first post's line ends in the title. */
	private static void write(long key, String title, String... posts) throws Exception {
		File f = news.datFile(Long.toString(key));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < posts.length; i++) {
			// Only the first line of a new file gets the title, so write(key, null, ...) on an
			// existing thread just adds posts.
			sb.append(posts[i]).append(i == 0 && !f.exists() ? title : "").append('\n');
		}
		// CREATE with APPEND makes the file or adds to its end.
		Files.write(f.toPath(), sb.toString().getBytes(Board.MS932), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Starts the client and opens a thread of ニュース速報+ from its thread list. */
	private static String open(String title) throws Exception {
		ThreadListTest.openNewsBoard();
		ThreadListTest.focus("[" + title, "DOWN");
		return press("SELECT");
	}

	@Test
	public void jumpsAnchorsIdPostsAndTheReplyTree() throws Exception {
		String screen = open("試験スレ");
		assertTrue(screen, screen.contains("▶[(戻)]\n1/5[(1)]:名無しさん[] 2023/11/17(金)"));
		// 9 goes to the last post, 1 to the first, and # with a number to that post.
		assertTrue(press("9").contains("▶[(戻)]\n5/5:"));
		assertTrue(press("1").contains("▶[(戻)]\n1/5"));
		assertTrue(press("#", "03").contains("▶[(戻)]\n3/5"));
		screen = press("2");
		assertTrue("anchors of 3: " + screen, screen.contains("二番目") && !screen.contains("三番目"));
		screen = press("SOFT1", "3");
		assertTrue("posts of ID:AAA: " + screen, screen.contains("最初") && screen.contains("三番目") && !screen.contains("二番目"));
		screen = press("SOFT1", "1", "MENU2", "2");
		assertTrue("replies to 1: " + screen, screen.contains("二番目") && screen.contains("三番目") && screen.contains("最後"));
		// Post 4 answers no post, so the reply tree of 1 leaves it out.
		assertFalse(screen, screen.contains("消したい言葉"));
		press("SOFT1", "#", "03");
		ThreadListTest.focus("[>>2]", "DOWN");
		assertTrue(press("SELECT").contains("▶[(戻)]\n2/5"));
		// (戻) goes back to post 3, where the jump to 2 started.
		assertTrue("back through (戻): " + press("SELECT"), doja.host.Main.screen().contains("▶[(戻)]\n3/5"));
	}

	@Test
	public void theNewestPostsOrTheFirst100() throws Exception {
		ThreadListTest.openNewsBoard();
		ThreadListTest.focus("[長いスレ", "DOWN");
		press("6");
		ThreadListTest.focus("<\ue6eb最新1001件>", "UP"); // a choice shows its mark after '<'
		// Nine UP presses move the choice to 最新101件, which the next assert checks.
		String screen = press("SELECT", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "SELECT");
		assertTrue(screen, screen.contains("最新101件>"));
		ThreadListTest.focus("(受信)", "DOWN");
		screen = press("SELECT");
		// The newest 101 of 150 posts start at 150 - 101 + 1 = 50.
		assertTrue("the newest 101: " + screen, screen.contains("▶[(戻)]\n50/150"));
		press("SOFT1", "2");
		ThreadListTest.focus("[長いスレ", "DOWN");
		press("6");
		ThreadListTest.focus("(先頭100)", "DOWN");
		assertTrue(press("SELECT").contains("▶[(戻)]\n1/150"));
		screen = press("9");
		// The first 100 are asked for as 1 to 101, so 9 lands on post 101.
		assertTrue("the client asks for 1 to 101: " + screen, screen.contains("▶[(戻)]\n101/150"));
		// posts loaded from 51 on: a reply to a loaded post is counted by its post number
		write(1700180000L, null, "名無しさん<>sage<>2023/11/17(金) 11:00:00.00 ID:HHH<>&gt;&gt;150 返信 <>");
		press("SOFT1", "2");
		ThreadListTest.focus("[長いスレ", "DOWN");
		press("6");
		ThreadListTest.focus("<\ue6eb最新1001件>", "UP");
		press("SELECT", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "SELECT");
		ThreadListTest.focus("(受信)", "DOWN");
		// With 151 posts the newest 101 start at 151 - 101 + 1 = 51.
		assertTrue(press("SELECT").contains("▶[(戻)]\n51/151"));
		screen = press("#", "150");
		// The one reply, from post 151, is counted on post 150 as [(1)].
		assertTrue("150 has a reply: " + screen, screen.contains("▶[(戻)]\n150/151[(1)]:"));
	}

	@Test
	public void searchNewPostsAndAbone() throws Exception {
		open("新着スレ");
		// Posts added after the thread was opened; key 5 fetches them as a diff.
		write(1700190000L, null, "名無しさん<>sage<>2023/11/17(金) 09:01:00.00 ID:FFF<>見つける言葉 <>",
				"名無しさん<>sage<>2023/11/17(金) 09:02:00.00 ID:GGG<>消す言葉 <>");
		String screen = press("5");
		assertTrue("diff merged: " + screen, screen.contains("1/3") && screen.contains("見つける言葉") && screen.contains("消す言葉"));
		screen = press("4", "SELECT", "見つける");
		ThreadListTest.focus("(検索)", "DOWN");
		assertTrue(press("SELECT").contains("▶[(戻)]\n2/3"));
		// Post 3 is the ID:GGG post; key 6 opens the あぼーん choices for it.
		press("#", "03", "6");
		ThreadListTest.focus("○ID", "DOWN");
		screen = press("SELECT");
		assertTrue(screen, screen.contains("[GGG]"));
		ThreadListTest.focus("(追加)", "DOWN");
		screen = press("SELECT", "1");
		assertTrue("あぼーん of ID:GGG: " + screen, screen.contains("見つける言葉") && !screen.contains("消す言葉"));
		screen = press("MENU2", "6");
		assertTrue("あぼーん settings: " + screen, screen.contains("【あぼーん設定】") && screen.contains("GGG]"));
	}

	@Test
	public void aaToggleShowsThePostUnwrappedAndBack() throws Exception {
		// the second post's header is wider than the screen: wrapped, and on one line as AA
		java.util.regex.Pattern header = java.util.regex.Pattern.compile("(?m)^2/5.*\\[ID:BBB\\]");
		open("試験スレ");
		String screen = press("RIGHT");
		assertFalse(screen, header.matcher(screen).find());
		screen = press("8");
		assertTrue(screen, header.matcher(screen).find());
		screen = press("8", "8");
		assertFalse(screen, header.matcher(screen).find());
	}

	@Test
	public void aWideAaPostScrollsSidewaysInSelectMode() throws Exception {
		// the second post as AA: its header, 368 dots on a 240-dot screen, is shown 32 dots further at each →
		open("試験スレ");
		// The header is 368 - 240 = 128 dots too wide, so four → presses of 32 dots reach its end
		// and the fifth moves on to post 3.
		String screen = press("RIGHT", "8", "8", "RIGHT");
		assertTrue(screen, screen.contains("\n1)]:名無しさん[sage] 2023/11/17(金)") && !screen.contains("2/5"));
		screen = press("RIGHT", "RIGHT", "RIGHT");
		assertTrue("its end: " + screen, screen.startsWith("age] 2023/11/17(金) 10:01:00.00 [ID:BBB]\n"));
		assertTrue(press("RIGHT").contains("▶[(戻)]\n3/5"));
		screen = press("LEFT", "8", "RIGHT", "LEFT");
		assertTrue("back at 0: " + screen, screen.contains("▶[(戻)]\n2/5[(1)]:名無しさん[sage] 2023/11/17(金) 10:01:00.00 [ID:BBB]"));
		assertTrue(press("LEFT").contains("▶[(戻)]\n1/5"));
		press("RIGHT", "8", "8"); // not AA again
	}

	@Test
	public void infoMenu2AndDisplayStyle() throws Exception {
		open("試験スレ");
		String screen = press("*");
		assertTrue(screen, screen.contains("【ニュース速報+】") && screen.contains("スレ速度:"));
		screen = press("SELECT", "MENU2", "1");
		assertTrue(screen, screen.contains("【おすすめ2ch】"));
		screen = press("SOFT1", "MENU2", "3");
		assertTrue("次スレ検索: " + screen, screen.contains("検索ｷｰﾜｰﾄﾞ:▶[試験スレ]") && screen.contains("1:[試験スレ (5)]"));
		screen = press("SOFT1", "MENU2", "5");
		assertTrue(screen, screen.contains("【ダウンロード範囲設定】"));
		screen = press("SOFT1", "MENU2", "8");
		assertTrue(screen, screen.contains("【設定】"));
		screen = press("SOFT1", "MENU2", "4");
		assertTrue("関連キーワード: " + screen, screen.contains("【関連キーワード】") && screen.contains("[試験スレ]"));
		screen = press("SOFT1", "7");
		assertTrue(screen, screen.contains("【画面切替】"));
		screen = press("SELECT");
		assertTrue(screen, screen.contains("/5:") && !screen.contains("【画面切替】"));
	}

	@Test
	public void leavingSavesDeletesOrNotAndTheLastSavedReopens() throws Exception {
		open("試験スレ");
		String screen = press("SOFT1");
		assertTrue(screen, screen.contains("1:保存する") && screen.contains("2:保存しない") && screen.contains("3:削除"));
		press("1", "SOFT1", "SOFT1", "RIGHT", "RIGHT");
		assertTrue(doja.host.Main.screen().contains("[試験スレ (5)]"));
		// Launch type 5 with top=0 is expected to reopen the last saved thread.
		Hashtable params = new Hashtable();
		params.put("top", "0");
		screen = launch(5, params);
		assertTrue("the last saved thread: " + screen, screen.contains("▶[(戻)]\n1/5"));
		screen = press("SOFT1", "3", "SOFT1", "SOFT1", "RIGHT", "RIGHT");
		assertFalse("deleted: " + screen, screen.contains("試験スレ"));
		open("試験スレ");
		screen = press("SOFT1", "2", "SOFT1", "SOFT1", "RIGHT", "RIGHT");
		assertFalse("not saved: " + screen, screen.contains("試験スレ"));
		open("試験スレ");
		press("SOFT1", "1");
		ServiceLocator.getMainCache().write("ibisst", "ibis".getBytes()); // as postIbis leaves it
		screen = launch();
		assertTrue("reopened by the ibisst mark: " + screen, screen.contains("▶[(戻)]\n1/5"));
	}

	@Test
	public void launchType2ChecksTheSavedThreadsAndEnds() throws Exception {
		open("新着スレ");
		press("SOFT1", "1");
		File dat = news.datFile("1700190000");
		// The saved post count is read from the file, so the check below holds whatever the thread
		// held before.
		int posts = new String(Files.readAllBytes(dat.toPath()), Board.MS932).split("\n").length;
		write(1700190000L, null, "名無しさん<>sage<>2023/11/17(金) 09:30:00.00 ID:HHH<>巡回で来た <>");
		// Launch type 2 checks the saved threads and ends without showing anything.
		launch(2, new Hashtable());
		assertTrue(IApplication.getCurrentApp().isTerminated());
		String screen = launch();
		screen = press("RIGHT", "RIGHT");
		// The saved list shows the new total and +1 for the post found by the check.
		assertTrue(screen, screen.contains("[新着スレ (" + (posts + 1) + ")+1]"));
	}

	@Test
	public void urlsInAPostOpenTheirBoardsThreadList() throws Exception {
		open("試験スレ");
		ThreadListTest.focus("[http://news.2ch.sc/", "DOWN");
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("【ニュース速報+】(1)") && screen.contains("1:[【速報】ニュース45番目 (9)]"));
		open("試験スレ");
		ThreadListTest.focus("[http://news.2ch.sc/newsplus/]", "DOWN");
		screen = press("SELECT");
		assertTrue("a board URL: " + screen, screen.contains("【ニュース速報+】(48)"));
		open("試験スレ");
		press("#", "03");
		ThreadListTest.focus("[http://hobby11.2ch.sc/", "DOWN");
		screen = press("SELECT");
		// The board unknown to the cached list is shown under その他.
		assertTrue("an unknown board: " + screen, screen.contains("【その他】") && screen.contains("新しい板のスレ"));
	}
}
