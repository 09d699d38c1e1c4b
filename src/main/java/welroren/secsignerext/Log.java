package welroren.secsignerext;

/**
 * Static logging facade of the signer. Every message goes to System.err with a
 * level prefix. Debug and trace messages, and the stack traces of exceptions,
 * are only written when the system property <code>secsigner.debug</code> is "true".
 */
public final class Log {

	/** Levels of {@link #log(String, int)} above this one are debug details. */
	private static final int MAX_INFO_LEVEL = 10;

	private Log() {
	}

	/**
	 * Returns whether debug output is switched on.
	 * @return true, if the system property secsigner.debug is "true"
	 */
	private static boolean isDebug() {
		// The property is read on every call, so setting it at run time takes effect with the next
		// message. Only "true", in any case, switches debug on.
		return Boolean.getBoolean("secsigner.debug");
	}

	/** Writes a debug message. */
	public static void debug(String message) {
		if (isDebug()) {
			write("DEBUG", message);
		}
	}

	/** Writes a trace message, a debug message of the finest kind. */
	public static void trace(String message) {
		if (isDebug()) {
			write("TRACE", message);
		}
	}

	/** Writes an informational message. */
	public static void info(String message) {
		write("INFO", message);
	}

	/** Writes a warning. */
	public static void warn(String message) {
		write("WARN", message);
	}

	/** Writes an error message. */
	public static void error(String message) {
		write("ERROR", message);
	}

	/** Writes an error for the given exception, with its stack trace at debug level. */
	public static void error(Throwable ex) {
		exception(ex);
	}

	/**
	 * Writes an exception as an error. Its stack trace is written at debug level.
	 * @param ex the exception, can be null
	 */
	public static void exception(Throwable ex) {
		// String.valueOf writes "null" for a null exception, so even that call leaves a line.
		write("ERROR", String.valueOf(ex));
		if (null != ex && isDebug()) {
			// PrintStream locks itself in println, so holding System.err keeps other messages from
			// landing inside the stack trace.
			synchronized (System.err) {
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Writes a message with a detail level. Levels up to 10 are
	 * informational, higher levels are debug details.
	 * @param message the message
	 * @param level the detail level, higher is more detailed
	 */
	public static void log(String message, int level) {
		// Level 10 itself is still informational.
		if (level <= MAX_INFO_LEVEL) {
			info(message);
		} else {
			debug(message);
		}
	}

	/**
	 * Writes one line with the level prefix to System.err.
	 */
	private static void write(String level, String message) {
		System.err.println("[" + level + "] " + message);
	}
}
