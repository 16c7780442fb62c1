/*
 * Compiles CEL security-rule text and stores the result through CelDAO, returning every outcome as
 * a map with a "status" code and a "msg" text. runParser turns the rule text into an ANTLR parse
 * tree. That tree then feeds runVisitors, which yields per-path action objects for execDMLs and
 * execLegacyRuleDMLs, or runRawConditionExtraction, which yields per-path JSON payloads and
 * serialized rules with AST bytes for execSerializedRuleDMLs. Errors from the lexer, parser and
 * visitors are detected by redirecting the JVM-wide System.err into a buffer under one static
 * lock. Between the two steps, a shared CelCompilationBudget enforces size limits on the tree, the
 * user-function count and the generated conditions.
 */
package oracle.dbtools.cel;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.authz.regex.RegexSafetyValidator;
import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

// Parser and visitor errors are detected through output captured from System.err.
public class CelMain {
    /**
     * Limits checked at several points: on the parse tree after a clean parse, on the
     * user-function count after extraction, and on generated conditions after each rewriting step.
     */
    private final CelCompilationBudget compilationBudget;
    /**
     * System.err belongs to the whole JVM, so this static lock serializes every redirect across
     * all instances and threads. Without it, one thread could read another thread's errors, or
     * restore the wrong stream.
     */
    private static final ReentrantLock SYSTEM_ERR_LOCK = new ReentrantLock();
    /**
     * Exception messages that start with this prefix are returned to the caller as is by
     * safeCelDiagnostic; other messages are masked.
     */
    private static final String CEL_COMPLEXITY_LIMIT_EXCEEDED_PREFIX =
        "CEL rule complexity limit exceeded: ";
    /**
     * The condition 1 != 1 is false for every request, and the type and field lists are empty, so
     * an action carrying this JSON never allows anything.
     */
    private static final String LEGACY_DENY_ACTION_JSON =
        "{\"conditions\":\"1 != 1\",\"type\":[],\"field\":[]}";

    /**
     * Uses the default limits; the package-private constructor below lets callers in this package
     * supply their own budget.
     */
    public CelMain() {
        this(CelCompilationBudget.defaultBudget());
    }

    /**
     * A null budget fails at once with a NullPointerException naming the parameter, rather than
     * later in the middle of a compile.
     */
    CelMain(CelCompilationBudget compilationBudget) {
        this.compilationBudget = Objects.requireNonNull(compilationBudget, "compilationBudget");
    }


