package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Data access for sessions.
 */
public interface SessionDataAccess {
	
	/**
	 * Create and store a session and corresponding token.
	 * @param tokenKind the kind of token
	 * @param identityDomain the corresponding identity domain
	 * @param principals the security principals
	 * @param duration the min and max durations
	 * @return the created session token
	 */
	public SecurityToken create(						
			SecurityToken.Kind tokenKind,
			IdentityDomain identityDomain,
			Iterable<Principal> principals,
			TimeDuration duration);
	
	/**
	 * Validate a potential session token at the time.
	 * @param tokenKind the kind of token
	 * @param accessToken the potential session token to validate
	 * @param validator the token validator
	 * @return the valid session, or null if invalid
	 */
	public Session validate(		
			SecurityToken.Kind tokenKind,
			CharSequence accessToken,
			SecurityTokenValidator validator);

	/**
	 * Renew an existing session, replacing it with a new session.
	 * @param accessToken the existing session token
	 * @param identityDomain the corresponding identity domain
	 * @param principals the security principals
	 * @param duration the duration.
	 * @return the new session or null if the existing session was not valid
	 */
	public default SecurityToken renew(
			CharSequence accessToken,
			IdentityDomain identityDomain,			
			Iterable<Principal> principals,
			TimeDuration duration){

		// The default renew handles only FIRST_PARTY tokens and checks them against the current
		// time. The validated session is not reused; the new token's identity comes from the
		// arguments.
		final Session session = validate(SecurityToken.Kind.FIRST_PARTY, accessToken, new TokenDurationValidator(SecurityToken.Kind.FIRST_PARTY, System.currentTimeMillis()));
		if(session==null){
			return null;
		}else{
			// The new token is created before the old one is revoked. If create throws, the old
			// session is left untouched.
			final SecurityToken result = create(SecurityToken.Kind.FIRST_PARTY, identityDomain, principals, duration);
			// The default revoke does nothing, so unless it is overridden the old token stays
			// valid until it expires.
			revoke(SecurityToken.Kind.FIRST_PARTY, accessToken);
			return result;
		}
	}

	/**
	 * Revokes a session immediately so that it can not be validated.
	 * @param tokenKind the kind of token
	 * @param accessToken the access token for an existing session to be revoked.
	 */
	public default void revoke(SecurityToken.Kind tokenKind, CharSequence accessToken){
				
	}

}
