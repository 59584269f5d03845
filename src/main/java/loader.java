/*
 * Runs a crawl: main resets the shared queue and defaults, reads the config into locations, and
 * queues every start URL of each non-passive location. A loop pops requests highest priority first
 * and loads each URL at most once. load writes a response into the store when the file is missing
 * or the request is forced, keeping only content that accepts lets through. parse then hands every
 * link of a parseable page to the request's location, whose processURL can push more requests onto
 * pq while the loop is still draining it.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program: java loader <dir> [config]. Reads the config (standard input when no file is
 * given), loads the start URLs of the active locations into the cache directory and follows
 * their links as the locations allow.
 */
public class loader {

	/**
	 * locationTest assigns this directly, and main replaces it on every call, so each run starts
	 * with an empty queue.
	 */
	public static pqueue	pq;	/* the requests to load, set by main */
	public static location	def;	/* the defaults and global masks, set by main */

	/**
	 * Group 1 is the tag name and group 2 the href or src value up to a quote, whitespace or '>';
	 * e.g. <img src=pic.gif> yields "img" and "pic.gif", and HREF='a.html#top' matches because
	 * case is ignored.
	 */
	private final static Pattern LINK = Pattern.compile("<(\\w+)[^>]*?\\s(?:href|src)\\s*=\\s*[\"']?([^\"'\\s>]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * An empty url mask array rather than null; locationTest builds the same default by hand.
	 */
	private static location defaults() {
		location l = new location("/");
		l.urlmasks = new mask[0];
		return l;
	}

	public static void main(String[] args) throws IOException {
		pq = new pqueue();
		def = defaults();
		localstore store = new localstore(args);
		// The second argument names the config file; without it the config comes from standard
		// input.
		BufferedReader in = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in));
		Vector locs = readConfig(in);
		in.close();
		for (int i = 0; i < locs.size(); i++) {
			location loc = (location)locs.elementAt(i);
			if (loc.passive || loc.starturl == null) continue;
			// Start requests are forced, so they are refetched even when cached; the priority is
			// the location's times its default mask's q, e.g. 2 × 0.5 = 1.0.
			for (int j = 0; j < loc.starturl.length; j++)
				pq.push(new request(loc.starturl[j], loc, loc.defaultmask, loc.depth, true), loc.priority * loc.defaultmask.q);
		}
		// put returns the previous entry, so only the first pop of a URL loads it and later
		// duplicates are dropped, whatever their depth.
		Hashtable done = new Hashtable();
		request req;
		// load may push new requests, so the loop ends only when nothing is left.
		while ((req = (request)pq.pop()) != null) {
			if (done.put(req.url, req) == null) load(store, req);
		}
		store.close();
	}

	/* Reads the config statements into def and the locations; returns the locations. */
	static Vector readConfig(BufferedReader in) throws IOException {
		Vector locs = new Vector();
		// Statements before the first location line configure def itself.
		location loc = def;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			StringTokenizer st = new StringTokenizer(line);
			String key = st.nextToken();
			String arg = st.hasMoreTokens() ? st.nextToken() : null;
			// Each line's failure is caught, so one bad statement (e.g. "priority x") is reported
			// and reading goes on.
			try {
				if (key.equals("location")) { loc = new location(arg, def); locs.addElement(loc); }
				else if (key.equals("server")) loc.serveroptions(new options(line));
				else if (key.equals("priority")) loc.setPriority(Float.parseFloat(arg));
				else if (key.equals("depth")) loc.setDepth(Short.parseShort(arg));
				else if (key.equals("name")) loc.setName(arg);
				else if (key.equals("alias")) loc.addAlias(arg);
				else if (key.equals("start")) loc.addStartURL(arg);
				else if (key.equals("actions")) loc.setActions(new options(line), loc == def ? null : def.actions);
				else if (key.equals("mask")) loc.addMask(new options(line));
				else System.err.println("[CONFIG_ERROR] Unknown statement " + line);
			} catch (Exception e) {
				System.err.println("[CONFIG_ERROR] " + line + ": " + e);
			}
		}
		return locs;
	}

	/* Fetches a request into the cache unless it is cached, then follows its links. */
	static void load(localstore store, request req) {
		localurl lu;
		try {
			// getURL can throw MalformedURLException for a URL whose path escapes the store, which
			// is reported below like any other IOException.
			lu = store.getURL(req.url);
			if (!lu.exists() || req.forcestore) {
				URLConnection c = new URL(req.url).openConnection();
				// The body is requested before the content check, so a rejected file still costs a
				// fetch.
				InputStream in = c.getInputStream();
				String ct = c.getContentType();
				if (accepts(req.loc, req.url, ct)) {
					lu.ctype = ct;
					OutputStream out = lu.getOutputStream();
					copy(in, out);
					out.close();
					// A freshly written file only counts as existing after checkFile.
					lu.checkFile();
					System.out.println(req.url + " -> " + lu.dir + lu.localname);
				}
				in.close();
			}
			// This runs for cached pages too, so links of pages not refetched are still followed.
			if (lu.isParseable()) parse(req, lu);
		} catch (IOException e) {
			System.err.println("[ERROR] " + req.url + ": " + e);
		}
	}

	/* The content rule: ANY stores all, else the first matching content mask, else accept. */
	static boolean accepts(location loc, String url, String ct) throws MalformedURLException {
		// ANY stores everything without parsing the URL.
		if (loc.content == location.ANY) return true;
		URL u = new URL(url);
		// Host and protocol are the URL's own, so an http URL outside locbase gets 0x0a (same
		// server), never 0x0c.
		byte b = mask.getTarget(u.getHost(), u.getProtocol(), loc.locbase, url);
		String ext = util.getExt(url);
		if (matches(loc.ctmasks, url, ext, ct, b, loc.locbase)) return true;
		// Under INCLUDING_DEFAULTS the global content masks are tried after the location's own.
		if (loc.content == location.INCLUDING_DEFAULTS && matches(def.ctmasks, url, ext, ct, b, loc.locbase)) return true;
		// No mask matched, so the location's accept flag decides; "server reject" clears it.
		return loc.accept;
	}

	private static boolean matches(mask[] masks, String url, String ext, String ct, byte b, String locbase) {
		// A location without masks of this kind matches nothing.
		if (masks == null) return false;
		for (int i = 0; i < masks.length; i++)
			if (masks[i].match(url, ext, ct, b, locbase)) return true;
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Neither stream is closed here; callers close them.
		for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
	}

	/* Hands each href/src link of a cached page to the location. */
	static void parse(request req, localurl lu) throws IOException {
		InputStream in = lu.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		copy(in, page);
		in.close();
		URL base = new URL(req.url);
		// ISO-8859-1 maps each byte to one char, so any page decodes without error.
		Matcher m = LINK.matcher(page.toString("ISO-8859-1"));
		while (m.find()) {
			String link;
			try {
				// Relative links resolve against the page URL: "../out.html" on /site/index.html
				// becomes /out.html.
				link = new URL(base, m.group(2)).toString();
			} catch (MalformedURLException e) {
				continue;
			}
			int hash = link.indexOf('#');
			// Dropping the fragment makes a.html#top and a.html the same key in main's done table.
			if (hash != -1) link = link.substring(0, hash);
			// The page's remaining depth and the upper-cased tag name (e.g. "IMG") go to
			// processURL, which decides whether to queue the link.
			req.loc.processURL(base.getHost(), base.getProtocol(), req.depth, false, link, m.group(1).toUpperCase());
		}
	}

}
