/*
 * Removes repeated unary and binary expressions on simple operands by walking the dominator tree
 * from a block and reusing a variable that already holds the same value. The shared map from
 * expression keys to holding variables carries what dominating blocks computed. Each block adds
 * its own keys and removes them once its dominator subtree is done. Inside a block, the Cse
 * visitor rewrites each instruction and the branch condition. It hoists new candidates into fresh
 * @CSE temporaries whose assignments are collected in tempInstrs ahead of the instruction that
 * used them.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.Assign;
import cd.ir.Ast.BinaryOp;
import cd.ir.Ast.BinaryOp.BOp;
import cd.ir.Ast.BooleanConst;
import cd.ir.Ast.Expr;
import cd.ir.Ast.IntConst;
import cd.ir.Ast.MethodDecl;
import cd.ir.Ast.NullConst;
import cd.ir.Ast.ThisRef;
import cd.ir.Ast.UnaryOp;
import cd.ir.Ast.Var;
import cd.ir.AstRewriteVisitor;
import cd.ir.BasicBlock;
import cd.ir.Symbol.VariableSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommonSubexprElim {
	final MethodDecl method;
    /**
     * Only ever or-ed with each block's visitor result, so it stays true once any block was
     * rewritten.
     */
    boolean changed;
    
    /**
     * Holds the rebuilt instruction list of the block being processed; a child block's call
     * replaces it.
     */
    private ArrayList<Ast> tempInstrs;
    
    private int tempCounter = 0;

	public CommonSubexprElim(MethodDecl method) {
		this.method = method;
	}

	void eliminateInBlock(BasicBlock bb, HashMap<String, VariableSymbol> exprToVar) {
		tempInstrs = new ArrayList<Ast>();
		HashSet<String> added = new HashSet<String>();
		Cse cse = new Cse(exprToVar, added);
		
		for (Iterator<Ast> it = bb.instructions.iterator(); it.hasNext();) {
			Ast ast = it.next();
			tempInstrs.add((Ast)cse.visit(ast, null));
		}

		if(bb.condition != null)
			bb.condition = (Expr) cse.visit(bb.condition, null);

		changed |= cse.changed;
		// The block's list is replaced before the recursive calls below, because each of those
		// calls reassigns tempInstrs.
		bb.instructions.clear();
		bb.instructions.addAll(tempInstrs);
		for (BasicBlock domChild : bb.dominatorTreeChildren) {
			eliminateInBlock(domChild, exprToVar);
		}
		// Drops only keys first recorded in this block, so sibling subtrees never see expressions
		// computed in a block that does not dominate them.
		exprToVar.keySet().removeAll(added);
	}
	
	public static boolean isCseCandidate(Expr val) {
		if (val instanceof BinaryOp) {
			BinaryOp binOp = (BinaryOp)val;
			// Division and modulo by a variable or by the constant 0 are excluded, so a possible
			// divide-by-zero is never shared or reused; x / 2 still qualifies, x / y does not.
			if (!((binOp.operator == BOp.B_DIV
					|| binOp.operator == BOp.B_MOD)
					&& (binOp.right() instanceof Var
						|| (binOp.right() instanceof IntConst
							&& ((IntConst)binOp.right()).value == 0)))) {
				if (CopyPropagation.isSimpleOperand(binOp.left())
						&& CopyPropagation.isSimpleOperand(binOp.right()))
					return true;
			}
		} else if (val instanceof UnaryOp) {
			UnaryOp unOp = (UnaryOp)val;
			
			if (CopyPropagation.isSimpleOperand(unOp.arg()))
				return true;
		}
		return false;
	}
	
	final class Cse extends AstRewriteVisitor {
		private final Map<String, VariableSymbol> exprToVar;
    	private final Set<String> addedKeys;
    	
    	public boolean changed = false;
    	
    	public Cse(Map<String, VariableSymbol> exprToVar, Set<String> addedKeys) {
    		this.exprToVar = exprToVar;
    		this.addedKeys = addedKeys;
    	}
            
        private Ast rewriteExpr(Expr n, Object arg) {
            visitChildren(n, arg);
            
        	// Children were rewritten first, so a nested candidate is already a temporary and the
        	// outer node may now have simple operands: in (a+b)*c, a+b becomes t, then t*c gets
        	// its own temporary.
        	if(isCseCandidate(n)) {
        		VariableSymbol v = lookup(n);
        		
        		changed = true;
        		if (v == null) {
        			v = new VariableSymbol("@CSE" + tempCounter++, n.type);
                    method.sym.locals.put(v.name, v);
                    
                    // The assignment is queued before the instruction being visited is appended,
                    // so the temporary is defined ahead of its use.
                    Ast c = new Ast.Assign(Var.withSym(v), n);
    				tempInstrs.add(c);
    				record(n, v);					
    				return Var.withSym(v);
    			} else {
       				return Var.withSym(v);
    			}
        	} else {
        		return n;
        	}
        }
        
        private VariableSymbol lookup(Expr val) {
        	return exprToVar.get(exprKey(val));
        }
        
        private String exprKey(Expr val) {
        	assert(isCseCandidate(val));
        	
        	if(val instanceof BinaryOp) {
        		BinaryOp op = (BinaryOp)val;
        		String left = operandKey(op.left());
        		String right = operandKey(op.right());
        		// Commutative operands are put in a fixed order so a+b and b+a share one key: with
        		// operand keys v7 and i1, both orders give the operator's repr followed by _v7:i1.
        		if(op.operator.isCommutative()) {
        			if(left.compareTo(right)  > 0)
        				return op.operator.repr + "_" + left + ":" + right;
        			else
        				return op.operator.repr + "_" + right + ":" + left;
        		} else {
    				return op.operator.repr + "_" + left + ":" + right;
        		}
        	} else {
        		UnaryOp op = (UnaryOp)val;
    			return op.operator.repr + "_" + operandKey(op.arg());
        	}
        }
        
        private static String operandKey(Expr op) {
        	assert(CopyPropagation.isSimpleOperand(op));
			// Each kind gets its own prefix, so a variable, an int and a boolean never produce the
			// same text; any other node type throws.
			if(op instanceof Var)
				return "v" + ((Var)op).sym.hashCode();
        	else if(op instanceof IntConst)
        		return "i" + ((IntConst)op).value;
        	else if(op instanceof BooleanConst)
        		return "b" + ((BooleanConst)op).value;
        	else if(op instanceof ThisRef)
        		return "this";
        	else if(op instanceof NullConst)
        		return "null";
        	else
        		throw new RuntimeException();
        }
        
        private void record(Expr val, VariableSymbol var) {
        	String key = exprKey(val);
        	exprToVar.put(key, var);
        	addedKeys.add(key);
		}
        
        @Override
        public final Object assign(Assign node, Object arg) {
			Expr l = node.left();
			if(l instanceof Var) {
				// A new candidate assigned to a variable is recorded below instead of being rewritten
				if(!isCseCandidate(node.right()) || lookup(node.right()) != null) {
					node.setRight((Expr)visit(node.right(), arg));
				}
			} else {
				node.setRight((Expr)visit(node.right(), arg));
			}
				
			// A candidate still left on the right is recorded with the assigned variable as its
			// holder, so later occurrences read that variable instead of a new temporary.
			l = node.left();
        	if(l instanceof Var) {
        		if(isCseCandidate(node.right()))
        			record(node.right(), ((Var)l).sym);
        	} else {
        		// Non-variable targets are visited so their own subexpressions are rewritten too.
        		node.setLeft((Expr)visit(l, arg));
        	}
			
            return node;
        }
        
    	@Override
    	public final Object unaryOp(UnaryOp unary, Object arg) {
        	return rewriteExpr(unary, arg);
    	}
    	
    	@Override
    	public final Object binaryOp(BinaryOp binary, Object arg) {
        	return rewriteExpr(binary, arg);
    	}
	}
}
