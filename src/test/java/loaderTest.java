/*
 * Runs loader.main end to end against a local HTTP server on a free port that counts hits per
 * path. index.html returns a fixed set of links, .gif paths are typed image/gif, and other paths
 * return a text/html page linking b.html. Each run writes a config with one active location at
 * depth 1 and captures standard output, which has one line per stored file.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class loaderTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private Hashtable hits = new Hashtable();
	private String base;
	private File site;

	@Before public void serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.put(path, hits.containsKey(path) ? (Integer)hits.get(path) + 1 : 1);
			byte[] body = ("<a href=\"b.html\">b</a>").getBytes();
			if (path.endsWith("index.html"))
				body = "<a HREF='a.html#top'>a</a><img src=pic.gif><a href=\"../out.html\"><a href=\"http://elsewhere.invalid/x.html\"><a href=a.html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".gif") ? "image/gif" : "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/site/";
		// The store keeps a URL under <dir>/<host>_<port>/<path>, as localstoreTest checks.
		site = new File(tmp.getRoot(), "d/127.0.0.1_" + server.getAddress().getPort() + "/site");
	}

	@After public void stop() {
		server.stop(0);
	}

	private String run(String config) throws IOException {
		return run("", config);
	}

	private String run(String global, String config) throws IOException {
		File conf = tmp.newFile();
		Writer w = new FileWriter(conf);
		// Text in global comes before the location line, so it configures the defaults; text in
		// config follows start and applies to the location.
		w.write(global + "location " + base + "\nserver active x\ndepth 1\nstart " + base + "index.html\n" + config);
		w.close();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured so tests can count stored files, and restored in finally even when
		// main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			loader.main(new String[] { tmp.getRoot() + "/d", conf.getPath() });
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	private int hits(String path) {
		return hits.containsKey(path) ? ((Integer)hits.get(path)).intValue() : 0;
	}

	@Test public void loadsSiteWithinDepthAndBase() throws IOException {
		// The alias has no path slash and is refused; readConfig reports it and the run goes on.
		String out = run("alias http://h/noslash\n");
		// Only index.html, a.html and pic.gif are stored: b.html lies one link too deep, out.html
		// is outside the base and the foreign host is not followed.
		assertEquals(3, out.split("\n").length);
		assertTrue(new File(site, "index.html").isFile());
		assertTrue(new File(site, "a.html").isFile());
		assertTrue(new File(site, "pic.gif").isFile());
		assertFalse(new File(site, "b.html").exists());
		assertEquals(0, hits("/out.html") + hits("/site/b.html"));
		// a.html is linked twice (once with #top) but fetched once.
		assertEquals(1, hits("/site/a.html"));
	}

	@Test public void secondRunFetchesOnlyStartURLs() throws IOException {
		run("");
		String out = run("");
		// Only the forced start URL is fetched and printed again; the pages it links are already
		// cached.
		assertEquals(base + "index.html -> " + site + "/index.html\n", out);
		assertEquals(2, hits("/site/index.html"));
		assertEquals(1, hits("/site/pic.gif"));
	}

	@Test public void storesOnlyAcceptedContent() throws IOException {
		// The html and gif url masks queue both, but only text/ content is stored, so pic.gif is
		// fetched yet not kept.
		run("server reject x\nmask ext html,gif\nmask content text/\n");
		assertEquals(1, hits("/site/pic.gif"));
		assertFalse(new File(site, "pic.gif").exists());
		assertTrue(new File(site, "a.html").isFile());
		// The content mask before the location line goes to the defaults, which the rejecting
		// location consults, so pic.gif is now stored.
		run("mask content image/\n", "server reject x\nmask ext gif\n");
		assertTrue(new File(site, "pic.gif").isFile());
	}

}
