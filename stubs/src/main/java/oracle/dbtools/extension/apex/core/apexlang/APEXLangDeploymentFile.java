package oracle.dbtools.extension.apex.core.apexlang;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangDeploymentFile {
}
