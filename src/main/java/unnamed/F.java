package unnamed;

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
		if (Context.isEnabled(cd.meta_hidden.Version.CD_HW_SEMANTIC, cd.meta_hidden.Version.END))
			this.semantic = semantic;
		else
			this.semantic = null;
	}

	/**
	 * The same version gate as setSemantic applies here; a rejected range stores null.
	 */
	public void setOpts(String opts) {
		if (Context.isEnabled(cd.meta_hidden.Version.ACD_HW_OPTS, cd.meta_hidden.Version.END))
			this.opts = opts;
		else
			this.opts = null;
	}
}
