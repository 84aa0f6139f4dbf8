/*
 * Checks that leaving SSA empties a loop header's phis and turns each phi into copies on its
 * incoming edges, including copies whose sources are overwritten on the same edge. It also checks
 * that the phase throws below its version.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PhiDestructorTest extends IrTest {

	final VariableSymbol f = param("f"), a = local("a"), b = local("b"), d = local("d"), e = local("e");

	Ast.MethodDecl loop() {
		return method(new Ast.WhileLoop(v(f), new Ast.Seq()), new Ast.ReturnStmt(v(a)));
	}

	@Test
	void phisBecomeCopiesAtTheEndOfEachPredecessor() {
		Ast.MethodDecl m = loop();
		BasicBlock header = m.cfg.start.successors.get(0), body = header.trueSuccessor();
		// The first operand belongs to the entry edge from start, the second to the back edge from
		// the body. On the back edge a and b read each other and e reads d, so those copies
		// conflict.
		for (Phi phi : List.of(new Phi(a, i(1), v(b)), new Phi(b, i(2), v(a)), new Phi(d, i(3), i(5)), new Phi(e, i(4), v(d))))
			header.phis.put(phi.lhs, phi);

		new PhiDestructor(new Context(null)).convertFromSsa(m);

		assertTrue(header.phis.isEmpty());
		// On the entry edge every source is a constant, so the copies appear in phi order.
		assertEquals("a = 1; b = 2; d = 3; e = 4", show(m.cfg.start));
		// On the back edge the copies act at once: a and b swap through one temporary, e takes the old d.
		assertEquals(5, body.instructions.size());
		// Five locals: the four phi targets plus one new temporary for the swap.
		assertEquals(5, sym.locals.size());
		Map<String, String> values = new HashMap<String, String>(Map.of("a", "A", "b", "B", "d", "D", "e", "E"));
		// Replays the copies in order over symbolic start values A, B, D and E, checking their
		// combined effect whatever order the copies were emitted in.
		for (Ast copy : body.instructions) {
			String right = show(((Assign) copy).right());
			values.put(show(((Assign) copy).left()), values.getOrDefault(right, right));
		}
		values.keySet().retainAll(Set.of("a", "b", "d", "e"));
		assertEquals(Map.of("a", "B", "b", "A", "d", "5", "e", "D"), values);
	}

	@Test
	void leavingSsaNeedsItsVersion() {
		// Builds the loop at ACD_HW_SSA_SOL so method() succeeds, then pushes ACD_HW_SSA for the
		// call under test; the two pops in finally match the two pushes.
		E.push(Version.ACD_HW_SSA_SOL);
		Ast.MethodDecl m = loop();
		E.push(Version.ACD_HW_SSA);
		try {
			assertThrows(PhaseException.class, () -> new PhiDestructor(new Context(null)).convertFromSsa(m));
		} finally {
			E.pop();
			E.pop();
		}
	}
}
