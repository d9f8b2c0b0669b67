package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nttdocomo.ui.IApplication;

/** The start up to the bookmark screen, and leaving from it (issue 8). */
public class StartTest extends PhoneTest {

	@Test
	public void firstStartFetchesTheBoardListAndLaterStartsReadTheCache() throws Exception {
		String screen = launch();
		assertTrue(screen, screen.contains("【ｶﾃ】") && screen.contains("[ニュース]") && screen.contains("[地域]"));
		bbs.addBoard("news.2ch.sc", "newcat", "新しい板", "新カテゴリ");
		screen = launch();
		assertTrue(screen, screen.contains("[ニュース]"));
		assertFalse("read from the cache: " + screen, screen.contains("新カテゴリ"));
	}

	@Test
	public void soft1EndsTheApplicationAndTheNextStartReadsTheSettingsBack() throws Exception {
		launch();
		String screen = press("RIGHT");
		assertTrue(screen, screen.contains("【板】"));
		press("SOFT1");
		assertTrue(IApplication.getCurrentApp().isTerminated());
		screen = launch();
		assertTrue(screen, screen.contains("【板】"));
	}
}