    /**
     * Returns status 200 with "tree" set only when parsing wrote nothing to System.err and the
     * tree passed the budget check; otherwise it returns status 401 with a null tree. ANTLR's
     * default error listener prints syntax errors to standard error, and that is why any captured
     * text at all counts as a failure.
     */
    public HashMap<String, Object> runParser(String celStr) throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The lock is taken before System.err is read, so originalErr is the real stream and not
        // another thread's capture buffer.
        SYSTEM_ERR_LOCK.lock();
        PrintStream originalErr = System.err;
        // The inner finally restores System.err before this resource is closed, so no other code
        // ever sees a closed stream as standard error.
        try (PrintStream printStream = new PrintStream(outputStream)) {
            try {
                System.setErr(printStream);
                CharStream input = CharStreams.fromString(celStr);
                CelLexer lexer = new CelLexer(input);
                CommonTokenStream tokens = new CommonTokenStream(lexer);
                CelParser parser = new CelParser(tokens);
                // rulesFile is the entry rule, so the whole input must form one rules file.
                ParseTree tree = parser.rulesFile();
                // Only the length of the captured text matters here; its content is discarded.
                String errMsg = outputStream.toString();
                if (errMsg.length() == 0) {
                    // A budget failure throws, and the catch below turns it into a 401 that keeps
                    // the complexity message.
                    compilationBudget.validateParseTree(tree);
                    retMap.put("status", 200);
                    retMap.put("msg", "");
                    retMap.put("tree", tree);
                } else {
                    retMap.put("status", 401);
                    retMap.put("msg", "Invalid CEL rule");
                    retMap.put("tree", null);
                }
            } catch (Exception e) {
                retMap.put("status", 401);
                retMap.put("msg", safeCelDiagnostic(e));
                retMap.put("tree", null);
            } finally {
                // Restoring before unlocking matters: a thread waiting on the lock must see the
                // original stream when it saves its own copy of System.err.
                System.setErr(originalErr);
                SYSTEM_ERR_LOCK.unlock();
            }
        }
        return retMap;
    }

    /**
     * Returns "path2actionObj", keyed by rule path, on status 200. stype, dml_via_sqlstmt and
     * validate_request_resource are passed through to Utility unchanged. The buffer keeps growing
     * across all steps, so output from any stage fails the whole rule.
     */
    public HashMap<String, Object> runVisitors(ParseTree tree, int stype, boolean dml_via_sqlstmt,
                                               boolean validate_request_resource, Log logger)
            throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        SYSTEM_ERR_LOCK.lock();
        PrintStream originalErr = System.err;
        try (PrintStream printStream = new PrintStream(outputStream)) {
            try {
                System.setErr(printStream);
                ExtractVisitor extractVisitor = new ExtractVisitor();
                // ExtractVisitor fills path2Action2Condition, usrFuncDict and cel_version, which
                // the steps below read.
                extractVisitor.visit(tree);
                String errMsg = outputStream.toString();
                if (errMsg.length() <= 0) {
                    // The count of user functions is checked before any expansion, which prevents
                    // building a Utility for an oversized function set.
                    compilationBudget.validateUserFunctionDefinitions(extractVisitor.usrFuncDict.size());
                    Utility util = new Utility(extractVisitor.path2Action2Condition,
                        extractVisitor.usrFuncDict, extractVisitor.cel_version, stype, dml_via_sqlstmt,
                        validate_request_resource, compilationBudget);

                    /* If usrFuncDict is not empty, replace function calls */
                    if(!extractVisitor.usrFuncDict.isEmpty()) {
                        // Expansion runs only when user functions exist. Inlining their bodies can
                        // make the conditions larger, so the conditions are measured again right
                        // after.
                        util.expandUsrFunc();
                        compilationBudget.validateGeneratedConditions(util.path2Action2Condition);
                    }

                    /* Replace function calls with standard CEL operations */
                    util.runFuncReplaceVisitor();
                    // Measured again because replacing functions with standard operations can also
                    // change the size of the conditions.
                    compilationBudget.validateGeneratedConditions(util.path2Action2Condition);

                    /* if errors were reported then reject the rule */
                    errMsg = outputStream.toString();
                    // A second check of the same buffer catches messages printed during expansion
                    // or replacement, since the buffer still holds everything written since the
                    // redirect.
                    if (errMsg.length() <= 0) {
                        // Action objects are generated only from conditions that passed every
                        // earlier check.
                        CelActionObjGen gen = new CelActionObjGen(util, logger);
                        HashMap<String, HashMap<String, String>> path2actionObj =
                            gen.genPath2ActionObj(logger);
                        retMap.put("status", 200);
                        retMap.put("msg", "");
                        retMap.put("path2actionObj", path2actionObj);
                    } else {
                        retMap.put("status", 401);
                        retMap.put("msg", "Invalid CEL rule");
                        retMap.put("path2actionObj", null);
                    }
                } else {
                    retMap.put("status", 401);
                    retMap.put("msg", "Invalid CEL rule");
                    retMap.put("path2actionObj", null);
                }
            } catch (RegexSafetyValidator.UnsafeRegexException e) {
                retMap.put("status", 400);
                retMap.put("msg", e.getMessage());
                retMap.put("path2actionObj", null);
            } catch (Exception e) {
                retMap.put("status", 401);
                retMap.put("msg", safeCelDiagnostic(e));
                retMap.put("path2actionObj", null);
            } finally {
                System.setErr(originalErr);
                SYSTEM_ERR_LOCK.unlock();
            }
        }
        return retMap;
    }

    /**
     * Unlike runVisitors, this keeps the conditions as extracted, with no user-function expansion
     * or function replacement. On status 200 it returns the raw conditions, a JSON payload per
     * path and a serialized rule per persisted path; on failure all three are null.
     */
    public HashMap<String, Object> runRawConditionExtraction(ParseTree tree)
            throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        SYSTEM_ERR_LOCK.lock();
        PrintStream originalErr = System.err;
        try (PrintStream printStream = new PrintStream(outputStream)) {
            try {
                System.setErr(printStream);
                ExtractVisitor visitor = new ExtractVisitor();
                visitor.visit(tree);
                // Regex patterns and the function budget are checked before the stderr buffer is
                // read, so their exceptions win over printed errors.
                validateRegexPatterns(tree);
                compilationBudget.validateUserFunctionDefinitions(visitor.usrFuncDict.size());
                String errMsg = outputStream.toString();
                if (errMsg.length() > 0) {
                    retMap.put("status", 401);
                    retMap.put("msg", "Invalid CEL rule");
                    retMap.put("path2Action2Condition", null);
                    retMap.put("path2Payload", null);
                    retMap.put("path2SerializedRule", null);
                } else {
                    // Payloads are built first because each serialized rule embeds its path's
                    // payload and uses it to build the ASTs.
                    HashMap<String, String> path2Payload =
                        buildPath2Payload(visitor.path2Action2Condition);
                    retMap.put("status", 200);
                    retMap.put("msg", "");
                    retMap.put("path2Action2Condition", visitor.path2Action2Condition);
                    retMap.put("path2Payload", path2Payload);
                    retMap.put("path2SerializedRule",
                        buildPath2SerializedRule(visitor.path2Action2Condition, path2Payload));
                }
            } catch (RegexSafetyValidator.UnsafeRegexException e) {
                // Unlike runVisitors, the unsafe-regex case here returns only the generic message,
                // with status 400.
                retMap.put("status", 400);
                retMap.put("msg", "Invalid CEL rule");
                retMap.put("path2Action2Condition", null);
                retMap.put("path2Payload", null);
                retMap.put("path2SerializedRule", null);
            } catch (Exception e) {
                retMap.put("status", 401);
                retMap.put("msg", safeCelDiagnostic(e));
                retMap.put("path2Action2Condition", null);
                retMap.put("path2Payload", null);
                retMap.put("path2SerializedRule", null);
            } finally {
                System.setErr(originalErr);
                SYSTEM_ERR_LOCK.unlock();
            }
        }
        return retMap;
    }

    /**
     * Walks every function call in the tree, including nested ones. The pattern is argument 0 for
     * matches, whose name is compared case-sensitively, and argument 1 for REGEXP_LIKE, whose name
     * is compared in any case. Only quoted string literals are decoded and checked. For example,
     * REGEXP_LIKE(x, 'a+') takes the argument text 'a+', strips its quotes and escapes, and passes
     * a+ to validateForPersistence. A pattern held in a variable is not checked.
     */
    private void validateRegexPatterns(ParseTree tree) {
        new CelBaseVisitor<Void>() {
            @Override
            public Void visitFuncCall(CelParser.FuncCallContext ctx) {
                String functionName = ctx.IDENTIFIER().getText();
                int patternIndex = "REGEXP_LIKE".equalsIgnoreCase(functionName) ? 1 : 0;
                if ("matches".equals(functionName) || "REGEXP_LIKE".equalsIgnoreCase(functionName)) {
                    if (ctx.exprList() != null && ctx.exprList().expr().size() > patternIndex) {
                        String patternLiteral = ctx.exprList().expr(patternIndex).getText();
                        // An empty argument gets quote 0, which matches neither quote character;
                        // the length test on the next line also guards the last-character read.
                        char quote = patternLiteral.isEmpty() ? 0 : patternLiteral.charAt(0);
                        if (patternLiteral.length() >= 2
                            && (quote == '\'' || quote == '"')
                            && patternLiteral.charAt(patternLiteral.length() - 1) == quote) {
                            RegexSafetyValidator.validateForPersistence(
                                CelStringLiterals.decodeCelStringLiteral(patternLiteral));
                        }
                    }
                }
                // Visiting the children is what reaches calls nested inside other calls'
                // arguments.
                return visitChildren(ctx);
            }
        }.visit(tree);
    }

    /**
     * Produces one entry per rule path, whose value is the serialized JSON text of that path's
     * segments.
     */
    private HashMap<String, String> buildPath2Payload(
        HashMap<String, HashMap<String, String>> path2Action2Condition) {
        HashMap<String, String> path2Payload = new HashMap<>();
        for (String path : path2Action2Condition.keySet()) {
            path2Payload.put(path, buildPathPayload(path).toString());
        }
        return path2Payload;
    }

    /**
     * Empty segments from leading or doubled slashes are skipped. A segment {name} or {name=…}
     * becomes a wildcard named by the text before '=', flagged recursive when it ends in =**}. A
     * segment $(expr) becomes a wildcard holding expr, and anything else becomes a literal.
     * Example: /users/{uid}/f/{p=**} gives segments users as a literal, uid as a wildcard, f as a
     * literal, and p as a recursive wildcard.
     */
    private JsonObject buildPathPayload(String path) {
        JsonArrayBuilder segments = Json.createArrayBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            } else if (segment.startsWith("{") && segment.endsWith("}")) {
                // split with limit 2 keeps only the text before the first '=', so {p=**} yields
                // the name p.
                String wildcard = segment.substring(1, segment.length() - 1)
                    .split("=", 2)[0];
                JsonObjectBuilder builder = Json.createObjectBuilder().add("wildcard", wildcard);
                if (isRecursiveWildcard(segment)) {
                    builder.add("recursive", true);
                }
                segments.add(builder);
            } else if (segment.startsWith("$(") && segment.endsWith(")")) {
                String wildcard = segment.substring(2, segment.length() - 1);
                segments.add(Json.createObjectBuilder().add("wildcard", wildcard));
            } else {
                segments.add(Json.createObjectBuilder().add("literal", segment));
            }
        }
        return Json.createObjectBuilder().add("segments", segments).build();
    }

    /**
     * Keyed by the normalized path, so source paths that differ only in wildcard names map to the
     * same key, and the later iteration replaces the earlier one. Each rule holds the path, a text
     * rule expression, the payload, and for each action present both the raw condition and its
     * AST.
     */
    private HashMap<String, HashMap<String, Object>> buildPath2SerializedRule(
        HashMap<String, HashMap<String, String>> path2Action2Condition,
        HashMap<String, String> path2Payload) {
        HashMap<String, HashMap<String, Object>> path2SerializedRule = new HashMap<>();
        java.lang.System.getLogger(CelMain.class.getName());
        for (String path : path2Action2Condition.keySet()) {
            HashMap<String, String> action2Condition = path2Action2Condition.get(path);
            HashMap<String, Object> serializedRule = new HashMap<>();
            String payload = path2Payload.get(path);
            String persistedPath = normalizeWildcardPath(path);
            serializedRule.put("path", persistedPath);
            serializedRule.put("ruleExpression", buildRuleExpression(path, action2Condition));
            serializedRule.put("payload", payload);
            // Actions without a condition get neither key, so reads of those "…Ast" entries later
            // return null.
            for (String action : RULE_ACTIONS) {
                if (action2Condition.containsKey(action)) {
                    String condition = action2Condition.get(action);
                    String normalizedCondition = normalizeCondition(condition);
                    // The raw condition is stored for display, while the AST is built from the
                    // normalized form so that path interpolations and slices appear as plain CEL.
                    serializedRule.put(action, condition);
                    serializedRule.put(action + "Ast",
                        BAASServiceDocumentCelAuthorizer.serializeAst(normalizedCondition, payload));
                }
            }
            path2SerializedRule.put(persistedPath, serializedRule);
        }
        return path2SerializedRule;
    }

    /**
     * Rewrites exists()/get() path arguments first, then bracket slices.
     */
    private static String normalizeCondition(String condition) {
        return normalizeSliceCondition(normalizeExistsGetCondition(condition));
    }

    /* Rewrite path arguments of exists() and get() into CEL string concatenations. */
    private static String normalizeExistsGetCondition(String condition) {
        // Fast path: text with neither call name is returned unchanged, and so is null.
        if (condition == null || (!condition.contains("exists(") && !condition.contains("get("))) {
            return condition;
        }

        StringBuilder normalized = new StringBuilder();
        int cursor = 0;
        while (cursor < condition.length()) {
            FunctionMatch match = nextExistsGetMatch(condition, cursor);
            if (match == null) {
                normalized.append(condition.substring(cursor));
                break;
            }

            // Copies everything up to the argument start, which includes the function name, its
            // parenthesis and any whitespace after it.
            normalized.append(condition, cursor, match.argumentStart);
            PathArgument pathArgument =
                parsePathArgument(condition, match.argumentStart, match.closingParenIndex);
            if (pathArgument == null) {
                // An argument that does not start with '/' or holds an unclosed $( is copied
                // verbatim, up to and including its closing parenthesis.
                normalized.append(condition, match.argumentStart, match.closingParenIndex + 1);
            } else {
                // Example: exists(/users/$(request.auth.uid)) becomes exists('/users/' +
                // string(request.auth.uid)).
                normalized.append(pathArgument.normalizedExpression).append(')');
            }
            // Scanning resumes after the whole call, so calls nested inside its argument are not
            // rewritten on their own.
            cursor = match.closingParenIndex + 1;
        }
        return normalized.toString();
    }

    /**
     * Rewrites target[from:to] into target.slice(from, to), but only when both bounds contain just
     * letters, digits, '_', '.' or whitespace. Example: name[0:3] == 'abc' gives from 0, to 3 and
     * target name, producing name.slice(0, 3) == 'abc'. Each colon is paired with the nearest '['
     * before it and the nearest ']' after it.
     */
    private static String normalizeSliceCondition(String condition) {
        if (condition == null || !condition.contains("[") || !condition.contains(":")) {
            return condition;
        }

        StringBuilder normalized = new StringBuilder(condition);
        int searchFrom = 0;
        while (searchFrom < normalized.length()) {
            int colonIndex = normalized.indexOf(":", searchFrom);
            if (colonIndex < 0) {
                break;
            }

            int openBracket = normalized.lastIndexOf("[", colonIndex);
            int closeBracket = normalized.indexOf("]", colonIndex);
            if (openBracket < 0 || closeBracket < 0 || openBracket > closeBracket) {
                // A colon with no enclosing bracket pair, such as a ternary's, is left alone and
                // the search moves past it.
                searchFrom = colonIndex + 1;
                continue;
            }

            String fromExpr = normalized.substring(openBracket + 1, colonIndex).trim();
            String toExpr = normalized.substring(colonIndex + 1, closeBracket).trim();
            if (fromExpr.isEmpty() || toExpr.isEmpty()
                || !isSimpleSliceOperand(fromExpr) || !isSimpleSliceOperand(toExpr)) {
                searchFrom = closeBracket + 1;
                continue;
            }

            int targetStart = findSliceTargetStart(normalized, openBracket);
            if (targetStart < 0) {
                searchFrom = closeBracket + 1;
                continue;
            }

            String targetExpr = normalized.substring(targetStart, openBracket).trim();
            if (targetExpr.isEmpty() || !isSimpleSliceTarget(targetExpr)) {
                searchFrom = closeBracket + 1;
                continue;
            }

            String replacement = targetExpr + ".slice(" + fromExpr + ", " + toExpr + ")";
            normalized.replace(targetStart, closeBracket + 1, replacement);
            // Searching resumes after the inserted text, so the new ".slice(" is never scanned
            // again.
            searchFrom = targetStart + replacement.length();
        }
        return normalized.toString();
    }

    /**
     * Returns the index where the sliced target begins, or -1 when nothing usable precedes the
     * '['. When a ']' comes first, it returns the index of the matching '['. For a[0][1:2] that
     * index is 1, so only [0] is replaced with [0].slice(1, 2) and the a before it stays, giving
     * a[0].slice(1, 2). Otherwise it walks back over identifier characters, dots, parentheses,
     * commas, quotes and brackets.
     */
    private static int findSliceTargetStart(StringBuilder condition, int openBracket) {
        int index = openBracket - 1;
        while (index >= 0 && Character.isWhitespace(condition.charAt(index))) {
            index--;
        }
        if (index < 0) {
            return -1;
        }
        if (condition.charAt(index) == ']') {
            int bracketDepth = 1;
            index--;
            while (index >= 0 && bracketDepth > 0) {
                char current = condition.charAt(index);
                if (current == ']') {
                    bracketDepth++;
                } else if (current == '[') {
                    bracketDepth--;
                }
                index--;
            }
            // An unmatched ']' leaves the depth above zero, and the slice is then skipped.
            if (bracketDepth != 0) {
                return -1;
            }
            return index + 1;
        }

        int targetStart = index;
        while (targetStart >= 0) {
            char current = condition.charAt(targetStart);
            if (!Character.isLetterOrDigit(current)
                && current != '_'
                && current != '.'
                && current != ')'
                && current != '('
                && current != ','
                && current != '\''
                && current != '"'
                && current != '['
                && current != ']') {
                break;
            }
            targetStart--;
        }
        return targetStart + 1;
    }

    /**
     * Empty text passes this check, so callers test for emptiness first.
     */
    private static boolean isSimpleSliceOperand(String expression) {
        for (int i = 0; i < expression.length(); i++) {
            char current = expression.charAt(i);
            if (!(Character.isLetterOrDigit(current) || current == '_'
                || current == '.' || Character.isWhitespace(current))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects targets with unbalanced quotes, brackets or parentheses, and targets with an
     * arithmetic or ternary operator outside all quotes, brackets and parentheses. Such a target
     * would change meaning once .slice( is appended.
     */
    private static boolean isSimpleSliceTarget(String expression) {
        if (expression.isEmpty()) {
            return false;
        }

        int bracketDepth = 0;
        int parenDepth = 0;
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        for (int i = 0; i < expression.length(); i++) {
            char current = expression.charAt(i);
            if (current == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
            } else if (current == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            } else if (!inSingleQuote && !inDoubleQuote) {
                if (current == '[') {
                    bracketDepth++;
                } else if (current == ']') {
                    bracketDepth--;
                } else if (current == '(') {
                    parenDepth++;
                } else if (current == ')') {
                    parenDepth--;
                } else if ((current == '+' || current == '-' || current == '*'
                        || current == '/' || current == '%' || current == '?'
                        || current == ':') && bracketDepth == 0 && parenDepth == 0) {
                    return false;
                }
            }
        }
        // Also fails when a depth went negative, because it must end at zero.
        return !inSingleQuote && !inDoubleQuote && bracketDepth == 0 && parenDepth == 0;
    }

    /**
     * Finds the next exists or get call at or after start. The name must not be followed by an
     * identifier character, so existsX( is not a match; the next non-space character must be '('.
     * argumentStart skips leading spaces, so a path argument is recognized even after whitespace.
     */
    private static FunctionMatch nextExistsGetMatch(String condition, int start) {
        for (int index = start; index < condition.length(); index++) {
            String functionName;
            if (condition.startsWith("exists", index)) {
                functionName = "exists";
            } else if (condition.startsWith("get", index)) {
                functionName = "get";
            } else {
                continue;
            }
            int afterName = index + functionName.length();
            if (afterName < condition.length()
                && Character.isJavaIdentifierPart(condition.charAt(afterName))) {
                continue;
            }
            int openParen = afterName;
            while (openParen < condition.length()
                && Character.isWhitespace(condition.charAt(openParen))) {
                openParen++;
            }
            if (openParen >= condition.length() || condition.charAt(openParen) != '(') {
                continue;
            }
            int argumentStart = openParen + 1;
            while (argumentStart < condition.length()
                && Character.isWhitespace(condition.charAt(argumentStart))) {
                argumentStart++;
            }
            int closingParen = findClosingParen(condition, openParen);
            if (closingParen < 0) {
                // An unbalanced call ends the search entirely, and the caller then copies the rest
                // of the text unchanged.
                return null;
            }
            return new FunctionMatch(argumentStart, closingParen);
        }
        return null;
    }

    /**
     * Counts parentheses from openParen until the depth returns to zero. Parentheses inside string
     * literals are counted too. Returns -1 when the text ends before the call closes.
     */
    private static int findClosingParen(String condition, int openParen) {
        int depth = 0;
        for (int index = openParen; index < condition.length(); index++) {
            char current = condition.charAt(index);
            if (current == '(') {
                depth++;
            } else if (current == ')') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Splits a path argument into literal runs, each quoted as a CEL string, and $(…)
     * interpolations, each wrapped in string(), then joins the parts with " + ". Example:
     * /a/$(x)/b gives '/a/' + string(x) + '/b'. Returns null when the argument is not a path, or
     * when a $( has no matching ')' before the call's closing parenthesis.
     */
    private static PathArgument parsePathArgument(
        String condition, int argumentStart, int closingParenIndex) {
        if (argumentStart >= condition.length() || condition.charAt(argumentStart) != '/') {
            return null;
        }

        List<String> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int cursor = argumentStart;
        while (cursor < closingParenIndex) {
            if (condition.startsWith("$(", cursor)) {
                if (literal.length() > 0) {
                    parts.add(quoteCelString(literal.toString()));
                    literal.setLength(0);
                }

                int expressionStart = cursor + 2;
                int expressionDepth = 1;
                int expressionEnd = expressionStart;
                while (expressionEnd < closingParenIndex && expressionDepth > 0) {
                    char current = condition.charAt(expressionEnd);
                    if (current == '(') {
                        expressionDepth++;
                    } else if (current == ')') {
                        expressionDepth--;
                        if (expressionDepth == 0) {
                            break;
                        }
                    }
                    expressionEnd++;
                }
                // Hitting the call's closing parenthesis before the interpolation closes means the
                // $( was never closed.
                if (expressionDepth != 0 || expressionEnd >= closingParenIndex) {
                    return null;
                }
                String expression = condition.substring(expressionStart, expressionEnd).trim();
                parts.add("string(" + expression + ")");
                cursor = expressionEnd + 1;
            } else {
                literal.append(condition.charAt(cursor));
                cursor++;
            }
        }
        if (literal.length() > 0) {
            parts.add(quoteCelString(literal.toString()));
        }
        if (parts.isEmpty()) {
            return null;
        }
        return new PathArgument(String.join(" + ", parts));
    }

    private static String quoteCelString(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. Example: it's becomes 'it\'s'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * argumentStart is the first non-space position after '(' and closingParenIndex is its
     * matching ')'.
     */
    private static final class FunctionMatch {
        private final int argumentStart;
        private final int closingParenIndex;

        private FunctionMatch(int argumentStart, int closingParenIndex) {
            this.argumentStart = argumentStart;
            this.closingParenIndex = closingParenIndex;
        }
    }

    /**
     * Holds the CEL concatenation that replaces a path argument.
     */
    private static final class PathArgument {
        private final String normalizedExpression;

        private PathArgument(String normalizedExpression) {
            this.normalizedExpression = normalizedExpression;
        }
    }

    /**
     * Split with limit -1 keeps empty segments, so leading and trailing slashes survive. Recursive
     * wildcards become .* and other wildcards become _docId. Example: /users/{uid}/f/{p=**} gives
     * /users/_docId/f/.*. The recursive test must come first, because {p=**} also matches the
     * general brace test.
     */
    private String normalizeWildcardPath(String path) {
        StringBuilder persistedPath = new StringBuilder();
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                persistedPath.append('/');
            }
            String segment = segments[i];
            if (isRecursiveWildcard(segment)) {
                persistedPath.append(".*");
            } else if ((segment.startsWith("{") && segment.endsWith("}"))
                || (segment.startsWith("$(") && segment.endsWith(")"))) {
                persistedPath.append("_docId");
            } else {
                persistedPath.append(segment);
            }
        }
        return persistedPath.toString();
    }

    private boolean isRecursiveWildcard(String segment) {
        return segment.startsWith("{") && segment.endsWith("=**}");
    }

    /**
     * Rebuilds readable rule text: a first line path: = "<path>", then one line per present action
     * in RULE_ACTIONS order, each holding the raw, un-normalized condition and separated by the
     * platform line separator.
     */
    private String buildRuleExpression(String path, HashMap<String, String> action2Condition) {
        StringBuilder ruleExpression = new StringBuilder("path: = \"");
        ruleExpression.append(path).append('"');
        for (String action : RULE_ACTIONS) {
            if (!action2Condition.containsKey(action)) {
                continue;
            }
            ruleExpression.append(System.lineSeparator());
            ruleExpression.append(action).append(": ").append(action2Condition.get(action));
        }
        return ruleExpression.toString();
    }

    /**
     * Inserts one row per serialized rule, passing the payload, the rule expression and seven AST
     * arrays; an action without a condition passes null. Returns the first DAO result whose status
     * is not 200, and rows inserted before it are not undone here. Any exception, including a
     * missing status, becomes a generic 401.
     */
    public HashMap<String, Object> execSerializedRuleDMLs(Connection con,
                                                          String projectId,
                                                          int stype,
                                                          HashMap<String, HashMap<String, Object>> path2SerializedRule,
                                                          Log logger)
            throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        try {
            CelDAO dao = new CelDAO(logger);
            for (String path : path2SerializedRule.keySet()) {
                HashMap<String, Object> serializedRule = path2SerializedRule.get(path);
                String payload = (String) serializedRule.get("payload");
                String ruleExpression = (String) serializedRule.get("ruleExpression");
                HashMap<String, Object> daoResult = dao.execSecRuleAstIns(con, projectId, stype, path,
                    payload, ruleExpression,
                    (byte[]) serializedRule.get("readAst"),
                    (byte[]) serializedRule.get("writeAst"),
                    (byte[]) serializedRule.get("getAst"),
                    (byte[]) serializedRule.get("listAst"),
                    (byte[]) serializedRule.get("createAst"),
                    (byte[]) serializedRule.get("updateAst"),
                    (byte[]) serializedRule.get("deleteAst"));
                if ((int) daoResult.get("status") != 200) {
                    return daoResult;
                }
            }

            retMap.put("status", 200);
            retMap.put("msg", "");
        } catch (Exception e) {
            retMap.put("status", 401);
            retMap.put("msg", "Failed to add security rule");
        }
        return retMap;
    }

    /**
     * Writes the legacy rules first and stops on failure. For stype 2 or below, it then stores the
     * console rule text published with flag 1 and returns that result instead; for larger stype it
     * returns the legacy result.
     */
    public HashMap<String, Object> execDMLs(Connection con, String projectId,
                                            int stype,
                                            HashMap<String, HashMap<String, String>> path2actionObj,
                                            String ruleStr,
                                            Log logger)
            throws IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        try {
            retMap = execLegacyRuleDMLs(con, projectId, stype, path2actionObj, logger);
            if ((int) retMap.get("status") != 200) {
                return retMap;
            }

            if (stype <= 2) {
                int publish = 1;
                CelDAO dao = new CelDAO(logger);
                retMap = dao.execConsoleCel(con, projectId, stype, publish, ruleStr);
            }
        } catch (Exception e) {
            retMap.put("status", 401);
            retMap.put("msg", "Failed to add security rule");
        }
        return retMap;
    }

    /**
     * DAO exceptions are turned into a 401 map so callers can always read "status".
     */
    public HashMap<String, Object> execLegacyRuleDMLs(Connection con,
                                                      String projectId,
                                                      int stype,
                                                      HashMap<String, HashMap<String, String>> path2actionObj,
                                                      Log logger) {
        HashMap<String, Object> retMap;
        try {
            CelDAO dao = new CelDAO(logger);
            retMap = dao.execSecRuleIns(con, projectId, stype, path2actionObj);
        } catch (Exception e) {
            retMap = new HashMap<>();
            retMap.put("status", 401);
            retMap.put("msg", "Failed to add security rule");
        }
        return retMap;
    }

    /**
     * Gives each path all seven legacy action fields, each set to the deny JSON. Duplicate paths
     * collapse into one entry, and an empty input gives an empty map.
     */
    public static HashMap<String, HashMap<String, String>> legacyDenyActions(Iterable<String> paths) {
        HashMap<String, HashMap<String, String>> actionsByPath = new HashMap<>();
        for (String path : paths) {
            HashMap<String, String> actions = new HashMap<>();
            for (String action : LEGACY_ACTION_FIELDS) {
                actions.put(action, LEGACY_DENY_ACTION_JSON);
            }
            actionsByPath.put(path, actions);
        }
        return actionsByPath;
    }

    /**
     * For stype above 2 nothing is written and success is reported, which matches the stype gate
     * in execDMLs.
     */
    public HashMap<String, Object> execConsoleCel(Connection con, String projectId,
                                                  int stype, int publish,
                                                  String ruleStr, Log logger) {
        HashMap<String, Object> retMap;
        try {
            if (stype > 2) {
                retMap = new HashMap<>();
                retMap.put("status", 200);
                retMap.put("msg", "");
            } else {
                CelDAO dao = new CelDAO(logger);
                retMap = dao.execConsoleCel(con, projectId, stype, publish, ruleStr);
            }
        } catch (Exception e) {
            retMap = new HashMap<>();
            retMap.put("status", 401);
            retMap.put("msg", "Failed to add security rule");
        }
        return retMap;
    }

    /**
     * Failures report the same message as the insert paths.
     */
    public HashMap<String, Object> deleteSecurityRules(Connection con, String projectId,
                                                       int stype, Log logger)
            throws IOException {
        HashMap<String, Object> retMap;
        try {
            CelDAO dao = new CelDAO(logger);
            retMap = dao.execSecRuleDel(con, projectId, stype);
        } catch (Exception e) {
            retMap = new HashMap<>();
            retMap.put("status", 401);
            retMap.put("msg", "Failed to add security rule");
        }
        return retMap;
    }

    /**
     * Only complexity-limit and unsupported-syntax messages reach the caller. Every other
     * exception, and a null message, yields the generic text.
     */
    private static String safeCelDiagnostic(Exception e) {
        String message = e.getMessage();
        if (message != null && (message.startsWith(CEL_COMPLEXITY_LIMIT_EXCEEDED_PREFIX)
            || message.startsWith("Invalid CEL rule : Unsupported syntax : "))) {
            return message;
        }
        return "Invalid CEL rule";
    }

    /**
     * Holds seven fields, one for each entry in RULE_ACTIONS; legacyDenyActions fills every one of
     * them.
     */
    private static final String[] LEGACY_ACTION_FIELDS = {
        "read_baas", "write_baas", "get_baas", "list_baas",
        "create_baas", "update_baas", "delete_baas"
    };
    /**
     * This order sets the line order in buildRuleExpression and the order of the checks in
     * buildPath2SerializedRule. Each name plus "Ast" is a key that execSerializedRuleDMLs reads.
     */
    private static final String[] RULE_ACTIONS = {
        "read", "write", "get", "list", "create", "update", "delete"
    };

}
