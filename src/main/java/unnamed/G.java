/*
 * Builds a method's control flow graph. buildCfg creates start and end blocks, then CfgVisitor
 * walks the body, passing the current open block into each visit and returning the block where
 * control continues. A null block means control cannot fall through, as after a return, so the
 * statements that follow are dropped. The body is cleared afterward, leaving only the graph.
 */
package unnamed;

import cd.ir.Ast;
import cd.ir.AstVisitor;
import cd.ir.BasicBlock;
import cd.ir.ControlFlowGraph;
import cd.meta_hidden.Version;

public final class G {

	ControlFlowGraph cfg;

	public G(Context context) {}

	public final void buildCfg(Ast.MethodDecl methodDecl) {
		// Start and end blocks exist before the version check, so a thrown PhaseException still leaves an empty
		// graph attached to the method.
		methodDecl.cfg = cfg = new ControlFlowGraph();
		cfg.start = cfg.newBlock();
		cfg.end = cfg.newBlock();

		if (!Context.isEnabled(Version.ACD_HW_CFG_SOL, Version.END))
			throw new PhaseException();

		BasicBlock p;
		// If control can run off the body's end, the last open block flows into the end block.
		if ((p = (BasicBlock) new CfgVisitor().visit(methodDecl.body(), cfg.start)) != null)
			cfg.connect(p, cfg.end);
		methodDecl.setBody(null);
	}

	public final class CfgVisitor extends AstVisitor {

		protected CfgVisitor() {
		}

		@Override
		public final Object whileLoop(Ast.WhileLoop whileLoop, Object arg) {
			BasicBlock p = (BasicBlock) arg;

			if (p == null)
				return null;

			// The loop body's last block connects back to this header, so the condition is
			// evaluated again on each iteration.
			BasicBlock header = cfg.join(p);
			cfg.terminateInCondition(header, whileLoop.condition());

			if ((p = (BasicBlock) visit(whileLoop.body(), header.trueSuccessor())) != null)
				cfg.connect(p, header);

			// Code after the loop continues on the false edge, even when the body always returns.
			return header.falseSuccessor();
		}

		@Override
		public final Object seq(Ast.Seq seq, Object arg) {
			BasicBlock p = (BasicBlock) arg;

			for (Ast ast : seq.children())
				p = (BasicBlock) visit(ast, p);

			return p;
		}

		@Override
		public final Object returnStmt(Ast.ReturnStmt returnStmt, Object arg) {
			BasicBlock p = (BasicBlock) arg;

			if (p == null)
				return null;

			p.instructions.add(returnStmt);
			cfg.connect(p, cfg.end);

			return null;
		}

		@Override
		public final Object ifElse(Ast.IfElse ifElse, Object arg) {
			BasicBlock p = (BasicBlock) arg;
			BasicBlock[] branchEnds;

			if (p != null) {
				cfg.terminateInCondition(p, ifElse.condition());

				branchEnds = new BasicBlock[] {(BasicBlock) visit(ifElse.then(), p.trueSuccessor()), (BasicBlock) visit(ifElse.otherwise(), p.falseSuccessor())};

				// Two falling-through branches merge, one gets a fresh block, and none yields
				// null, so code after the if is unreachable.
				if (branchEnds[0] != null && branchEnds[1] != null) {
					return cfg.join(branchEnds[0], branchEnds[1]);
				} else if (branchEnds[0] != null) {
					BasicBlock c = cfg.newBlock();
					cfg.connect(branchEnds[0], c);
					return c;
				} else if (branchEnds[1] != null) {
					BasicBlock c = cfg.newBlock();
					cfg.connect(branchEnds[1], c);
					return c;
				}
			}

			return null;
		}

		@Override
		protected final Object dfltStmt(Ast.Stmt statement, Object arg) {
			BasicBlock p = (BasicBlock) arg;

			if (p == null)
				return null;

			// Plain statements append to the current block without ending it.
			p.instructions.add(statement);
			return p;
		}
	}
}
