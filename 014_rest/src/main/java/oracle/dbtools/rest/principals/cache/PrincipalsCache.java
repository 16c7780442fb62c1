/*
 * Caches role-based principals for bearer tokens in a Guava LoadingCache built from the principals
 * cache configuration. getPrincipal asks the cache. On a miss, the inner loader checks ORDS
 * availability, confirms the token's approval, reads the session state CLOB, parses it with the
 * supplied RoleBasedPrincipals and attaches the bearer expiration when the database provides it.
 * Loader failures are thrown rather than cached, so each later call with a rejected token goes to
 * the database again. deleteBearerToken only evicts the cached entry.
 */
package oracle.dbtools.rest.principals.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.logging.Log;

public class PrincipalsCache {

    final Log log;

    private final LoadingCache<GetPrincipalRequest, CachedRoleBasedPrincipal> principalsCache;

    public PrincipalsCache(Log log, CacheConfigurations cacheConf) {
        this.log = log;
        principalsCache = cacheConf
                .principals()
                .cacheBuilder()
                .build(new CacheLoaderForPrincipalRequest(log));
    }

    /**
     * Removes only the cached entry keyed by these arguments; no database call is made.
     */
    public void deleteBearerToken(Connection conn, RoleBasedPrincipals principals, String bearerToken)
            throws SQLException {

        GetPrincipalRequest request = new GetPrincipalRequest(conn, principals, bearerToken);

        principalsCache.invalidate(request);
    }

    public RoleBasedPrincipal getPrincipal(Connection conn, RoleBasedPrincipals principals, String bearerToken)
            throws SQLException {

        GetPrincipalRequest principalRequest = new GetPrincipalRequest(conn, principals, bearerToken);

        // getUnchecked lets the loader's PrincipalsCacheException or InternalServerException reach
        // the caller wrapped in Guava's UncheckedExecutionException.
        CachedRoleBasedPrincipal cachedPrincipal = principalsCache.getUnchecked(principalRequest);

        if (cachedPrincipal != null) {
            // A principal without an expiration is returned once and evicted at the same time, so
            // the next request for it loads fresh state from the database.
            if (!cachedPrincipal.hasExpiration()) {
                principalsCache.invalidate(principalRequest);
                return cachedPrincipal.getPrincipal();
            } else if (cachedPrincipal.isValid()) {
                return cachedPrincipal.getPrincipal();
            } else {
                // An expired entry is evicted and null is returned, and the next call reloads it.
                principalsCache.invalidate(principalRequest);
            }
        }

        return null;
    }

    private final class CacheLoaderForPrincipalRequest extends CacheLoader<GetPrincipalRequest, CachedRoleBasedPrincipal> {

        private final Log log;

        private CacheLoaderForPrincipalRequest(Log log) {
            this.log = log;
        }

        //It checks if ords is available for OAuth operations
        public boolean isORDSAvailable(Connection conn) {
            // Same rule as the PARCache check. The four transitional statuses and an empty result
            // give false, and anything else gives true. Errors 904 and 942 also give true, and
            // other errors are rethrown.
            boolean isAvailable = false;
            try (final PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_status");
                 final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    final String rawStatus = rs.getString("status");
                    isAvailable = !ORDSStatus.INSTALLING.name().equals(rawStatus)
                            && !ORDSStatus.UPGRADING.name().equals(rawStatus)
                            && !ORDSStatus.VALIDATING.name().equals(rawStatus)
                            && !ORDSStatus.UNINSTALLING.name().equals(rawStatus);
                }
            } catch (SQLException e) {
                int sqlErrorCode = e.getErrorCode();
                //Potential version mismatch detected
                if (sqlErrorCode == 904 || sqlErrorCode == 942) {
                    log.finest("[OAuth] Potential mismatch of ORDS version: status column or ORDS_STATUS view missing.");
                    isAvailable = true;
                } else {
                    log.finest("[OAuth] Unexpected error determining if ORDS is available for OAuth operations.");
                    throw JDBCServletResponseExceptions.handle(e);
                }
            }
            return isAvailable;
        }

