/*
 * Holds constant OAuth settings and is not meant to be instantiated.
 */
package oracle.dbtools.oauth;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.TimeDuration;

public final class OAuthSettings {
    /**
     * How long an access token lasts when {@code security.oauth.tokenLifetime} is not set.
     */
    public static final TimeDuration DEFAULT_TOKEN_LIFETIME = new TimeDuration(1, TimeUnit.HOURS);

    /**
     * Private, so no instance can be made.
     */
    private OAuthSettings() {
    }
}
