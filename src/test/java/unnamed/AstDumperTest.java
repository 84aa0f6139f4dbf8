/*
 * Checks the text dump of a statement list: one line per node, one "| " prefix per level of depth,
 * and fields in parentheses.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cd.ir.Ast;
import cd.ir.Ast.BinaryOp.BOp;
import cd.ir.Ast.UnaryOp.UOp;
import cd.ir.Symbol.TypeSymbol;
import cd.ir.Symbol.VariableSymbol;
import org.junit.jupiter.api.Test;

import java.util.List;

class AstDumperTest extends IrTest {

	@Test
	void dumpsEachNodeIndentedWithItsFields() {
		// x is built with an int type, so its Var line shows a type; y comes from local() with a
		// null type, and its line leaves that field out.
		VariableSymbol x = new VariableSymbol("x", new TypeSymbol("int")), y = local("y");
		String text = AstDumper.dump(List.of(set(x, op(i(1), BOp.B_PLUS, new Ast.UnaryOp(UOp.U_MINUS, v(y)))),
				new Ast.ReturnStmt(null)));
		assertEquals("Assign ()\n"
				+ "| Var (name: x, sym: x, type: int)\n"
				+ "| BinaryOp (operator: B_PLUS)\n"
				+ "| | IntConst (value: 1)\n"
				+ "| | UnaryOp (operator: U_MINUS)\n"
				+ "| | | Var (name: y, sym: y)\n"
				+ "ReturnStmt ()\n", text);
	}
}
