/*
 * Ignores the connection; every import throws UnsupportedOperationException.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.sql.Connection;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangImporter {
    public APEXLangImporter(Connection conn) {
    }

    public APEXLangSyntaxError importResult(APEXLangCompilationResult result) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }
}
