/*
 * Builds a JWTProfile for the current schema by reading its JWT profile metadata and merging it
 * with the globally configured JWT and JWKS settings. call() loads the metadata, turns a
 * SQLException from that load into a servlet response exception, and throws
 * JWTProfileNotAvailableException when no profile exists. Otherwise the stored values flow into
 * one seven-argument profile method. That method resolves the effective allowed scopes and roles,
 * checks the JWK URL against the allowed URLs and host suffixes, and uses the global defaults for
 * skew and age when they are unset. The ords connection is also used each time the allowed values
 * are resolved.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadata;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataLoader;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Callable to load the {@link JWTProfile} JWT profile parameters
 * from the schema JWT profile metadata.
 * 
 */
@Provides
public class JWTProfileLoader implements Callable<JWTProfile> {

	/**
	 * Used in place of a null schema allowed_skew; see getTimeDuration for how schema values are
	 * turned into durations.
	 */
	private final TimeDuration globalAllowedSkew;
	private final TimeDuration globalAllowedAge;
	/**
	 * The JWKS size limit and both JWKS timeouts always come from global settings; schema metadata
	 * has no way to override them.
	 */
	private final int globalJWKSMaxSize;
	private final TimeDuration globalJWKSConnectionTimeout;
	private final TimeDuration globalJWKSReadTimeout;
	/**
	 * Kept as the raw setting and split with JWTProfileSettingsUtils.toList each time a profile is
	 * built.
	 */
	private final String configuredAllowedJwkUrls;
	/**
	 * Unlike the URL list, this is parsed and checked once in the constructor rather than on every
	 * call.
	 */
	private final List<String> allowedHostSuffixes;
	private final String configuredAllowedScopes;
	private final String configuredAllowedRoles;
	private final Connection conn;
	private final Log log;
	private final SchemaJWTProfileMetadataLoader profileLoader;

	public JWTProfileLoader(Log log, @Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional @Named("security.jwks.allowed.urls") String allowedJwkUrls) {
		// Leaves the allowed scopes and roles unset by passing null for both.
		this(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, allowedJwkUrls, null, null);
	}

	public JWTProfileLoader(Log log, @Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional @Named("security.jwks.allowed.urls") String allowedJwkUrls,
			@Optional @Named("security.jwt.profile.allowed.scopes") String allowedScopes,
			@Optional @Named("security.jwt.profile.allowed.roles") String allowedRoles) {
		// Builds its own metadata loader on the same connection and passes null host suffixes.
		this(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, allowedJwkUrls, allowedScopes, allowedRoles,
				new SchemaJWTProfileMetadataLoader(log, conn), null);
	}

	/**
	 * Every other constructor ends up here; it only stores values, apart from converting the host
	 * suffixes.
	 */
	@Inject
	public JWTProfileLoader(Log log, @Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional @Named("security.jwks.allowed.urls") String allowedJwkUrls,
			@Optional @Named("security.jwt.profile.allowed.scopes") String allowedScopes,
			@Optional @Named("security.jwt.profile.allowed.roles") String allowedRoles,
			SchemaJWTProfileMetadataLoader profileLoader,
			@Optional @Named("security.jwks.allowed.host.suffixes") String allowedHostSuffixes) {
		this.log = log;
		this.conn = conn;
		this.globalAllowedSkew = allowedSkew;
		this.globalAllowedAge = allowedAge;
		this.globalJWKSMaxSize = jwksMaxSize;
		this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
		this.globalJWKSReadTimeout = jwksReadTimeout;
		this.configuredAllowedJwkUrls = allowedJwkUrls;
		this.allowedHostSuffixes = JWKURLValidator.validateAllowedHostSuffixes(JWTProfileSettingsUtils.toList(allowedHostSuffixes));
		this.configuredAllowedScopes = allowedScopes;
		this.configuredAllowedRoles = allowedRoles;
		this.profileLoader = profileLoader;
	}

