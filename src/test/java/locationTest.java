/*
 * Drives location configuration and URL selection directly, without main. setUp installs a fresh
 * loader.pq and a default location that the location under test inherits from. select clears the
 * queue, calls processURL, checks that its result tells whether exactly one request was queued,
 * and returns that request or null. Further tests cover url masks, priorities, depth limits,
 * global masks and the getTarget, match and getExt helpers.
 */
import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;

public class locationTest {

	private location loc;

	@Before public void setUp() {
		loader.pq = new pqueue();
		loader.def = new location("http://def/");
		loader.def.urlmasks = new mask[0];
		loc = new location("http://h/site/", loader.def);
	}

	private request select(String url, String type, int depth) {
		loader.pq = new pqueue();
		assertEquals(loc.processURL("h", "http", (short)depth, false, url, type), loader.pq.items.size() == 1);
		return (request)loader.pq.pop();
	}

	@Test public void configuresLocation() {
		// options reads name/argument pairs, so each server option is followed by an argument.
		loc.serveroptions(new options("server active x reject y nodefaults z"));
		assertFalse(loc.passive);
		assertFalse(loc.accept);
		assertEquals(location.SPECIFIED, loc.content);
		assertEquals(location.SPECIFIED, loc.masks);
		assertEquals(location.SPECIFIED, loc.action);
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		// An unknown server option is reported on standard error, captured here.
		loc.serveroptions(new options("server bogus x"));
		System.setErr(err);
		assertTrue(buf.toString().startsWith("[CONFIG_ERROR] Unknown server option bogus"));

		loc.addMask(new options("mask content text/"));
		loc.addMask(new options("mask ext gif"));
		// Masks with a content type go to ctmasks, the others to urlmasks.
		assertEquals(1, loc.ctmasks.length);
		assertEquals(1, loc.urlmasks.length);
		// Masks added after actions take its q and target unless they give their own: q 0.5 is
		// inherited, target 5 overrides 3.
		loc.setActions(new options("actions q 0.5 target 3"), null);
		loc.addMask(new options("mask ext png target 5"));
		assertEquals(0.5f, loc.urlmasks[1].q, 0);
		assertEquals(5, loc.urlmasks[1].target);

		// A negative priority becomes 0 and a depth below -1 becomes -1.
		loc.setPriority(-2);
		loc.setDepth((short)-5);
		assertEquals(0f, loc.priority, 0);
		assertEquals(-1, loc.depth);
	}

	@Test public void keepsAliasesAndStartURLs() {
		// An alias inside the locbase or under an existing alias is ignored.
		loc.addAlias("http://h/site/sub/");
		loc.addAlias("http://a/");
		loc.addAlias("http://a/b/");
		assertArrayEquals(new String[] { "http://a/" }, loc.aliases);
		try {
			loc.addAlias("http://b");
			fail();
		} catch (IllegalArgumentException e) {
		}
		loc.addStartURL("http://u@h:81/x#f");
		loc.addStartURL("http://h:81/x");
		loc.addStartURL("relative.html");
		assertArrayEquals(new String[] { "http://h:81/x" }, loc.starturl);

		location other = new location("http://o/");
		other.addAlias("http://c/");
		other.addAlias("http://a/z/");
		other.addStartURL("http://h/y");
		loc.transferAliases(other);
		loc.transferStartURL(other);
		assertArrayEquals(new String[] { "http://a/", "http://c/" }, loc.aliases);
		assertArrayEquals(new String[] { "http://h:81/x", "http://h/y" }, loc.starturl);
		assertNull(other.aliases);
		assertNull(other.starturl);
	}

	@Test public void selectsURLs() {
		loc.setPriority(2);
		// A link found at depth 2 is queued with depth 1.
		request r = select("http://h/site/a.html", "A", 2);
		assertEquals("http://h/site/a.html", r.url);
		assertEquals(1, r.depth);
		assertSame(loc, r.loc);
		// Outside the locbase nothing is selected until anyurl is set.
		assertNull(select("http://h/other.html", "A", 2));
		assertNull(select("http://x/site/a.html", "A", 2));
		loc.serveroptions(new options("server anyurl x"));
		assertNotNull(select("http://h/other.html", "A", 2));
		assertNotNull(select("http://x/site/a.html", "A", 2));
		// mailto has no target bits, so even anyurl does not select it.
		assertNull(select("mailto:a@h", "A", 2));
	}

