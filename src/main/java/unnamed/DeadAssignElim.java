/*
 * Removes assignments to local variables that are never read, repeating until a full pass removes
 * nothing. Each round rebuilds a liveness map from scratch: parameters start live and locals start
 * dead. UseCollector then marks every variable read anywhere in the CFG. DeadAssignRemover turns
 * dead assignments whose right side is a CSE candidate into Nop and drops that variable from the
 * method's locals.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.Ast.Expr;
import cd.ir.Ast.MethodDecl;
import cd.ir.Ast.Nop;
import cd.ir.Ast.Var;
import cd.ir.AstRewriteVisitor;
import cd.ir.AstVisitor;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol.VariableSymbol;

import java.util.IdentityHashMap;
import java.util.List;

public class DeadAssignElim {
    private final MethodDecl method;

    public DeadAssignElim(MethodDecl decl) {
		this.method = decl;
	}
    
    public final void removeDeadAssignments() {
    	final UseCollector collector = new UseCollector();
    	
    	// Keep doing it until nothing changes
    	boolean hasChanged;
    	// Rounds repeat because removing one assignment can leave its operands unread: in t = a +
    	// b; u = t * 2 with u unused, the first round removes u and the second removes t.
    	do {
        	// Whether each variable of this method is used
        	final IdentityHashMap<VariableSymbol,Boolean> liveness = new IdentityHashMap<VariableSymbol,Boolean>();
        	
            // Parameters start live, so assignments to them are never removed.
            for(final VariableSymbol param : method.sym.parameters)
            	liveness.put(param, true);
            
        	for(final VariableSymbol local : method.sym.locals.values())
        		liveness.put(local, false);
	
        	collector.collectUses(method, liveness);
        	
        	hasChanged = (new DeadAssignRemover(method, liveness)).sweepOnce();
    	} while(hasChanged);
    }
    
    static final class UseCollector extends AstVisitor {
    	private UseCollector() {
    	}
    	
    	public final void collectUses(MethodDecl decl, final IdentityHashMap<VariableSymbol, Boolean> liveness) {
    		for(final BasicBlock bb : decl.cfg.allBlocks) {
    			for(final Phi phi : bb.phis.values()) {
    				// Phi dest counts as a use
    				liveness.put(phi.lhs, true);
    				// Phi rhs obv counts as uses
    				for(final Expr expr : phi.rhs)
    					visit(expr, liveness);
    			}

    			for(final Ast instr : bb.instructions)
    				visit(instr, liveness);
    			
    			if(bb.condition != null)
    				visit(bb.condition, liveness);
    		}
    	}
    	
        @Override
        public final Object assign(Assign n, Object arg_) {
        	IdentityHashMap<VariableSymbol, Boolean> arg = (IdentityHashMap<VariableSymbol, Boolean>)arg_;

            // Writing a variable is not a read of it, so only the right side is visited; a
            // variable that is only written stays dead.
            if (n.left() instanceof Var) {
            	assert(arg.containsKey(((Var)n.left()).sym));
            	visit(n.right(), arg);
            	return null;
            } else {
            	// Any other target is visited together with its subexpressions, so variables
            	// inside it count as read.
            	super.assign(n, arg_);
            	return null;
            }
        }
        @Override
        public final Object var(Var n, Object arg_) {
        	IdentityHashMap<VariableSymbol, Boolean> arg = (IdentityHashMap<VariableSymbol, Boolean>)arg_;
			assert(arg.containsKey(n.sym));
			arg.put(n.sym, true);
			return null;
        }
    }
    
    static final class DeadAssignRemover extends AstRewriteVisitor {
    	private final MethodDecl decl;
    	private final IdentityHashMap<VariableSymbol, Boolean> liveness;
    	private boolean changed;

		public DeadAssignRemover(MethodDecl decl, IdentityHashMap<VariableSymbol, Boolean> liveness) {
			this.decl = decl;
			this.liveness = liveness;
		}
    
		public final boolean sweepOnce() {
			this.changed = false;
			
			for(final BasicBlock bb : decl.cfg.allBlocks) {
				final List<Ast> instrs = bb.instructions;
				// Only top-level instructions are visited; a removed assignment stays in the list
				// as a Nop, so indices remain valid.
				for(int i = 0; i < instrs.size(); ++i)
					instrs.set(i, (Ast)visit(instrs.get(i), null));
			}
			
			return changed;
		}
		
        @Override
        public final Object assign(Assign n, Object arg_) {
            if (n.left() instanceof Var) {        		
				Var target = (Var)n.left();
				
				assert(liveness.containsKey(target.sym));
				
				if(!liveness.get(target.sym)) {
					// Only CSE-candidate right sides are dropped; any other right side, including
					// a division or modulo that could divide by zero, is kept even when its target
					// is dead.
					if(CommonSubexprElim.isCseCandidate(n.right())) {
						decl.sym.locals.remove(target.name);
						liveness.remove(target.sym);
						changed = true;
						return new Nop();
					}
				}
			}
            
            return n;
        }
    }
}
