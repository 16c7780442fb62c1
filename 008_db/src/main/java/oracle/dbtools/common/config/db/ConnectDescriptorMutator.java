package oracle.dbtools.common.config.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Changes parameters of the connect descriptor in a JDBC URL such as
 * {@code jdbc:oracle:thin:@(DESCRIPTION=...)}.
 */
final class ConnectDescriptorMutator {
    enum Parameter {
        SERVICE_NAME, RETRY_COUNT
    }

    enum Constraint {
        /** Every occurrence is replaced; a descriptor without one gets it in each DESCRIPTION. */
        ANY
    }

    private final String prefix;
    private String descriptor;

    ConnectDescriptorMutator(String url) throws ConnectDescriptorMutatorException {
        if (!containsConnectDescriptor(url)) {
            throw new ConnectDescriptorMutatorException("The URL has no connect descriptor");
        }
        int open = url.indexOf('(');
        this.prefix = url.substring(0, open);
        this.descriptor = url.substring(open);
        int depth = 0;
        for (char c : descriptor.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            throw new ConnectDescriptorMutatorException("The connect descriptor's parentheses are not balanced: " + descriptor);
        }
    }

    /** Whether the URL's connect string after the {@code @} is a connect descriptor. */
    static boolean containsConnectDescriptor(String url) {
        int open = url == null ? -1 : url.indexOf('(');
        return open > 0 && url.substring(0, open).trim().endsWith("@");
    }

    void replace(Parameter parameter, Object value, Constraint constraint) {
        String replacement = Matcher.quoteReplacement("(" + parameter + "=" + value + ")");
        Matcher existing = Pattern.compile("(?i)\\(\\s*" + parameter + "\\s*=[^)]*\\)").matcher(descriptor);
        if (existing.find()) {
            descriptor = existing.replaceAll(replacement);
        } else if (constraint == Constraint.ANY) {
            descriptor = descriptor.replaceAll("(?i)\\(\\s*DESCRIPTION\\s*=", "(DESCRIPTION=" + replacement);
        }
    }

    /** Appends the suffix to the value of every occurrence of the parameter. */
    void append(Parameter parameter, String suffix) {
        descriptor = Pattern.compile("(?i)(\\(\\s*" + parameter + "\\s*=[^)]*?)(\\s*\\))").matcher(descriptor)
                .replaceAll("$1" + Matcher.quoteReplacement(suffix) + "$2");
    }

    @Override
    public String toString() {
        return prefix + descriptor;
    }
}
