/*
 * Holds one URI template, set by the generator before the template security check.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

/**
 * Mutable model of one template of a catalog module: its URI template relative to the module.
 */
public class Template {
    public String uriTemplate;
}
