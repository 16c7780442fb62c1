/*
 * Marks a request that already holds its parsed form body.
 */
package oracle.dbtools.http.servlet;

/**
 * A request whose body has been read into a {@link FormBody}.
 */
interface HasFormBody {
    FormBody formBody();
}
