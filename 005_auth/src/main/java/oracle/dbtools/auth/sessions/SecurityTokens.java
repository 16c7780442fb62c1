package oracle.dbtools.auth.sessions;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the tokens of new sessions: their kind, start and length. They have no text of their
 * own; the session that {@code Sessions.create} starts gives the token its text.
 */
@Provides
public class SecurityTokens {
    /**
     * Tokens of a session that starts now and lasts the given duration, counted in whole seconds.
     */
    public HasSecurityTokens tokens(TimeDuration duration) {
        long created = System.currentTimeMillis();
        long seconds = duration.convertTo(TimeUnit.SECONDS);
        return new HasSecurityTokens() {
            @Override
            public SecurityToken firstPartyToken() {
                return token(SecurityToken.Kind.FIRST_PARTY, created, seconds);
            }

            @Override
            public SecurityToken thirdPartyToken() {
                return token(SecurityToken.Kind.THIRD_PARTY, created, seconds);
            }
        };
    }

    private static SecurityToken token(SecurityToken.Kind kind, long created, long duration) {
        return new SecurityToken() {
            @Override
            public Kind kind() {
                return kind;
            }

            @Override
            public long created() {
                return created;
            }

            @Override
            public long duration() {
                return duration;
            }
        };
    }
}
