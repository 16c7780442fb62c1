/*
 * Checks URLs for JWK sets and authorization servers before they are stored or fetched, under
 * three trust levels. Admin-controlled URLs need only http or https, a host and no credentials.
 * Suffix-trusted private-schema URLs need https on port 443 and may reach private addresses.
 * Strict-schema URLs need https and may not name localhost or reach loopback, private, link-local
 * or unspecified addresses. Configured URLs are checked by shape, and by address only when the
 * host is an IP literal; resolveAndValidateJWKURL resolves host names through a HostResolver and
 * checks every returned address under the chosen trust mode.
 */
package oracle.dbtools.oauth.jwt.common;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;

/**
 * Validates JWK and authorization server URLs and resolves targets that are safe to fetch.
 */
public final class JWKURLValidator {
  /**
   * Package-visible message texts carried by the IllegalArgumentException that each failed check
   * throws; the admin variants accept http as well as https.
   */
  static final String INVALID_JWK_URL_SCHEME = "The jwk_url must start with https://.";
  static final String INVALID_ADMIN_JWK_URL_SCHEME = "The jwk_url must start with http:// or https://.";
  static final String INVALID_JWK_URL_HOST = "The jwk_url must specify a valid host.";
  static final String INVALID_JWK_URL_USER_INFO = "The jwk_url must not include embedded credentials.";
  static final String INVALID_JWK_URL_ADDRESS = "The jwk_url host must not target unspecified, loopback, private, or link-local addresses.";
  /**
   * Used only when the suffix-trusted mode rejects an address; unlike the strict message it leaves
   * out private ranges and names multicast.
   */
  static final String INVALID_PRIVATE_JWK_URL_ADDRESS =
    "The suffix-allowed jwk_url host must not target unspecified, loopback, link-local, or multicast addresses.";
  static final String INVALID_AUTH_URL = "The authorization server URL is invalid.";
  static final String INVALID_AUTHORIZATION_SERVER_URL_SCHEME = "The authorization server URL must start with https://.";
  static final String INVALID_ADMIN_AUTHORIZATION_SERVER_URL_SCHEME =
    "The authorization server URL must start with http:// or https://.";
  static final String INVALID_AUTHORIZATION_SERVER_URL_HOST = "The authorization server URL must specify a valid host.";
  static final String INVALID_AUTHORIZATION_SERVER_URL_USER_INFO =
    "The authorization server URL must not include embedded credentials.";
  static final String INVALID_AUTHORIZATION_SERVER_URL_ADDRESS =
    "The authorization server URL host must not target unspecified, loopback, private, or link-local addresses.";

  private static final String HTTP_SCHEME = "http";
  private static final String HTTPS_SCHEME = "https";
  /**
   * Compared case-insensitively against the bracket-stripped host, and only in the strict shape
   * checks.
   */
  private static final String LOCALHOST_HOST = "localhost";
  private static final String LOCAL_HOST = "local";

  /** Validates the configured JWK URL without performing DNS resolution. */
  public static void validateConfiguredJWKURL(URL jwkURL) {
    // toURI rejects a null URL, and a URL that is not a valid URI, with the generic host message.
    URI jwkUri = toURI(jwkURL);
    validateUriShape(jwkUri);

    // A host name passes here without any DNS lookup; only an IP literal gets its address checked
    // now, and resolveAndValidateJWKURL checks resolved addresses.
    InetAddress literalAddress = parseLiteralAddress(jwkUri.getHost());
    if (literalAddress != null) {
      validateResolvedAddress(literalAddress);
    }
  }

  /**
   * Validates a schema-configured JWK URL using the strongest trust mode that applies.
   *
   * <p>Exact allowlisted URLs are admin controlled. Hosts matching configured suffixes are
   * private-schema endpoints. All other schema-provided URLs stay strict HTTPS by default.
   */
  public static JWTProfile.JWKURLTrustMode validateConfiguredSchemaJWKURL(URL jwkURL, List<String> allowedJwkUrls) {
    // With no suffixes, the result is ADMIN_CONTROLLED for an exact allowlist match and
    // STRICT_SCHEMA otherwise.
    return validateConfiguredSchemaJWKURL(jwkURL, allowedJwkUrls, List.of());
  }

