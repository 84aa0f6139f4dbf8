package cd.ir;

import java.util.ListIterator;

/**
 * A visitor whose results replace the nodes visited: each child's result is put back in its slot,
 * and by default a node is kept as it is.
 */
public class AstRewriteVisitor extends AstVisitor {

	@Override
	public Object visitChildren(Ast ast, Object arg) {
		for (ListIterator<Ast> it = ast.rwChildren.listIterator(); it.hasNext();) {
			Ast child = it.next();
			if (child == null)
				continue;
			// A visit method must return a node; a null result would empty the slot.
			Ast result = (Ast) visit(child, arg);
			if (result != child) {
				// Writes the slot in place, so iteration goes on over the remaining siblings.
				it.set(result);
				nodeReplaced(child, result);
			}
		}
		// Returning the node itself makes the parent keep it, with no nodeReplaced call.
		return ast;
	}

	@Override
	protected Object dflt(Ast ast, Object arg) {
		return visitChildren(ast, arg);
	}

	/**
	 * Called after a child was replaced by a different node.
	 */
	protected void nodeReplaced(Ast oldNode, Ast newNode) {
	}
}
