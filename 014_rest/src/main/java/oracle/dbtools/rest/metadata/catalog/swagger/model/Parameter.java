/*
 * Plain holder filled from one handler parameter row; any field may be null.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

/**
 * Mutable model of one parameter of a handler.
 */
public class Parameter {
    public String name;
    public String bindVariable;
    public String sourceType;
    public String parameterType;
    public String accessMethod;
    public String comments;

    /**
     * Every field is a String, which is immutable, so copying the references gives a fully
     * independent copy.
     */
    public Parameter deepCopy() {
        Parameter copy = new Parameter();
        copy.name = name;
        copy.bindVariable = bindVariable;
        copy.sourceType = sourceType;
        copy.parameterType = parameterType;
        copy.accessMethod = accessMethod;
        copy.comments = comments;
        return copy;
    }
}
