/*
 * Ignores the metadata version and lists no deployment properties.
 */
package oracle.apexlang.core;

import java.util.List;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangCompiler {
    public static APEXLangCompiler getInstance(String metadataVersion) {
        return new APEXLangCompiler();
    }

    public List<String> getDeploymentFileProperties() {
        return List.of();
    }
}
