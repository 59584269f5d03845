/*
 * Array helpers that grow an array by one each call, returning a new array the caller must keep
 * (null counts as empty), and a URL extension reader.
 */
import java.util.Arrays;

public class util {

	public static mask[] addMaskToArray(mask m, mask[] a) {
		mask[] r = a == null ? new mask[1] : Arrays.copyOf(a, a.length + 1);
		r[r.length - 1] = m;
		return r;
	}

	public static String[] addStringToArray(String s, String[] a) {
		String[] r = a == null ? new String[1] : Arrays.copyOf(a, a.length + 1);
		r[r.length - 1] = s;
		return r;
	}

	/* The lower-case extension of the url's last path segment, "" when there is none. */
	public static String getExt(String url) {
		int end = url.indexOf('?');
		if (end != -1) url = url.substring(0, end);
		end = url.indexOf('#');
		if (end != -1) url = url.substring(0, end);
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		if (slash < url.indexOf("://") + 3 || dot < slash) return "";
		return url.substring(dot + 1).toLowerCase();
	}

}
