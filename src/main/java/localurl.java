import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class	localurl {

	/***************************************************************************************
	 * CLASS DATA
	 ***************************************************************************************/

	protected String  name;		// stored URL
	protected String  localname;	// local filename
	protected String  location;	// additional info about where the document must be stored
	protected String  dir;		// document repository path
	protected long    date;		// cache date
	protected String  ctype;	// mime-type
	protected boolean modified;
	protected boolean exists;


	/***************************************************************************************
	 * CONSTRUCTORS
	 ***************************************************************************************/

	/**
	 * Creates a descriptor for a file in the given directory and
	 * checks the file on disk.
	 */
	public localurl(String dir, String localname) {
		// Descriptor for one cached file; modified is set by the setters and by touch(), never by
		// the constructors.
		this.dir = dir;
		this.localname = localname;
		this.name = localname;
		// An empty name, i.e. a directory URL, is stored as "index.html", while name keeps the
		// empty string.
		if (localname.length() == 0) this.localname = "index.html";
		modified = false;
		checkFile();
	}

	/**
	 * Checks whether the corresponding file exists and fills in
	 * the date and content type when they are not yet known
	 */
	protected void checkFile() {
		File f = new File(dir, localname);
		if (f.isFile()) {
			exists = true;
			// Date and content type are only filled when not already known, so values set earlier
			// are kept.
			if (date == 0) date = f.lastModified();
			if (ctype == null) {
				String name = localname.toLowerCase();
				if (name.endsWith(".gif") || name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".xbm")) {
					// Only these image extensions are told apart; every other existing file is
					// taken to be HTML.
					ctype = "image/unknown";
				} else {
					ctype = "text/html";
				}
			}
		} else {
			exists = false;
		}
	}

	/**
	 * Creates a descriptor from known values; the file is
	 * assumed to exist.
	 */
	public localurl(String dir, String name, String localname, String ctype, String location, long date) {
		// Parameters are assumed to be set correctly (lowercase, etc)
		this.dir = dir;
		this.name = name;
		this.ctype = ctype;
		this.location = location;
		this.date = date;
		this.localname = localname;
		modified = false;
		exists = true;
	}

	public static void init(String[] args) {
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
		modified = true;
	}

	public boolean isModified() {
		return (modified);
	}

	public boolean exists() {
		return (exists);
	}

	public InputStream getInputStream() throws IOException {
		if (!exists) throw new FileNotFoundException();
		// The path is dir and localname joined directly, so dir must end with a separator to reach
		// the file checkFile looked at.
		return new FileInputStream(new StringBuffer(String.valueOf(dir)).append(localname).toString());
	}

	public OutputStream getOutputStream() throws IOException {
		FileOutputStream fos = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(localname).toString());
		// Marked modified only after the file was opened, so a failed open leaves the date and
		// flag unchanged.
		touch();
		return fos;
	}

	public void touch() {
		modified = true;
		date = System.currentTimeMillis();
	}

	public String getLocation() {
		return location;
	}

	public int hashCode() {
		return name.hashCode();
	}

	public void setLocation(String s) {
		location = s;
		modified = true;
	}

	public boolean isParseable() {
		// A missing file is never parseable, whatever its content type.
		if (exists && ctype.startsWith("text/html")) return true;
		return false;
	}

}
