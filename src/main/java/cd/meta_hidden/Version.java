package cd.meta_hidden;

/**
 * The compiler versions in order; each phase is enabled from one version on. END only closes the
 * last range.
 */
public enum Version {
	/**
	 * Order matters: isEnabled compares versions with compareTo, so inserting a constant moves
	 * every later range.
	 */
	CD_HW_SEMANTIC, ACD_HW_CFG_SOL, ACD_HW_SSA, ACD_HW_SSA_SOL, ACD_HW_OPTS, ACD_HW_OPTS_SOL, END
}
