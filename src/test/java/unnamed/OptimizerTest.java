/*
 * Runs the whole optimizer and three of its passes on their own, on methods whose expected block
 * text is spelled out in the assertions. The whole-pipeline test needs folding, copy propagation,
 * common subexpressions and dead assignments to feed one another. The single-pass tests pin down
 * each pass's limits: what folds, which expressions are reused across which blocks, and which
 * assignments count as dead.
 */
package unnamed;

import static cd.ir.Ast.BinaryOp.BOp.B_AND;
import static cd.ir.Ast.BinaryOp.BOp.B_DIV;
import static cd.ir.Ast.BinaryOp.BOp.B_EQUAL;
import static cd.ir.Ast.BinaryOp.BOp.B_MINUS;
import static cd.ir.Ast.BinaryOp.BOp.B_NOT_EQUAL;
import static cd.ir.Ast.BinaryOp.BOp.B_PLUS;
import static cd.ir.Ast.BinaryOp.BOp.B_TIMES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cd.ir.Ast;
import cd.ir.Ast.BooleanConst;
import cd.ir.Ast.IfElse;
import cd.ir.Ast.ReturnStmt;
import cd.ir.Ast.Seq;
import cd.ir.Ast.UnaryOp;
import cd.ir.Ast.UnaryOp.UOp;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Set;

class OptimizerTest extends IrTest {

	final VariableSymbol p = param("p"), q = param("q"), f = param("f");

	@Test
	void optimizesUntilNothingChanges() {
		VariableSymbol x = local("x"), y = local("y"), s = local("s"), t = local("t"), r = local("r");
		// Expected outcome: 2 * 3 folds to 6 and reaches s through y. t = y + p then matches s = p
		// + y once operands are swapped. The phi r = phi(t, s) ends up naming s on both edges, so
		// the return reads s. Every local except s is dropped from the symbol.
		Ast.MethodDecl m = method(set(x, op(i(2), B_TIMES, i(3))), set(y, v(x)), set(s, op(v(p), B_PLUS, v(y))),
				set(t, op(v(y), B_PLUS, v(p))), set(local("dead"), op(v(p), B_MINUS, i(1))),
				new IfElse(v(f), new Seq(), new Seq()), new ReturnStmt(v(r)));
		// Both branches are empty Seqs, so the join is the only successor of the then block.
		BasicBlock join = m.cfg.start.trueSuccessor().successors.get(0);
		// Operands follow predecessor order: t on the edge from the then block, s on the edge from
		// the else block.
		join.phis.put(r, new Phi(r, v(t), v(s)));

		Optimizer.optimize(m);

		assertEquals("s = (p + 6); Nop", show(m.cfg.start));
		assertTrue(join.phis.isEmpty());
		assertEquals("return s", show(join));
		assertEquals(Set.of("s"), sym.locals.keySet());
	}

	@Test
	void optimizeNeedsAVersion() {
		Ast.MethodDecl m = method(new ReturnStmt(null));
		// Pops the version IrTest pushed, leaving none, and restores it in finally so the
		// @AfterEach pop stays balanced.
		E.pop();
		try {
			assertThrows(PhaseException.class, () -> Optimizer.optimize(m));
		} finally {
			E.push(Version.ACD_HW_OPTS_SOL);
		}
	}

	@Test
	void foldingRules() {
		ConstantFolder folder = new ConstantFolder(null);
		// -7 / 2 gives -3, not -4: folding truncates toward zero as Java's int division does.
		assertEquals("-3", show(folder.fold(op(i(-7), B_DIV, i(2)))));
		// Division by zero is left unfolded instead of throwing.
		assertEquals("(1 / 0)", show(folder.fold(op(i(1), B_DIV, i(0)))));
		assertEquals("p", show(folder.fold(new UnaryOp(UOp.U_MINUS, new UnaryOp(UOp.U_MINUS, v(p))))));
		assertEquals("false", show(folder.fold(op(new BooleanConst(false), B_AND, v(f)))));
		// false && f folds to false, but true && f is kept whole rather than reduced to f.
		assertEquals("(true && f)", show(folder.fold(op(new BooleanConst(true), B_AND, v(f)))));
		// p == p folds to true without knowing p, and this != null folds to true.
		assertEquals("true", show(folder.fold(op(v(p), B_EQUAL, v(p)))));
		assertEquals("true", show(folder.fold(op(new Ast.ThisRef(), B_NOT_EQUAL, new Ast.NullConst()))));
	}

	@Test
	void commonSubexpressionsFollowTheDominatorTree() {
		Ast.MethodDecl m = method(set(local("s"), op(v(p), B_TIMES, i(2))), set(local("d"), op(v(p), B_DIV, v(q))),
				set(local("h"), op(v(p), B_DIV, i(2))), set(local("m1"), op(v(p), B_MINUS, v(q))),
				new IfElse(v(f),
						new Seq(set(local("a"), op(v(p), B_PLUS, i(1))), set(local("t"), op(v(p), B_TIMES, i(2))),
								set(local("e"), op(v(p), B_DIV, v(q))), set(local("h2"), op(v(p), B_DIV, i(2))),
								set(local("m2"), op(v(q), B_MINUS, v(p)))),
						set(local("b"), op(v(p), B_PLUS, i(1)))),
				new ReturnStmt(null));

		// Starts at start with an empty table; the expectations show expressions flowing from a
		// block to its dominator-tree children.
		new CommonSubexprElim(m).eliminateInBlock(m.cfg.start, new HashMap<>());

		// p * 2 and p / 2 reuse s and h from the dominating block. p / q is recomputed even though
		// d holds it. q - p is kept because minus is not commutative.
		assertEquals("a = (p + 1); t = s; e = (p / q); h2 = h; m2 = (q - p)", show(m.cfg.start.trueSuccessor()));
		// The else block is a sibling of the then block in the dominator tree, so the then block's
		// p + 1 is not available to it.
		assertEquals("b = (p + 1)", show(m.cfg.start.falseSuccessor()));
	}

	@Test
	void deadAssignmentsRemoveOnlyUnusedCandidates() {
		VariableSymbol y = local("y"), u = local("u");
		Ast.MethodDecl m = method(set(y, op(v(p), B_PLUS, i(2))), set(local("x"), op(v(y), B_PLUS, i(1))),
				set(local("c"), v(p)), set(local("d"), op(v(p), B_DIV, v(q))), set(u, op(v(p), B_MINUS, i(1))),
				new ReturnStmt(v(u)));

		// Expected: y and x become Nop and leave the locals, since x is never read and y only
		// feeds x. c = p and d = p / q stay although never read. u stays because the return uses
		// it.
		new DeadAssignElim(m).removeDeadAssignments();

		assertEquals("Nop; Nop; c = p; d = (p / q); u = (p - 1); return u", show(m.cfg.start));
		assertEquals(Set.of("c", "d", "u"), sym.locals.keySet());
	}
}