	@Test public void urlMasksSetPriorityAndDepthRules() {
		loc.setPriority(2);
		// Target 7 sets bits 0x01, 0x02 and 0x04, so a gif on any server is selected.
		loc.addMask(new options("mask ext gif q 0.5 target 7"));
		loader.pq = new pqueue();
		loc.processURL("h", "http", (short)2, false, "http://h/site/a.html", "A");
		loc.processURL("h", "http", (short)2, false, "http://x/p.gif", "IMG");
		assertEquals("http://h/site/a.html", ((request)loader.pq.pop()).url);
		// a.html comes out first; the gif left behind has priority 1, the location's 2 times the
		// mask's q 0.5.
		assertEquals(1f, ((Float)loader.pq.prios.elementAt(0)).floatValue(), 0);
		assertEquals("http://x/p.gif", ((request)loader.pq.pop()).url);
		// At depth 0 an A link is not followed but an IMG still is, with depth -1; at -1 nothing
		// is.
		assertNull(select("http://h/site/a.html", "A", 0));
		assertEquals(-1, select("http://h/site/i.png", "IMG", 0).depth);
		assertNull(select("http://h/site/i.png", "IMG", -1));
	}

	@Test public void globalMasksApplyUnlessNomasks() {
		// Target 4 selects a pdf on another server through the global mask; nomasks turns global
		// masks off.
		loader.def.addMask(new options("mask ext pdf target 4"));
		assertNotNull(select("http://x/d.pdf", "A", 1));
		loc.serveroptions(new options("server nomasks x"));
		assertNull(select("http://x/d.pdf", "A", 1));
	}

	@Test public void targetsAndCriteria() {
		// 0x09 is http inside the locbase; 0x0a is the same server, host compared without case; a
		// different protocol counts as another server, 0x0c.
		assertEquals(0x09, mask.getTarget("h", "http", "http://h/site/", "http://h/site/a"));
		assertEquals(0x0a, mask.getTarget("H", "http", "http://h/site/", "http://h/x"));
		assertEquals(0x0c, mask.getTarget("h", "https", "http://h/site/", "http://h/x"));
		assertEquals(0x14, mask.getTarget("h", "http", "http://h/site/", "ftp://h/x"));
		assertEquals(0x24, mask.getTarget("h", "http", "http://h/site/", "file:/x"));
		assertEquals(0, mask.getTarget("h", "http", "http://h/site/", "no url"));

		// Extensions are lower-cased, so PNG matches png.
		mask m = new mask(new options("mask url sub/ ext gif,PNG content image/ target 9"));
		String base = "http://h/site/";
		assertTrue(m.match("http://h/site/sub/a.png", "png", "image/png", (byte)0x09, base));
		// 0x06 shares no bit with target 9.
		assertFalse(m.match("http://h/site/sub/a.png", "png", "image/png", (byte)0x06, base));
		// The relative prefix sub/ is taken under the base, so a.png directly in site/ fails.
		assertFalse(m.match("http://h/site/a.png", "png", "image/png", (byte)0x09, base));
		assertFalse(m.match("http://h/site/sub/a.jpg", "jpg", "image/jpeg", (byte)0x09, base));
		assertFalse(m.match("http://h/site/sub/a.png", "png", "text/html", (byte)0x09, base));
		// An absolute prefix is used as it stands, and a mask without ext or content accepts any
		// type.
		assertTrue(new mask(new options("mask url http://o/")).match("http://o/a", "", null, (byte)1, base));
		// Query and fragment are removed before the extension is read.
		assertEquals("gif", util.getExt("http://h/a.b/X.GIF?y=1.2#z.3"));
		assertEquals("", util.getExt("http://h.com"));
		assertEquals("", util.getExt("http://h/a.b/c"));
	}

}
