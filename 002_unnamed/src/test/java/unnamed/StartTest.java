/*
 * Checks start-up against the served .jam. The first launch fetches the board list and later
 * launches read it from the cache. The jar named by the .jam's PackageURL must hold the client
 * classes and none under com/nttdocomo. SOFT1 ends the application, and the tab that was open is
 * shown again at the next start.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.nttdocomo.ui.IApplication;

/** The jar behind the .jam, the start up to the bookmark screen, and leaving from it. */
public class StartTest extends PhoneTest {

	@Test
	public void firstStartFetchesTheBoardListAndLaterStartsReadTheCache() throws Exception {
		String screen = launch();
		assertTrue(screen, screen.contains("【ｶﾃ】") && screen.contains("[ニュース]") && screen.contains("[地域]"));
		// Because the board added after the first start does not appear on the second, the second
		// start read the cached list.
		bbs.addBoard("news.2ch.sc", "newcat", "新しい板", "新カテゴリ");
		screen = launch();
		assertTrue(screen, screen.contains("[ニュース]"));
		assertFalse("read from the cache: " + screen, screen.contains("新カテゴリ"));
	}

	@Test
	public void theJamsPackageURLGivesTheClientsJar() throws Exception {
		// the phone installs the application from the jar that the .jam names, beside the .jam
		Properties p = new Properties();
		p.load(new URL(jam).openStream());
		// PackageURL is resolved against the .jam's own URL, so a relative name points to a file
		// beside the .jam.
		ZipInputStream jar = new ZipInputStream(new URL(new URL(jam), p.getProperty("PackageURL")).openStream());
		List<String> names = new ArrayList<String>();
		for (ZipEntry e; (e = jar.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		assertTrue(names.toString(), names.contains("w2ch/app/W2Ch.class") && names.contains("unnamed/DatScreen.class"));
		// The test fails if any com/nttdocomo entry is packed into the jar.
		assertFalse(names.toString(), names.toString().contains("com/nttdocomo"));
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
