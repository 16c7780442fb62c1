/*
 * Enforces size and complexity limits on a CEL rules parse tree and on the condition strings
 * produced from it. It stops at the first exceeded limit with an IllegalArgumentException built
 * from a shared prefix plus the limit's name. validateParseTree walks the tree once with an
 * explicit stack, counting nodes, depth, operator tokens, function-call nodes and user-function
 * definitions. The other validators check a supplied definition count and condition lengths.
 * Limits are fixed and positive from construction, and counters are local to each call, so one
 * budget can check many trees.
 */
package oracle.dbtools.cel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

final class CelCompilationBudget {

   private static final int DEFAULT_MAX_PARSE_TREE_NODES = 50000;
   private static final int DEFAULT_MAX_PARSE_TREE_DEPTH = 4096;
   private static final int DEFAULT_MAX_OPERATORS = 4096;
   private static final int DEFAULT_MAX_FUNCTION_CALLS = 1024;
   private static final int DEFAULT_MAX_USER_FUNCTION_DEFINITIONS = 128;
   private static final int DEFAULT_MAX_GENERATED_CONDITION_LENGTH = 65536;
   private static final String LIMIT_EXCEEDED_PREFIX = "CEL rule complexity limit exceeded: ";
   private final int maxParseTreeNodes;
   private final int maxParseTreeDepth;
   private final int maxOperators;
   private final int maxFunctionCalls;
   private final int maxUserFunctionDefinitions;
   private final int maxGeneratedConditionLength;

   /**
    * Each limit must be greater than zero; zero or a negative value throws
    * IllegalArgumentException naming the parameter.
    */
   CelCompilationBudget(final int maxParseTreeNodes, final int maxParseTreeDepth, final int maxOperators,
                        final int maxFunctionCalls, final int maxUserFunctionDefinitions,
                        final int maxGeneratedConditionLength) {
      this.maxParseTreeNodes = requirePositive(maxParseTreeNodes, "maxParseTreeNodes");
      this.maxParseTreeDepth = requirePositive(maxParseTreeDepth, "maxParseTreeDepth");
      this.maxOperators = requirePositive(maxOperators, "maxOperators");
      this.maxFunctionCalls = requirePositive(maxFunctionCalls, "maxFunctionCalls");
      this.maxUserFunctionDefinitions = requirePositive(maxUserFunctionDefinitions, "maxUserFunctionDefinitions");
      this.maxGeneratedConditionLength =
            requirePositive(maxGeneratedConditionLength, "maxGeneratedConditionLength");
   }

   static CelCompilationBudget defaultBudget() {
      return new CelCompilationBudget(DEFAULT_MAX_PARSE_TREE_NODES, DEFAULT_MAX_PARSE_TREE_DEPTH,
                                      DEFAULT_MAX_OPERATORS, DEFAULT_MAX_FUNCTION_CALLS,
                                      DEFAULT_MAX_USER_FUNCTION_DEFINITIONS,
                                      DEFAULT_MAX_GENERATED_CONDITION_LENGTH);
   }

   /**
    * Does a pre-order depth-first walk without recursion, so a deep tree cannot exhaust the Java
    * call stack. Each frame carries its depth, starting at 1 for the root. Limits are checked as
    * each node is popped, so the walk stops at the first node past any limit. With the default
    * depth limit of 4096, a node at depth 4097 fails even when the tree is small.
    */
   void validateParseTree(final ParseTree tree) {
      final Deque<NodeFrame> nodes = new ArrayDeque<NodeFrame>();
      nodes.push(new NodeFrame(tree, 1));
      int nodeCount = 0;
      int operatorCount = 0;
      int functionCallCount = 0;
      int userFunctionDefinitionCount = 0;

      while (!nodes.isEmpty()) {
         final NodeFrame frame = nodes.pop();
         final ParseTree node = frame.node;
         // Terminal tokens count as nodes as well as rule contexts.
         nodeCount++;
         if (nodeCount > maxParseTreeNodes) {
            fail("max parse-tree nodes");
         }
         if (frame.depth > maxParseTreeDepth) {
            fail("max parse-tree depth");
         }

         if (node instanceof CelParser.FuncCallContext) {
            functionCallCount++;
            if (functionCallCount > maxFunctionCalls) {
               fail("max function calls");
            }
         }
         if (node instanceof CelParser.UsrfuncDefContext) {
            userFunctionDefinitionCount++;
            if (userFunctionDefinitionCount > maxUserFunctionDefinitions) {
               fail("max user-function definitions");
            }
         }
         // Only terminal nodes count here, each operator token once wherever it sits in the tree.
         if (node instanceof TerminalNode && isOperator(((TerminalNode) node).getSymbol())) {
            operatorCount++;
            if (operatorCount > maxOperators) {
               fail("max operators");
            }
         }

         // Children are pushed last to first so the leftmost child is popped next, keeping
         // left-to-right order; each sits one level deeper than its parent.
         for (int i = node.getChildCount() - 1; i >= 0; i--) {
            nodes.push(new NodeFrame(node.getChild(i), frame.depth + 1));
         }
      }
   }

   /**
    * Checks a count computed by the caller against the same limit the tree walk uses. With the
    * default of 128, a count of 128 passes and 129 fails.
    */
   void validateUserFunctionDefinitions(final int userFunctionDefinitions) {
      if (userFunctionDefinitions > maxUserFunctionDefinitions) {
         fail("max user-function definitions");
      }
   }

   /**
    * Checks every condition under every key of both maps; an empty map passes. A null condition
    * throws NullPointerException from length().
    */
   void validateGeneratedConditions(final Map<String, ? extends Map<String, String>> path2Action2Condition) {
      for (final Map<String, String> action2Condition : path2Action2Condition.values()) {
         for (final String condition : action2Condition.values()) {
            validateGeneratedCondition(condition);
         }
      }
   }

   /**
    * Length is measured in UTF-16 chars, and a condition exactly at the limit passes.
    */
   void validateGeneratedCondition(final String condition) {
      if (condition.length() > maxGeneratedConditionLength) {
         fail("max generated condition length");
      }
   }

   private static int requirePositive(final int value, final String name) {
      if (value <= 0) {
         throw new IllegalArgumentException(name + " must be positive");
      }
      return value;
   }

   // token types of the lexer's operator tokens
   private static boolean isOperator(final Token token) {
      // Any token type not listed here returns false, so it never counts toward the operator
      // limit.
      switch (token.getType()) {
         case CelParser.QUESTION:
         case CelParser.OR:
         case CelParser.AND:
         case CelParser.EQ:
         case CelParser.NE:
         case CelParser.LE:
         case CelParser.GE:
         case CelParser.LT:
         case CelParser.GT:
         case CelParser.IN:
         case CelParser.NOT:
         case CelParser.PLUS:
         case CelParser.MINUS:
         case CelParser.STAR:
         case CelParser.SLASH:
         case CelParser.PERCENT:
            return true;
         default:
            return false;
      }
   }

   /**
    * Always throws, so no check after a call to fail runs for that node.
    */
   private static void fail(final String limitName) {
      throw new IllegalArgumentException(LIMIT_EXCEEDED_PREFIX + limitName);
   }

   /**
    * Pairs a node with its depth, since the explicit stack would otherwise lose the depth that
    * recursion carries.
    */
   private static final class NodeFrame {
      private final ParseTree node;
      private final int depth;

      private NodeFrame(final ParseTree node, final int depth) {
         this.node = node;
         this.depth = depth;
      }
   }
}
