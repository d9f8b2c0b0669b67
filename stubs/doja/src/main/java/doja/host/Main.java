// Stand-in for the phone that runs an i-appli: reads the .jam on the server, makes the application it
// names, calls start(), then hands each line of standard input to the current screen (a key name, or
// text for the input box) and prints the screen's text and soft labels after each.
//
// Usage: Main <jam URL> <storage folder> [launch type [name=value ...]]
package doja.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.IApplication;

public class Main {
    private static final String[] KEYS = {"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "MENU2", "*", "#"};
    private static final int[] CODES = {Display.KEY_UP, Display.KEY_DOWN, Display.KEY_LEFT, Display.KEY_RIGHT,
            Display.KEY_SELECT, Display.KEY_SOFT1, Display.KEY_SOFT2, Display.KEY_IAPP, Display.KEY_ASTERISK,
            Display.KEY_POUND};

    private static Set<Thread> baseline;

    public static void main(String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: Main <jam URL> <storage folder> [launch type [name=value ...]]");
            System.exit(2);
        }
        // The phone's own texts are in its default encoding (-Dfile.encoding=MS932); the terminal reads UTF-8.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Hashtable params = new Hashtable();
        for (int i = 3; i < argv.length; i++) {
            int eq = argv[i].indexOf('=');
            params.put(argv[i].substring(0, eq), argv[i].substring(eq + 1));
        }
        IApplication app = launch(argv[0], new File(argv[1]),
                argv.length > 2 ? Integer.parseInt(argv[2]) : IApplication.LAUNCHED_FROM_MENU, params);
        print(screen());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!app.isTerminated() && (line = in.readLine()) != null) {
            print(press(line));
        }
        System.exit(0);
    }

    /** Makes the application the .jam names, with the storage folder, launch type and parameters, and starts it. */
    public static IApplication launch(String jamUrl, File dir, int launchType, Hashtable params) throws Exception {
        Hashtable jam = readJam(jamUrl);
        new File(dir, "sd").mkdirs();
        System.setProperty("doja.storage", dir.getPath());
        String sp = (String) jam.get("SPsize");
        System.setProperty("doja.spsize", sp == null ? "0" : new StringTokenizer(sp, ",").nextToken().trim());
        StringTokenizer st = new StringTokenizer(jam.containsKey("AppParam") ? (String) jam.get("AppParam") : "");
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = st.nextToken();
        }
        String source = jamUrl.substring(0, jamUrl.lastIndexOf('/') + 1);

        baseline = Thread.getAllStackTraces().keySet();
        IApplication app = (IApplication) Class.forName((String) jam.get("AppClass")).getDeclaredConstructor().newInstance();
        IApplication.setUp(app, args, params, launchType, source);
        app.start();
        settle();
        return app;
    }

    /** Hands one input line (a key name, or text for the input box) to the current screen; returns what it shows then. */
    public static String press(String line) throws InterruptedException {
        Frame f = Display.getCurrent();
        int key = keyCode(line);
        if (f == null) {
            return "(no screen)";
        } else if (key >= 0) {
            f.processEvent(Display.KEY_PRESSED_EVENT, key);
            f.processEvent(Display.KEY_RELEASED_EVENT, key);
        } else if (f instanceof Canvas) {
            ((Canvas) f).processIMEEvent(Canvas.IME_COMMITTED, line);
        }
        settle();
        return screen();
    }

    /** The current screen's text and soft labels. */
    public static String screen() {
        Frame f = Display.getCurrent();
        return f == null ? "" : f.getScreenText();
    }

    private static Hashtable readJam(String url) throws Exception {
        Hashtable jam = new Hashtable();
        InputStream is = new URL(url).openStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "MS932"));
        for (String l; (l = r.readLine()) != null;) {
            int eq = l.indexOf('=');
            if (eq > 0) {
                jam.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            }
        }
        r.close();
        return jam;
    }

    private static int keyCode(String line) {
        if (line.length() == 1 && line.charAt(0) >= '0' && line.charAt(0) <= '9') {
            return Display.KEY_0 + line.charAt(0) - '0';
        }
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(line)) {
                return CODES[i];
            }
        }
        return -1;
    }

    /** Waits (at most 60 s) until the threads the application started have ended. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && !t.isDaemon() && t != Thread.currentThread() && !baseline.contains(t)) {
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    private static void print(String text) {
        System.out.println(text);
        System.out.println("----");
        System.out.flush();
    }
}
