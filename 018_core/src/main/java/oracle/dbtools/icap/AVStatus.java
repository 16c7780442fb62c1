/*
 * UNAVAILABLE means no verdict was reached; AVResponse then carries the cause.
 */
package oracle.dbtools.icap;

/**
 * The verdict of an antivirus scan.
 */
public enum AVStatus {
    CLEAN, INFECTED, UNAVAILABLE
}
