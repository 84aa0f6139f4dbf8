/*
 * Walks a control flow graph depth-first from its start block, yielding each block reachable from
 * start exactly once. Blocks that cannot be reached from start are never yielded.
 */
package unnamed;

import cd.ir.BasicBlock;
import cd.ir.ControlFlowGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

public final class BlockIterable implements Iterable<BasicBlock> {
  public final ControlFlowGraph cfg;

  public BlockIterable(ControlFlowGraph cfg) {
    this.cfg = cfg;
  }

  @Override
  public final Iterator<BasicBlock> iterator() {
    return new Iterator<BasicBlock>() {
      private final Stack<BasicBlock> stack = new Stack<BasicBlock>();
      // Blocks are marked when they are pushed, not when they are popped, so a block with several
      // predecessors is never on the stack twice.
      private final Set<BasicBlock> visited = new HashSet<BasicBlock>();

      {
        stack.add(cfg.start);
        visited.add(cfg.start);
      }

      @Override
      public final boolean hasNext() {
        return !stack.isEmpty();
      }

      @Override
      public final BasicBlock next() {
        if (stack.isEmpty()) throw new NoSuchElementException();
        BasicBlock next = stack.pop();
        // Successors are pushed in list order, so the last unvisited successor is the one returned
        // next.
        for (BasicBlock blk : next.successors) {
          if (!visited.contains(blk)) {
            visited.add(blk);
            stack.add(blk);
          }
        }
        return next;
      }

      @Override
      public final void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
