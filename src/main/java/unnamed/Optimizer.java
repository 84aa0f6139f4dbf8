/*
 * Runs four optimization passes over one method's control flow graph and repeats them until a
 * whole round changes nothing. Each round constant-folds every instruction and branch condition,
 * then propagates copies from simple assignments and from phis whose operands all agree. It then
 * eliminates common subexpressions starting from the start block and removes dead assignments.
 * Only the first three passes decide whether another round runs.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.BasicBlock;
import cd.ir.Phi;
import cd.ir.Symbol;
import cd.meta_hidden.Version;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public final class Optimizer {
    public static void optimize(Ast.MethodDecl method) {
        // Throws PhaseException unless the optimization version is enabled, before any pass object
        // is built.
        if (!Context.isEnabled(Version.ACD_HW_OPTS_SOL, Version.END)) throw new PhaseException();
        ConstantFolder cf = new ConstantFolder(method);
        CopyPropagation cp = new CopyPropagation(method);
        CommonSubexprElim cse = new CommonSubexprElim(method);
        DeadAssignElim dae = new DeadAssignElim(method);

        boolean changed;
        do {
            changed = false;

            // constant folding over all instructions and branch conditions
            cf.changed = false;
            for (BasicBlock blk : cf.method.cfg.allBlocks) {
                ListIterator<Ast> it = blk.instructions.listIterator();
                while (it.hasNext()) {
                    // set writes the folded result back in place of the element just returned by
                    // next.
                    it.set(cf.fold(it.next()));
                }
                if (blk.condition != null) {
                    blk.condition = (Ast.Expr) cf.fold(blk.condition);
                }
            }
            changed |= cf.changed;

            // copy propagation of simple assignments and trivial phis
            boolean cpChanged = false;
            for (BasicBlock blk : cp.methodDecl.cfg.allBlocks) {
                ListIterator<Ast> it = blk.instructions.listIterator();
                while (it.hasNext()) {
                    Ast instr = it.next();
                    if (instr instanceof Ast.Assign) {
                        Ast.Assign assign = (Ast.Assign) instr;
                        if (assign.left() instanceof Ast.Var && CopyPropagation.isSimpleOperand(assign.right())) {
                            Ast.Var var = (Ast.Var) assign.left();
                            // Removing through the iterator keeps the walk over this block's
                            // instruction list valid. The variable's local is then dropped, and
                            // its uses are handed to replaceUses together with the operand.
                            it.remove();
                            cp.methodDecl.sym.locals.remove(var.name);
                            CopyPropagation.replaceUses(cp.methodDecl, var.sym, assign.right());
                            cpChanged = true;
                        }
                    }
                }
                // Phis to delete are collected here and removed after the keySet loop, because
                // removing entries from the map while iterating its key set would break that
                // iteration.
                Set<Symbol.VariableSymbol> removed = new HashSet<Symbol.VariableSymbol>();
                for (Symbol.VariableSymbol sym : blk.phis.keySet()) {
                    Phi phi = blk.phis.get(sym);
                    // Every phi must have at least one operand. Operand 0 is the reference that
                    // all the others are compared to.
                    Ast.Expr first = phi.rhs.get(0);
                    boolean allSame = true;
                    for (Ast.Expr rhs : phi.rhs) {
                        assert CopyPropagation.isSimpleOperand(first) && CopyPropagation.isSimpleOperand(rhs);
                        boolean same;
                        // Variables match by symbol identity, and boolean or int constants match
                        // by value. Any other mix matches when rhs's class is first's class or a
                        // subclass of it. For example, operands 3 and 3 make the phi trivial,
                        // while 3 and 4 do not.
                        if (first instanceof Ast.Var && rhs instanceof Ast.Var) {
                            same = ((Ast.Var) first).sym == ((Ast.Var) rhs).sym;
                        } else if (first instanceof Ast.BooleanConst && rhs instanceof Ast.BooleanConst) {
                            same = ((Ast.BooleanConst) first).value == ((Ast.BooleanConst) rhs).value;
                        } else if (first instanceof Ast.IntConst && rhs instanceof Ast.IntConst) {
                            same = ((Ast.IntConst) first).value == ((Ast.IntConst) rhs).value;
                        } else {
                            same = first.getClass().isAssignableFrom(rhs.getClass());
                        }
                        if (!same) {
                            allSame = false;
                            break;
                        }
                    }
                    if (allSame) {
                        removed.add(sym);
                        CopyPropagation.replaceUses(cp.methodDecl, phi.lhs, first);
                        cpChanged = true;
                    }
                }
                for (Symbol.VariableSymbol sym : removed) {
                    blk.phis.remove(sym);
                    cp.methodDecl.sym.locals.remove(sym.name);
                }
            }
            changed |= cpChanged;

            // common subexpression elimination along the dominator tree
            cse.changed = false;
            // A new empty map is passed each round, so nothing recorded in an earlier round is
            // reused.
            cse.eliminateInBlock(cse.method.cfg.start, new HashMap<>());
            changed |= cse.changed;

            // Dead assignment removal does not feed changed, so it alone never triggers another
            // round.
            dae.removeDeadAssignments();
        } while (changed);
    }
}
