/*
 * Walks from the category list to the ニュース速報+ board and checks its thread list: paging, the speed
 * sort on 3, reloading in board order on 5, the date sort, the search field, bookmarking the
 * board, local rules, the download range, a new thread through the browser, and saving unsaved
 * threads on 0. openNewsBoard and focus are shared with other tests. focus presses one key until
 * the ▶ marker sits on a label.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.nttdocomo.ui.IApplication;

/** Categories → boards → a board's thread list, and the thread list's keys. */
public class ThreadListTest extends PhoneTest {

	/** Starts the client and opens ニュース → ニュース速報+. */
	static String openNewsBoard() throws Exception {
		launch();
		String screen = press("DOWN", "SELECT");
		assertTrue(screen, screen.contains("【ニュース】") && screen.contains("[ニュース速報+]"));
		return press("DOWN", "SELECT");
	}

	/** Moves the focus with {@code key} until it is on {@code label}. */
	static String focus(String label, String key) throws Exception {
		String screen = doja.host.Main.screen();
		// The loop stops after 80 presses, so a label that never gets focus fails the assertion
		// below.
		for (int i = 0; i < 80 && !screen.contains("▶" + label); i++) {
			screen = press(key);
		}
		assertTrue(screen, screen.contains("▶" + label));
		return screen;
	}

	@Test
	public void categoryBoardsThenThePagedListSearchedAndSorted() throws Exception {
		String screen = openNewsBoard();
		assertTrue(screen, screen.contains("【ニュース速報+】(45)") && screen.contains("1:[【速報】ニュース45番目 (9)]"));
		focus("(↓)", "DOWN");
		screen = press("SELECT");
		assertTrue("the second page: " + screen, screen.contains("30:[【速報】ニュース16番目"));
		screen = press("3");
		assertTrue("speed sort, first page: " + screen, screen.contains("11:[【速報】ニュース4番目 天気 (10)]"));
		screen = press("5");
		assertTrue("reloaded in the board's order: " + screen, screen.contains("11:[【速報】ニュース35番目 (11)]"));
		screen = press("3", "4");
		assertTrue("date sort: " + screen, screen.contains("11:[【速報】ニュース35番目 (11)]"));
		screen = focus("[＿]", "UP");
		screen = press("SELECT", "天気");
		// The search keeps only titles containing 天気, fifteen threads, so ニュース44番目 drops out of
		// the list.
		assertTrue(screen, screen.contains("(15)") && screen.contains("1:[【速報】ニュース43番目 天気 (7)]"));
		assertFalse(screen, screen.contains("ニュース44番目"));

	}

	@Test
	public void boardBookmarkLocalRulesRangeAndNewThread() throws Exception {
		openNewsBoard();
		press("DOWN", "SELECT");
		String screen = press("2");
		assertTrue(screen, screen.contains("スレ立ては一日一つまで"));
		screen = press("SOFT1", "DOWN", "6");
		assertTrue(screen, screen.contains("【ダウンロード範囲設定】") && screen.contains("【速報】ニュース45番目 (9)"));
		screen = press("SOFT1", "SOFT1", "SOFT1", "RIGHT");
		assertTrue("the board bookmark: " + screen, screen.contains("【板】") && screen.contains("ニュース速報+"));

		openNewsBoard();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// This output is captured as UTF-8, whereas MenuTest.printed uses MS932; only ASCII parts
		// are checked here.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			press("8");
		} finally {
			System.setOut(out);
		}
		String log = buf.toString("UTF-8");
		int at = log.indexOf("[launch browser] ");
		// Key 8 hands tbuild.jsp, with the server, the board and top=1, to the phone's browser and
		// ends the application.
		assertTrue(log, at >= 0 && log.contains("tbuild.jsp?s=news.2ch.sc&b=newsplus&top=1&jam="));
		assertTrue(IApplication.getCurrentApp().isTerminated());
	}

	@Test
	public void key0SavesTheThreadsNotYetSaved() throws Exception {
		openNewsBoard();
		String screen = press("0");
		screen = press("SOFT1", "SOFT1", "RIGHT", "RIGHT");
		// Two SOFT1 presses and two RIGHT presses reach the saved-thread tab, which must now list
		// ニュース26番目 and ニュース33番目 from the board.
		assertTrue("saved threads: " + screen, screen.contains("ニュース26番目") && screen.contains("ニュース33番目"));
	}
}
