/*
 * Implements double dispatch: visit calls the node's accept, which calls back this visitor's
 * method for that node kind. Every kind-specific method here falls through to dfltStmt or dflt, so
 * a subclass overrides only the kinds it needs.
 */
package cd.ir;

/**
 * Visits a tree node by node. Statements default to dfltStmt, every other node to dflt, which
 * visits the children and returns null.
 */
public class AstVisitor {

	public Object visit(Ast ast, Object arg) {
		return ast.accept(this, arg);
	}

	/**
	 * Walks children(), so null slots are skipped, and drops the children's results.
	 */
	public Object visitChildren(Ast ast, Object arg) {
		for (Ast child : ast.children())
			visit(child, arg);
		return null;
	}

	protected Object dflt(Ast ast, Object arg) {
		visitChildren(ast, arg);
		return null;
	}

	/**
	 * Overriding only this method changes every statement kind at once; expressions still go
	 * straight to dflt.
	 */
	protected Object dfltStmt(Ast.Stmt ast, Object arg) {
		return dflt(ast, arg);
	}

	public Object assign(Ast.Assign ast, Object arg) {
		return dfltStmt(ast, arg);
	}

	public Object seq(Ast.Seq ast, Object arg) {
		return dfltStmt(ast, arg);
	}

	public Object whileLoop(Ast.WhileLoop ast, Object arg) {
		return dfltStmt(ast, arg);
	}

	public Object ifElse(Ast.IfElse ast, Object arg) {
		return dfltStmt(ast, arg);
	}

	public Object returnStmt(Ast.ReturnStmt ast, Object arg) {
		return dfltStmt(ast, arg);
	}

	public Object var(Ast.Var ast, Object arg) {
		return dflt(ast, arg);
	}

	public Object unaryOp(Ast.UnaryOp ast, Object arg) {
		return dflt(ast, arg);
	}

	public Object binaryOp(Ast.BinaryOp ast, Object arg) {
		return dflt(ast, arg);
	}
}