  /** Validates a schema-configured JWK URL against exact URLs and trusted host suffixes. */
  public static JWTProfile.JWKURLTrustMode validateConfiguredSchemaJWKURL(URL jwkURL,
                                                                          List<String> allowedJwkUrls,
                                                                          List<String> allowedHostSuffixes) {
    // The null check runs before suffix validation, so a null URL fails with that error even when
    // the suffix list is malformed.
    IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
    // Suffixes are validated on every call, so one bad entry makes this call fail even for a URL
    // that matches the allowlist.
    List<String> suffixes = validateAllowedHostSuffixes(allowedHostSuffixes);

    // An exact allowlist match takes precedence over suffix matches.
    if (isAllowlisted(toURI(jwkURL), allowedJwkUrls)) {
      validateAdminConfiguredJWKURL(jwkURL);
      return JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED;
    }

    URI uri = toURI(jwkURL);
    String host = normalizeHostForComparison(uri.getHost());
    // The match needs a dot boundary: with suffix corp.test, host keys.corp.test matches, but
    // corp.test itself and badcorp.test do not; a null host skips suffix matching.
    if (host != null && suffixes.stream().anyMatch(suffix -> host.endsWith("." + suffix))) {
      // Suffix-trusted hosts may target private addresses; localhost, link-local and multicast
      // targets stay blocked when the host is resolved.
      validatePrivateUriShape(uri);
      return JWTProfile.JWKURLTrustMode.PRIVATE_SCHEMA;
    }

    // Default schema-provided URLs to the stricter public-endpoint validation path.
    validateConfiguredJWKURL(jwkURL);
    return JWTProfile.JWKURLTrustMode.STRICT_SCHEMA;
  }

