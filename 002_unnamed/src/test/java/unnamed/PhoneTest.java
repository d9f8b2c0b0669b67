package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import bbs.BbsServer;
import doja.host.Main;

/**
 * Base of the client's job tests: the board stand-in and the server (web.xml as shipped) started in-process,
 * and the client started on them by the host's main class, as the README's commands start them.
 */
public abstract class PhoneTest {
	protected static BbsServer bbs;
	protected static String jam;
	protected static File phone;
	private static Server jetty;

	@BeforeClass
	public static void startServers() throws Exception {
		// the server keeps subject.txt a while (delay-list): each class starts without the last one's
		Path cache = Paths.get("target/w2ch-work/subject");
		if (Files.exists(cache)) {
			// Deleted deepest first, since a directory can be deleted only once it is empty.
			Files.walk(cache).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		bbs = new BbsServer(Files.createTempDirectory("bbs").toFile());
		// Port 0 takes a free port; the proxy properties then send the client's HTTP through the
		// board server.
		bbs.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(bbs.port()));
		// daemon threads, so the host's wait for the client's own threads does not wait for the server's
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setDaemon(true);
		jetty = new Server(pool);
		// The second argument makes the scheduler's threads daemon threads too.
		jetty.addBean(new ScheduledExecutorScheduler("jetty-scheduler", true));
		ServerConnector c = new ServerConnector(jetty);
		c.setHost("127.0.0.1");
		c.setPort(0);
		jetty.addConnector(c);
		// the client's jar (made before the tests) under w2ch_client/, as jetty:run serves it
		WebAppContext ctx = new WebAppContext("../003_ralvato/src/main/webapp", "/");
		// The client's webapp is searched first, then target/webapp, where the built jar lies.
		ctx.setBaseResource(new ResourceCollection(new String[] {"../003_ralvato/src/main/webapp", "target/webapp"}));
		jetty.setHandler(ctx);
		jetty.start();
		jam = "http://127.0.0.1:" + c.getLocalPort() + "/w2ch_client/W2Ch.jam";
		// One phone directory for the whole class, so stored data carries from one launch to the
		// next.
		phone = Files.createTempDirectory("phone").toFile();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		jetty.stop();
		bbs.stop();
	}

	/** Starts the client as the phone does from its menu; returns the first screen. */
	protected static String launch() throws Exception {
		return launch(0, new Hashtable());
	}

	protected static String launch(int type, Hashtable params) throws Exception {
		Main.launch(jam, phone, type, params);
		return Main.screen();
	}

	/** Hands each line to the client as the host does; returns the screen after the last. */
	protected static String press(String... lines) throws Exception {
		String screen = Main.screen();
		for (int i = 0; i < lines.length; i++) {
			// Each line is a key name or text to type; only the last screen is returned.
			screen = Main.press(lines[i]);
		}
		return screen;
	}
}
