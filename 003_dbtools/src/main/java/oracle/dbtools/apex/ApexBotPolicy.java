package oracle.dbtools.apex;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/** Enforces APEX bot preferences for requests from known bot user agents. */
@Provides @ApplicationScoped
public class ApexBotPolicy {
    private final Log log;
    /**
     * Entries expire 60 minutes after last access. Independently, each entry reloads once its
     * freshness window, 10 minutes by default, has passed.
     */
    private final Cache<URLMappingTargetIdentifier, CachedSnapshot> cache;
    private final long snapshotFreshnessNanos;
    private final LongSupplier ticker;
    private static final String APEX_APP_CONFIG_QUERY = "select application_id, application_alias, "
        + "workspace_path_prefix, allow_bots from ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG";

    @Inject public ApexBotPolicy(Log log) {
        this(log, Caffeine.newBuilder()
            .expireAfterAccess(60, TimeUnit.MINUTES)
            .build(), TimeUnit.MINUTES.toNanos(10), System::nanoTime);
    }

    /**
     * Returns whether an APEX application request is allowed for the supplied request.
     *
     * <p>An unreadable policy, or a missing connection or target, prevents a known bot agent
     * from reaching any APEX page.
     */
    public boolean allowed(HttpServletRequest request, Connection conn,
            URLMappingTargetIdentifier targetIdentifier) {
        // A case-sensitive substring check. Any agent without either name is never gated.
        if (!isBlockedBot(request.getHeader("user-agent"))) { return true; }
        if (!ApexApplicationRequest.isApexRequest(request)) { return true; }
        // Fails closed: a gated agent is denied when the policy cannot be consulted.
        if (conn == null || targetIdentifier == null) { return false; }
        final var snapshot = snapshot(conn, targetIdentifier);
        // Null when loading failed, or when another thread is refreshing a stale entry. In the
        // second case the request is denied even though an older snapshot exists.
        if (snapshot == null) { return false; }
        // Without an unscoped row allowing bots the policy is not enforced. Otherwise only
        // positive scoped rows allow the request.
        if (!snapshot.supported()) { return true; }

        final Optional<ApexApplicationRequest> application = ApexApplicationRequest.from(request);
        // An APEX route without an application selector is denied.
        return application.map(snapshot::allows).orElse(false);
    }

    ApexBotPolicy(Log log, Cache<URLMappingTargetIdentifier, CachedSnapshot> cache,
            long snapshotFreshnessNanos, LongSupplier ticker) {
        this.log = log;
        this.cache = cache;
        this.snapshotFreshnessNanos = snapshotFreshnessNanos;
        this.ticker = ticker;
    }

    ApexBotPolicy(Log log, long snapshotFreshnessNanos, LongSupplier ticker) {
        this(log, Caffeine.newBuilder().expireAfterAccess(60, TimeUnit.MINUTES).build(),
            snapshotFreshnessNanos, ticker);
    }

    /** Loads and caches one configuration snapshot for the URL mapping target. */
    private ApexBotPolicySnapshot snapshot(Connection conn,
            URLMappingTargetIdentifier targetIdentifier) {
        try {
            // The entry itself is cheap to create. Loading runs outside the cache's compute step,
            // using the caller's connection.
            return cache.get(targetIdentifier, key -> new CachedSnapshot())
                .snapshot(conn, this::load, snapshotFreshnessNanos, ticker);
        } catch (RuntimeException e) {
            // Exceptions from the loader or the cache are logged and treated as deny.
            log.warning("Unable to read APEX bot policy: " + e.getMessage());
            return null;
        }
    }

