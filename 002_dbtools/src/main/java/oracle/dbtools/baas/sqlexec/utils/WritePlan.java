/*
 * Holds what a write needs: the statements to run, an optional source of rows to return
 * afterwards, a success response naming a rows property, and an expected affected-row count. The
 * rows come either from a follow-up query plan or from a DML-returning statement, and each
 * constructor sets at most one of the two. Constructors that take no expected count store -1.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;

public final class WritePlan {

   private final List<WriteStatement> statements;
   private final QueryPlan returnRowsQuery;
   private final DmlReturningStatement dmlReturningStatement;
   private final SuccessResponse successResponse;
   private final int expectedRowsAffected;

   WritePlan(final List<WriteStatement> statements, final QueryPlan returnRowsQuery,
             final SuccessResponse successResponse) {
      this(statements, returnRowsQuery, null, successResponse, -1);
   }

   WritePlan(final List<WriteStatement> statements, final QueryPlan returnRowsQuery,
             final SuccessResponse successResponse, final int expectedRowsAffected) {
      this(statements, returnRowsQuery, null, successResponse, expectedRowsAffected);
   }

   WritePlan(final List<WriteStatement> statements, final DmlReturningStatement dmlReturningStatement,
             final SuccessResponse successResponse) {
      this(statements, null, dmlReturningStatement, successResponse, -1);
   }

   /**
    * All other constructors delegate here. The statement list is stored by reference, so later
    * changes by the caller show through statements().
    */
   private WritePlan(final List<WriteStatement> statements, final QueryPlan returnRowsQuery,
                    final DmlReturningStatement dmlReturningStatement,
                    final SuccessResponse successResponse, final int expectedRowsAffected) {
      this.statements = statements;
      this.returnRowsQuery = returnRowsQuery;
      this.dmlReturningStatement = dmlReturningStatement;
      this.successResponse = successResponse;
      this.expectedRowsAffected = expectedRowsAffected;
   }

   int expectedRowsAffected() { return expectedRowsAffected; }
   List<WriteStatement> statements() { return statements; }
   QueryPlan returnRowsQuery() { return returnRowsQuery; }
   DmlReturningStatement dmlReturningStatement() { return dmlReturningStatement; }
   /**
    * True when either row source is set. No constructor sets both, so at most one of
    * returnRowsQuery and dmlReturningStatement is non-null.
    */
   boolean returnRows() { return returnRowsQuery != null || dmlReturningStatement != null; }
   SuccessResponse successResponse() { return successResponse; }

   @Override
   public String toString() {
      // The success response and expected row count are left out of the text.
      return "WritePlan{statements=" + statements + ", dmlReturningStatement=" + dmlReturningStatement
            + ", returnRowsQuery=" + returnRowsQuery + "}";
   }

   static final class SuccessResponse {
      private final String rowsProperty;

      SuccessResponse(final String rowsProperty) { this.rowsProperty = rowsProperty; }
      String rowsProperty() { return rowsProperty; }
   }
}
