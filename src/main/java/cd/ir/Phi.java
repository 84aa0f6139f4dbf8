package cd.ir;

import cd.ir.Symbol.VariableSymbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * lhs = phi(rhs...): one operand per predecessor of its block, in predecessor order.
 */
public class Phi {

	public final VariableSymbol lhs;
	public final List<Ast.Expr> rhs;

	public Phi(VariableSymbol lhs, Ast.Expr... rhs) {
		this.lhs = lhs;
		// Copied so that operands can be replaced in place without touching the caller's array.
		this.rhs = new ArrayList<Ast.Expr>(Arrays.asList(rhs));
	}
}
