package oracle.dbtools.auth.sessions;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * A component for managing sessions. 
 */
public interface Sessions {

	/**
	 * Creates a new session, and corresponding security token.
	 * @param tokenKind the kind of token
	 * @param identityDomain the identity domain
	 * @param principals the security principals
	 * @param duration the minimum and maximum possible durations for the allowed session.
	 * @return the generated session security token.
	 * @see #validate(SecurityToken.Kind, CharSequence)
	 * @see #revoke(SecurityToken.Kind, CharSequence)
	 */
	public SecurityToken create(
			SecurityToken.Kind tokenKind,
			IdentityDomain identityDomain,
			Iterable<Principal> principals,
			TimeDuration duration);
	
	/**
	 * Validates an existing session.
	 * @param tokenKind the kind of token
	 * @param accessToken the session token to validate
	 * @return the session, or null if the access token does not correspond to a valid session
	 * @see #create(SecurityToken.Kind, IdentityDomain, Iterable, TimeDuration)
	 */
	public Session validate(SecurityToken.Kind tokenKind, CharSequence accessToken);
	
	/**
	 * Renew an existing session corresponding to the specified access token.
	 * <p>By default, the implementation will revoke the existing corresponding session, and return
	 * a new session token.
	 * @param accessToken the session security token
	 * @param identityDomain the identity domain
	 * @param principals the security principals
	 * @param duration the min and max possible durations for max allowed lifetime and per renew extension
	 * @return the new session token, or null if the existing session was not valid
	 */
	public default SecurityToken renew(
			CharSequence accessToken, 
			IdentityDomain identityDomain, 
			Iterable<Principal> principals,
			TimeDuration duration){	
		// The existing token is checked as FIRST_PARTY, whatever kind it was created as.
		final Session session = validate(
				SecurityToken.Kind.FIRST_PARTY, 
				accessToken);
		// An invalid token creates nothing and revokes nothing.
		if(session==null){
			return null;
		}else{
			// Creating before revoking means a failed create leaves the caller's current session
			// usable.
			final SecurityToken result = create(SecurityToken.Kind.FIRST_PARTY, identityDomain, principals, duration);
			// The default revoke is empty, so an implementation that keeps only this default
			// leaves the old token valid alongside the new one.
			revoke(SecurityToken.Kind.FIRST_PARTY, accessToken);
			return result;
		}
	}
	
	/**
	 * Revokes an existing session corresponding to the specified access token.
	 * @param tokenKind the kind of token to revoke
	 * @param accessToken the session security token
	 */
	public default void revoke(
			final SecurityToken.Kind tokenKind,
			final CharSequence accessToken){
		
	}
}
