/*
 * Resolves a PAR token to a decoded PAREntity and caches it in a Guava LoadingCache built from the
 * pars cache configuration. getPAR hands a request to the cache. On a miss, the inner loader
 * checks that ORDS is available, reads the token's state and remaining seconds in one PL/SQL call,
 * decodes the state, and fills in a handler id by alias when the first pattern lacks one. A cache
 * hit is rechecked against the database expiration and the entity's own isValid, and an entry
 * failing either check is evicted. Callers get null, not an exception, for an unknown or expired
 * token.
 */
package oracle.dbtools.rest.par.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.par.state.PAREntity;
import oracle.dbtools.rest.par.state.PARPatternTuple;
import oracle.dbtools.rest.par.state.PARStateDecoder;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;

public class PARCache {

    private final Log log;
    private final CacheLoaderForPARRequest loader;

    private static final String PAR_EXPIRATION =
            "BEGIN ? := ORDS_METADATA.ORDS_PAR.PAR_EXPIRATION(p_par_token => ?); END;";

    private final LoadingCache<PARRequest, PAREntity> parLoadingCache;

    public PARCache(Log log, CacheConfigurations cacheConf) {
        this.log = log;
        this.loader = new CacheLoaderForPARRequest(log);
        this.parLoadingCache = cacheConf.pars().cacheBuilder().build(loader);
    }

    /**
     * Returns the entity for parToken, or null when the token has no active entry. Other loader
     * failures reach the caller as UncheckedExecutionException. A checked cause is unwrapped from
     * ExecutionException and rewrapped, and Guava already wraps unchecked ones, so the
     * service-unavailable exception from load arrives that way.
     */
    public PAREntity getPAR(Connection conn, PARStateDecoder decoder, String parToken) throws SQLException {
        PARRequest parRequest = new PARRequest(conn, decoder, parToken);
        PAREntity parEntity;
        // Set only inside the Callable, so it stays false when Guava serves an existing entry. An
        // AtomicBoolean is used because the lambda can only capture an effectively final local.
        AtomicBoolean loaded = new AtomicBoolean();

        try {
            parEntity = parLoadingCache.get(parRequest, () -> {
                PAREntity entity = loader.load(parRequest);
                loaded.set(entity != null);
                return entity;
            });
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }

        // An entry served from the cache (not freshly loaded) is checked
        // against its current expiration in the database.
        if (!loaded.get() && !isPARActive(conn, parToken)) {
            // Evicting makes the next call load from the database again, where isDBEntryValid
            // rejects the entry if it is still expired. A failed expiration query also lands here,
            // because isPARActive then returns false.
            parLoadingCache.invalidate(parRequest);
            return null;
        }

        if (parEntity != null) {
            if (parEntity.isValid()) {
                log.finest("[PAR] valid par entity retrieved.");
                return parEntity;
            } else {
                // An entity whose isValid is false is evicted so it is not served again, and this
                // request still gets null.
                log.finest("[PAR] cache invalidation by time in ORDS.");
                parLoadingCache.invalidate(parRequest);
            }
        } else {
            log.finest("[PAR] cache retrieved null.");
        }
        return null;
    }

