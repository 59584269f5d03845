import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps cache URLs to files under a base directory, one directory per host, port and protocol, and
 * keeps one localdir per directory.
 */
public class localstore {

	/***************************************************************************************
	 * CLASS DATA
	 ***************************************************************************************/

	protected String[] arg;

	/**
	 * Directory path string to localdir, filled lazily by getLocaldir and set to null by close().
	 */
	private Hashtable dirs;

	/***************************************************************************************
	 * CONSTRUCTORS
	 ***************************************************************************************/

        /**
         * Constructor
         * @param args commandline arguments - first element is local directory to use
         */
	public localstore(String[] args) {
                // A null argument list is treated like an empty one.
                if (args == null)
                        this.arg = new String[0];
                else
                        this.arg = args;
                // init sees the arguments before localinit applies the default base, so with no
                // arguments it gets the empty array rather than "data/".
                init(this.arg);
                localinit();
        }

	protected void localinit() {
		if (arg.length == 0) {
			arg = new String[1];
			arg[0] = new StringBuffer("data").append(File.separator).toString();
		} else {
			if (!arg[0].endsWith(File.separator)) {
				// This rewrites the caller's array element in place, since arg is the same array
				// that was passed in.
				arg[0] = new StringBuffer(arg[0]).append(File.separator).toString();
			}
		}
		dirs = new Hashtable();
	}


	/***************************************************************************************
	 * PUBLIC ENTRIES
	 ***************************************************************************************/


	public String toString() {
		return "SIMPLE localstore";
	}

	public boolean isReadOnly() {
		return (false);
	}

	public void close() {
                if (dirs == null)
                        return;
	        Enumeration e = dirs.elements();
                while (e.hasMoreElements()) {
                        ((localdir)e.nextElement()).close();
                }
                dirs = null;
	}

	/**
	 * Looks up the cache entry for an url.
	 * @param url the url that is fetched
	 * @return a localurl() that contains the cachefile definition
	 */
	public localurl getURL(String url) throws MalformedURLException {
		String[] parsed = parseURL(url);
		StringBuffer buf = new StringBuffer(80);
		buf.append(arg[0]).append(parsed[0]);
		if (parsed[1] != null) buf.append('_').append(parsed[1]);
		if (parsed[4] != null) buf.append('^').append(parsed[4]);
		if (File.separatorChar != '/') {
			parsed[2] = parsed[2].replace('/', File.separatorChar);
		}
		buf.append(parsed[2]);
		try {
			if (!isInsideBase(buf.toString(), parsed[3])) throw new MalformedURLException(url);
		} catch (IOException e) {
			throw new MalformedURLException(url);
		}
		return getLocaldir(buf.toString()).getObject(parsed[3]);
	}

	private boolean isInsideBase(String dir, String file) throws IOException {
		String base = new File(arg[0]).getCanonicalPath();
		String target = new File(dir, file).getCanonicalPath();
		// Comparing against base plus a separator keeps "data2/x" from counting as inside "data".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private localdir getLocaldir(String dir) {
	  // Locking on dirs keeps two threads from creating two localdir objects for the same
	  // directory.
	  synchronized (dirs) {
		localdir dd = (localdir)dirs.get(dir);
		if (dd == null) {
			dd = new localdir(dir);
			dirs.put(dir, dd);
		}
		return dd;
	  }
	}

	/**
	 * This method initializes the localstore package.
	 * @param args the array of options
	 */
	protected static void init(String[] args) {
		localdir.init(args);
		localurl.init(args);
	}

	/**
	 * This method parse an url into its elements.
	 * @param url the url that has to be parsed
	 * @return a host + document combination
	 */
	public final static String[] parseURL(String url) throws MalformedURLException {
		// Slots: 0 host in lower case, 1 port, 2 directory with both slashes, 3 file name ("" when
		// the URL ends in '/'), 4 protocol, 5 user info.
		String[] result = new String[6];
		result[3] = "";
		// 1. retrieve protocol
		int top = url.indexOf("://");
		if (top == -1) throw new MalformedURLException(url);
		result[4] = url.substring(0, top);
		top += 3;
		if (top == 7) {
			char c = url.charAt(0);
			// A four-letter scheme starting with 'h', such as http, gets no protocol slot, so its
			// files need no "^" suffix.
			if (c == 'h' || c == 'H') result[4] = null;
		}
		// 2. retrieve document
		int slash = url.indexOf('/', top);
		// Support the form http://server
		if (slash == -1) { url = new StringBuffer(url).append('/').toString(); slash = url.length() - 1; }
		// 3. retrieve user/pass
		try {
			int username = url.indexOf('@', top);
			// An '@' only counts as user info when it comes before the first path slash.
			if (username > 0 && slash > username) {
				result[5] = url.substring(top,  username);
				top = username + 1;
			}
		} catch (Exception e) {
			throw new MalformedURLException(url);
		}
		int port = url.indexOf(':', top);
		// 4. retrieve host part
		if (port == -1 || port >= slash) {
			result[0] = url.substring(top, slash).toLowerCase();
		} else {
			result[0] = url.substring(top, port).toLowerCase();
			result[1] = url.substring(port + 1, slash);
			// Port 80 is dropped so "host:80" and "host" share one directory.
			if (result[1].equals("80")) result[1] = null;
		}
		// X. (search here all tokens and make it valid: semicolon parameters must be removed)
		// 5. find last slash
		int lastslash = -1;
		int last = url.length() - 1;
		int i = slash;
		byte[] check = new byte[last + 1];
		url.getBytes(slash, last + 1, check, slash);
		while (i <= last) {
			switch (check[i]) {
				case ';':
				case '=':
				case '?':
				case ':':
					last = i;
					i = last + 1;
					break;
				case '#':
					// A fragment is cut off and is never part of the file name.
					url = url.substring(0, i);
					last = i;
					i = last + 1;
					break;
				default: i++;
			}
		}
		lastslash = url.lastIndexOf('/', last);
		result[2] = url.substring(slash, lastslash + 1);
		if (lastslash + 1 != url.length()) result[3] = url.substring(lastslash + 1);
		return result;
	}

}
