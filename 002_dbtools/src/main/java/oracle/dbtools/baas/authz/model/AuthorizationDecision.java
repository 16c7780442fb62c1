/*
 * Holds the engine's verdict with an optional reason: pass() leaves the reason empty, while of()
 * always wraps one and throws NullPointerException on a null reason.
 */
package oracle.dbtools.baas.authz.model;

import java.util.Optional;

/**
 * The engine's answer for a query: PASS allows, FAIL and UNSUPPORTED deny.
 */
public record AuthorizationDecision(Status status, Optional<Reason> reason) {

	public enum Status {
		PASS, FAIL, UNSUPPORTED
	}

	public static AuthorizationDecision pass() {
		return new AuthorizationDecision(Status.PASS, Optional.empty());
	}

	public static AuthorizationDecision of(final Status status, final Reason reason) {
		return new AuthorizationDecision(status, Optional.of(reason));
	}
}
