/*
 * Manages sessions by forwarding each call to the first SessionDataAccess that is injected.
 * create, validate and revoke each reject the REFRESH token kind. validate reads the clock into a
 * TokenDurationValidator before it delegates, and renew passes straight through without a kind
 * check.
 */
package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class SessionsProvider implements Sessions {

	private final SessionDataAccess data;
	
	@Inject
	SessionsProvider(final Iterable<SessionDataAccess> providers){
		// Only the first provider is used; any others in the iterable are ignored.
		this.data = Iterables.first(providers);
	}

	@Override
	public SecurityToken create(
			final SecurityToken.Kind sessionKind,
			final IdentityDomain identityDomain,
			final Iterable<Principal> principals,
			final TimeDuration duration			
			) {
		// A REFRESH kind is refused with an IllegalArgumentException whose message is the kind's
		// name.
		if(SecurityToken.Kind.REFRESH == sessionKind){
			throw new IllegalArgumentException(sessionKind.toString());			
		}
		return data.create(sessionKind, identityDomain, principals, duration);		
	}

	
	@Override
	public Session validate(final SecurityToken.Kind tokenKind, final CharSequence accessToken) {
		if(SecurityToken.Kind.REFRESH == tokenKind){
			throw new IllegalArgumentException(tokenKind.toString());			
		}						
		// The clock is read once per call, so the token's lifetime is judged against the moment
		// validate was invoked.
		final SecurityTokenValidator validator = new TokenDurationValidator(tokenKind, System.currentTimeMillis());		
		return data.validate(tokenKind, accessToken, validator);
	}

	@Override
	public void revoke(final SecurityToken.Kind tokenKind, final CharSequence accessToken) {
		if(SecurityToken.Kind.REFRESH == tokenKind){
			throw new IllegalArgumentException(tokenKind.toString());			
		}
		data.revoke(tokenKind, accessToken);		
	}
	
	@Override
	public SecurityToken renew(final CharSequence accessToken,
			final IdentityDomain identityDomain, final Iterable<Principal> principals,
			final TimeDuration  duration) {
		// Unless the data access overrides it, its default renew validates the token as
		// FIRST_PARTY, creates the new token, and only then revokes the old one.
		return data.renew(accessToken, identityDomain, principals, duration);	
	}


}
