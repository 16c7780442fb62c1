/*
 * The session and deployment setters always throw UnsupportedOperationException, and a result's
 * log message is always empty.
 */
package oracle.dbtools.extension.apex.utility;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public final class APEXLangUtils {
    private APEXLangUtils() {
    }

    public static String getAPEXlangExtension() {
        return ".apx";
    }

    public static SetApexSessionPropertyResult setApexSessionWorkspace(Connection conn,
            BigDecimal workspaceId, String workspaceName, APEXLangDeploymentFile deploymentFile) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }

    public static SetApexSessionPropertyResult setApexSessionApplicationId(
            APEXLangDeploymentFile deploymentFile, Connection conn, BigDecimal applicationId) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }

    public static void populateDeploymentInfo(Map<String, DeploymentValue> deploymentInfo,
            List<String> specialProperties, List<APEXSessionProperty> sessionProperties,
            APEXLangDeploymentFile deploymentFile, Connection conn,
            Function<APEXSessionProperty, Object> requestInput,
            Consumer<SetApexSessionPropertyResult> logger) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }

    public static class SetApexSessionPropertyResult {
        public String getLogMessage() {
            return "";
        }
    }
}
