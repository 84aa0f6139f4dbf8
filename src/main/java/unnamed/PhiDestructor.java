/*
 * Converts a method out of SSA form by replacing each block's phis with ordinary copies at the end
 * of every predecessor. For each predecessor, the phi targets become dependency nodes. When a
 * phi's argument names another phi target of the same block, the node being read records the
 * reader as a dependent. Resolving the nodes emits each reader's copy before the value it reads is
 * overwritten, and breaks cycles through a fresh temporary. Copies from any other argument are
 * appended afterwards.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.Ast.Expr;
import cd.ir.Ast.MethodDecl;
import cd.ir.Ast.Var;
import cd.ir.BasicBlock;
import cd.ir.AstVisitor;
import cd.ir.Phi;
import cd.ir.Symbol.VariableSymbol;
import cd.meta_hidden.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhiDestructor {

	public PhiDestructor(Context context) {
	}
	
    /**
     * Kept across calls, so temporaries made by one instance for different blocks and methods get
     * distinct names.
     */
    private int tempCounter = 0;
	
	public final void convertFromSsa(MethodDecl decl) {
		// Dependencies Node
		final class DepNode {
			/**
			 * Nodes whose phi reads this node's variable; their copies must be emitted before this
			 * variable is overwritten.
			 */
			final List<DepNode> dependents;
			private VariableSymbol original;
			/**
			 * Variable that holds this node's old value; it becomes a temporary when a cycle
			 * forces the old value to be saved.
			 */
			private VariableSymbol renamed;			
			private boolean visiting;
			private boolean done;
			
			private MethodDecl method;
			
			public DepNode(VariableSymbol occ, MethodDecl method) {
    			dependents = new ArrayList<DepNode>();
    			renamed = occ;
    			original = occ;
    			this.method = method;
			}

			// Emits the copies of all dependents; a cycle is broken through a fresh temporary
			final void resolve(List<Ast> out) {
				if(done)
					return;
				
            	done = true;
            	visiting = true;
            	for (DepNode dep : dependents) {
            		// A dependent still on the stack closes a cycle: for a = φ(b), b = φ(a) with a
            		// resolved first, b's step saves a in t, giving t = a; a = b; b = t.
            		if(dep.visiting) {
            			assert(dep.renamed == dep.original);
            			dep.renamed = new VariableSymbol(
            				String.format("(de-ssa-%d)", tempCounter++), 
            				dep.original.type, VariableSymbol.Kind.LOCAL);
            			dep.method.sym.locals.put(dep.renamed.toString(), dep.renamed);
            			out.add(new Ast.Assign(Var.withSym(dep.renamed), Var.withSym(dep.original)));
            		} else {
            			dep.resolve(out);
            		}
					out.add(new Ast.Assign(Var.withSym(dep.original), Var.withSym(renamed)));
				}
				visiting = false;
			}
		}
		
    	// Conversion runs only when Context.isEnabled reports the given Version range as enabled;
    	// otherwise PhaseException is thrown.
    	if (!Context.isEnabled(Version.ACD_HW_SSA_SOL, Version.END))
    		throw new PhaseException();
		
    	BlockIterable blocks = new BlockIterable(decl.cfg);
        
		for(Iterator<BasicBlock> itB = blocks.iterator(); itB.hasNext();) {
    		BasicBlock block = itB.next();
    		if(block.phis.isEmpty())
    			continue;
    		
    		for(int i = 0; i < block.predecessors.size(); ++i) {
    			// Nodes are rebuilt for each predecessor, because each edge takes a different
    			// argument from every phi.
    			final Map<VariableSymbol, DepNode> occToNode = new HashMap<VariableSymbol, DepNode>();
    			
    			for(Iterator<Phi> itP = block.phis.values().iterator(); itP.hasNext(); ) {
    				Phi phi = itP.next();
    				occToNode.put(phi.lhs, new DepNode(phi.lhs, decl));
    			}
    			
    			final List<Ast> directCopies = new ArrayList<Ast>();
    			
    			for(Iterator<Phi> itP = block.phis.values().iterator(); itP.hasNext(); ) {
    				Phi phi = itP.next();
    				
    				assert(block.predecessors.size() == phi.rhs.size());
    				
    				final DepNode dependent = occToNode.get(phi.lhs);
    				
    				
    				Expr expr = phi.rhs.get(i);
    				DepNode dependedOn = (DepNode) new AstVisitor() {
    					@Override
    					public final Object var(Var n, Object arg) {
    						return occToNode.get(n.sym);
    					}
    					
    				}.visit(expr, null);
    				
    				
    				// An argument that names no phi target of this block is not overwritten by
    				// these copies, so it is copied directly.
    				if(dependedOn == null)
    					directCopies.add(new Assign(Var.withSym(phi.lhs), expr));
    				else
    					dependedOn.dependents.add(dependent);
    			}
    			
    			BasicBlock predecessor = block.predecessors.get(i);
    			
    			// The predecessor must lead only to this block, so copies at its end affect this
    			// edge alone.
    			assert(predecessor.successors.size() == 1);
    			assert(predecessor.successors.get(0) == block);
    			
    			for (DepNode dep : occToNode.values()) {
        			dep.resolve(predecessor.instructions);
				}
    			
   				// Direct copies go last: a phi target they write may still be read by a
   				// dependent's copy, which resolution has already emitted.
   				predecessor.instructions.addAll(directCopies);
    		}
    		
    		block.phis.clear();
    	}
	}
}
