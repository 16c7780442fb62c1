/*
 * Every transpile throws UnsupportedOperationException, whatever sources it is given.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.Map;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.DeploymentValue;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangTranspiler {
    public APEXLangCompilationResult transpile(Map<String, APEXAppFile> sources,
            Map<String, DeploymentValue> deploymentInfo) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }
}
