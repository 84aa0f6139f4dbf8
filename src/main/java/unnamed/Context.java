package unnamed;

import cd.meta_hidden.Version;

import java.io.PrintStream;

/**
 * The compiler context handed to the phases: the current compiler version and a trace stream.
 */
public class Context {

	/**
	 * "cd.meta_hidden.Version"; VersionTest reads the property under that name.
	 */
	private static final String VERSION_PROPERTY = Version.class.getCanonicalName();

	private final PrintStream trace;

	/**
	 * A null stream keeps the trace quiet.
	 */
	public Context(PrintStream trace) {
		this.trace = trace;
	}

	/**
	 * True when the current version lies in [from, to). The current version is the system property
	 * named after Version, which E keeps equal to the top of its stack, else the environment
	 * variable of that name; with neither set, no range is enabled.
	 */
	public static boolean isEnabled(Version from, Version to) {
		String name;
		// The property is read first, so a pushed version overrides the environment.
		if ((name = System.getProperty(VERSION_PROPERTY)) == null)
			name = System.getenv(VERSION_PROPERTY);
		if (name == null)
			return false;
		// A name that is not a constant makes valueOf throw IllegalArgumentException.
		Version current = Version.valueOf(name);
		// Half-open: at ACD_HW_OPTS, [ACD_HW_OPTS, END) holds but [ACD_HW_SSA, ACD_HW_OPTS) does
		// not.
		return from.compareTo(current) <= 0 && current.compareTo(to) < 0;
	}

	public void trace(String format, Object... args) {
		if (trace != null)
			trace.println(String.format(format, args));
	}
}
