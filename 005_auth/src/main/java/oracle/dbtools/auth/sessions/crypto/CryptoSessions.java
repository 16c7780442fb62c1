/*
 * Issues and checks self-contained session tokens whose payload is a CryptoMessage built and
 * decoded through CryptoMessages, so no session state is stored server-side apart from
 * revocations. create writes the token kind, creation time, duration, principal names, an optional
 * identity domain and, for first-party tokens, a CSRF value into the message. validate decodes the
 * message and rebuilds the principal and session from it. revoke records a SHA-256 hash of a
 * first-party token in a cache until the token would have expired anyway. revoke and renew take
 * the same per-token lock from that cache, so the two never run at the same time for one token.
 */
package oracle.dbtools.auth.sessions.crypto;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokenValidator;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.SessionDataAccess;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CryptoSessions implements SessionDataAccess {

  private static final long SIZE_INFO_INTERVAL = 100_000L;

  /**
   * Shared by every instance made through the injected constructor, so a revocation seen by one
   * instance is seen by all of them.
   */
  private static final RevokedTokenCache REVOKED_TOKENS = new RevokedTokenCache(SIZE_INFO_INTERVAL);

  private final CryptoMessages crypto;
  private final Log log;
  private final RoleBasedPrincipals principals;
  private final RevokedTokenCache revokedTokens;
  private final SecureEntropy secureEntropy;

  private final SecurityTokens tokens;

  @Inject
  CryptoSessions(Log log, CryptoMessages crypto, SecurityTokens tokens, RoleBasedPrincipals principals, SecureEntropy secureEntropy) {
    this(log, crypto, tokens, principals, secureEntropy, REVOKED_TOKENS);
  }

  /**
   * Takes the revocation cache as a parameter, so a caller can supply a cache separate from the
   * shared one.
   */
  CryptoSessions(Log log, CryptoMessages crypto, SecurityTokens tokens, RoleBasedPrincipals principals,
      SecureEntropy secureEntropy, RevokedTokenCache revokedTokens) {
    this.log = log;
    this.crypto = crypto;
    this.tokens = tokens;
    this.principals = principals;
    this.secureEntropy = secureEntropy;
    this.revokedTokens = revokedTokens;
  }

  @Override
  public SecurityToken create(SecurityToken.Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals,
      TimeDuration duration) {
    // Takes the kind, creation time and duration from the token that matches the requested kind.
    // The message carries these values so that validate and revoke can read them back.
    final HasSecurityTokens tokens = this.tokens.tokens(duration);
    SecurityToken token = null;
    switch (sessionKind) {
    case FIRST_PARTY:
      token = tokens.firstPartyToken();
      break;
    case THIRD_PARTY:
      token = tokens.thirdPartyToken();
      break;
    default:
      throw new IllegalArgumentException(sessionKind.toString());
    }

    final CryptoMessage.Builder msg = crypto.builder().add(TYPE, sessionKind.name())
        .add(CREATED, PrimitiveTypes.string(token.created())).add(DURATION, PrimitiveTypes.string(token.duration()));
    // Only first-party sessions get a random CSRF value. validate reads it back only for that
    // kind.
    if (SecurityToken.Kind.FIRST_PARTY.equals(sessionKind)) {
      String csrfToken = secureEntropy.randomIdentifier();
      msg.add(CSRF, csrfToken);
    }

    // Order matters: validate treats the first name as the user and every later name as a role.
    for (Principal principal : principals) {
      msg.add(PRINCIPALS, principal.getName());
    }
    if (identityDomain.hasIdentityDomain()) {
      msg.add(IDENTITY_DOMAIN, identityDomain.domain());
      msg.add(IDENTITY_SERVICE, identityDomain.service());
    }
    return new CryptoToken(token.kind(), msg.build(), token.created(), token.duration());
  }

  @Override
  public Session validate(final SecurityToken.Kind tokenKind, CharSequence accessToken, SecurityTokenValidator validator) {

    Session session = null;
    // Only first-party tokens are ever revoked, so the revocation list is checked only for that
    // kind. The hash is computed before decoding, which lets a revoked token be rejected without
    // decoding it.
    if (tokenKind == SecurityToken.Kind.FIRST_PARTY && revokedTokens.contains(tokenHash(accessToken))) {
      return null;
    }

    final CryptoMessage msg = crypto.decode(accessToken.toString());
    if (msg != null) {
      final MultiAssociativeArray<String, String> payload = msg.payload();
      SecurityToken.Kind kind = SecurityToken.Kind.valueOf(payload.get(TYPE));
      // A token decoded as one kind is not accepted for the other kind, even when it is well
      // formed.
      if (tokenKind == kind) {
        long created = PrimitiveTypes.valueOf(payload.get(CREATED), Long.class);
        long duration = PrimitiveTypes.valueOf(payload.get(DURATION), Long.class);
        if (validator.isValid(new CryptoToken(kind, msg, created, duration))) {
          final Iterable<String> names = payload.values(PRINCIPALS);
          // A token that carries no principal names yields a null session, just like a token that
          // fails decoding or validation.
          if (names != null) {
            String user = Iterables.first(names);
            Iterable<String> roles = Iterables.subsequent(names);
            IdentityDomain identityDomain = IdentityDomain.identityDomain(payload.get(IDENTITY_DOMAIN), payload.get(IDENTITY_SERVICE));
            RoleBasedPrincipal principal = this.principals.builder(user).add(roles).identityDomain(identityDomain).build();
            String csrfToken = null;
            if (SecurityToken.Kind.FIRST_PARTY == tokenKind) {
              csrfToken = payload.get(CSRF);
            }
            session = new CryptoSession(csrfToken, principal);
          }
        }
      }
    }
    return session;
  }

  @Override
  public void revoke(SecurityToken.Kind tokenKind, CharSequence accessToken) {
    // Null or empty tokens and third-party tokens are ignored without raising an error.
    if (tokenKind == SecurityToken.Kind.FIRST_PARTY && accessToken != null && !accessToken.isEmpty()) {
      final CryptoMessage msg = crypto.decode(accessToken.toString());
      if (msg == null) {
        return;
      }

      final MultiAssociativeArray<String, String> payload = msg.payload();
      if (!tokenKind.name().equals(payload.get(TYPE))) {
        return;
      }
      long created = PrimitiveTypes.valueOf(payload.get(CREATED), Long.class);
      long duration = PrimitiveTypes.valueOf(payload.get(DURATION), Long.class);
      // Creation time is read as milliseconds and duration as seconds. For example,
      // created=1,000,000 and duration=3600 give expiresAt=4,600,000.
      long expiresAt = created + (duration * 1000L);
      long remaining = expiresAt - System.currentTimeMillis();
      // A token that has already expired is not stored, because validation would reject it anyway.
      if (remaining > 0) {
        synchronized (revokedTokens.lockFor(accessToken)) {
          revokedTokens.revoke(tokenHash(accessToken), expiresAt, log);
        }
      }
    }
  }

  @Override
  public SecurityToken renew(CharSequence accessToken, IdentityDomain identityDomain, Iterable<Principal> principals, TimeDuration duration) {
    synchronized (revokedTokens.lockFor(accessToken)) {
      return SessionDataAccess.super.renew(accessToken, identityDomain, principals, duration);
    }
  }

  /**
   * Holds the hashes of revoked tokens, each one until its token's own expiry time, plus a fixed
   * set of lock stripes.
   */
  static final class RevokedTokenCache {

    RevokedTokenCache(long infoInterval) {
      this.infoInterval = infoInterval;
      for (int i = 0; i < tokenLocks.length; i++) {
        tokenLocks[i] = new Object();
      }
      // Each entry lives for the time left until its expiresAt value, with negative values raised
      // to 0. An entry stored at 4,000,000 with expiresAt 4,600,000 lives for 600 seconds.
      tokens = Caffeine.newBuilder().expireAfter(Expiry.creating((String key, Long expiresAt) -> Duration.ofMillis(Math.max(0, expiresAt - System.currentTimeMillis()))))
          .build();
    }

    Object lockFor(CharSequence accessToken) {
      // floorMod keeps the index within 0..255 even when hashCode is negative. Different tokens
      // can share a stripe.
      return tokenLocks[Math.floorMod(tokenHash(accessToken).hashCode(), tokenLocks.length)];
    }

    boolean contains(String tokenHash) {
      return tokens.getIfPresent(tokenHash) != null;
    }

    void revoke(String tokenHash, long expiresAt, Log log) {
      // A hash that is already present is left as it is, and the size check is not repeated.
      if (tokens.getIfPresent(tokenHash) != null) {
        return;
      }
      tokens.put(tokenHash, expiresAt);
      logIfSizeThresholdReached(log);
    }

    private void logIfSizeThresholdReached(final Log log) {
      // Entries are only dropped once their tokens expire, so the size is
      // reported as an indicator of memory usage.
      final long entries = tokens.estimatedSize();
      // With an interval of 100,000, an estimate of 250,000 entries gives milestone 2.
      final long milestone = entries / infoInterval;
      // Atomically keeps the highest milestone seen so far. Only the thread that raises it logs,
      // so each milestone is logged at most once, even after expiry shrinks the cache and it grows
      // back.
      final long previousMilestone = sizeInfoMilestone.getAndAccumulate(milestone, Math::max);
      if (milestone > previousMilestone) {
        log.info(String.format(
            "The token revocation list has approximately %d entries. Revocations are retained until their tokens expire.",
            entries));
      }
    }

    private final AtomicLong sizeInfoMilestone = new AtomicLong();
    private final Object[] tokenLocks = new Object[256];
    private final Cache<String, Long> tokens;
    private final long infoInterval;

  }

  /**
   * These are the payload keys shared by create, validate and revoke. Changing a key's value makes
   * tokens issued earlier unreadable.
   */
  public static final String CREATED = "c";
  public static final String CSRF = "s";
  public static final String DURATION = "d";
  private static final String IDENTITY_DOMAIN = "id";
  private static final String IDENTITY_SERVICE = "is";
  public static final String PRINCIPALS = "p";
  private static final String TYPE = "t";
  
  /**
   * Returns the lowercase hex form of the SHA-256 digest of the token's UTF-8 bytes. The
   * revocation list stores only this form, never the raw token.
   */
  private static String tokenHash(CharSequence accessToken) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest
          .getInstance("SHA-256")
          .digest(accessToken.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is a required MessageDigest on every Java platform, so this acts only as a guard.
      throw new IllegalStateException(e);
    }
  }

}
