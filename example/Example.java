import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.Ast.BinaryOp;
import cd.ir.Ast.BinaryOp.BOp;
import cd.ir.Ast.Expr;
import cd.ir.Ast.IntConst;
import cd.ir.Ast.Var;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol.MethodSymbol;
import cd.ir.Symbol.TypeSymbol;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;
import unnamed.AstDumper;
import unnamed.Context;
import unnamed.DominatorTree;
import unnamed.E;
import unnamed.G;
import unnamed.Optimizer;
import unnamed.PhiDestructor;

import java.util.List;

/**
 * Builds one small method in SSA form by hand and runs it through the middle end:
 *
 * <pre>
 * int m(int p) {
 *   a = 2 * 3; c = p + a; d = p * 2;
 *   if (p &lt; a) b1 = a + p; else b2 = c - 1;
 *   b3 = phi(b1, b2); i0 = 0;
 *   while (i1 &lt; b3) i2 = i1 + 1;    // i1 = phi(i0, i2)
 *   return i1;
 * }
 * </pre>
 */
public class Example {

	static final TypeSymbol INT = new TypeSymbol("int");
	/**
	 * Shared by every helper below; local() registers each local in its locals map, in creation
	 * order.
	 */
	static final MethodSymbol SYM = new MethodSymbol("m");

	static VariableSymbol local(String name) {
		VariableSymbol v = new VariableSymbol(name, INT);
		SYM.locals.put(name, v);
		return v;
	}

	static Var var(VariableSymbol v) {
		return Var.withSym(v);
	}

	static BinaryOp op(Expr left, BOp operator, Expr right) {
		return new BinaryOp(left, operator, right);
	}

	public static void main(String[] args) {
		// Pushed before any phase runs and popped at the end, so one version holds for the whole
		// pipeline.
		E.push(Version.ACD_HW_OPTS_SOL);
		Context ctx = new Context(null);

		VariableSymbol p = new VariableSymbol("p", INT);
		SYM.parameters.add(p);
		VariableSymbol a = local("a"), c = local("c"), d = local("d"), b1 = local("b1"), b2 = local("b2"),
				b3 = local("b3"), i0 = local("i0"), i1 = local("i1"), i2 = local("i2");

		// i1 and b3 are read before any statement assigns them; their values come only from the
		// phis added once the graph is built.
		Ast.MethodDecl m = new Ast.MethodDecl(SYM, new Ast.Seq(
				new Assign(var(a), op(new IntConst(2), BOp.B_TIMES, new IntConst(3))),
				new Assign(var(c), op(var(p), BOp.B_PLUS, var(a))),
				new Assign(var(d), op(var(p), BOp.B_TIMES, new IntConst(2))),
				new Ast.IfElse(op(var(p), BOp.B_LESS_THAN, var(a)),
						new Assign(var(b1), op(var(a), BOp.B_PLUS, var(p))),
						new Assign(var(b2), op(var(c), BOp.B_MINUS, new IntConst(1)))),
				new Assign(var(i0), new IntConst(0)),
				new Ast.WhileLoop(op(var(i1), BOp.B_LESS_THAN, var(b3)),
						new Assign(var(i2), op(var(i1), BOp.B_PLUS, new IntConst(1)))),
				new Ast.ReturnStmt(var(i1))));

		new G(ctx).buildCfg(m);
		new DominatorTree(ctx).computeDominators(m.cfg);
		// The caller supplies SSA form: the phis go to the two join blocks, the loop header being
		// the one that ends in a condition.
		for (BasicBlock block : m.cfg.allBlocks)
			if (block.predecessors.size() == 2 && block != m.cfg.end) {
				// Operands follow predecessor order: the header takes i0 from the entry edge and
				// i2 from the back edge, and the if join takes b1 from the then branch first.
				Phi phi = block.condition != null ? new Phi(i1, var(i0), var(i2)) : new Phi(b3, var(b1), var(b2));
				block.phis.put(phi.lhs, phi);
			}
		print("SSA form", m);

		// The optimizer runs on SSA form, so it must come before the phis are turned into copies.
		Optimizer.optimize(m);
		print("optimized", m);

		new PhiDestructor(ctx).convertFromSsa(m);
		print("out of SSA", m);
		E.pop();
	}

	static void print(String title, Ast.MethodDecl m) {
		System.out.println("== " + title);
		for (BasicBlock block : m.cfg.allBlocks) {
			System.out.println(block + " -> " + block.successors);
			for (Phi phi : block.phis.values())
				System.out.print("phi " + phi.lhs + ":\n" + AstDumper.dump(phi.rhs));
			System.out.print(AstDumper.dump(block.instructions));
			if (block.condition != null)
				System.out.print("condition:\n" + AstDumper.dump(List.of(block.condition)));
		}
	}
}