    /**
     * True only when the function yields a positive number. For example, 30 gives true, while 0,
     * -5, null or any SQLException give false, so a database error counts as inactive.
     */
    private boolean isPARActive(Connection conn, String parToken) {
        try (CallableStatement call = conn.prepareCall(PAR_EXPIRATION)) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, parToken);
            call.execute();
            BigDecimal secondsLeft = call.getBigDecimal(1);
            return secondsLeft != null && secondsLeft.signum() > 0;
        } catch (SQLException e) {
            log.finest("[PAR] Unable to validate current PAR expiration.");
            return false;
        }
    }

    /**
     * Guava loader whose load is also invoked directly from getPAR's Callable. A null result means
     * no entry, which makes the cache throw InvalidCacheLoadException instead of storing anything.
     */
    private final class CacheLoaderForPARRequest extends CacheLoader<PARRequest, PAREntity> {

        private final Log log;
        private static final String LOG_LEVEL = "FINEST";

        /**
         * Fetches the state CLOB (parameters 1 and 2) and the remaining seconds (parameters 3 and
         * 4) in one round trip. The token is bound twice because each function takes it
         * separately.
         */
        private static final String PAR_STATE_AND_EXPIRATION =
                "BEGIN ? := ORDS_METADATA.ORDS_PAR.STATE_FROM_PAR(p_par_token => ?); ? := ORDS_METADATA.ORDS_PAR.PAR_EXPIRATION(p_par_token => ?); END;";

        private static final String PAR_HANDLER_ID_BY_ALIAS =
                "select handler_id from ORDS_METADATA.user_ords_par where alias = ? and source_type = 'HANDLER'";

        private CacheLoaderForPARRequest(Log log) {
            this.log = log;
        }

        /*
         * Checks whether ORDS is available for PAR operations.
         */
        public boolean isORDSAvailable(Connection conn) {
            // An empty ords_status result leaves this false, so load reports the service as
            // unavailable. Any status other than the four transitional ones counts as available.
            // For example, AVAILABLE or INSTALL_ERROR give true, and UPGRADING gives false.
            boolean isAvailable = false;
            try (final PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_status");
                 final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    final String rawStatus = rs.getString("status");
                    isAvailable = !PrincipalsCache.ORDSStatus.INSTALLING.name().equals(rawStatus)
                            && !PrincipalsCache.ORDSStatus.UPGRADING.name().equals(rawStatus)
                            && !PrincipalsCache.ORDSStatus.VALIDATING.name().equals(rawStatus)
                            && !PrincipalsCache.ORDSStatus.UNINSTALLING.name().equals(rawStatus);
                }
            } catch (SQLException e) {
                int sqlErrorCode = e.getErrorCode();
                //Potential version mismatch detected
                if (sqlErrorCode == 904 || sqlErrorCode == 942) {
                    log.finest("[PAR] Potential mismatch of ORDS version: status column or ORDS_STATUS view missing.");
                    isAvailable = true;
                } else {
                    log.finest("[PAR] Unexpected error determining if ORDS is available for PAR operations.");
                    // Any other SQL error is converted and thrown, so it escapes load and nothing
                    // is cached.
                    throw JDBCServletResponseExceptions.handle(e);
                }
            }
            return isAvailable;
        }

        @Override
        public PAREntity load(PARRequest parRequest) throws Exception {

            // Checked before the try below so that the service-unavailable exception is not
            // swallowed by its catch-all and instead reaches the caller.
            if (!isORDSAvailable(parRequest.conn)) {
                throw PARCacheException.serviceUnavailable();
            }

            try {
                PAREntity entity = getPARFromDB(parRequest.conn, parRequest.decoder, parRequest.parToken);
                if (entity != null && entity.isValid()) {
                    return entity;
                }
            } catch (Exception e) {
                // Any exception from getPARFromDB, including one from decoding, is logged and
                // turned into a null result instead of propagating.
                log.warning(e);
            }
            return null;
        }

        /**
         * Returns null for a missing or empty state, a null or non-positive expiration, or any
         * SQLException, including one from bindHandlerId. Only a decoded entity with seconds left
         * is returned.
         */
        private PAREntity getPARFromDB(Connection conn, PARStateDecoder decoder, String parToken) throws Exception {

            try (CallableStatement call = conn.prepareCall(PAR_STATE_AND_EXPIRATION)) {
                call.registerOutParameter(1, Types.CLOB);
                call.setString(2, parToken);
                call.registerOutParameter(3, Types.NUMERIC);
                call.setString(4, parToken);
                call.execute();
                Clob clob = call.getClob(1);
                String sessionState = null;
                if (clob != null) {
                    try (Reader stream = new ClobReader(clob)) {
                        sessionState = StreamCopy.string(stream);
                    }
                }
                if (NullOrEmpty.nullOrEmpty(sessionState)) {
                    log("[PAR] No matching PAR entry");
                } else {
                    // The expiration out parameter is read only once the state is known to be
                    // non-empty. For example, 0 seconds left rejects an entry that was found.
                    BigDecimal secondsLeft = call.getBigDecimal(3);
                    if (isDBEntryValid(secondsLeft)) {
                        PAREntity entity = decoder.decode(sessionState, secondsLeft);
                        return bindHandlerId(conn, entity);
                    } else {
                        log("[PAR] PAR no longer valid.");
                    }
                }
            } catch (SQLException e) {
                log("[PAR] SQL exception for session retrieval");
                log.finest(e);
            }
            return null;
        }

        /*
         * Looks up the handler id by alias when the first pattern tuple has none.
         */
        private PAREntity bindHandlerId(Connection conn, PAREntity entity) throws SQLException {
            // Only the first pattern tuple is examined. An entity with no tuples, or whose first
            // tuple already has an id, is returned untouched, as is one whose alias matches no
            // row.
            List<PARPatternTuple> tuples = entity.getAllPatternTuples();
            if (tuples.isEmpty()) {
                return entity;
            }
            PARPatternTuple tuple = tuples.get(0);
            if (tuple.getHandlerId() != null) {
                return entity;
            }
            BigDecimal handlerId = getHandlerId(conn, tuple.getAlias());
            if (handlerId != null) {
                entity.bindHandlerId(tuple.getAlias(), handlerId);
            }
            return entity;
        }

        private BigDecimal getHandlerId(Connection conn, String alias) throws SQLException {
            try (PreparedStatement stmt = conn.prepareStatement(PAR_HANDLER_ID_BY_ALIAS)) {
                stmt.setString(1, alias);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getBigDecimal("handler_id");
                    }
                }
            }
            return null;
        }

        /**
         * A null, zero or negative value means the database entry is expired or absent.
         */
        private boolean isDBEntryValid(BigDecimal secondsLeft) {
            return secondsLeft != null && secondsLeft.signum() > 0;
        }

        private void log(String message) {
            if ("FINEST".equals(LOG_LEVEL)) {
                log.finest(message);
            } else {
                log.info(message);
            }
        }
    }

}
