package welroren.secsignerext;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short numbers that tell objects apart in the log, e.g. in thread names.
 */
public class ObjectIds {

	private static final Map<Object, Integer> ids = new WeakHashMap<Object, Integer>();

	private static int last = 0;

	/** @return the number of an object, given to it when first asked for */
	public static synchronized int idOf(Object o) {
		Integer id = ids.get(o);
		if (null == id) {
			id = Integer.valueOf(nextId());
			ids.put(o, id);
		}
		return id.intValue();
	}

	/** @return a number not handed out before */
	public static synchronized int nextId() {
		return ++last;
	}

	/** @return the number of the current thread */
	public static int current() {
		return idOf(Thread.currentThread());
	}
}
