package cd.ir;

import cd.ir.Symbol.VariableSymbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A block of the control-flow graph. A block that ends in a condition has two successors, the
 * true one first.
 */
public class BasicBlock {

	/** The block's position in its graph's allBlocks. */
	public final int index;
	public final List<Ast> instructions = new ArrayList<Ast>();
	/**
	 * Null for a block with a single successor or none.
	 */
	public Ast.Expr condition;
	/** Each phi keyed by its own lhs, in insertion order. */
	public final Map<VariableSymbol, Phi> phis = new LinkedHashMap<VariableSymbol, Phi>();
	public final List<BasicBlock> successors = new ArrayList<BasicBlock>();
	public final List<BasicBlock> predecessors = new ArrayList<BasicBlock>();
	/**
	 * Null for the start block.
	 */
	public BasicBlock dominatorTreeParent;
	public final List<BasicBlock> dominatorTreeChildren = new ArrayList<BasicBlock>();
	/**
	 * A set, so a block is listed once even if reached through several edges.
	 */
	public final Set<BasicBlock> dominanceFrontier = new LinkedHashSet<BasicBlock>();

	/**
	 * Package-private: blocks come from ControlFlowGraph.newBlock, which matches index to
	 * position.
	 */
	BasicBlock(int index) {
		this.index = index;
	}

	public BasicBlock trueSuccessor() {
		// Index 0, because terminateInCondition connects the true block first.
		return successors.get(0);
	}

	public BasicBlock falseSuccessor() {
		return successors.get(1);
	}

	@Override
	public String toString() {
		return "BB" + index;
	}
}
