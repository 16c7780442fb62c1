/*
 * Pairs the first-party and third-party tokens made for one new session.
 */
package oracle.dbtools.auth.sessions;

/**
 * The tokens of a session that starts now.
 */
public interface HasSecurityTokens {
    SecurityToken firstPartyToken();

    SecurityToken thirdPartyToken();
}
