/*
 * Drives the client through key presses to check that bookmark lists survive a round trip through
 * the server: exporting a folder yields an exp?id address, and typing that address into the import
 * key brings the lists back after the phone is wiped. Each test starts from a wiped phone holding
 * the two threads added in freshPhone, and all input goes through the base class's press and
 * launch with helpers from BookmarkTest. tabs() records the text of the ｶﾃ tab and the three tabs
 * to its right, so states before and after can be compared. Other tests paste import text
 * directly, move bookmarks into SD folders, and fill the scratchpad so that a move is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import doja.host.Main;

/** Export to the server and import back, folders and the rules the import rests on. */
public class ExportImportTest extends PhoneTest {

	@Before
	public void freshPhone() throws Exception {
		// Clearing the stores first means each test sees only the two threads added below,
		// whatever the previous test left behind.
		BookmarkTest.wipe();
		BookmarkTest.addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 5);
		BookmarkTest.addThread(200, "着うた総合", 3);
	}

	/** Exports the current tab's folder; returns the address the server gave for it. */
	static String export() throws Exception {
		// Key 2 must first show an [OK] prompt; the SELECT after it confirms, and the resulting
		// screen has to carry the address matched below.
		String screen = press("2");
		assertTrue(screen, screen.contains("[OK]"));
		screen = press("SELECT");
		// The pattern needs a non-space part before /w2ch_client/exp?id= and a non-space id after
		// it, so a reply on another path fails the assertion, with the screen as the message.
		Matcher m = Pattern.compile("http://\\S+/w2ch_client/exp\\?id=\\S+").matcher(screen);
		assertTrue(screen, m.find());
		// The second SELECT closes the address screen before the address is handed back.
		press("SELECT");
		return m.group();
	}

	@Test
	public void spExportReadBackThroughImpGivesTheSameLists() throws Exception {
		BookmarkTest.saveThreads();
		// a board bookmark, a web bookmark and an その他 board, then leave so the settings are saved
		press("LEFT", "LEFT", "SELECT", "SELECT", "DOWN", "SELECT", "SOFT1", "SOFT1");
		press("#", "http://www.w2ch.test/index.html", "3", "SOFT1");
		press("8", "SELECT", "SELECT", "外部板", "DOWN", "SELECT", "http://ext.bbs.test/board/", "DOWN", "SELECT", "SOFT1");
		press("SOFT1");
		// Relaunching after leaving reads the saved state back, so the lists captured next are
		// what was stored.
		launch();
		String[] before = tabs();
		press("RIGHT", "RIGHT");
		String url = export();

		// Wiping and relaunching ensures that the lists can only come back from the server's copy
		// of the export.
		BookmarkTest.wipe();
		launch();
		// Key 3 on this tab takes import text; typing the exported address there makes the client
		// fetch the export and import it.
		String screen = press("RIGHT", "RIGHT", "3", url);
		String[] after = tabs();
		for (int i = 0; i < before.length; i++) {
			// A thread bookmark shown with ■ before the export must come back with □, so ■ is
			// swapped for □ in the before-text and everything else must match exactly.
			assertEquals(before[i].replace('■', '□'), after[i]);
		}
		assertTrue(after[0], after[0].contains("[その他]"));
		assertTrue(after[1], after[1].contains("着メロ～着うた()"));
		assertTrue(after[2], after[2].contains("□[着うた総合 (3)]"));
		assertTrue(after[3], after[3].contains("【テストのページ】"));
	}

	/** The text of the ｶﾃ, 板, ｽﾚ and web tabs. */
	static String[] tabs() throws Exception {
		String[] t = new String[4];
		String screen = Main.screen();
		// The loop stops once the screen starts with 【ｶﾃ】 and gives up after five RIGHT presses,
		// so every array starts from the same tab.
		for (int i = 0; i < 5 && !screen.startsWith("【ｶﾃ】"); i++) {
			screen = press("RIGHT");
		}
		for (int i = 0; i < 4; i++) {
			// Removing the ▶ focus marker keeps the recorded text independent of which row had
			// focus.
			t[i] = screen.replace("▶", "");
			screen = press("RIGHT");
		}
		// Four LEFT presses undo the four RIGHT presses, leaving the focus on the ｶﾃ tab.
		press("LEFT", "LEFT", "LEFT", "LEFT");
		return t;
	}

	@Test
	public void pastedRowsOfEachKindGoToTheirLists() throws Exception {
		launch();
		// The pasted text has rows of eighteen, four, two and three fields, then a config line, a
		// settings row, a row of four empty strings, eight colour triples and a row of seven
		// folder names; the assertions below check that the rows are split across the ｶﾃ, 板, ｽﾚ
		// and web tabs.
		String text = "\"%92%85\",\"%83%58%83%8C\",\"http%3A%2F%2Fhobby11.2ch.sc%2Fchakumelo%2Fdat%2F1700000200.dat\",\"0\",\"1\",\"0\",\"1001\",\"6ab00001\",\"\",\"\",\"\",\"\",\"0\",\"3\",\"3\",\"0\",\"\",\"\"\n"
				+ "\"%92%85%83%81%83%8D\",\"http%3A%2F%2Fhobby11.2ch.sc%2Fchakumelo%2F\",\"key\",\"\"\n"
				+ "\"%83%45%83%46%83%75\",\"http://www.w2ch.test/plain.htm\"\n"
				+ "\"%8A%4F%95%94\",\"http%3A%2F%2Fext.bbs.test%2Fb%2F\",\"%82%BB%82%CC%91%BC\"\n"
				+ "config\n"
				+ "0,0,0,0,0,0,1,0,0,0,1000,1,0,0,0,0,0,0\n\"\",\"\",\"\",\"\"\n"
				+ "0,0,0\n0,0,255\n255,255,255\n220,240,220\n240,220,220\n220,0,220\n255,255,255\n0,0,192\n"
				+ "\"SP\",\"SDFolder0\",\"SDFolder1\",\"SDFolder2\",\"SDFolder3\",\"SDFolder4\",\"%8E%A9%91%EE\"\n";
		press("RIGHT", "RIGHT", "3", text);
		String[] t = tabs();
		assertTrue(t[0], t[0].contains("[その他]"));
		assertTrue(t[1], t[1].contains("着メロ()"));
		assertTrue(t[2], t[2].contains("□[スレ]"));
		assertTrue(t[3], t[3].contains("ウェブ"));
		String screen = press("RIGHT", "RIGHT", "SELECT");
		assertTrue(screen, screen.contains("自宅"));
	}

	@Test
	public void sdFolderExportAndImportCarryBookmarksAndSavedPages() throws Exception {
		BookmarkTest.saveThreads();
		// both bookmarks to SDFolder0, and a page saved there
		BookmarkTest.bulk(2);
		press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
		String screen = press("UP", "SELECT", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("<SDFolder0>") && screen.contains("着うた総合"));
		press("#", "http://www.w2ch.test/index.html", "8", "SOFT1");
		screen = press("RIGHT", "RIGHT");
		// Saving the page with key 8 puts it in the SD folder, so two tabs to the right the screen
		// shows an 【SD title and the page's host.
		assertTrue(screen, screen.contains("【SD") && screen.contains("www.w2ch.test"));
		String url = export();

		BookmarkTest.wipe();
		launch();
		// an SD folder's text is refused in SP, taken in an SD folder
		screen = press("RIGHT", "RIGHT", "3", url);
		// An SD folder's export pasted into SP is refused with a prompt to choose an SD folder,
		// rather than being merged into SP.
		assertTrue(screen, screen.contains("SDフォルダを選択してください"));
		press("SELECT", "UP", "SELECT", "DOWN", "SELECT");
		screen = press("3", url);
		// Either mark is accepted for the imported thread in the SD folder.
		assertTrue(screen, screen.contains("□[着うた総合 (3)]") || screen.contains("■[着うた総合 (3)]"));
		screen = press("RIGHT", "RIGHT");
		assertTrue(screen, screen.contains("www.w2ch.test"));
	}

	@Test
	public void moveToAFolderWithoutRoomLeavesTheBookmarkWhereItWas() throws Exception {
		BookmarkTest.saveThreads();
		BookmarkTest.bulk(2);
		press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
		String screen = press("UP", "SELECT", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("<SDFolder0>") && screen.contains("着うた総合"));
		// fill the scratchpad but for a little, then try to move both back to SP
		FileExistsCheck sp = ServiceLocator.getMainCache();
		// The filler is sized from getFreeSpace so that exactly 300 bytes stay free. For example,
		// with 10,000 bytes free the filler takes 9,700. That is too little room for the move back
		// to SP.
		sp.write("filler", new byte[(int) sp.getFreeSpace() - 300]);
		BookmarkTest.bulk(2);
		press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
		screen = Main.screen();
		// After the refused move, both bookmarks still show in the folder they were in.
		assertTrue(screen, screen.contains("着うた総合") && screen.contains(BookmarkTest.FOMA));
		// The filler is removed before SP is opened, so the screens that follow have room again.
		sp.delete("filler");
		screen = press("UP", "UP", "SELECT", "UP", "SELECT");
		// SP must not list 着うた総合, which shows that the refused move did not put the bookmark
		// there.
		assertTrue(screen, screen.contains("<SP>") && !screen.contains("着うた総合"));
	}
}
