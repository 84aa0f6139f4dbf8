/*
 * Folds constant expressions bottom-up during an AST rewrite. Operators applied to literal
 * operands become literals. A few identities also collapse to their result: double unary
 * operators, comparisons of this and null, and a variable compared with itself. fold visits a tree
 * and reports in changed whether any node was replaced, either at the root or through
 * nodeReplaced.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.Ast.BinaryOp;
import cd.ir.Ast.BooleanConst;
import cd.ir.Ast.Expr;
import cd.ir.Ast.IntConst;
import cd.ir.Ast.MethodDecl;
import cd.ir.Ast.NullConst;
import cd.ir.Ast.ThisRef;
import cd.ir.Ast.UnaryOp;
import cd.ir.Ast.UnaryOp.UOp;
import cd.ir.Ast.Var;
import cd.ir.AstRewriteVisitor;

class ConstantFolder extends AstRewriteVisitor {
	
	final MethodDecl method;
	
	boolean changed;
	
	public ConstantFolder(MethodDecl method) {
		this.method = method;
	}
	
	Ast fold(Ast ast) {
		this.changed = false;
		Ast r = (Ast) visit(ast, null);
		// A replaced root is detected by comparing identities.
		if (r != ast)
			changed = true;
		return r;
	}
	
	@Override
	protected void nodeReplaced(Ast oldNode, Ast newNode) {
		changed = true;
	}
    
    @Override
    public Object unaryOp(UnaryOp unary, Object arg) {
    	// Children are folded first, so -(-(3)) folds the inner minus to -3 and then the outer one
    	// to 3.
    	visitChildren(unary, arg);
    	
    	Expr child = unary.arg();
    	
    	// Unary plus is dropped whatever its operand is.
    	if (unary.operator == UOp.U_PLUS) 
    		return child;
    	else if (child instanceof IntConst) {
    		IntConst v = (IntConst)child;
    		
    		assert(unary.operator == UOp.U_MINUS);
    		// Negation wraps like Java int arithmetic, so Integer.MIN_VALUE stays
    		// Integer.MIN_VALUE.
    		return new IntConst(-v.value);
    	} else if (child instanceof BooleanConst) {
			BooleanConst b = (BooleanConst)child;
    		
    		assert(unary.operator == UOp.U_BOOL_NOT);
    		return new BooleanConst(!b.value);
    	} else if (child instanceof UnaryOp) {
    		UnaryOp u = (UnaryOp)child;
    		// Two negations or two nots in a row cancel and return the inner operand; a mixed pair
    		// is left as it is.
    		if(unary.operator == UOp.U_MINUS && u.operator == UOp.U_MINUS)
    			return u.arg();
    		if(unary.operator == UOp.U_BOOL_NOT && u.operator == UOp.U_BOOL_NOT)
    			return u.arg();
    	}
    		
    	
    	return unary;
    }
    
    @Override
    public Object binaryOp(BinaryOp binary, Object arg) {
    	visitChildren(binary, arg);
    	
    	Expr left = binary.left();
    	Expr right = binary.right();
    	// Folding uses Java int arithmetic, so overflow wraps and / and % truncate toward zero: 7
    	// / -2 gives -3 and 7 % -2 gives 1.
    	if (left instanceof IntConst && right instanceof IntConst) {
    		IntConst li = (IntConst)left, ri = (IntConst)right;
    		switch(binary.operator) {
    		case B_TIMES:
    			return new IntConst(li.value * ri.value);
    		case B_DIV:
    			// A zero divisor breaks out of the switch and the node is returned unfolded,
    			// leaving the division for run time.
    			if (ri.value == 0)
    				break;
    			return new IntConst(li.value / ri.value);
    		case B_MOD:
    			if (ri.value == 0)
    				break;
    			return new IntConst(li.value % ri.value);
    		case B_MINUS:
    			return new IntConst(li.value - ri.value);
    		case B_PLUS:
    			return new IntConst(li.value + ri.value);
    		case B_LESS_THAN:
    			return new BooleanConst(li.value < ri.value);
    		case B_GREATER_THAN:
    			return new BooleanConst(li.value > ri.value);
    		case B_LESS_OR_EQUAL:
    			return new BooleanConst(li.value <= ri.value);
    		case B_GREATER_OR_EQUAL:
    			return new BooleanConst(li.value >= ri.value);
    		case B_EQUAL:
    			return new BooleanConst(li.value == ri.value);
    		case B_NOT_EQUAL:
    			return new BooleanConst(li.value != ri.value);
    		default:
    			assert(false);
    		}
    	} else if (left instanceof BooleanConst && right instanceof BooleanConst) {
    		BooleanConst lb = (BooleanConst)left, rb = (BooleanConst)right;
    		switch (binary.operator) {
	    		case B_OR:
	    			return new BooleanConst(lb.value || rb.value);
	    		case B_AND:
	    			return new BooleanConst(lb.value && rb.value);
	    		case B_EQUAL:
	    			return new BooleanConst(lb.value == rb.value);
	    		case B_NOT_EQUAL:
	    			return new BooleanConst(lb.value != rb.value);
    			default:
    				assert(false);	
    		}
    	} else if (left instanceof BooleanConst && right instanceof Var) {
    		BooleanConst lb = (BooleanConst)left;
	    		switch (binary.operator) {
	    		case B_AND:
					if(!lb.value) {
						return new BooleanConst(false);
					}
					break;
				case B_OR:
					if(lb.value) {
						return new BooleanConst(true);
					}
					break;
				default:
					break;
			}
    	} else if ((left instanceof ThisRef && right instanceof ThisRef)
				|| (left instanceof NullConst && right instanceof NullConst)) {
			switch (binary.operator) {
				case B_EQUAL:
					return new Ast.BooleanConst(true);
				case B_NOT_EQUAL:
					return new Ast.BooleanConst(false);
				default:
					assert(false);
			}
		} else if ((left instanceof ThisRef && right instanceof NullConst)
				|| (left instanceof NullConst && right instanceof ThisRef)) {
			switch (binary.operator) {
				case B_EQUAL:
					return new Ast.BooleanConst(false);
				case B_NOT_EQUAL:
					return new Ast.BooleanConst(true);
				default:
					assert(false);
			}
		} else if(left instanceof Var && right instanceof Var) {
			// The same symbol on both sides folds for == and !=; any other operator falls through
			// unchanged.
			if(((Var)left).sym == ((Var)right).sym) {
				switch (binary.operator) {
					case B_EQUAL:
						return new Ast.BooleanConst(true);
					case B_NOT_EQUAL:
						return new Ast.BooleanConst(false);
				}
			}
		}
    	
    	return binary;
    }
    
}
