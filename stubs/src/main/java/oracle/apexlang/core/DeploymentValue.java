/*
 * Keeps the raw value but drops the type.
 */
package oracle.apexlang.core;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class DeploymentValue {
    public enum Type {
        APEX_INTERNAL
    }

    private final Object rawValue;

    public DeploymentValue(Object rawValue, Type type) {
        this.rawValue = rawValue;
    }

    public Object getRawValue() {
        return rawValue;
    }
}
