/*
 * Parses rules text with the CelLexer and CelParser, counting syntax errors in a static field
 * instead of printing them. It then checks the parse tree against CelCompilationBudget limits. The
 * RULES sample exercises functions, let, a ** wildcard segment, a slice, in, and a nested match.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;

class CelGrammarTest {
    private static final String RULES = String.join("\n",
        "rules_version = '2';",
        "match /users/{uid}/{rest=**} {",
        "  function isOwner(id) { let me = request.auth.uid; return me == id; }",
        "  allow read, update: if isOwner(uid) && exists(/users/$(request.auth.uid)) || request.data.tags[0:2].size() > 1;",
        "  match /posts/{pid} { allow create: if matches('^[a-z]+$') && !(x in [1, 2]) ; }",
        "}");

    /**
     * Static and reset by every parse, so it reflects only the latest parse and must be read
     * before parsing again.
     */
    private static int errors;

    private static ParseTree parse(String text) {
        errors = 0;
        CelParser parser = new CelParser(new CommonTokenStream(new CelLexer(CharStreams.fromString(text))));
        // Dropping the default console listener and adding the counter keeps output quiet and lets
        // tests assert on errors.
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> r, Object symbol, int line, int col, String msg, RecognitionException e) {
                errors++;
            }
        });
        return parser.rulesFile();
    }

    @Test
    void parsesRulesAndCountsTheirFunctionsAgainstTheBudget() {
        // The budget test below appends RULES.substring(21). That drops the 21-character version
        // line ("rules_version = '2';" plus its newline), so the copy adds only a second match
        // block and with it a second isOwner.
        ParseTree tree = parse(RULES);
        assertEquals(0, errors);
        // The default budget must accept the sample without throwing.
        CelCompilationBudget.defaultBudget().validateParseTree(tree);
        // the same rules twice hold two user functions; the tree holds more than five operators
        assertEquals("CEL rule complexity limit exceeded: max user-function definitions",
            assertThrows(IllegalArgumentException.class,
                () -> new CelCompilationBudget(1000, 100, 100, 100, 1, 100).validateParseTree(parse(RULES + RULES.substring(21)))).getMessage());
        // The fifth argument is raised to 10, so the function count no longer fails. The third
        // argument, 5, is now the one exceeded by this tree's operators.
        assertEquals("CEL rule complexity limit exceeded: max operators",
            assertThrows(IllegalArgumentException.class,
                () -> new CelCompilationBudget(1000, 100, 5, 100, 10, 100).validateParseTree(tree)).getMessage());
    }

    @Test
    void rejectsAConditionWithoutIf() {
        // A condition must start with if; without it the parser reports at least one error instead
        // of throwing.
        parse("match /a { allow read: true; }");
        assertTrue(errors > 0);
    }
}
