package unnamed;

import cd.ir.Ast.Expr;
import cd.ir.Symbol.VariableSymbol;

/**
 * What CopyPropagation replaces: every use of the variable from by a copy of to.
 */
final class Substitution {

	/**
	 * Matched by symbol identity, so a same-named symbol is a different variable.
	 */
	final VariableSymbol from;
	final Expr to;

	Substitution(VariableSymbol from, Expr to) {
		this.from = from;
		this.to = to;
	}
}
