import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** The class "location" describes the attached options to a certain
    path combination. This location can also contain alternative
    filenames that are alias for this location, or starturl's. */

public final class location implements Cloneable {

	/***************************************************************************************
	 * CLASS DATA
	 ***************************************************************************************/

	// static data
	public	String		   locbase;  		/* the base part of the url this loc matches to ("http://host:port/base/") */

	// variable data
	public  String		   name;   		/* the name to return when requested */
	public  String		 []aliases;		/* other names that refer to the same location */
        public  String[]            starturl;               /* set startup URL's */
	public  boolean		    accept;     	/* accept/reject others that were not selected */
	public  boolean		    passive;    	/* is the requested a passive (cache) or active (spider) one */
	public  float		   priority;   		/* relative priority of the request */
	public  short		      depth;    	/* # of depths */

	// general message
	public  byte		    content;    	/* determine which type of content must be stored */
	public  byte		      masks;    	/* determine which method is used to handle the url maskset */

	// localstore data
	public  byte		     action;		/* store containing how to process url's:
				               		 *  1: from this level, no defaults are included in actions
				               		 *  2: (default) from this level, defaults are included in actions
				               		 */

	public  options    	    actions;		/* contains processing instructions */

	public	mask		 defaultmask;	        /* these 3 are used for faster processing */
	public	mask		  []ctmasks;
	public	mask		  []urlmasks;

  	public  final static byte ANY                 = 3; /* try to retrieve any document */
  	public  final static byte SPECIFIED           = 1; /* only try to retrieve resources that are specified */
	public  final static byte INCLUDING_DEFAULTS  = 2; /* only try to retrieve resources that are specified - */ /* *including* the one from the upper layer */


  	/***************************************************************************************
  	 * CONSTRUCTORS
  	 ***************************************************************************************/

	public location(String locbase,location otherlocation) {
		// Options are copied from the other location, while name, aliases and start URLs start
		// empty.
		this(locbase);
		passive   = otherlocation.passive;
		accept    = otherlocation.accept;
		priority  = otherlocation.priority;
		depth     = otherlocation.depth;
		content   = otherlocation.content;
		masks     = otherlocation.masks;
		action    = otherlocation.action;
		// Actions are shared with the other location only when defaults are included; otherwise
		// this level starts with empty actions.
		if (action==INCLUDING_DEFAULTS)
			actions   = otherlocation.actions;
		else
			actions   = new options("");
		defaultmask=new mask(actions);
	}

	public  location(String locbase) {
		// A trailing '/' is required so prefix matching on locbase and aliases stays on path
		// boundaries.
		if (!locbase.endsWith("/")) throw new IllegalArgumentException("Location must end with /");
		this.locbase = locbase;
		aliases = null;
		name = null;
                starturl = null;
		actions = new options("");
		systemdefaults();
		defaultmask=new mask(actions);
	}


        /* The method systemdefaults() will set default for each message */
        private final void systemdefaults() {
          	passive   = true;
	        accept    = true; /* this means default ! */
	        priority  = 1f;
	        depth     = 4;
	        content   = INCLUDING_DEFAULTS;
	        masks     = INCLUDING_DEFAULTS;
	        action    = INCLUDING_DEFAULTS;
        }

