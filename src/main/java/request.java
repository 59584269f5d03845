/** One URL to load, with the location and mask that selected it. */
public class request {

	public String	url;
	public location	loc;
	public mask	m;
	public short	depth;		/* depth left for its links */
	public boolean	forcestore;	/* fetch even when cached */

	public request(String url, location loc, mask m, short depth, boolean forcestore) {
		this.url = url;
		this.loc = loc;
		this.m = m;
		this.depth = depth;
		this.forcestore = forcestore;
	}

}
