/*
 * Tests the posting paths in a thread's 0 menu with the client started as different terminals. The
 * terminal-id file, written before launch, decides whether a post goes through the client itself
 * or is handed to the phone's browser. openThread writes that id, launches, steps down to a
 * category and opens the first thread of its first board. Posted text is checked in the board's
 * dat file, and handoffs to the browser or to another application in what MenuTest.printed
 * captures.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Posting from a thread's 0 menu; the server's tests read the write.jsp/writeo.jsp pages. */
public class PostTest extends PhoneTest {

	@Before
	public void freshPhone() throws Exception {
		BookmarkTest.wipe();
		BookmarkTest.addThread(100, "FOMA90xでW2Ch &amp; 専用ビューア Part1", 5);
	}

	/** Starts the client as the given terminal and opens the first thread of the category's first board. */
	static String openThread(String terminal, int category) throws Exception {
		// The id is written before launch so that it is in place when the client starts.
		Files.write(new File(phone, "terminal-id").toPath(), terminal.getBytes());
		launch();
		// Each DOWN moves one category down from the first, so category 0 is the first category
		// and 2 the third.
		for (int i = 0; i < category; i++) {
			press("DOWN");
		}
		return press("SELECT", "SELECT", "DOWN", "DOWN", "SELECT");
	}

	@Test
	public void theServerOwnerPostsInTheAppThroughWrite() throws Exception {
		String screen = openThread("TESTUTN0001", 0);
		assertTrue(screen, screen.contains("1/5"));
		screen = press("0", "1");
		assertTrue(screen, screen.contains("【書き込み】") && screen.contains("MAIL:[sage]") && screen.contains(">>1"));
		screen = press("DOWN", "DOWN", "SELECT", "テスト投稿です", "DOWN", "SELECT");
		assertTrue(screen, screen.contains("書きこみが終わりました"));
		String dat = new String(Files.readAllBytes(BookmarkTest.board().datFile("1700000100").toPath()), "MS932");
		// The dat file is decoded as MS932; the new line must carry sage as its mail field and end
		// with the body followed by a space before the field separator.
		assertTrue(dat, dat.contains("<>sage<>") && dat.endsWith("<>テスト投稿です <>\n"));
		// i-mode書込 hands the form to the phone's browser
		openThread("TESTUTN0001", 0);
		String out = MenuTest.printed("0", "2", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
		// The expected address is derived from jam by replacing W2Ch.jam, so the check holds
		// whatever port Jetty picked.
		assertTrue(out, out.contains("[launch browser] " + jam.replace("W2Ch.jam", "write.jsp?s=hobby11.2ch.sc&b=chakumelo&k=1700000100&jam=")));
	}

	@Test
	public void othersPostThroughWriteJspInThePhonesBrowser() throws Exception {
		openThread("PHONE0002", 0);
		String out = MenuTest.printed("0", "1");
		Matcher m = Pattern.compile("\\[launch browser\\] (\\S+)").matcher(out);
		// The m= parameter carries the reply anchor >>1 and two line breaks, percent-encoded, to
		// prefill the browser's form.
		assertTrue(out, m.find() && m.group(1).contains("/w2ch_client/write.jsp?s=hobby11.2ch.sc&b=chakumelo&k=1700000100&jam=W2Ch&m=%3E%3E1%0A%0A"));
		openThread("PHONE0002", 0);
		out = MenuTest.printed("0", "4");
		m = Pattern.compile("\\[launch browser\\] (\\S+)").matcher(out);
		// Option 4 goes to writeo.jsp and must carry no m= parameter, so nothing is prefilled.
		assertTrue(out, m.find() && m.group(1).contains("/writeo.jsp?s=hobby11.2ch.sc&b=chakumelo&k=1700000100&jam=W2Ch") && !m.group(1).contains("&m="));
	}

	@Test
	public void machiLivedoorAndP2PostingPagesOpenInThePhonesBrowser() throws Exception {
		openThread("PHONE0002", 2);
		String out = MenuTest.printed("0", "1");
		// For the third category's thread, option 1 opens the board's own read.pl page with its
		// write box, not the server's write.jsp.
		assertTrue(out, out.contains("[launch browser] http://tokyo.machi.to/bbs/read.pl?IMODE=TRUE&KEY=1700000500&BBS=tokyo&WRITEBOX=TRUE"));
		openThread("PHONE0002", 1);
		out = MenuTest.printed("0", "2");
		assertTrue(out, out.contains("[launch browser] http://jbbs.livedoor.jp/bbs/i.cgi/news/1234/1700000300/w"));
		openThread("PHONE0002", 0);
		String screen = press("0", "*");
		// Key * first asks for a P2 user id, and the id typed next is passed in the user=
		// parameter of the P2 form address.
		assertTrue(screen, screen.contains("P2のUSERID"));
		out = MenuTest.printed("p2user");
		assertTrue(out, out.contains("[launch browser] http://p2.2ch.net/p2/post_form.php?host=hobby11.2ch.sc&bbs=chakumelo&key=1700000100&b=k&user=p2user"));
	}

	@Test
	public void ibisPostingNeedsAnIdAndThenHandsTheThreadToIbis() throws Exception {
		openThread("PHONE0002", 0);
		press("0", "#");
		// While no ibis application has been chosen, the ibis option stores no ibisst entry.
		assertFalse(ServiceLocator.getMainCache().exists("ibisst"));
		// ibisBrowser設定: いいえ, then the phone's picker offers the one application listed
		Files.write(new File(phone, "applications").toPath(), "12345 ibisBrowser\n".getBytes());
		launch();
		press("MENU2", "#", "RIGHT", "SELECT");
		assertFalse(press("MENU2", "1").contains("12345"));
		openThread("PHONE0002", 0);
		String out = MenuTest.printed("0", "#");
		// The output must hold the thread's read.cgi address with the ibis: prefix and ending in
		// l1, then the launch of application 12345.
		assertTrue(out, out.contains("ibis:http://hobby11.2ch.sc/test/read.cgi/chakumelo/1700000100/l1"));
		assertTrue(out, out.contains("[launch i-appli] 12345"));
		// the next start opens the thread again
		String screen = launch();
		assertTrue(screen, screen.contains("1/5"));
	}
}
