/*
 * Stage names used as timing points; timings print them by their enum names.
 */
package oracle.dbtools.common.timing;

/**
 * The stages of a request that are timed.
 */
public enum TimingPoints {
    URL_MAPPING, DISPATCH
}
