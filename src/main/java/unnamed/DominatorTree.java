package unnamed;

import cd.ir.BasicBlock;
import cd.ir.ControlFlowGraph;
import cd.meta_hidden.Version;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Computes dominator trees and dominance frontiers by iterating over the
 * blocks in reverse postorder until the immediate dominators are stable.
 */
public class DominatorTree {
  private Context context;
  private List<BasicBlock> postOrder;
  // the postorder number of each block, indexed by block index
  private int[] postOrderIndex;

  public DominatorTree(Context context) {
    this.context = context;
  }

  /**
   * Computes the immediate dominator of each block, puts the reverse links
   * into the dominatorTreeChildren field of the BasicBlock class
   * and also computes the dominance frontier, storing in
   * dominanceFrontier, a set held in the BasicBlock class.
   */
  public final void computeDominators(ControlFlowGraph cfg) {
    if (Context.isEnabled(Version.ACD_HW_SSA_SOL, Version.END)) {
      /* first set all the dominator tree parents */
      postOrder = new ArrayList<BasicBlock>();
      postOrderIndex = new int[cfg.allBlocks.size()];
      postOrder(cfg.start, new BitSet());
      // Reversed, the list starts with the start block, so in acyclic parts every predecessor is
      // visited before the blocks it leads to.
      Collections.reverse(postOrder);

      boolean changed = true;
      while (changed) {
        changed = false;
        for (BasicBlock node : postOrder) {
          // A block with no predecessors keeps a null parent.
          BasicBlock newImmDom = null;
          for (BasicBlock pred : node.predecessors) {
            if (newImmDom == null) {
              newImmDom = pred;
            } else {
              // Predecessors without a parent yet are skipped because intersect climbs parent
              // links. The start block is let through although its parent is null.
              if (pred == cfg.start || pred.dominatorTreeParent != null) {
                newImmDom = intersect(newImmDom, pred);
              }
            }
          }
          if (newImmDom != node.dominatorTreeParent) {
            node.dominatorTreeParent = newImmDom;
            changed = true;
          }
        }
      }

      /* then set the reverse links */
      for (BasicBlock blk : cfg.allBlocks) {
        if (blk.dominatorTreeParent != null)
          blk.dominatorTreeParent.dominatorTreeChildren.add(blk);
      }

      /* finally compute the dominance frontier */
      for (BasicBlock blk : cfg.allBlocks) {
        context.trace("blk=%s preds=%s", blk, blk.predecessors);
        for (BasicBlock pred : blk.predecessors) {
          context.trace("blk=%s(%s) pblk=%s", blk, blk.dominatorTreeParent, pred);
          BasicBlock runner = pred;
          // Every block from the predecessor up to, but not including, blk's immediate dominator
          // gets blk in its frontier. Reaching the root stops at null.
          while (runner != blk.dominatorTreeParent && runner != null) {
            runner.dominanceFrontier.add(blk);
            runner = runner.dominatorTreeParent;
          }
        }
      }
    }

    if (Context.isEnabled(Version.ACD_HW_SSA, Version.ACD_HW_SSA_SOL)) throw new PhaseException();
  }

  private BasicBlock intersect(BasicBlock b1, BasicBlock b2) {
    assert b1 != null && b2 != null;
    while (b1 != b2) {
      // A lower postorder number lies farther from the start, so that side climbs. For example,
      // with numbers 2 and 5 only the first moves.
      while (postOrderIndex[b1.index] < postOrderIndex[b2.index]) {
        b1 = b1.dominatorTreeParent;
      }
      while (postOrderIndex[b2.index] < postOrderIndex[b1.index]) {
        b2 = b2.dominatorTreeParent;
      }
    }
    return b1;
  }

  private void postOrder(BasicBlock node, BitSet marks) {
    // Blocks not reachable from the start never get a postorder number.
    if (marks.get(node.index)) return;
    marks.set(node.index);
    for (BasicBlock successor : node.successors)
      postOrder(successor, marks);

    // Numbered after all successors, so the start block gets the highest number.
    postOrderIndex[node.index] = postOrder.size();
    postOrder.add(node);
  }
}
