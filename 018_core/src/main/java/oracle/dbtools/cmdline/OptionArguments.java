/*
 * Lists the kinds of value an option can take, each with the placeholder that usage lines and
 * missing-value errors print after the option name.
 */
package oracle.dbtools.cmdline;

/**
 * The kind of value an option takes, as its usage line shows it.
 */
public enum OptionArguments {
    STRING("<string>"),
    FOLDER("<folder>"),
    DB_POOL("<pool>");

    private final String placeholder;

    OptionArguments(String placeholder) {
        this.placeholder = placeholder;
    }

    public String placeholder() {
        return placeholder;
    }
}
