/*
 * Maps each constant to the header name as sent, since constant names such as CONTENT_LOCATION
 * differ from that spelling.
 */
package oracle.dbtools.http;

/**
 * The HTTP headers that the program reads or writes by name.
 */
public enum HttpHeader {
    AUTHORIZATION("Authorization"),
    CONTENT_LOCATION("Content-Location"),
    COOKIE("Cookie");

    private final String text;

    HttpHeader(String text) {
        this.text = text;
    }

    /**
     * The header's name as sent.
     */
    public String text() {
        return text;
    }
}
