package oracle.sql;

/**
 * Stand-in for the database maker's driver type of the same name. The stand-in driver never
 * returns one; the code only tests for it.
 */
public class TIMESTAMPLTZ {
}