  /**
   * Trims and lowercases each entry with Locale.ROOT and fails the whole list at the first bad
   * entry; a null list yields an empty list.
   */
  public static List<String> validateAllowedHostSuffixes(List<String> suffixes) {
    if (suffixes == null) {
      return List.of();
    }
    return suffixes.stream()
      .map(suffix -> {
        // A null entry becomes the empty string, which fails the pattern below, so the error
        // message shows the original null.
        String normalized = suffix == null ? "" : suffix.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() > 253 || !HOST_SUFFIX.matcher(normalized).matches() || normalized.matches("[0-9.]+")) {
          throw new IllegalArgumentException("Invalid security.jwks.allowed.host.suffixes entry: " + suffix);
        }
        return normalized;
      })
      .toList();
  }

  private static void validatePrivateUriShape(URI uri) {
    // Shape checks still apply; the endpoint must also use the standard HTTPS port 443 and
    // must not carry credentials or fragments.
    validateUriShape(uri);
    if (uri.getPort() != -1 && uri.getPort() != 443) {
      throw new IllegalArgumentException("The suffix-allowed jwk_url must use HTTPS port 443.");
    }
    // This also rejects user info that validateUriShape lets through because it decodes to blank,
    // and it rejects any fragment.
    if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
      throw new IllegalArgumentException("The suffix-allowed jwk_url must not include credentials or fragments.");
    }
  }

  public static String normalizeConfiguredAdminAuthorizationServerURL(String authorizationServerURL) {
    URI authorizationServerUri = optionalURI(authorizationServerURL, INVALID_AUTH_URL);
    if (authorizationServerUri == null) {
      return null;
    }

    validateAdminAuthorizationServerUriShape(authorizationServerUri);
    return normalizedComparisonUri(authorizationServerUri).toString();
  }

  /**
   * Returns null for null or blank input; the returned string is the same comparison form that
   * allowlist matching uses.
   */
  public static String normalizeConfiguredSchemaAuthorizationServerURL(String authorizationServerURL,
                                                                       List<String> allowedJwkUrls) {
    URI authorizationServerUri = optionalURI(authorizationServerURL, INVALID_AUTH_URL);
    if (authorizationServerUri == null) {
      return null;
    }

    // The allowlist here is the JWK URL list, so the authorization server URL must equal one of
    // its entries after normalization to get the relaxed admin rules.
    if (isAllowlisted(authorizationServerUri, allowedJwkUrls)) {
      validateAdminAuthorizationServerUriShape(authorizationServerUri);
      return normalizedComparisonUri(authorizationServerUri).toString();
    }

    validateAuthorizationServerUriShape(authorizationServerUri);

    // Host names are not resolved here; only IP literals are checked against the strict ranges.
    InetAddress literalAddress = parseLiteralAddress(authorizationServerUri.getHost());
    if (literalAddress != null) {
      validateResolvedAuthorizationServerAddress(literalAddress);
    }

    return normalizedComparisonUri(authorizationServerUri).toString();
  }

  /** Validates an administrator-configured JWK URL without imposing HTTPS or DNS restrictions. */
  public static void validateAdminConfiguredJWKURL(URL jwkURL) {
    // Address ranges and localhost names are not checked, so loopback or private hosts are
    // accepted here.
    URI jwkUri = toURI(jwkURL);
    validateAdminUriShape(jwkUri);
  }

  /** Resolves the JWK URL host and verifies that every returned address is safe to fetch. */
  public static void validateResolvedJWKURL(URL jwkURL) {
    // getAllByName returns every address for a name, so the checks below see all of them.
    validateResolvedJWKURL(jwkURL, InetAddress::getAllByName);
  }

  static void validateResolvedJWKURL(URL jwkURL, HostResolver hostResolver) {
    resolveAndValidateJWKURL(jwkURL, hostResolver);
  }

  /**
   * Callers that pass no trust mode get STRICT_SCHEMA.
   */
  static InetAddress[] resolveAndValidateJWKURL(URL jwkURL, HostResolver hostResolver) {
    return resolveAndValidateJWKURL(jwkURL, hostResolver, JWTProfile.JWKURLTrustMode.STRICT_SCHEMA);
  }

  static InetAddress[] resolveAndValidateJWKURL(URL jwkURL,
                                                HostResolver hostResolver,
                                                JWTProfile.JWKURLTrustMode trustMode) {
    IllegalArgumentChecker.ifNullThrowIAE(hostResolver);

    URI jwkUri = toURI(jwkURL);
    // Only PRIVATE_SCHEMA relaxes the checks; ADMIN_CONTROLLED gets the same https and address
    // rules as STRICT_SCHEMA in this method.
    boolean allowPrivate = trustMode == JWTProfile.JWKURLTrustMode.PRIVATE_SCHEMA;
    if (allowPrivate) {
      validatePrivateUriShape(jwkUri);
    } else {
      validateUriShape(jwkUri);
    }

    // Brackets are stripped, so an IPv6 literal such as [::1] reaches the resolver as ::1.
    String host = normalizeHost(jwkUri.getHost());

    try {
      boolean foundAddress = false;
      // Every resolved address must pass validation, not just the first one.
      InetAddress[] addresses = hostResolver.resolve(host);
      for (InetAddress address : addresses) {
        validateResolvedAddress(address, allowPrivate);
        foundAddress = true;
      }
      // An empty array from the resolver is treated like an unknown host.
      if (!foundAddress) {
        throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
      }
      // Returns a copy of the array whose entries all passed validation.
      return addresses.clone();
    }
    catch (UnknownHostException e) {
      // A lookup failure maps to the generic host message, and the cause is kept.
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private static URI toURI(URL jwkURL) {
    IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
    try {
      // URL.toURI fails on characters a URI does not allow, such as an unencoded space, and that
      // failure surfaces as the host message.
      return jwkURL.toURI();
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  /**
   * Null or whitespace-only input yields null, meaning not configured; the value is trimmed before
   * parsing, and a parse failure carries the caller's message.
   */
  private static URI optionalURI(String url, String invalidUrlMessage) {
    if (url == null) {
      return null;
    }

    String trimmed = url.trim();
    if (trimmed.isEmpty()) {
      return null;
    }

    try {
      return new URI(trimmed);
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(invalidUrlMessage, e);
    }
  }

  /**
   * Admin shape means http or https in any case, a non-blank host and no non-blank user info;
   * ports, localhost names and addresses are left unchecked.
   */
  private static void validateAdminUriShape(URI jwkUri) {
    String scheme = jwkUri.getScheme();
    if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
      throw new IllegalArgumentException(INVALID_ADMIN_JWK_URL_SCHEME);
    }

    String host = normalizeHost(jwkUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
    }
  }

  /**
   * Same rules as validateAdminUriShape, with the authorization server messages.
   */
  private static void validateAdminAuthorizationServerUriShape(URI authorizationServerUri) {
    String scheme = authorizationServerUri.getScheme();
    if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
      throw new IllegalArgumentException(INVALID_ADMIN_AUTHORIZATION_SERVER_URL_SCHEME);
    }

    String host = normalizeHost(authorizationServerUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
    }

    if (authorizationServerUri.getUserInfo() != null && !authorizationServerUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_USER_INFO);
    }
  }

  /** Validates the scheme, host, and credentials embedded in the JWK URL. */
  private static void validateUriShape(URI jwkUri) {
    if (!HTTPS_SCHEME.equalsIgnoreCase(jwkUri.getScheme())) {
      throw new IllegalArgumentException(INVALID_JWK_URL_SCHEME);
    }

    String host = normalizeHost(jwkUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
    }

    if (LOCALHOST_HOST.equalsIgnoreCase(host) || LOCAL_HOST.equalsIgnoreCase(host)) {
      // These names are blocked before DNS because they always mean the local machine.
      throw new IllegalArgumentException(INVALID_JWK_URL_ADDRESS);
    }
  }

  /**
   * Mirrors validateUriShape, with the authorization server messages.
   */
  private static void validateAuthorizationServerUriShape(URI authorizationServerUri) {
    if (!HTTPS_SCHEME.equalsIgnoreCase(authorizationServerUri.getScheme())) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_SCHEME);
    }

    String host = normalizeHost(authorizationServerUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
    }

    if (authorizationServerUri.getUserInfo() != null && !authorizationServerUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_USER_INFO);
    }

    if (LOCALHOST_HOST.equalsIgnoreCase(host) || LOCAL_HOST.equalsIgnoreCase(host)) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_ADDRESS);
    }
  }

  /**
   * Returns null for host names, so no DNS lookup happens; for IP literals, InetAddress.getByName
   * parses the text rather than resolving it.
   */
  private static InetAddress parseLiteralAddress(String host) {
    String normalizedHost = normalizeHost(host);
    if (normalizedHost == null || normalizedHost.isBlank() || !isIpLiteral(normalizedHost)) {
      return null;
    }

    try {
      return InetAddress.getByName(normalizedHost);
    }
    catch (UnknownHostException e) {
      // For numeric literals, parsing should not normally fail. We still surface it as the
      // generic host error.
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private static boolean isIpLiteral(String host) {
    // Four dot-separated groups of one to three digits count as IPv4, and any colon marks IPv6,
    // since brackets were already stripped.
    return IPV4_LITERAL.matcher(host).matches() || host.indexOf(':') >= 0;
  }

  private static void validateResolvedAddress(InetAddress address) {
    // Configured literals are checked with the strict (non-private) address rules.
    validateResolvedAddress(address, false);
  }

  private static void validateResolvedAddress(InetAddress address, boolean allowPrivate) {
    if (address == null) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (isBlockedAddress(address, allowPrivate)) {
      // allowPrivate selects the message as well as the ranges, so a suffix-trusted failure names
      // multicast instead of private ranges.
      throw new IllegalArgumentException(allowPrivate ? INVALID_PRIVATE_JWK_URL_ADDRESS : INVALID_JWK_URL_ADDRESS);
    }
  }

  /**
   * Uses the strict ranges; null and blocked addresses fail with the authorization server
   * messages.
   */
  private static void validateResolvedAuthorizationServerAddress(InetAddress address) {
    if (address == null) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
    }

    if (isBlockedAddress(address)) {
      throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_ADDRESS);
    }
  }

  private static boolean isBlockedAddress(InetAddress address) {
    return isBlockedAddress(address, false);
  }

  private static boolean isBlockedAddress(InetAddress address, boolean allowPrivate) {
    if (address.isAnyLocalAddress() || (allowPrivate && address.isMulticastAddress())) {
      return true;
    }

    if (address instanceof Inet4Address) {
      return isBlockedIpv4(address.getAddress(), allowPrivate);
    }

    if (address instanceof Inet6Address) {
      return isBlockedIpv6(address.getAddress(), allowPrivate);
    }

    return false;
  }

  private static boolean isBlockedIpv4(byte[] address, boolean allowPrivate) {
    int first = unsigned(address[0]);
    int second = unsigned(address[1]);

    return first == 127 ||
      (!allowPrivate && (first == 10 ||
      (first == 172 && second >= 16 && second <= 31) ||
      (first == 192 && second == 168))) ||
      first == 169 && second == 254;
  }

  /**
   * Loopback and link-local fe80::/10 are blocked in both modes, and unique-local fc00::/7 only in
   * strict mode.
   */
  private static boolean isBlockedIpv6(byte[] address, boolean allowPrivate) {
    return isIpv6Loopback(address) ||
      (!allowPrivate && isIpv6UniqueLocal(address)) ||
      isIpv6LinkLocal(address);
  }

  /**
   * Loopback is exactly ::1, which is fifteen zero bytes followed by 1.
   */
  private static boolean isIpv6Loopback(byte[] address) {
    for (int i = 0; i < 15; i++) {
      if (address[i] != 0) {
        return false;
      }
    }
    return address[15] == 1;
  }

  private static boolean isIpv6UniqueLocal(byte[] address) {
    // Masking off the low bit of the first byte makes both 0xFC and 0xFD match, which covers
    // fc00::/7.
    return (unsigned(address[0]) & 0xFE) == 0xFC;
  }

  private static boolean isIpv6LinkLocal(byte[] address) {
    // A first byte of 0xFE with the top two bits of the second byte equal to binary 10 covers fe80
    // through febf.
    return unsigned(address[0]) == 0xFE && (unsigned(address[1]) & 0xC0) == 0x80;
  }

  /**
   * Java bytes are signed, so masking with 0xFF turns (byte) 0xC0 from -64 into 192 for the
   * comparisons above.
   */
  private static int unsigned(byte value) {
    return value & 0xFF;
  }

  private static boolean isAllowlisted(URI candidateUri, List<String> allowedJwkUrls) {
    if (allowedJwkUrls == null || allowedJwkUrls.isEmpty()) {
      return false;
    }

    URI candidate = normalizedComparisonUri(candidateUri);
    for (String allowedValue : allowedJwkUrls) {
      URI allowedUri = optionalURI(allowedValue, INVALID_JWK_URL_HOST);

      if (allowedUri == null) {
        continue;
      }

      if (candidate.equals(normalizedComparisonUri(allowedUri))) {
        return true;
      }
    }

    return false;
  }

  private static String normalizeHost(String host) {
    if (host == null) {
      return null;
    }

    if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
      return host.substring(1, host.length() - 1);
    }

    return host;
  }

  /**
   * Builds the comparison key from a lowercased scheme and host, no user info, -1 for a default
   * port, and the path, query and fragment taken in decoded form.
   */
  private static URI normalizedComparisonUri(URI uri) {
    try {
      return new URI(uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT),
                     null,
                     normalizeHostForComparison(uri.getHost()),
                     normalizedPort(uri),
                     uri.getPath(),
                     uri.getQuery(),
                     uri.getFragment());
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private static String normalizeHostForComparison(String host) {
    String normalizedHost = normalizeHost(host);
    return normalizedHost == null ? null : normalizedHost.toLowerCase(Locale.ROOT);
  }

  private static int normalizedPort(URI uri) {
    int port = uri.getPort();
    if (port < 0 || port == defaultPort(uri.getScheme())) {
      return -1;
    }
    return port;
  }

  /**
   * Only http and https have defaults; any other scheme keeps its explicit port.
   */
  private static int defaultPort(String scheme) {
    if (scheme == null) {
      return -1;
    }

    if (HTTP_SCHEME.equalsIgnoreCase(scheme)) {
      return 80;
    }

    if (HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
      return 443;
    }

    return -1;
  }

  /**
   * Any failure while building the URL is wrapped with the generic host message.
   */
  private static URL toURL(String url) {
    try {
      return new URL(url);
    }
    catch (Exception e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private JWKURLValidator() {
  }

  /**
   * Lowercase only, because suffix entries are lowercased before they are matched.
   */
  private static final Pattern HOST_SUFFIX =
    Pattern.compile(
      "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+");

  /**
   * Decides only whether a host looks like an IPv4 literal; the digit groups are not range checked
   * here.
   */
  private static final Pattern IPV4_LITERAL =
    Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

  /**
   * Seam for DNS lookup; the public validateResolvedJWKURL passes InetAddress::getAllByName, and
   * an UnknownHostException becomes the host message.
   */
  @FunctionalInterface
  interface HostResolver {
    InetAddress[] resolve(String host) throws UnknownHostException;
  }

}
