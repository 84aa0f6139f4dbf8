/*
 * Defines the tree nodes that the middle end rewrites. Each node keeps its children in a
 * positional list, and typed accessors read that list by fixed slot, so a slot's meaning comes
 * from the order of the constructor's arguments. Visiting uses double dispatch: each node kind
 * overrides accept to call its own AstVisitor method. Kinds without an override fall back to dflt,
 * or to dfltStmt for statements. deepCopy rebuilds every child list, so a copy can be rewritten
 * without touching the original.
 */
package cd.ir;

import cd.ir.Symbol.MethodSymbol;
import cd.ir.Symbol.TypeSymbol;
import cd.ir.Symbol.VariableSymbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The nodes of the abstract syntax tree. Each node keeps its children in rwChildren, null where
 * one is absent, and reads them through its accessors, so a rewrite that replaces a slot is seen
 * there.
 */
public abstract class Ast implements Cloneable {

	/**
	 * Mutable and positional: rewriters replace entries in place, and accessors cast by index. A
	 * node of the wrong kind put into a slot therefore fails only when that slot's accessor is
	 * later called, with a ClassCastException.
	 */
	public List<Ast> rwChildren;

	protected Ast(Ast... children) {
		// Copying into an ArrayList lets the list change size, which the fixed-size Arrays.asList
		// view would not allow; a node built with no arguments gets an empty list.
		rwChildren = new ArrayList<Ast>(Arrays.asList(children));
	}

	/**
	 * The children that are not null.
	 */
	public List<Ast> children() {
		// A fresh list is built on each call, so changing it does not touch rwChildren. Its
		// indices differ from rwChildren's whenever a slot is null; for example, ReturnStmt(null)
		// yields an empty list.
		List<Ast> children = new ArrayList<Ast>();
		for (Ast child : rwChildren)
			if (child != null)
				children.add(child);
		return children;
	}

	/**
	 * A copy of this node and of all its descendants; symbols and types are shared.
	 */
	public Ast deepCopy() {
		Ast copy;
		try {
			// clone copies fields shallowly, rwChildren included, so the list is replaced below;
			// without that step the copy and the original would share one child list.
			copy = (Ast) clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached, since Ast implements Cloneable.
			throw new AssertionError(e);
		}
		copy.rwChildren = new ArrayList<Ast>();
		for (Ast child : rwChildren)
			copy.rwChildren.add(child == null ? null : child.deepCopy());
		return copy;
	}

	/**
	 * Calls the visitor's method for this kind of node.
	 */
	protected Object accept(AstVisitor visitor, Object arg) {
		// Kinds that do not override accept, such as the constants, NullConst, ThisRef and
		// MethodDecl, land here.
		return visitor.dflt(this, arg);
	}

	public static abstract class Expr extends Ast {

		/**
		 * Left null by every constructor except Var's.
		 */
		public TypeSymbol type;

		protected Expr(Ast... children) {
			super(children);
		}
	}

	public static abstract class Stmt extends Ast {

		protected Stmt(Ast... children) {
			super(children);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			// Statements without their own visitor method, such as Nop, come here, so a visitor
			// can handle them all in one place.
			return visitor.dfltStmt(this, arg);
		}
	}

	public static class Var extends Expr {

		public final String name;
		public final VariableSymbol sym;

		/**
		 * Name and type are copied from the symbol once; a Var has no children, so its rwChildren
		 * list is empty.
		 */
		private Var(VariableSymbol sym) {
			this.name = sym.name;
			this.sym = sym;
			this.type = sym.type;
		}

		/**
		 * A use of the variable, of its symbol's type.
		 */
		public static Var withSym(VariableSymbol sym) {
			return new Var(sym);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.var(this, arg);
		}
	}

	public static class IntConst extends Expr {

		public final int value;

		public IntConst(int value) {
			this.value = value;
		}
	}

	public static class BooleanConst extends Expr {

		public final boolean value;

		public BooleanConst(boolean value) {
			this.value = value;
		}
	}

	public static class NullConst extends Expr {
	}

	public static class ThisRef extends Expr {
	}

	public static class BinaryOp extends Expr {

		public enum BOp {
			/**
			 * Each operator carries the source text it prints as, which IrTest.show uses.
			 */
			B_TIMES("*"), B_DIV("/"), B_MOD("%"), B_PLUS("+"), B_MINUS("-"), B_AND("&&"), B_OR("||"),
			B_EQUAL("=="), B_NOT_EQUAL("!="), B_LESS_THAN("<"), B_LESS_OR_EQUAL("<="),
			B_GREATER_THAN(">"), B_GREATER_OR_EQUAL(">=");

