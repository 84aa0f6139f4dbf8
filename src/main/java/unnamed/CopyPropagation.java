/*
 * Provides copy-propagation helpers. replaceUses rewrites each occurrence of one variable symbol
 * in every block of a method's CFG: in phi arguments, instructions and branch conditions.
 * isSimpleOperand tells whether a node is a variable or literal-like leaf that other passes may
 * substitute or use as a key.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.BooleanConst;
import cd.ir.Ast.Expr;
import cd.ir.Ast.IntConst;
import cd.ir.Ast.MethodDecl;
import cd.ir.Ast.NullConst;
import cd.ir.Ast.ThisRef;
import cd.ir.Ast.Var;
import cd.ir.AstRewriteVisitor;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol;

import java.util.ListIterator;

class CopyPropagation {
	
	/**
	 * Leaf kinds counted as simple operands; the check also accepts subclasses of these.
	 */
	private static final Class[] nodeTypes = new Class[] {
		Var.class, IntConst.class, BooleanConst.class, NullConst.class, ThisRef.class
	};
	
	final MethodDecl methodDecl;
	
	public CopyPropagation(MethodDecl decl) {
		this.methodDecl = decl;
	}
	
	static final class Substituter extends AstRewriteVisitor {
		
		private Substituter() {
		}
		
		@Override
		public final Object var(Var n, Object arg) {
			final Substitution substitution = (Substitution)arg;
			Ast r = n;
			// Matching is by symbol identity; each match gets its own deep copy, so one node is
			// never placed at two points in the tree.
			if (n.sym == substitution.from)
				r = substitution.to.deepCopy();
			return r;
		}
	}
	
	// Replaces every use of the variable 'from' by a copy of 'to'
	static void replaceUses(MethodDecl method, Symbol.VariableSymbol from, Expr to) {
		Substitution substitution = new Substitution(from, to);

		Substituter substituter = new Substituter();
		
		for(BasicBlock bb : method.cfg.allBlocks) {
			for(Phi phi : bb.phis.values()) {
				// Phi arguments are replaced in place through the list iterator, keeping their
				// positions aligned with the block's predecessors.
				for (ListIterator<Expr> it = phi.rhs.listIterator(); it.hasNext();) {
					final Ast r = it.next();
					it.set((Expr)substituter.visit(r, substitution));
				}
			}
			
			for(ListIterator<Ast> it = bb.instructions.listIterator(); it.hasNext();) {
				final Ast r = it.next();
				it.set((Ast)substituter.visit(r, substitution));
			}
			
			if(bb.condition != null)
				bb.condition = (Expr)substituter.visit(bb.condition, substitution);
		}
	}
	
	
	
	public static boolean isSimpleOperand(Ast e) {
		for(Class clz : nodeTypes)
			if(clz.isAssignableFrom(e.getClass()))
				return true;
		return false;
	}
}