        /* The method serveroptions() will parse the server message */
        public final void serveroptions(options opts) {
                if (opts.parsed.size() == 0) return;
                // Only the first parsed option line is read and its first token is skipped; the
                // rest alternates option and argument, e.g. "server ! passive x reject y".
                StringTokenizer st = new StringTokenizer((String)opts.parsed.elementAt(0));
                try { st.nextToken();
                      while (true) {
                        String next = st.nextToken();
                        boolean y = true;
                        // A lone "!" negates the option after it; "! systemdefaults" and "!
                        // nodefaults" match nothing and are reported as unknown.
                        if (next.length() == 1 && next.charAt(0) == '!') {
                                y = false;
                                next = st.nextToken(); }
                        if (next.equals("systemdefaults") && y)
                                systemdefaults();
                        else if (next.equals("passive") || next.equals("nofetch")) passive = y;
                        else if (next.equals("active")  || next.equals("autostart")) passive = !y;
                        else if (next.equals("default")  || next.equals("none")) { /* accepted, no effect */ }
                        else if (next.equals("nodefaults") && y) { content = SPECIFIED; masks = SPECIFIED; action = SPECIFIED; }
                        else if (next.equals("reject")) accept = !y;
			else if (next.equals("accept"))accept = y;
			else if (next.equals("nodefaulturlmasks") || next.equals("nomasks")) masks = y ? SPECIFIED : INCLUDING_DEFAULTS;
			else if (next.equals("nodefaultcontentmasks") || next.equals("nocontent")) content = y ? SPECIFIED : INCLUDING_DEFAULTS;
			else if (next.equals("nodefaultactions") || next.equals("noaction")) action = y ? SPECIFIED : INCLUDING_DEFAULTS;
                        else if (next.equals("anycontent")) content = y ? ANY : INCLUDING_DEFAULTS;
			else if (next.equals("anyurl")) masks = y ? ANY : INCLUDING_DEFAULTS;
                        else System.err.println("[CONFIG_ERROR] Unknown server option " + next);
                        // Every option consumes one argument token; the loop ends when the
                        // tokenizer runs out.
                        st.nextToken(); /* skip arguments */
                      }
                } catch (NoSuchElementException e) {
                }
        }

	public final void setPriority(float priority) {
		// Negative priorities are clamped to 0, as the priority multiplies every queued request.
		if (priority < 0) priority = 0;
		this.priority = priority;
	}

	public final void setDepth(short depth) {
		// Depth is clamped at -1; processURL queues nothing at a negative depth.
		if (depth < -1) depth = -1;
		this.depth = depth;
	}

	/* The method setActions() stores the given options as actions,
           adding the system options unless action is SPECIFIED. */
	public final void setActions(options opts,options systemopts) {
		if (opts==null) return;
		actions = opts;
		// The system options are merged into opts itself unless this level uses SPECIFIED actions;
		// defaultmask is rebuilt either way.
		if (systemopts != null && action != SPECIFIED) {
			actions.addDefault(systemopts);
			defaultmask = new mask(actions);
		} else {
			defaultmask = new mask(actions);
		}
	}

	/* The method addActions() will add these new parameters
	   to the existing ones */
	public final void addActions(options actions,boolean adjustdef) {
		if (actions==null) return;
		// The new options take the current actions as defaults and then replace them.
		actions.addDefault(this.actions);
		this.actions=actions;

		// Without adjustdef the old defaultmask stays in place even though actions changed.
		if (adjustdef) { defaultmask = new mask(this.actions); }
	}

	/* The method addMask() will add a new Mask to the locations */
	public final void addMask(options opts) {
		// Masks inherit the location's actions; masks with content go to ctmasks, all others to
		// urlmasks.
		opts.addDefault(actions);
		mask m = new mask(opts);
		if (m.hasContent()) {
			ctmasks=util.addMaskToArray(m,ctmasks);
		} else {
			urlmasks=util.addMaskToArray(m,urlmasks);
		}
	}

	/* The method setName() will set the name parameter */
        public final void setName(String s) {
          if (s==null) return;
          name=s;
        }

	/* The method addAlias() will add the provided alias (string) to the locations. */
	public final void addAlias(String alias) {
		if (alias==null) return;
		if (!alias.endsWith("/")) throw new IllegalArgumentException("Alias must end with /");
		// An alias already covered by locbase or by an existing alias prefix is not stored.
		if (alias.startsWith(locbase)) return;
		if (aliases!=null) {
			for (int i=aliases.length-1;i>=0;i--)
				if (alias.startsWith(aliases[i])) return;
		}
		aliases=util.addStringToArray(alias,aliases);
	}