	@Override
	public JWTProfile call() throws Exception {
		SchemaJWTProfileMetadata metadata;
		try {
			// Only failures from this load are mapped here; a SQLException or
			// MalformedURLException raised while building the profile leaves call() unchanged.
			metadata = profileLoader.load();
		} catch (SQLException e) {
			throw JDBCServletResponseExceptions.handle(e);
		}
		// Absent metadata means the schema has no JWT profile, which is reported by exception
		// rather than a null return.
		if (metadata.absent()) {
			// Was not found
			throw new JWTProfileNotAvailableException();
		} else {
			// Found some values, need to validate them
			// Need to build a JWT Profile
			return profile(metadata);
		}
	}

	private JWTProfile profile(SchemaJWTProfileMetadata metadata) throws MalformedURLException, SQLException {
		return profile(metadata.jwkUrl(), metadata.issuer(), metadata.audience(), metadata.allowedSkew(), metadata.allowedAge(),
				metadata.roleClaimName(), metadata.authorizationServerUrl());
	}

	/**
	 * Reads the current row of the ResultSet. The two optional columns are read only when their
	 * flags are set, because JDBC throws SQLException for a column label the row does not have; a
	 * missing column becomes null.
	 */
	JWTProfile profile(ResultSet rs, boolean isRoleClaimNameAvailable, boolean isAuthorizationServerURLAvailable)
			throws SQLException, MalformedURLException {
		return profile(rs.getString("jwk_url"), rs.getString("issuer"), rs.getString("audience"), rs.getBigDecimal("allowed_skew"),
				rs.getBigDecimal("allowed_age"), isRoleClaimNameAvailable ? rs.getString("role_claim_name") : null,
				isAuthorizationServerURLAvailable ? rs.getString("authorization_server_url") : null);
	}

	private JWTProfile profile(String jwkUrl, String issuer, String audience, BigDecimal allowedSkew, BigDecimal allowedAge,
			String roleClaimName, String authorizationServerUrl) throws SQLException, MalformedURLException {
		// The two setting names are both the keys passed in and the keys read back from the
		// returned map below.
		Map<String, String> configuredAllowedValues = new LinkedHashMap<>();
		configuredAllowedValues.put("security.jwt.profile.allowed.scopes", configuredAllowedScopes);
		configuredAllowedValues.put("security.jwt.profile.allowed.roles", configuredAllowedRoles);
		// Recomputed on every profile build, so each build queries through the connection.
		Map<String, List<String>> effectiveAllowedValues = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, configuredAllowedValues, true);
		List<String> allowedScopes = effectiveAllowedValues.get("security.jwt.profile.allowed.scopes");
		List<String> allowedRoles = effectiveAllowedValues.get("security.jwt.profile.allowed.roles");
		List<String> allowedJwkUrls = JWTProfileSettingsUtils.toList(configuredAllowedJwkUrls);
		// An unparsable jwk_url fails here with MalformedURLException before any validation runs.
		URL jwkURL = new URL(jwkUrl);
		// The returned trust mode is carried into the profile unchanged.
		JWTProfile.JWKURLTrustMode trustMode = JWKURLValidator.validateConfiguredSchemaJWKURL(jwkURL, allowedJwkUrls, allowedHostSuffixes);
		// The authorization server URL is normalized against the allowed JWK URLs only, not the
		// host suffixes.
		String authorizationServerURL = JWKURLValidator.normalizeConfiguredSchemaAuthorizationServerURL(authorizationServerUrl, allowedJwkUrls);
		return new JWTProfile(jwkURL, issuer, audience, getTimeDuration(allowedSkew, this.globalAllowedSkew),
				getTimeDuration(allowedAge, this.globalAllowedAge), this.globalJWKSMaxSize, this.globalJWKSConnectionTimeout,
				this.globalJWKSReadTimeout, roleClaimName, authorizationServerURL, allowedScopes, allowedRoles, trustMode);
	}

	/**
	 * Maps a schema seconds value to a duration: null gives defaultValue, 300 gives 300 seconds,
	 * and 0 or -5 gives a disabled duration.
	 */
	private TimeDuration getTimeDuration(BigDecimal value, TimeDuration defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// longValue drops any fraction, so 2.9 becomes 2 seconds and 0.5 becomes 0, which then
		// counts as disabled.
		long specifiedLongValue = value.longValue();
		if (specifiedLongValue <= 0) {
			return TimeDuration.disabled();
		}
		return new TimeDuration(value.longValue(), TimeUnit.SECONDS);
	}

}
