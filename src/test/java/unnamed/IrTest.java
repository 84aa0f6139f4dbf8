/*
 * Gives each test a method symbol and helpers that register parameters and locals in it, build
 * statements compactly, and turn blocks back into one-line text for assertions. method() builds
 * the graph and then computes dominators, so tests receive a method already in the state later
 * passes start from.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.Ast.BinaryOp;
import cd.ir.Ast.BinaryOp.BOp;
import cd.ir.Ast.Expr;
import cd.ir.Ast.IntConst;
import cd.ir.Ast.Var;
import cd.ir.BasicBlock;
import cd.ir.Symbol.MethodSymbol;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds methods for the tests and runs each test at ACD_HW_OPTS_SOL, where every phase is on.
 */
abstract class IrTest {

	/**
	 * JUnit creates a new test instance per test, so the locals from one test never show up in
	 * another test's locals assertions.
	 */
	final MethodSymbol sym = new MethodSymbol("m");

	@BeforeEach
	void pushVersion() {
		E.push(Version.ACD_HW_OPTS_SOL);
	}

	@AfterEach
	void popVersion() {
		E.pop();
	}

	VariableSymbol local(String name) {
		// The type is left null, so Vars made from these symbols carry a null type.
		VariableSymbol v = new VariableSymbol(name, null);
		// Keyed by name, so a second local with the same name replaces the first in the map.
		sym.locals.put(name, v);
		return v;
	}

	VariableSymbol param(String name) {
		VariableSymbol v = new VariableSymbol(name, null);
		sym.parameters.add(v);
		return v;
	}

	/** The method with its graph built and its dominators computed, as a caller does. */
	Ast.MethodDecl method(Ast.Stmt... body) {
		Ast.MethodDecl m = new Ast.MethodDecl(sym, new Ast.Seq(body));
		Context context = new Context(null);
		new G(context).buildCfg(m);
		new DominatorTree(context).computeDominators(m.cfg);
		return m;
	}

	static Var v(VariableSymbol sym) {
		return Var.withSym(sym);
	}

	static IntConst i(int value) {
		return new IntConst(value);
	}

	static BinaryOp op(Expr left, BOp operator, Expr right) {
		return new BinaryOp(left, operator, right);
	}

	static Assign set(VariableSymbol target, Expr value) {
		return new Assign(v(target), value);
	}

	/** One line of text, statements separated by "; ". */
	static String show(BasicBlock block) {
		List<String> lines = new ArrayList<String>();
		for (Ast ast : block.instructions)
			lines.add(show(ast));
		// An empty block gives the empty string.
		return String.join("; ", lines);
	}

	static String show(Ast ast) {
		// Binary operations print fully parenthesised, so a folded p + (2 * 3) reads (p + 6).
		if (ast instanceof Assign a)
			return show(a.left()) + " = " + show(a.right());
		if (ast instanceof BinaryOp b)
			return "(" + show(b.left()) + " " + b.operator.repr + " " + show(b.right()) + ")";
		if (ast instanceof Ast.UnaryOp u)
			return u.operator.repr + show(u.arg());
		if (ast instanceof Var var)
			return var.name;
		if (ast instanceof IntConst c)
			return String.valueOf(c.value);
		if (ast instanceof Ast.BooleanConst c)
			return String.valueOf(c.value);
		if (ast instanceof Ast.ReturnStmt r)
			return r.children().isEmpty() ? "return" : "return " + show(r.children().get(0));
		// Any other node, such as Nop, prints as its class name, which is how the optimizer tests
		// detect removed assignments.
		return ast.getClass().getSimpleName();
	}
}
