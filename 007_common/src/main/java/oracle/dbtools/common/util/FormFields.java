/*
 * Wraps a servlet request so that its form fields can be read by name, either optionally or as
 * required.
 */
package oracle.dbtools.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a request's form.
 */
public class FormFields {
    private final HttpServletRequest request;

    public FormFields(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * The field's first value, or null when the form lacks it.
     */
    public Object get(String name) {
        return request.getParameter(name);
    }

    /**
     * The field's first value.
     * @throws IllegalArgumentException when the form lacks it, or it is empty
     */
    public String getRequiredField(String name) {
        String value = request.getParameter(name);
        // Only null and the empty string are rejected, so a value of spaces passes; the field name
        // goes into the message so the caller can report it.
        if (NullOrEmpty.nullOrEmpty(value)) {
            throw new IllegalArgumentException("The form field " + name + " is required");
        }
        return value;
    }
}
