package unnamed;

import cd.meta_hidden.Version;

public final class F {

	public String unusedA, semantic, unusedC, unusedD, opts;

	public F() {
		this.unusedA = this.semantic = this.unusedC = this.unusedD = this.opts = null;
	}

	public static void report(String program, Throwable throwable) {
		System.err.println("-- JAVALI INTERPRETER EXCEPTION --");
		throwable.printStackTrace(System.err);
		System.err.println("-- JAVALI PROGRAM --");
		System.err.println(program);
	}

	/**
	 * The value is kept only when Context.isEnabled accepts this version range; otherwise the field is cleared
	 * to null.
	 */
	public void setSemantic(String semantic) {
		if (Context.isEnabled(Version.CD_HW_SEMANTIC, Version.END))
			this.semantic = semantic;
		else
			this.semantic = null;
	}

	/**
	 * The same version gate as setSemantic applies here; a rejected range stores null.
	 */
	public void setOpts(String opts) {
		if (Context.isEnabled(Version.ACD_HW_OPTS, Version.END))
			this.opts = opts;
		else
			this.opts = null;
	}
}