        /* ADD A STARTURL - create the entry in the list and parse the
         * object */
        public final void addStartURL(String url) {
          URL parsedURL;
          if (url == null) return;
          // Only absolute URLs containing "://" are kept; malformed ones are ignored without
          // notice.
          if (url.indexOf("://") == -1) return;
          int	i;
          try {
	    if (starturl!=null) {
	      // Duplicates are checked against the raw string, while the stored entry is rebuilt from
	      // protocol, host, port and file, which drops any user info and fragment.
	      for (i=starturl.length-1;i>=0;i--)
	        if (starturl[i].equals(url)) return;
	    }
            parsedURL=new URL(url);
            starturl=util.addStringToArray(parsedURL.getProtocol() + "://" +
                                           parsedURL.getHost() +
                                           (parsedURL.getPort() == -1? "" : (":" + parsedURL.getPort())) +
                                           parsedURL.getFile(),starturl);
          } catch (MalformedURLException Ex) { }
        }

	/* This method determines, based on the masks and the
	   content masks, whether the url should be loaded, and
	   queues a request for it if so. */
	public final boolean processURL(String host, String method, short location_depth, boolean forcestore, String url, String ct) {
	  	byte b = mask.getTarget(host, method, locbase, url);
		// Negative depth means the crawl limit is reached; type "A" also needs at least one level
		// left.
		if (location_depth<0) return (false);
		if (ct.equals("A") && location_depth<1) return false;
		// With ANY masks only the target bits 0x38 decide, and no url masks are consulted.
		if (masks==ANY) {
		  if ((b&0x38)!=0) {
		    // Each queued request gets one level less depth and priority scaled by the matching
		    // mask's q.
		    loader.pq.push( new request(url,this,defaultmask,(short)(location_depth-1),forcestore), priority*defaultmask.q);
		    return true;
		  }
		  return false;
		}
		String ext = util.getExt(url);
		// The first matching mask wins: this location's url masks, then the global ones when masks
		// is INCLUDING_DEFAULTS, then defaultmask when accept is set.
		if (urlmasks!=null) {
		    for (int i=0;i<urlmasks.length;i++) {
		      if (urlmasks[i].match(url,ext,ct,b,locbase)) {
			loader.pq.push( new request(url,this,urlmasks[i],(short)(location_depth-1),forcestore), priority*urlmasks[i].q);
			return true;
		    }
		  }
		}
		if (masks==INCLUDING_DEFAULTS) {
		  for (int i=0;i<loader.def.urlmasks.length;i++) {
		    if (loader.def.urlmasks[i].match(url,ext,ct,b,locbase)) {
		      loader.pq.push( new request(url,this,loader.def.urlmasks[i],(short)(location_depth-1),forcestore), priority*loader.def.urlmasks[i].q);
		      return true;
		    }
		  }
		}
		if (accept&&(b&defaultmask.target)!=0) {
		    loader.pq.push( new request(url,this,defaultmask,(short)(location_depth-1),forcestore), priority*defaultmask.q);
		    return true;
		}

		return false;
	}

        /**
         * Transfers aliases from another location into this one.
         * The aliases of the second location are cleared.
         */
	public final void transferAliases(location from) {
	  if (from.aliases!=null) {
	    if (aliases==null) {
	      // With no aliases here, the array is taken over as is; otherwise each alias goes through
	      // addAlias and covered ones are dropped.
	      this.aliases=from.aliases;
	      from.aliases=null;
	      return;
            }
	    for (int i=0;i<from.aliases.length;i++) addAlias(from.aliases[i]);
	    from.aliases=null;
	  }
	}

        /**
         * Transfers starturl's from another location into this one.
         * The starturl's of the second location are cleared.
         */
        public final void transferStartURL(location from) {
          if (from.starturl!=null) {
            if (starturl==null) {
              // As with aliases, the array is taken over directly when empty here, else merged
              // through addStartURL without duplicates.
              this.starturl=from.starturl;
              from.starturl=null;
              return;
            }
            for (int i=0;i<from.starturl.length;i++) addStartURL(from.starturl[i]);
            from.starturl=null;
          }
        }


}
