import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The cache data of one directory: one localurl per name, kept across runs in the directory's
 * index file, one tab-separated line per file (name, localname, ctype, location, date).
 */
public class localdir {

	public final static String INDEX = ".index";

	protected String dir;		// directory path, ending with a separator
	protected Hashtable urls;	// name to localurl

	public localdir(String dir) {
		this.dir = dir;
		urls = new Hashtable();
		new File(dir).mkdirs();
		File index = new File(dir, INDEX);
		if (!index.isFile()) return;
		try {
			BufferedReader in = new BufferedReader(new FileReader(index));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t", -1);
				// Entries whose file is gone are dropped.
				if (f.length < 5 || !new File(dir, f[1]).isFile()) continue;
				urls.put(f[0], new localurl(dir, f[0], f[1], f[2], f[3].length() == 0 ? null : f[3], Long.parseLong(f[4])));
			}
			in.close();
		} catch (IOException | NumberFormatException e) {
			System.err.println("[ERROR] cannot read " + index + ": " + e);
		}
	}

	/** Returns the one localurl for a name in this directory. */
	public synchronized localurl getObject(String name) {
		localurl u = (localurl)urls.get(name);
		if (u == null) {
			u = new localurl(dir, name);
			urls.put(name, u);
		}
		return u;
	}

	/** Rewrites the index when an entry changed. */
	public synchronized void close() {
		boolean modified = false;
		Enumeration e = urls.elements();
		while (e.hasMoreElements()) modified |= ((localurl)e.nextElement()).isModified();
		if (!modified) return;
		try {
			PrintWriter out = new PrintWriter(new FileWriter(new File(dir, INDEX)));
			e = urls.elements();
			while (e.hasMoreElements()) {
				localurl u = (localurl)e.nextElement();
				// Files written in this run are only marked as existing by checkFile.
				u.checkFile();
				if (!u.exists()) continue;
				out.println(u.name + "\t" + u.localname + "\t" + u.ctype + "\t" + (u.location == null ? "" : u.location) + "\t" + u.date);
			}
			out.close();
		} catch (IOException ex) {
			System.err.println("[ERROR] cannot write " + dir + INDEX + ": " + ex);
		}
	}

	public static void init(String[] args) {
	}

}
