package oracle.dbtools.oauth.clients.builtin;

import java.util.List;

import oracle.dbtools.auth.privileges.PrivilegeConstraintsProvider;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The OAuth clients that the program itself defines: public clients of its own pages, which hold
 * no secret, each listing the privileges that a resource owner must hold to be issued tokens
 * through it.
 */
public enum OAuthBuiltInClient {
    /**
     * The program's own web UI, whose users need only be authenticated.
     */
    SDW("sdw", List.of(PrivilegeConstraintsProvider.AUTHENTICATED));

    private final String clientId;
    private final List<String> privileges;

    OAuthBuiltInClient(String clientId, List<String> privileges) {
        this.clientId = clientId;
        this.privileges = privileges;
    }

    /**
     * The built-in client of the given id, or null.
     */
    public static OAuthBuiltInClient byClientId(String clientId) {
        for (OAuthBuiltInClient client : values()) {
            if (client.clientId.equals(clientId)) {
                return client;
            }
        }
        return null;
    }

    /**
     * A public client verifies when it presents no secret.
     */
    public boolean verify(TextSecret clientSecret) {
        return SecretsUtil.isNullOrEmpty(clientSecret);
    }

    public Iterable<String> privileges() {
        return privileges;
    }
}
