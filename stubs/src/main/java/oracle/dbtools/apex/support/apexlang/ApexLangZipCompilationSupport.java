/*
 * Compiling a zip always throws UnsupportedOperationException, as does reading an outcome's
 * result, so no compilation can succeed here.
 */
package oracle.dbtools.apex.support.apexlang;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public final class ApexLangZipCompilationSupport {
    private ApexLangZipCompilationSupport() {
    }

    public static CompilationOutcome compile(BufferHandle zip, String fileName, Connection conn,
            APEXLangDeploymentFile deploymentFile, BigDecimal workspaceId, BigDecimal applicationId,
            int maxSizeMegaByte, Map<String, DeploymentValue> overrides,
            Function<APEXSessionProperty, Object> requestInput, boolean fromRequest,
            Consumer<APEXLangUtils.SetApexSessionPropertyResult> logger) {
        throw new UnsupportedOperationException("The APEXlang compiler is not available here");
    }

    public static class CompilationOutcome {
        public APEXLangCompilationResult getCompilationResult() {
            throw new UnsupportedOperationException("The APEXlang compiler is not available here");
        }
    }
}
