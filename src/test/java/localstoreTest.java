/*
 * Checks how the store maps URLs to files, writing and reading a cached file, and that index data
 * survives close and reopen.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.MalformedURLException;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class localstoreTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private localstore store() {
		return new localstore(new String[] { tmp.getRoot().getPath() });
	}

	private static String file(localurl u) {
		return new File(u.dir, u.localname).getPath();
	}

	@Test public void mapsURLsToFilesAndRefusesEscapes() throws Exception {
		localstore s = store();
		String d = tmp.getRoot().getPath() + File.separator;
		// The host is lower-cased and the port joined with an underscore.
		assertEquals(d + "example.com_8080/a/b.html", file(s.getURL("http://Example.com:8080/a/b.html")));
		// A non-http protocol is appended to the directory name, a trailing slash maps to
		// index.html, and the directory is created at once.
		assertEquals(d + "h^ftp/x/index.html", file(s.getURL("ftp://h/x/")));
		assertTrue(new File(d + "h^ftp/x").isDirectory());
		try {
			// A path climbing above the root is refused.
			s.getURL("http://h/a/../../../x");
			fail();
		} catch (MalformedURLException e) {
		}
	}

	@Test public void writesAndReadsBack() throws Exception {
		localurl u = store().getURL("http://h/a.txt");
		assertFalse(u.exists());
		Writer w = new OutputStreamWriter(u.getOutputStream());
		w.write("hello");
		w.close();
		// exists stays false until checkFile sees the written file.
		u.checkFile();
		assertTrue(u.exists());
		assertEquals("hello", new BufferedReader(new InputStreamReader(u.getInputStream())).readLine());
	}

	@Test public void keepsCacheDataAcrossClose() throws Exception {
		localstore s = store();
		localurl u = s.getURL("http://h/p.html");
		u.getOutputStream().close();
		u.setLocation("note");
		// This entry never gets a file, so the index keeps nothing of it.
		s.getURL("http://h/gone.html").setLocation("never written");
		s.close();
		localstore t = store();
		localurl v = t.getURL("http://h/p.html");
		// The reopened store builds a new object from the index.
		assertNotSame(u, v);
		assertEquals("note", v.getLocation());
		assertEquals(u.getDate(), v.getDate());
		assertTrue(v.isParseable());
		assertFalse(t.getURL("http://h/gone.html").exists());
		assertNull(t.getURL("http://h/gone.html").getLocation());
	}

}