    /** Loads all policy rows and maps them into request-shape specific sets. */
    private ApexBotPolicySnapshot load(Connection conn) {
        final Map<Long, Boolean> byApplicationId = new HashMap<>();
        final Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias = new HashMap<>();
        final Set<String> aliases = new HashSet<>();
        var supported = false;
        try (final PreparedStatement stmt = conn.prepareStatement(APEX_APP_CONFIG_QUERY);
            final ResultSet rs = stmt.executeQuery()) {
            // A single positive row is enough to allow a request; unscoped rows only set
            // whether the policy is enforced.
            while (rs.next()) {
                final var allowBotsValue = rs.getString("allow_bots");
                final var allowBots = allowsBots(allowBotsValue);
                // getLong returns 0 for SQL NULL, so wasNull must be called right after it, before
                // any other column is read.
                final var applicationId = rs.getLong("application_id");
                final var hasApplicationId = !rs.wasNull();
                final var workspacePathPrefix = rs.getString("workspace_path_prefix");
                final var applicationAlias = rs.getString("application_alias");
                if (!hasApplicationId && workspacePathPrefix == null && applicationAlias == null) {
                    // OR-ing means one positive unscoped row is enough, whatever the row order.
                    supported |= allowBots;
                } else if (allowBots) {
                    // Only positive scoped rows are recorded.
                    if (hasApplicationId) {
                        byApplicationId.put(applicationId, true);
                    }
                    if (applicationAlias != null) {
                        // Aliases are uppercased to match the normalized aliases of requests. Rows
                        // that also name a workspace add their alias here too, so an alias-only
                        // request matches them.
                        aliases.add(applicationAlias.toUpperCase(Locale.ROOT));
                    }
                    if (workspacePathPrefix != null && applicationAlias != null) {
                        byWorkspaceAndAlias.put(ApexApplicationRequest.byWorkspaceAndAlias(
                            workspacePathPrefix, applicationAlias), true);
                    }
                }
            }
        } catch (SQLException e) {
            log.warning("Unable to read ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG: " + e.getMessage());
            // Returning null keeps the previous snapshot in place but stale, so the next call
            // tries to load again.
            return null;
        }
        return new ApexBotPolicySnapshot(supported, byApplicationId, byWorkspaceAndAlias, aliases);
    }

    /** Returns whether the agent is one of the bot names this policy gates. */
    private static boolean isBlockedBot(String userAgent) {
        return userAgent != null &&
            (userAgent.contains("GPTBot") || userAgent.contains("ClaudeBot"));
    }

    /** Returns whether one policy row grants APEX bot access. */
    private static boolean allowsBots(String value) {
        if (value == null) { return false; }
        // For example, " yes " allows bots. Any other value, such as "N", does not.
        final var normalized = value.trim().toUpperCase(Locale.ROOT);
        return "Y".equals(normalized) || "YES".equals(normalized) || "TRUE".equals(normalized) ||
            "1".equals(normalized);
    }

    /** Time-bounded policy cache entry for one URL mapping target. */
    private static final class CachedSnapshot {
        private volatile ApexBotPolicySnapshot snapshot;
        private volatile long loadedAtNanos;

        ApexBotPolicySnapshot snapshot(Connection conn, SnapshotLoader loader,
                long freshnessNanos, LongSupplier ticker) {
            final var now = ticker.getAsLong();
            final var current = snapshot;
            // Comparing a difference of nanoTime values stays correct across overflow.
            if (current != null && now - loadedAtNanos < freshnessNanos) { return current; }
            // Only one thread refreshes at a time; concurrent callers get no snapshot.
            if (!refreshing.compareAndSet(false, true)) { return null; }
            try {
                final var refreshed = loader.load(conn);
                if (refreshed == null) { return null; }
                snapshot = refreshed;
                // The time is taken after loading, so a slow query does not shorten the freshness
                // window.
                loadedAtNanos = ticker.getAsLong();
                return refreshed;
            } finally {
                // The flag is cleared even when the loader throws, so a later caller can retry.
                refreshing.set(false);
            }
        }

        private final AtomicBoolean refreshing = new AtomicBoolean();
    }

    /** Loads one bot policy snapshot. */
    @FunctionalInterface private interface SnapshotLoader {
        ApexBotPolicySnapshot load(Connection conn);
    }
}
