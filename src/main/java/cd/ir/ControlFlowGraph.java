package cd.ir;

import java.util.ArrayList;
import java.util.List;

public class ControlFlowGraph {

	public BasicBlock start, end;
	public final List<BasicBlock> allBlocks = new ArrayList<BasicBlock>();

	public BasicBlock newBlock() {
		// The index equals the block's position only as long as blocks are added through here
		// alone.
		BasicBlock block = new BasicBlock(allBlocks.size());
		allBlocks.add(block);
		return block;
	}

	public void connect(BasicBlock from, BasicBlock to) {
		// Both lists change together; connecting the same pair twice records the edge twice.
		from.successors.add(to);
		to.predecessors.add(from);
	}

	/**
	 * A new block after the given ones, which become its predecessors in that order.
	 */
	public BasicBlock join(BasicBlock... preds) {
		BasicBlock block = newBlock();
		for (BasicBlock pred : preds)
			connect(pred, block);
		return block;
	}

	/**
	 * Ends the block in the condition and connects it to two new blocks, the true one first.
	 */
	public void terminateInCondition(BasicBlock block, Ast.Expr condition) {
		block.condition = condition;
		// Connected first so that trueSuccessor() finds it at index 0.
		connect(block, newBlock());
		connect(block, newBlock());
	}
}
