package oracle.dbtools.common.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs SQL scripts over a restricted script runner context and collects their text output.
 */
public class SQLScripts {

    /**
     * Execute script in Connection returning text from execution.
     *
     * @param conn       Database Connection
     * @param script     Script to run.
     * @return output of the script execution
     * @throws IOException if a restricted command is encountered
     */
    public static String execute(Connection conn, String script) throws IOException
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ScriptRunnerContext scriptContext = null;
      // All script output goes through out into bytes; bytes is read only after out is closed, so
      // buffered data has been flushed.
      try (BufferedOutputStream out = new BufferedOutputStream(bytes); ) {
        try {
            // setup context and runner
            scriptContext = constructScriptRunnerContext(conn, out);
            ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);

            // setup parser
            ScriptParser parser = new ScriptParser(script);

            // use the context's output stream to keep output in order.
            runner.setOut(scriptContext.getOutputStream());
            // execute commands
            ISQLCommand sqlcmd = null;
            while((sqlcmd = parser.next()) != null)
            {
                // Ensure restricted and disconnected state
                // has not been left on any script command
                if ( ! ScriptRunnerContexts.allowedCommand(sqlcmd)) {
                    // Stops at the first disallowed command; commands before it have already run
                    // on the connection.
                    throw new IOException( ScriptRunnerContexts.restrictedMessage(null, sqlcmd));
                }

                runner.run(sqlcmd);
            }
        } finally {
            // Cleanup runs only if the context was created; closeContext() runs even if
            // clearCaches() throws.
            if ( null != scriptContext) {
                try {
                    CommandRegistry.clearCaches(conn, scriptContext);
                } finally {
                    scriptContext.closeContext();
                }
            }
        }
      }
      return Text.toString(bytes.toByteArray());
    }

    /**
     * Execute script in Connection returning text from execution.
     * Script parsing or execution errors are returned without throwing an exception.
     *
     * @param conn       Database Connection
     * @param script     Script to run.
     * @return whether the script ran without errors, and the output of the execution
     * @throws IOException if the output stream cannot be closed
     */
     public static Pair<Boolean, String> executeWithResponse(Connection conn, String script) throws IOException
     {
       ByteArrayOutputStream bytes = new ByteArrayOutputStream();
       try (BufferedOutputStream out = new BufferedOutputStream(bytes); ) {
         ScriptRunnerContext scriptContext = null;
         try {
             // setup context and runner
             scriptContext = constructScriptRunnerContext(conn, out);
             ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);

             // setup parser
             ScriptParser parser = new ScriptParser(script);

             // use the context's output stream to keep output in order,
             // so error messages are included in the output.
             scriptContext.setOutputStreamWrapper(out);
             runner.setOut(scriptContext.getOutputStream());
             // execute commands
             Boolean hasErrors;
             ISQLCommand sqlcmd = null;
             while((sqlcmd = parser.next()) != null)
             {
                 // Ensure restricted and disconnected state
                 // has not been left on any script command
                 if ( ! ScriptRunnerContexts.allowedCommand(sqlcmd)) {
                     // A disallowed command returns only the restriction message, without the
                     // output of earlier commands, which have already run.
                     return new Pair<>(false,  ScriptRunnerContexts.restrictedMessage(null, sqlcmd));
                 }

                 runner.run(sqlcmd);
                 // The error flag is checked after every command; a missing flag counts as no
                 // error.
                 hasErrors = (Boolean)scriptContext.getProperties().get("sqldev.error");
                 if ( null != hasErrors && hasErrors ) {
                   // stop at the first error and return the output so far
                   scriptContext.getOutputStream().flush();
                   out.flush();
                   return new Pair<>(false, Text.toString(bytes.toByteArray()));
                 }
             }
         } finally {
             if ( null != scriptContext) {
                 try {
                     CommandRegistry.clearCaches(conn, scriptContext);
                 } finally {
                     scriptContext.closeContext();
                 }
             }
         }
       }
       // Read after out has been closed, so all buffered output is included.
       return new Pair<>(true, Text.toString(bytes.toByteArray()));
     }


    /**
     * Builds an R4-restricted context with substitution variables off that writes to out.
     */
    static ScriptRunnerContext constructScriptRunnerContext(Connection conn, BufferedOutputStream out)
    {
        // setup a default ScriptRunnerContext
        ScriptRunnerContext scriptContext = ScriptRunnerContexts.runtimeRestricted(conn);
        // disable substitution variables
        scriptContext.setSubstitutionOn(false);
        scriptContext.setOutputStreamWrapper(out);

        return scriptContext;
    }
}
