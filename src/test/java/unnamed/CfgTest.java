/*
 * Checks graph building and dominator computation on small methods built by IrTest.method. The
 * tests follow successor edges from start and compare statement text, predecessor order and
 * dominator-tree links. They also check that each phase throws PhaseException below its version,
 * and that block iteration visits each reachable block exactly once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cd.ir.Ast;
import cd.ir.Ast.ReturnStmt;
import cd.ir.Ast.Seq;
import cd.ir.BasicBlock;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CfgTest extends IrTest {

	final VariableSymbol p = param("p"), f = param("f");

	/** a = 1; if (f) b = 2; else c = 3; while (f) d = 4; return p; */
	Ast.MethodDecl ifAndLoop() {
		return method(set(local("a"), i(1)), new Ast.IfElse(v(f), set(local("b"), i(2)), set(local("c"), i(3))),
				new Ast.WhileLoop(v(f), set(local("d"), i(4))), new ReturnStmt(v(p)));
	}

	@Test
	void buildsBlocksAndEdges() {
		Ast.MethodDecl m = ifAndLoop();
		// The true successor is taken as the then branch because successors list the true block
		// first.
		BasicBlock start = m.cfg.start, then = start.trueSuccessor(), otherwise = start.falseSuccessor();
		assertEquals("a = 1", show(start));
		assertEquals("b = 2", show(then));
		assertEquals("c = 3", show(otherwise));
		BasicBlock join = then.successors.get(0);
		// The join lists then before otherwise, and phi operands must follow this same order.
		assertEquals(List.of(then, otherwise), join.predecessors);
		BasicBlock header = join.successors.get(0), body = header.trueSuccessor(), exit = header.falseSuccessor();
		// The loop header's first predecessor is the join; its second is the back edge from the
		// body.
		assertEquals(List.of(join, body), header.predecessors);
		assertEquals("d = 4", show(body));
		assertEquals(List.of(header), body.successors);
		assertEquals("return p", show(exit));
		assertEquals(List.of(exit), m.cfg.end.predecessors);
		assertNull(m.body());
	}

	@Test
	void returnsEndTheirPaths() {
		Ast.MethodDecl m = method(new Ast.IfElse(v(f), new ReturnStmt(v(p)), set(local("x"), i(1))),
				new Ast.IfElse(v(f), new ReturnStmt(v(p)), new ReturnStmt(null)), set(local("y"), i(2)));
		BasicBlock start = m.cfg.start, after = start.falseSuccessor().successors.get(0);
		assertEquals(List.of(start.falseSuccessor()), after.predecessors);
		// Each return jumps straight to end. After the second if both branches return, so y = 2
		// must appear in no block.
		assertEquals(List.of(start.trueSuccessor(), after.trueSuccessor(), after.falseSuccessor()), m.cfg.end.predecessors);
		for (BasicBlock block : m.cfg.allBlocks)
			assertTrue(!show(block).contains("y = 2"));
		// Seven blocks: start, its two branches, the block after the first if (whose only
		// predecessor is the else branch), that block's two branches, and end.
		assertEquals(7, m.cfg.allBlocks.size());
	}

	@Test
	void cfgNeedsItsVersion() {
		Ast.MethodDecl m = new Ast.MethodDecl(sym, new Seq(new ReturnStmt(null)));
		E.push(Version.CD_HW_SEMANTIC);
		try {
			// The test expects the throw to leave a graph of just start and end with no edges,
			// which the two assertions after the finally check.
			assertThrows(PhaseException.class, () -> new G(new Context(null)).buildCfg(m));
		} finally {
			// In finally so the push and pop stay balanced even when the assertion fails.
			E.pop();
		}
		assertEquals(List.of(m.cfg.start, m.cfg.end), m.cfg.allBlocks);
		assertTrue(m.cfg.start.successors.isEmpty());
	}

	@Test
	void dominatorsAndFrontiers() {
		Ast.MethodDecl m = ifAndLoop();
		BasicBlock start = m.cfg.start, then = start.trueSuccessor(), otherwise = start.falseSuccessor();
		BasicBlock join = then.successors.get(0), header = join.successors.get(0);
		BasicBlock body = header.trueSuccessor(), exit = header.falseSuccessor();
		assertNull(start.dominatorTreeParent);
		// The join is reachable through either branch, so start, not a branch, is its immediate
		// dominator.
		assertEquals(List.of(then, otherwise, join), start.dominatorTreeChildren);
		assertEquals(join, header.dominatorTreeParent);
		assertEquals(List.of(body, exit), header.dominatorTreeChildren);
		assertEquals(exit, m.cfg.end.dominatorTreeParent);
		assertEquals(Set.of(join), then.dominanceFrontier);
		assertEquals(Set.of(join), otherwise.dominanceFrontier);
		assertEquals(Set.of(header), body.dominanceFrontier);
		// The header is in its own frontier because the back edge from the body returns to it.
		assertEquals(Set.of(header), header.dominanceFrontier);
		assertTrue(start.dominanceFrontier.isEmpty() && join.dominanceFrontier.isEmpty() && exit.dominanceFrontier.isEmpty());
	}

	@Test
	void dominatorsThrowBelowTheirSolution() {
		E.push(Version.ACD_HW_SSA);
		try {
			// All of method() runs inside assertThrows, so a throw from either graph building or
			// dominator computation passes the test.
			assertThrows(PhaseException.class, () -> method(new ReturnStmt(null)));
		} finally {
			E.pop();
		}
	}

	@Test
	void walksEachReachableBlockOnce() {
		Ast.MethodDecl m = ifAndLoop();
		// Taken before the extra block is added, so this set holds only the blocks built from the
		// method.
		Set<BasicBlock> reachable = new HashSet<BasicBlock>(m.cfg.allBlocks);
		// A new block with an edge into end but no path from start; the walk must skip it even
		// though end lists it as a predecessor.
		m.cfg.connect(m.cfg.newBlock(), m.cfg.end);
		List<BasicBlock> walked = new ArrayList<BasicBlock>();
		new BlockIterable(m.cfg).forEach(walked::add);
		assertEquals(reachable.size(), walked.size());
		assertEquals(reachable, new HashSet<BasicBlock>(walked));
	}
}
