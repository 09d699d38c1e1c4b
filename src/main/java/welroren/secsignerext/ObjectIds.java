package welroren.secsignerext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Short ids for objects and a running number, e.g. for the names of threads.
 */
public final class ObjectIds {

	private static final AtomicLong counter = new AtomicLong();

	private ObjectIds() {
	}

	/** Returns the identity hash code of the object in hex digits. */
	public static String idOf(Object o) {
		return Integer.toHexString(System.identityHashCode(o));
	}

	/** Same as {@link #idOf(Object)}. */
	public static String of(Object o) {
		return idOf(o);
	}

	/** Returns the next running number. */
	public static long nextId() {
		return counter.incrementAndGet();
	}

	/** Returns the id of the current thread. */
	public static long current() {
		return Thread.currentThread().getId();
	}
}
