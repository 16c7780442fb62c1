package oracle.dbtools.cel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Walks a parsed rules file and collects, for each full match path, the condition of each
 * allowed action, and the user functions. Several allow statements that grant the same action
 * on one path are joined with ||. An allow without "if" grants the action unconditionally. Calls
 * of user functions in the conditions are expanded once the whole file is read.
 */
class ExtractVisitor extends CelBaseVisitor<Void> {

    /** A user function: its parameters, its let statements in order and its return expression. */
    record UsrFunc(List<String> args, List<String[]> lets, String ret) {
    }

    final HashMap<String, HashMap<String, String>> path2Action2Condition = new HashMap<>();
    final HashMap<String, UsrFunc> usrFuncDict = new HashMap<>();
    String cel_version = "1";
    private final Deque<String> paths = new ArrayDeque<>();

    @Override
    public Void visitRulesFile(CelParser.RulesFileContext ctx) {
        visitChildren(ctx);
        for (HashMap<String, String> action2Condition : path2Action2Condition.values()) {
            action2Condition.replaceAll((action, condition) -> Utility.expandCalls(condition, usrFuncDict));
        }
        return null;
    }

    @Override
    public Void visitRulesVersionDecl(CelParser.RulesVersionDeclContext ctx) {
        cel_version = CelStringLiterals.decodeCelStringLiteral(ctx.stringLit().getText());
        return null;
    }

    @Override
    public Void visitMatchBlock(CelParser.MatchBlockContext ctx) {
        paths.push((paths.isEmpty() ? "" : paths.peek()) + ctx.PATH().getText());
        visitChildren(ctx);
        paths.pop();
        return null;
    }

    @Override
    public Void visitCondition(CelParser.ConditionContext ctx) {
        String condition = ctx.expr() == null ? "true" : text(ctx.expr());
        HashMap<String, String> action2Condition = path2Action2Condition.computeIfAbsent(paths.peek(), p -> new HashMap<>());
        for (TerminalNode action : ctx.IDENTIFIER()) {
            action2Condition.merge(action.getText(), condition, (a, b) -> "(" + a + ") || (" + b + ")");
        }
        return null;
    }

    @Override
    public Void visitUsrfuncDef(CelParser.UsrfuncDefContext ctx) {
        List<String> args = new ArrayList<>();
        if (ctx.argList() != null) {
            ctx.argList().IDENTIFIER().forEach(a -> args.add(a.getText()));
        }
        List<String[]> lets = new ArrayList<>();
        for (CelParser.LetStmtContext let : ctx.letStmts().letStmt()) {
            lets.add(new String[] {let.IDENTIFIER().getText(), text(let.expr())});
        }
        usrFuncDict.put(ctx.IDENTIFIER().getText(), new UsrFunc(args, lets, text(ctx.retStmt().expr())));
        return null;
    }

    /** The source text of a node, with its original spacing. */
    static String text(ParserRuleContext ctx) {
        return ctx.start.getInputStream().getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
    }
}
