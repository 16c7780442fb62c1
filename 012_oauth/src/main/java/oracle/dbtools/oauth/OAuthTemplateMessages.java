/*
 * Has only a private constructor, so it is never instantiated.
 */
package oracle.dbtools.oauth;

/**
 * Names the bundle of the OAuth messages, {@code oracle/dbtools/oauth/OAuthTemplateMessages.properties}.
 */
public final class OAuthTemplateMessages {
    private OAuthTemplateMessages() {
    }
}