        @Override
        public CachedRoleBasedPrincipal load(GetPrincipalRequest getPrincipalRequest) throws Exception {
            // Steps run in this order: availability, approval, state, parse, expiration. A failure
            // in any of the first three throws, and Guava stores nothing for a key whose load
            // threw.
            RoleBasedPrincipals principals = getPrincipalRequest.principals;
            String sessionState = null;
            if (!isORDSAvailable(getPrincipalRequest.conn)) {
                throw PrincipalsCacheException.serviceUnavailable();
            }
            //rejects the token before loading its state if its approval is no longer valid
            validateApprovalFromBearer(getPrincipalRequest.conn, getPrincipalRequest.bearerToken);
            // Error codes 1031 and 1403 from this block are reported as an invalid token. Any
            // other SQLException becomes an internal server error.
            try (CallableStatement call = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.STATE_FROM_BEARER(p_bearer_token => ?); end;")) {
                call.registerOutParameter(1, Types.CLOB);
                call.setString(2, getPrincipalRequest.bearerToken);
                call.execute();
                Clob clob = call.getClob(1);
                if (clob != null) {
                    // The CLOB is read line by line through IOStreamsProvider. An IOException
                    // there becomes an internal server error.
                    try (BufferedReader reader = new BufferedReader(new ClobReader(clob))) {
                        sessionState = IOStreamsProvider.getInstance().asStringReadByLine(reader);
                    }
                }
                if (NullOrEmpty.nullOrEmpty(sessionState)) {
                    // A null or empty state is rejected as an invalid token rather than parsed.
                    throw PrincipalsCacheException.invalidToken();
                }

                RoleBasedPrincipal principal = principals.fromString(sessionState);
                CachedRoleBasedPrincipal.Builder builder = CachedRoleBasedPrincipal.builder().principal(principal);
                // Runs as a second call with its own catch, so its SQLException never reaches the
                // outer handler's error-code mapping.
                try (CallableStatement call2 = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.bearer_expiration(p_bearer_token => ?); end;")) {
                    call2.registerOutParameter(1, Types.NUMERIC);
                    call2.setString(2, getPrincipalRequest.bearerToken);
                    call2.execute();
                    BigDecimal expirationInSeconds = call2.getBigDecimal(1);
                    builder = builder.expiration(expirationInSeconds);
                } catch (SQLException e) {
                    //without bearer_expiration the principal is still returned, just without an expiration
                    log.fine("Cannot get OAuth custom client bearer token expiration. Upgrade ORDS");
                }
                return builder.build();
            } catch (SQLException e) {
                if (e.getErrorCode() == 1031 || e.getErrorCode() == 1403) {
                    throw PrincipalsCacheException.invalidToken();
                }
                throw new InternalServerException(e);
            } catch (IOException e) {
                throw new InternalServerException(e);
            }
        }

        private void validateApprovalFromBearer(Connection conn, String bearerToken) {
            try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.BEARER_APPROVAL_VALID(?); end;")) {
                call.registerOutParameter(1, Types.VARCHAR);
                call.setString(2, bearerToken);
                call.execute();
                final String rawBool = call.getString(1);
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Approval still valid: " + rawBool);
                }
                // Boolean.parseBoolean is true only for "true" in any letter case. A null result
                // or any other text is therefore treated as a lapsed approval and throws
                // invalidClient.
                Boolean stillValid = Boolean.parseBoolean(rawBool);
                if (stillValid.equals(Boolean.FALSE)) {
                    //don't cache this, user needs to reauth.
                    throw PrincipalsCacheException.invalidClient();
                }
            } catch (SQLException e) {
                if (e.getErrorCode() == 1403) {
                    //no data found for the bearer token
                    throw PrincipalsCacheException.invalidToken();
                }
                // Any other SQL error becomes an internal server error, and as with invalidClient,
                // nothing is cached.
                throw new InternalServerException(e);
            }
        }
    }

    /**
     * Status values read from ords_metadata.ords_status by the availability checks of both caches.
     * Only INSTALLING, UPGRADING, VALIDATING and UNINSTALLING block operations.
     */
    public enum ORDSStatus {
        AVAILABLE,
        INSTALL_ERROR,
        INSTALLING,
        UNAVAILABLE,
        UNINSTALL_ERROR,
        UNINSTALLING,
        UPGRADE_ERROR,
        UPGRADING,
        VALIDATE_ERROR,
        VALIDATING
    }

}
