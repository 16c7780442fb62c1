/*
 * Rejects a connection descriptor only when three independent regular-expression searches all
 * succeed: a BEQ protocol setting, an ENVS attribute, and an environment variable name that steers
 * the native dynamic loader or glibc character conversion.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.util.regex.Pattern;

/** Validation for untrusted Database Tools connection descriptors. */
public final class BequeathConnectionSecurity {

    private BequeathConnectionSecurity() {
    }

    /** Rejects BEQ connections whose environment changes native loader behavior. */
    public static void validate(String descriptor) throws IOException {
        // A null descriptor passes, and since each search scans the whole text, the three matches
        // may sit in different clauses.
        if (descriptor != null
                && BEQ_PROTOCOL.matcher(descriptor).find()
                && ENVS_ATTRIBUTE.matcher(descriptor).find()
                && NATIVE_LOADER_ENVIRONMENT.matcher(descriptor).find()) {
            throw new IOException("BEQ connection environment contains a native loader control setting");
        }
    }

    private static final Pattern BEQ_PROTOCOL =
            Pattern.compile("(?i)\\bPROTOCOL\\s*=\\s*[\\\"']?BEQ[\\\"']?\\b");

    private static final Pattern ENVS_ATTRIBUTE = Pattern.compile("(?i)\\bENVS\\s*=");

    /**
     * Names such as LD_PRELOAD match only at the start or after =, comma, parenthesis or
     * whitespace, optionally quoted, and must be followed by =.
     */
    private static final Pattern NATIVE_LOADER_ENVIRONMENT =
                Pattern.compile(
                "(?i)(?:^|[=,(\\s])[\\\"']?(?:LD_[A-Z0-9_]+|DYLD_[A-Z0-9_]+|GCONV_PATH|GLIBC_TUNABLES)[\\\"']?\\s*=");
}
