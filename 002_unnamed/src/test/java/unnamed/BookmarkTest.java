package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import bbs.Board;
import bbs.BbsServer;

/** The thread bookmarks tab: new-post check, move/delete, rename, reorder. */
public class BookmarkTest extends PhoneTest {
	/**
	 * Shown with &, while the server title uses &amp;. The screen shows the unescaped title.
	 */
	static final String FOMA = "FOMA90xでW2Ch & 専用ビューア Part1";

	@Before
	public void freshPhone() throws Exception {
		wipe();
		addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 5);
		addThread(200, "着うた総合", 3);
	}

	/** A phone with nothing stored: the folder emptied and the scratchpad table the client keeps read again. */
	static void wipe() throws Exception {
		wipe(phone);
		// mainCache is static, so it is replaced with a fresh instance. Otherwise the previous
		// test's table would carry over.
		Field f = ServiceLocator.class.getDeclaredField("mainCache");
		f.setAccessible(true);
		f.set(null, new FileExistsCheck());
	}

	static void wipe(File dir) {
		// Deletes the contents depth first but keeps dir itself. A non-directory gives null and is
		// skipped.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			wipe(files[i]);
			files[i].delete();
		}
	}

	static void addThread(int n, String title, int count) throws Exception {
		// The thread key is 1700000000 + n, so 200 is 1700000200, the dat the tests delete for
		// 着うた総合.
		BbsServer.addThread(board(), 1700000000L + n, title, count);
	}

	static Board board() {
		return bbs.board("hobby11.2ch.sc", "/chakumelo/");
	}

	/** Opens both threads of 着メロ～着うた from its list and keeps them; ends on the thread bookmarks tab. */
	static String saveThreads() throws Exception {
		launch();
		press("SELECT", "SELECT", "DOWN", "DOWN", "SELECT", "SOFT1", "SELECT", "DOWN", "DOWN", "DOWN", "SELECT", "SOFT1",
				"SELECT", "SOFT1", "SOFT1", "RIGHT");
		return press("RIGHT");
	}

	/** Goes right to the bookmark screen's tab of that label. */
	static String tab(String label) throws Exception {
		String screen = doja.host.Main.screen();
		// Gives up after five RIGHT presses and returns whatever is shown.
		for (int i = 0; i < 5 && !screen.contains("【" + label + "】"); i++) {
			screen = press("RIGHT");
		}
		return screen;
	}

	/** Opens 移動/削除 and presses select on the item {@code downs} rows below the first bookmark. */
	static String bulk(int downs) throws Exception {
		// The four UPs put the cursor at the top first, whatever the previous position.
		press("4", "UP", "UP", "UP", "UP");
		for (int i = 0; i < downs; i++) {
			press("DOWN");
		}
		return press("SELECT");
	}

	@Test
	public void newPostCheckCountsNewPostsAndMarksDroppedThreads() throws Exception {
		String screen = saveThreads();
		assertTrue(screen, screen.contains("[着うた総合 (3)]") && screen.contains("[" + FOMA + " (5)]"));
		addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 7);
		board().datFile("1700000200").delete();
		screen = press("0");
		assertTrue(screen, screen.contains("[" + FOMA + " (7)+2]"));
		assertTrue(screen, screen.contains("\ue737[着うた総合 (3)]"));
		// a second check adds to the count
		addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 8);
		screen = press("0");
		// Still counted from the saved 5: 8 - 5 = 3.
		assertTrue(screen, screen.contains("[" + FOMA + " (8)+3]"));
	}

	@Test
	public void bulkDownloadedThreadsAreNewOnlyAfterAPost() throws Exception {
		launch();
		press("SELECT", "SELECT", "0", "SOFT1", "SOFT1", "RIGHT");
		String screen = press("RIGHT", "0");
		assertTrue(screen, screen.contains("[着うた総合 (3)]") && !screen.contains("\ue6dd"));
		addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 6);
		screen = press("0");
		// 6 - 5 = 1 new post.
		assertTrue(screen, screen.contains("[" + FOMA + " (6)+1]") && screen.contains("■[着うた総合 (3)]"));
	}

	@Test
	public void bulkMenuMovesToAnSdFolderDeletesAndClearsDropMarks() throws Exception {
		saveThreads();
		board().datFile("1700000200").delete();
		press("0");
		// DAT落選択 checks only the dropped thread; 移動 takes it to SDFolder0
		String screen = bulk(3);
		assertTrue(screen, screen.contains("■\ue737着うた総合 (3)") && screen.contains("□"));
		screen = press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
		assertFalse(screen, screen.contains("着うた総合"));
		assertTrue(screen, screen.contains(FOMA));
		screen = press("UP", "SELECT", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("ﾌｫﾙﾀﾞ:▶<SDFolder0>") && screen.contains("着うた総合 (3)"));
		assertTrue(new File(phone, "sd/BOOKMARK").isFile());
		// DAT落ち解除 clears the mark
		screen = bulk(7);
		assertFalse(screen, screen.contains("\ue737"));
		// 全選択 then 削除 empties the folder
		bulk(1);
		screen = press("DOWN", "DOWN", "DOWN", "SELECT");
		assertFalse(screen, screen.contains("着うた総合"));
		screen = press("UP", "SELECT", "UP", "SELECT");
		assertTrue(screen, screen.contains(FOMA));
	}

	@Test
	public void renameKeepsTheCountAndReorderIsSaved() throws Exception {
		saveThreads();
		// Key 5 renames the bookmark. The count (3) stays.
		String screen = press("DOWN", "DOWN", "5", "総合スレ");
		assertTrue(screen, screen.contains("[総合スレ(3)]"));
		screen = press("8", "DOWN", "SOFT1");
		assertTrue(screen, screen.indexOf(FOMA) < screen.indexOf("総合スレ"));
		// The relaunch proves the new order was saved. indexOf > 0 checks FOMA is still shown.
		screen = launch();
		screen = press("RIGHT", "RIGHT");
		assertTrue(screen, screen.indexOf(FOMA) < screen.indexOf("総合スレ") && screen.indexOf(FOMA) > 0);
	}
}
