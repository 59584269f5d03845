import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Config statements, one a line: a keyword, then option/argument pairs
 * ("mask ext gif q 0.5").
 */
public class options {

	public Vector parsed;	/* the non-empty lines, trimmed */

	public options(String text) {
		parsed = new Vector();
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.length() > 0) parsed.addElement(line);
		}
	}

	/* Appends the lines of d that are not here yet, so the own lines come first and win. */
	public void addDefault(options d) {
		if (d == null || d == this) return;
		for (int i = 0; i < d.parsed.size(); i++)
			if (!parsed.contains(d.parsed.elementAt(i))) parsed.addElement(d.parsed.elementAt(i));
	}

	/* The argument of the first pair with this option name, or null. */
	public String get(String option) {
		for (int i = 0; i < parsed.size(); i++) {
			StringTokenizer st = new StringTokenizer((String)parsed.elementAt(i));
			st.nextToken();
			while (st.countTokens() >= 2) {
				String next = st.nextToken();
				String arg = st.nextToken();
				if (next.equals(option)) return arg;
			}
		}
		return null;
	}

}
