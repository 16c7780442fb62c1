/*
 * Holds an optional user and password for a service and copies onto a data source builder only
 * those that are present.
 */
package oracle.dbtools.common.wallet;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The user and password that a service is reached with.
 */
public final class ServiceCredentials {
    private final String user;
    private final TextSecret password;

    public ServiceCredentials(String user, TextSecret password) {
        this.user = user;
        this.password = password;
    }

    /** Sets the user and password that are given. */
    public void configure(DataSourceBuilder<?> builder) {
        // Each null check stands alone, so credentials with only a password still set it and leave
        // the builder's user as it was.
        if (user != null) {
            builder.user(user);
        }
        if (password != null) {
            builder.password(password);
        }
    }
}