			public final String repr;

			BOp(String repr) {
				this.repr = repr;
			}

			/**
			 * True when swapping the operands keeps the value.
			 */
			public boolean isCommutative() {
				// Minus, division, modulo and the orderings return false; for example p - q and q
				// - p differ, which is why the CSE test keeps m2 = (q - p).
				switch (this) {
				case B_TIMES: case B_PLUS: case B_AND: case B_OR: case B_EQUAL: case B_NOT_EQUAL:
					return true;
				default:
					return false;
				}
			}
		}

		public final BOp operator;

		public BinaryOp(Expr left, BOp operator, Expr right) {
			// Left goes into slot 0 and right into slot 1, matching left() and right().
			super(left, right);
			this.operator = operator;
		}

		public Expr left() {
			return (Expr) rwChildren.get(0);
		}

		public Expr right() {
			return (Expr) rwChildren.get(1);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.binaryOp(this, arg);
		}
	}

	public static class UnaryOp extends Expr {

		public enum UOp {
			U_PLUS("+"), U_MINUS("-"), U_BOOL_NOT("!");

			public final String repr;

			UOp(String repr) {
				this.repr = repr;
			}
		}

		public final UOp operator;

		public UnaryOp(UOp operator, Expr arg) {
			// The operand is the only child, in slot 0.
			super(arg);
			this.operator = operator;
		}

		public Expr arg() {
			return (Expr) rwChildren.get(0);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.unaryOp(this, arg);
		}
	}

	public static class Assign extends Stmt {

		public Assign(Expr left, Expr right) {
			// Slot 0 holds the target and slot 1 the value; setLeft and setRight replace them in
			// place.
			super(left, right);
		}

		public Expr left() {
			return (Expr) rwChildren.get(0);
		}

		public Expr right() {
			return (Expr) rwChildren.get(1);
		}

		public void setLeft(Expr left) {
			rwChildren.set(0, left);
		}

		public void setRight(Expr right) {
			rwChildren.set(1, right);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.assign(this, arg);
		}
	}

	public static class Nop extends Stmt {
	}

	public static class Seq extends Stmt {

		public Seq(Stmt... statements) {
			// Each statement takes one slot, in order; Seq has no accessor, so readers go through
			// rwChildren or children().
			super(statements);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.seq(this, arg);
		}
	}

	public static class WhileLoop extends Stmt {

		public WhileLoop(Expr condition, Stmt body) {
			// Condition in slot 0, body in slot 1.
			super(condition, body);
		}

		public Expr condition() {
			return (Expr) rwChildren.get(0);
		}

		public Stmt body() {
			return (Stmt) rwChildren.get(1);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.whileLoop(this, arg);
		}
	}

	/**
	 * An if without else carries an empty Seq as otherwise.
	 */
	public static class IfElse extends Stmt {

		public IfElse(Expr condition, Stmt then, Stmt otherwise) {
			// Three slots: condition, then, otherwise.
			super(condition, then, otherwise);
		}

		public Expr condition() {
			return (Expr) rwChildren.get(0);
		}

		public Stmt then() {
			return (Stmt) rwChildren.get(1);
		}

		public Stmt otherwise() {
			return (Stmt) rwChildren.get(2);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.ifElse(this, arg);
		}
	}

	/**
	 * A return without value has a null argument.
	 */
	public static class ReturnStmt extends Stmt {

		public ReturnStmt(Expr arg) {
			// A null arg still occupies slot 0, so rwChildren has size one while children() is
			// empty.
			super(arg);
		}

		@Override
		protected Object accept(AstVisitor visitor, Object arg) {
			return visitor.returnStmt(this, arg);
		}
	}

	/**
	 * A method: its body until the graph is built, then its control-flow graph in cfg.
	 */
	public static class MethodDecl extends Ast {

		/**
		 * Null until the graph is built; CfgTest also expects body() to read null from then on.
		 */
		public ControlFlowGraph cfg;
		public final MethodSymbol sym;

		public MethodDecl(MethodSymbol sym, Seq body) {
			// The body is the single child, in slot 0.
			super(body);
			this.sym = sym;
		}

		public Seq body() {
			return (Seq) rwChildren.get(0);
		}

		public void setBody(Seq body) {
			// Passing null empties the slot, after which body() returns null and children() is
			// empty.
			rwChildren.set(0, body);
		}
	}
}
