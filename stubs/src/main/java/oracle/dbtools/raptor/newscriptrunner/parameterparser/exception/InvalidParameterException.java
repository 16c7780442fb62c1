package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

/*
 * Stand-in for the SQL-developer library type of the same name, which cannot be had here.
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;
}
