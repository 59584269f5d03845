import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * A rule that selects URLs by target, url prefix, extension and content type, with the
 * priority factor q of what it selects.
 */
public class mask {

	public float	q;		/* priority factor */
	public byte	target;		/* bits of getTarget this mask takes */
	protected String url;		/* url prefix, relative ones under the locbase */
	protected String[] ext;		/* extensions, lower case */
	protected String content;	/* content type prefix */

	public mask(options opts) {
		String s = opts.get("q");
		q = s == null ? 1f : Float.parseFloat(s);
		s = opts.get("target");
		target = s == null ? 1 : (byte)Integer.parseInt(s);
		url = opts.get("url");
		s = opts.get("ext");
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s.toLowerCase(), ",");
			while (st.hasMoreTokens()) ext = util.addStringToArray(st.nextToken(), ext);
		}
		content = opts.get("content");
	}

	public boolean hasContent() {
		return content != null;
	}

	public boolean match(String url, String ext, String ct, byte b, String locbase) {
		if ((b & target) == 0) return false;
		if (this.url != null && !url.startsWith(this.url.indexOf("://") == -1 ? locbase + this.url : this.url)) return false;
		if (content != null && (ct == null || !ct.startsWith(content))) return false;
		if (this.ext == null) return true;
		for (int i = 0; i < this.ext.length; i++)
			if (this.ext[i].equals(ext)) return true;
		return false;
	}

	/* Bits: 0x01 inside locbase, else 0x02 same server, else 0x04 another server; plus 0x08
	   http(s), 0x10 ftp, 0x20 file. 0 for any other protocol or a bad url. */
	public static byte getTarget(String host, String method, String locbase, String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return 0;
		}
		String p = u.getProtocol();
		int b;
		if (p.equals("http") || p.equals("https")) b = 0x08;
		else if (p.equals("ftp")) b = 0x10;
		else if (p.equals("file")) b = 0x20;
		else return 0;
		if (url.startsWith(locbase)) b |= 0x01;
		else if (p.equals(method) && u.getHost().equalsIgnoreCase(host)) b |= 0x02;
		else b |= 0x04;
		return (byte)b;
	}

}
