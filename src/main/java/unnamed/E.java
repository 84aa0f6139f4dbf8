/*
 * Maintains a stack of active versions and mirrors its top into the system property named by
 * Version's canonical class name. At class load it is seeded from that property, or else an
 * environment variable of that name. Popping an empty stack throws.
 */
package unnamed;

import cd.meta_hidden.Version;

import java.util.Stack;

public final class E {

	private static final String VERSION_PROPERTY = Version.class.getCanonicalName();

	private static Stack<Version> versionStack;

	static {
		versionStack = new Stack<Version>();

		String version;
		if ((version = System.getProperty(VERSION_PROPERTY)) == null)
			version = System.getenv(VERSION_PROPERTY);

		if (version != null) {
			try {
				versionStack.push(Version.valueOf(version));
			} catch (IllegalArgumentException e) {
				// A malformed seed value fails class initialization.
				throw new Error("Invalid compiler version", e);
			}
		}
	}

	public static void push(Version version) {
		if (version == null)
			throw new NullPointerException();

		versionStack.push(version);
		System.setProperty(VERSION_PROPERTY, version.toString());
	}

	public static void pop() {
		if (versionStack.isEmpty())
			throw new IllegalStateException();

		versionStack.pop();

		// Emptying the stack removes the property.
		if (versionStack.isEmpty())
			System.getProperties().remove(VERSION_PROPERTY);
		else
			System.setProperty(VERSION_PROPERTY, versionStack.peek().toString());
	}
}
