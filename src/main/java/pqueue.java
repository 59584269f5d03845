import java.util.Vector;

/** Priority queue: highest priority first, first in first out among equal ones. */
public class pqueue {

	protected Vector items = new Vector();
	protected Vector prios = new Vector();

	public synchronized void push(Object o, float priority) {
		int i = prios.size();
		while (i > 0 && ((Float)prios.elementAt(i - 1)).floatValue() < priority) i--;
		items.insertElementAt(o, i);
		prios.insertElementAt(Float.valueOf(priority), i);
	}

	/* Returns null when empty. */
	public synchronized Object pop() {
		if (items.isEmpty()) return null;
		Object o = items.elementAt(0);
		items.removeElementAt(0);
		prios.removeElementAt(0);
		return o;
	}

}
