/*
 * Exercises the bookmark screen's menus end to end through key presses on a client launched
 * against the in-process servers. Each test starts from a wiped phone with one saved thread, and
 * anything that must persist is checked by leaving with SOFT1 and launching again. printed swaps
 * System.out for a buffer, so the host's notes about launching the browser, other applications or
 * movie playback can be asserted; PostTest reuses it. Files in the phone's sd folder and the
 * scratchpad's config entry are read directly to check what the client wrote.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import com.nttdocomo.ui.IApplication;

import doja.host.Main;

/**
 * The bookmark screen's tabs, folder labels, MENU2, その他 boards, あぼーん and the search keyword history.
 */
public class MenuTest extends PhoneTest {

	@Before
	public void freshPhone() throws Exception {
		BookmarkTest.wipe();
		BookmarkTest.addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 5);
	}

	/** Presses the keys and returns what the client printed meanwhile (the phone's browser, other applications). */
	static String printed(String... keys) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The buffer is encoded and later decoded as MS932, so the Japanese text in the client's
		// output reads back intact.
		System.setOut(new PrintStream(buf, true, "MS932"));
		try {
			press(keys);
		} finally {
			// Restoring System.out in finally keeps a failing press from leaving later tests
			// printing into this buffer.
			System.setOut(out);
		}
		return buf.toString("MS932");
	}

	@Test
	public void boardWebAndSavedPageBookmarksOpenWhatTheyKeep() throws Exception {
		launch();
		press("SELECT", "SELECT", "SELECT", "ニュース", "DOWN", "SELECT", "SOFT1", "SOFT1");
		press("#", "http://www.w2ch.test/index.html", "3", "8", "SOFT1");
		String screen = press("RIGHT", "SELECT");
		// Selecting the board bookmark must open that board's category screen, listing the board
		// that was bookmarked.
		assertTrue(screen, screen.contains("【着メロ～着うた】") && screen.contains("[ニュース]"));
		screen = press("SOFT1", "RIGHT", "RIGHT", "SELECT");
		assertTrue(screen, screen.contains("【テストのページ】") && screen.contains("本文です。"));
		screen = press("SOFT1", "RIGHT", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【テストのページ】") && screen.contains("本文です。"));
		screen = press("SOFT1");
		assertTrue(screen, screen.contains("【SD"));
	}

	@Test
	public void searchOpensTheBrowserAndTheKeywordsAreKeptNewestFirstWithoutCaseDuplicates() throws Exception {
		launch();
		String screen = press("MENU2", "1", "SELECT", "abc", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【abc - スレッド検索"));
		screen = press("SOFT1", "MENU2", "2", "SELECT", "テスト", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【テスト - 検索】") && screen.contains("[index.html]"));
		screen = press("SOFT1", "MENU2", "3", "SELECT", "ABC", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【ABC - 検索】"));
		press("SOFT1");
		press("SOFT1");
		launch();
		screen = press("MENU2", "1");
		// The last keyword entered, ABC, must be focused at the top with テスト after it, and abc
		// must be gone. A keyword that equals an older one when case is ignored takes its place
		// instead of being added as well.
		assertTrue(screen, screen.contains("▶[ABC]") && screen.indexOf("[ABC]\n[テスト]") > 0);
		assertFalse(screen, screen.contains("[abc]"));
	}

	@Test
	public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		launch();
		String screen = press("MENU2", "8");
		assertTrue(screen, screen.contains("【設定】") && screen.contains("▶<小>"));
		press("SELECT", "DOWN", "SELECT", "SOFT2", "SOFT1");
		launch();
		screen = press("MENU2", "8");
		// Seeing <中> focused after the relaunch shows that the value chosen before leaving reached
		// storage.
		assertTrue(screen, screen.contains("▶<中>"));
	}

	/** Issue 14, item 1: the font size chosen with key 7 lays the screen out at once and again after a restart. */
	@Test
	public void fontSizeFromKey7WrapsTheScreenAndIsKeptAtTheNextStart() throws Exception {
		String screen = ThreadListTest.openNewsBoard();
		assertTrue(screen, screen.contains("\n1:[【速報】ニュース45番目 (9)] 23/11/1"));
		screen = press("7", "DOWN", "SELECT");
		// Before key 7, the number, title and date share one line; after it, the same row is
		// wrapped onto three lines.
		assertTrue(screen, screen.contains("\n1:\n[【速報】ニュース45番目 (9)]\n 23/11/16"));
		// Three SOFT1 presses back out and leave, so the reopened board is laid out with the font
		// size read back from storage.
		press("SOFT1", "SOFT1", "SOFT1");
		screen = ThreadListTest.openNewsBoard();
		assertTrue(screen, screen.contains("\n1:\n[【速報】ニュース45番目 (9)]\n 23/11/16"));
	}

	@Test
	public void ibisSetupOffersTheDownloadPageAndNoSelectionKeepsNoId() throws Exception {
		launch();
		String screen = press("MENU2", "#");
		assertTrue(screen, screen.contains("ibisBrowserをﾀﾞｳﾝﾛｰﾄﾞしますか"));
		screen = press("RIGHT", "SELECT");
		assertTrue(screen, screen.contains("【ｶﾃ】"));
		// Taking the second choice on the download prompt leaves no ibisid in the scratchpad.
		assertFalse(ServiceLocator.getMainCache().exists("ibisid"));
		String out = printed("MENU2", "#", "SELECT");
		assertTrue(out, out.contains("[launch browser] http://ibis.ne.jp/browser/downloadDX.jsp"));
		// Taking the first choice hands the download page to the phone's browser and ends the
		// application.
		assertTrue(IApplication.getCurrentApp().isTerminated());
	}

	@Test
	public void backupToSdAndRestoreBringBackBoardAndWebBookmarksAndOtherBoards() throws Exception {
		launch();
		press("SELECT", "SELECT", "DOWN", "SELECT", "SOFT1", "SOFT1");
		press("#", "http://www.w2ch.test/index.html", "3", "SOFT1");
		press("SOFT1");
		launch();
		press("MENU2", "4");
		// MENU2 4 writes __imp099 and server.inf to the card, and server.inf must end with the
		// server's /w2ch_client/ path.
		assertTrue(new File(phone, "sd/__imp099").isFile());
		assertTrue(new String(Files.readAllBytes(new File(phone, "sd/server.inf").toPath())).endsWith("/w2ch_client/"));
		press("MENU2", "5");
		// the board and web bookmarks deleted, then restored
		BookmarkTest.tab("板");
		BookmarkTest.bulk(1);
		String screen = press("DOWN", "DOWN", "SELECT");
		assertFalse(screen, screen.contains("着メロ～着うた"));
		BookmarkTest.tab("web");
		BookmarkTest.bulk(1);
		screen = press("DOWN", "DOWN", "SELECT");
		assertFalse(screen, screen.contains("テストのページ"));
		// MENU2 6 restores from the card the bookmarks deleted just above.
		press("MENU2", "6");
		screen = BookmarkTest.tab("板");
		assertTrue(screen, screen.contains("着メロ～着うた"));
		screen = BookmarkTest.tab("web");
		assertTrue(screen, screen.contains("【テストのページ】"));
	}

	@Test
	public void sdImportTurnsImportFilesIntoSavedTextVideoAndBookmarks() throws Exception {
		launch();
		press("MENU2", "4");
		File sd = new File(phone, "sd");
		// The index rows name files on the card. The second row joins two file names with a colon
		// and ends with a count of 2. The text file below separates its lines with the U+001E
		// character.
		Files.write(new File(sd, "MEDIAIDX").toPath(), ("\"%83%81%83%82\",\"3\",\"__imp000\",\"http%3A%2F%2Fx\"\n"
				+ "\"%93%AE%89%E6\",\"2\",\"__imp001:__imp002\",\"http%3A%2F%2Fy\",\"2\"\n").getBytes("MS932"));
		Files.write(new File(sd, "__imp000").toPath(), "一行目\u001e二行目".getBytes("MS932"));
		Files.write(new File(sd, "__imp001").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(sd, "__imp002").toPath(), new byte[] {4, 5});
		// a bookmark with an empty stamp is passed over, the one after it imported
		String dat = "\"http%3A%2F%2Fhobby11.2ch.sc%2Fchakumelo%2Fdat%2F1700000100.dat\",\"0\",\"1\",\"0\",\"1001\",";
		// Both BOOKMARK rows share the same dat fields and differ only in their names and last
		// field: the first has an empty stamp and the second names __imp003.
		Files.write(new File(sd, "BOOKMARK").toPath(), ("\"a\",\"a\"," + dat + "\"\"\n\"b\",\"b\"," + dat + "\"__imp003\"\n").getBytes());
		Files.write(new File(sd, "__imp003").toPath(), new byte[] {6});
		String screen = press("MENU2", "7", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "SELECT", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("<SDFolder0>") && screen.contains("[メモ]") && screen.contains("[動画]"));
		// After the import, each file that was taken in has its contents replaced by the word
		// import.
		assertTrue(new String(Files.readAllBytes(new File(sd, "__imp000").toPath())).equals("import"));
		assertTrue(new String(Files.readAllBytes(new File(sd, "__imp003").toPath())).equals("import"));
		screen = press("DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("一行目"));
		String out = printed("SOFT1", "DOWN", "SELECT");
		// Selecting the video plays both parts in index order; their sizes of 3 and 2 bytes match
		// the files written above.
		assertTrue(out, out.contains("[play movie] 3 bytes") && out.contains("[play movie] 2 bytes"));
		assertTrue(Main.screen(), Main.screen().contains("【動画再生】"));
	}

	@Test
	public void otherBoardsAreAddedEditedDeletedAndTheBoardListReloads() throws Exception {
		launch();
		press("8", "SELECT", "SELECT", "外部板", "DOWN", "SELECT", "http://ext.bbs.test/board/", "DOWN", "SELECT");
		String screen = press("SELECT", "DOWN", "DOWN", "SELECT", "SELECT", "改名板", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【その他BBS一覧】") && screen.contains("改名板"));
		screen = press("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("【その他】") && screen.contains("[改名板]"));
		screen = press("SOFT1", "8", "SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
		assertFalse(screen, screen.contains("改名板"));
		// Adding a board on the bbs server changes the list the client fetches when it reloads
		// with key 5.
		bbs.addBoard("news.2ch.sc", "newcat", "新しい板", "新カテゴリ");
		// the list read again shows when the tab is drawn again
		screen = press("SOFT1", "5", "LEFT", "RIGHT");
		// After the reload the new category appears, and [その他] is gone because its only board was
		// deleted above.
		assertTrue(screen, screen.contains("[新カテゴリ]") && !screen.contains("[その他]"));
	}

	@Test
	public void aboneWordsHideMatchingPostsInEveryThread() throws Exception {
		BookmarkTest.saveThreads();
		press("6", "DOWN", "DOWN", "DOWN", "SELECT", "レス3", "DOWN", "SELECT");
		String screen = press("UP", "UP", "UP", "DOWN", "DOWN", "DOWN", "SELECT");
		// The thread must show posts 2 and 4 but not post 3, whose text contains the word just
		// added.
		assertTrue(screen, screen.contains("レス2") && screen.contains("レス4") && !screen.contains("レス3"));
		press("SOFT1", "SELECT");
		launch();
		screen = press("6");
		// After the relaunch the word list still holds レス3, so the word was saved.
		assertTrue(screen, screen.contains("[レス3]"));
	}

	@Test
	public void folderLabelRenameIsKept() throws Exception {
		BookmarkTest.saveThreads();
		String screen = press("UP", "UP", "UP", "DOWN", "SELECT", "マイ");
		assertTrue(screen, screen.contains("<マイ>"));
		// The config entry holds the new label in MS932 percent-encoding, so the check looks for
		// the encoded form rather than the text.
		assertTrue(new String(ServiceLocator.getMainCache().readBytes("config")).contains("\"%83%7D%83%43\""));
	}
}
