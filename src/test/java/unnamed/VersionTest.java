/*
 * Checks how pushed versions appear in the system property and in Context.isEnabled's half-open
 * ranges. It also checks the behaviour the test requires of F's version-dependent setters and of
 * its report output.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cd.meta_hidden.Version;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class VersionTest {

	/**
	 * Same text as Version's canonical name, which is the property Context reads.
	 */
	static final String PROPERTY = "cd.meta_hidden.Version";

	@Test
	void pushAndPopKeepTheCurrentVersionOnTop() {
		E.push(Version.ACD_HW_SSA);
		E.push(Version.ACD_HW_OPTS);
		assertEquals("ACD_HW_OPTS", System.getProperty(PROPERTY));
		// With ACD_HW_OPTS current, [ACD_HW_OPTS, END) includes it and [ACD_HW_SSA, ACD_HW_OPTS)
		// excludes it because the upper bound is exclusive. [ACD_HW_OPTS_SOL, END) starts above
		// it.
		assertTrue(Context.isEnabled(Version.ACD_HW_OPTS, Version.END));
		assertTrue(Context.isEnabled(Version.ACD_HW_SSA, Version.ACD_HW_OPTS_SOL));
		assertFalse(Context.isEnabled(Version.ACD_HW_SSA, Version.ACD_HW_OPTS));
		assertFalse(Context.isEnabled(Version.ACD_HW_OPTS_SOL, Version.END));
		E.pop();
		assertEquals("ACD_HW_SSA", System.getProperty(PROPERTY));
		E.pop();
		assertNull(System.getProperty(PROPERTY));
		// This holds only if no environment variable of that name is set either, since Context
		// falls back to it.
		assertFalse(Context.isEnabled(Version.CD_HW_SEMANTIC, Version.END));
		// One pop more than pushes must throw IllegalStateException.
		assertThrows(IllegalStateException.class, E::pop);
	}

	@Test
	void fKeepsTextsByVersionAndReportsTheProgramAfterTheTrace() {
		F f = new F();
		E.push(Version.ACD_HW_SSA);
		// At ACD_HW_SSA the semantic text must be stored and the opts text not; at ACD_HW_OPTS,
		// and outside any version, the reverse holds.
		f.setSemantic("semantic");
		f.setOpts("opts");
		E.pop();
		assertEquals("semantic", f.semantic);
		assertNull(f.opts);
		E.push(Version.ACD_HW_OPTS);
		f.setOpts("opts");
		E.pop();
		assertEquals("opts", f.opts);
		f.setSemantic("semantic");
		assertNull(f.semantic);

		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is swapped for a buffer and restored in finally, so later tests still write
		// to the real stream.
		System.setErr(new PrintStream(out, true));
		try {
			F.report("program()", new IllegalStateException("boom"));
		} finally {
			System.setErr(err);
		}
		String text = out.toString();
		assertTrue(text.contains("IllegalStateException: boom"));
		// The exception text must come before the program text, and the output must end with the
		// program text and a line separator.
		assertTrue(text.indexOf("boom") < text.indexOf("program()"));
		assertTrue(text.endsWith("program()" + System.lineSeparator()));
	}
}
