/*
 * Names a faulty part of a request and explains it. toString gives "name: text", or just the name
 * when the text is null.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Why a request failed: the name of what was wrong, and an explanation.
 */
public record Reason(String name, Translatable text) {
    public static Reason reason(String name, Translatable text) {
        return new Reason(name, text);
    }

    @Override
    public String toString() {
        return text == null ? name : name + ": " + text;
    }
}
