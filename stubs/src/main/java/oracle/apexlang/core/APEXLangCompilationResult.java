/*
 * Always reports no warnings and no errors.
 */
package oracle.apexlang.core;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangCompilationResult {
    public Object[] getWarnings() {
        return new Object[0];
    }

    public APEXLangSyntaxError[] getErrors() {
        return new APEXLangSyntaxError[0];
    }
}
