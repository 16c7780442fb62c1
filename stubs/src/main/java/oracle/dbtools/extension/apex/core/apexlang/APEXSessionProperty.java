/*
 * Lists no properties, and both names are always null.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.List;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXSessionProperty {
    public static List<APEXSessionProperty> getAPEXSessionProperties(List<String> properties) {
        return List.of();
    }

    public String getPropertyName() {
        return null;
    }

    public String getDeploymentInfoMapKey() {
        return null;
    }
}
