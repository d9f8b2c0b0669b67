package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nttdocomo.ui.IApplication;

/**
 * The video player: a movie link through the server's media, converted, played and saved. Each test
 * converts when it finds no conversion; in name order those that drop it come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoPlayerTest extends PhoneTest {
	private static final String MOVIE = "http://movie.2ch.sc/movie/sample.mpg";
	/**
	 * Groups 1 and 2 are the KB received so far and the total.
	 */
	private static final Pattern RECEIVED = Pattern.compile("受信状況:(\\d+)/(\\d+)KB");

	private static String player(String page) throws Exception {
		launch();
		press("#", page);
		return press("SELECT");
	}

	/** Closes and opens the player again until the server's work shows the part looked for. */
	private static String until(String part) throws Exception {
		// Up to 120 rounds with 250 ms sleeps, so roughly 30 seconds plus key time before it
		// fails.
		for (int i = 0; i < 120; i++) {
			String screen = press("SOFT1", "SELECT");
			Matcher m = RECEIVED.matcher(screen);
			// With no part given, it waits until received equals total and is not 0; 0/0 means
			// nothing to receive.
			if (part == null ? m.find() && m.group(1).equals(m.group(2)) && !m.group(1).equals("0") : screen.contains(part)) {
				return screen;
			}
			Thread.sleep(250);
		}
		fail("never shown: " + part + "\n" + shown());
		// fail throws, so this return is never reached.
		return null;
	}

	private static String shown() {
		return doja.host.Main.screen();
	}

	/** Moves the focus down to the labelled button or choice. */
	private static String focus(String label) throws Exception {
		for (int i = 0; i < 60; i++) {
			// The first 30 presses go down and the next 30 up, so a label above the starting focus
			// is found too.
			String screen = press(i < 30 ? "DOWN" : "UP");
			if (screen.contains("▶" + label)) {
				return screen;
			}
		}
		fail("no " + label + ": " + shown());
		return null;
	}

	/** The player on the sample movie, the server holding it (the pending one). */
	private static String pending() throws Exception {
		String screen = player(MOVIE);
		// SELECT on the prompt goes on with this movie instead of the pending one.
		return screen.contains("別の動画の変換が残っています") ? press("SELECT") : screen;
	}

	/** The player on the sample movie, converted in 50 KB parts (two of them). */
	private static String converted() throws Exception {
		return converted(pending());
	}

	private static String converted(String screen) throws Exception {
		// The conversion is skipped when the server already holds it, which is why the test order
		// matters.
		if (!screen.contains("変換が完了しました")) {
			assertTrue(screen, screen.contains("データ転送中です"));
			until(null);
			// These keys choose the conversion settings; the later checks expect a part size of 50
			// KB.
			press("UP", "UP", "UP", "UP", "UP", "UP", "UP", "SELECT", "UP", "UP", "UP", "UP", "UP", "SELECT");
			focus("(変換)");
			press("SELECT");
			screen = until("変換が完了しました");
		}
		return screen;
	}

	/** The lines the phone printed (what it played or opened) while the keys were pressed. */
	private static String printed(String... keys) throws Exception {
		// Output is captured only while the keys are pressed, and the finally restores System.out
		// when a press fails.
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			press(keys);
		} finally {
			System.setOut(out);
		}
		return seen.toString("UTF-8");
	}

	private static int count(String s, String part) {
		int n = 0;
		// The search restarts one character after each hit, so overlapping hits are counted too.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void choosingInTheEmptyPartListClosesItAndTheKeysGoOn() throws Exception {
		assertTrue(shown(), pending().contains("データ転送中です"));
		focus("<>");
		String screen = press("SELECT", "SELECT");
		assertTrue(screen, screen.contains("【動画再生】") && !screen.contains("〔分割ﾌｧｲﾙ〕"));
		// the keys go on: 変換 still converts
		converted(screen);
	}

	@Test
	public void convertsWithTheChosenSettingsAfterShowingTheStatus() throws Exception {
		String screen = converted();
		assertTrue(screen, screen.contains(MOVIE) && screen.contains("分割ｻｲｽﾞ(KB):<50>"));
		screen = press("DOWN", "SELECT");
		assertTrue("two parts of 50 KB: " + screen, screen.contains("▶1:") && screen.contains("  2:"));
	}

	@Test
	public void partsPlayOnceConvertedAndOnlyWhatTheStatusAllowsIsOn() throws Exception {
		converted();
		focus("(変換)");
		String screen = press("SELECT");
		// While converting, the buttons drawn between dashes are off.
		assertTrue(screen, screen.contains("(-<<-)") && screen.contains("(-ﾊﾞｯﾌｧ再生-)") && screen.contains("(-保存-) (-SD保存-)"));
		until("変換が完了しました");
		focus("(再生)");
		assertEquals(1, count(printed("SELECT"), "[play movie]"));
	}

	@Test
	public void playsOnePartAndBufferedPartsThenSavesAndSavesToSd() throws Exception {
		converted();
		focus("(再生)");
		assertEquals(1, count(printed("SELECT"), "[play movie]"));
		focus("(連続再生)");
		// 連続再生 plays both parts, one [play movie] line each.
		assertEquals(2, count(printed("SELECT"), "[play movie]"));
		focus("(ﾊﾞｯﾌｧ再生)");
		assertEquals(2, count(printed("SELECT"), "[play movie]"));
		File[] before = phone.listFiles();
		focus("(保存)");
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("保存しました"));
		// Saving adds exactly one file to the phone's folder.
		assertEquals(before.length + 1, phone.listFiles().length);
		press("SELECT");
		focus("(SD保存)");
		screen = press("SELECT", "SOFT1", "SOFT1", "LEFT");
		assertTrue(screen, screen.contains("【SD") && screen.contains("[" + MOVIE + "]"));
	}

	@Test
	public void iModeOpensTheMediaPageInThePhonesBrowser() throws Exception {
		converted();
		focus("(iMode)");
		String seen = printed("SELECT");
		assertTrue(seen, seen.contains("[launch browser] ") && seen.contains("/media.jsp?utn=")
				&& seen.contains("&url=" + URLEncoder.encode(MOVIE, "US-ASCII")));
		// Opening the browser ends the application.
		assertTrue(IApplication.getCurrentApp().isTerminated());
	}

	@Test
	public void stopAndDeleteForgetsTheConversion() throws Exception {
		converted();
		focus("(中止&削除)");
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("[▶[動画再生]]"));
		screen = press("SELECT");
		assertFalse(screen, screen.contains("変換が完了しました"));
		assertTrue(screen, screen.contains("データ転送中です"));
	}

	@Test
	public void whenAnotherConversionIsPendingTheUserIsAskedFirst() throws Exception {
		pending();
		String screen = player("http://www.w2ch.test/movie.3gp");
		assertTrue(screen, screen.contains("別の動画の変換が残っています"));
		screen = press("SELECT");
		assertTrue(screen, screen.contains("http://www.w2ch.test/movie.3gp") && screen.contains("(再生)"));
		// A .3gp gets 0/0 KB: it plays without a transfer or a conversion.
		until("受信状況:0/0KB");
		focus("(再生)");
		assertTrue("a .3gp plays without conversion", printed("SELECT").contains("[play movie] 20 bytes"));
	}

	@Test
	public void segmentThatFailsGivesTheControlsBack() throws Exception {
		converted();
		focus("(再生)");
		press("SELECT");
		assertTrue(shown(), shown().contains(" (保存) "));
		// the server drops the parts (another phone of this user cancels)
		String utn = new String(Files.readAllBytes(new File(phone, "terminal-id").toPath()), "US-ASCII").trim();
		// The media endpoint sits beside W2Ch.jam on the server.
		HttpURLConnection c = (HttpURLConnection) new URL(jam.replace("W2Ch.jam", "media")).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// mode=c drops the parts kept for this terminal id and movie.
			os.write(("utn=" + utn + "&mode=c&url=" + URLEncoder.encode(MOVIE, "US-ASCII")).getBytes("US-ASCII"));
		}
		assertEquals(200, c.getResponseCode());
		press("DOWN", "SELECT");
		// the error is closed first: the key's own drawing may end after the fetch's
		String screen = press("SELECT");
		assertTrue(screen, screen.contains("(<<) (<) (再生)") && screen.contains("(-保存-)"));
	}
}
