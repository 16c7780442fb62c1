/*
 * Holds the immutable settings of one cache and turns them into either a Caffeine or a Guava
 * builder. Settings are gathered in the nested Builder, from code or from configuration keys under
 * a prefix, and build() freezes them. modify() copies them back into a new Builder, so a variant
 * can be made without touching the original. Optional values that were never set stay null and are
 * left out of the produced builder, so the library's own defaults apply to them.
 */
package oracle.dbtools.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * The settings of one cache: whether it is enabled, its sizes and its expiry. A disabled cache
 * keeps nothing.
 */
public final class CacheConfiguration {
    private final boolean enabled;
    /**
     * Boxed types let null mean unset, which the builder methods keep apart from an explicit zero.
     */
    private final Integer initialCapacity;
    private final Long maximumSize;
    private final TimeDuration expireAfterWrite;
    private final TimeDuration expireAfterAccess;
    private final TimeDuration refreshAfterWrite;

    private CacheConfiguration(Builder builder) {
        this.enabled = builder.enabled;
        this.initialCapacity = builder.initialCapacity;
        this.maximumSize = builder.maximumSize;
        this.expireAfterWrite = builder.expireAfterWrite;
        this.expireAfterAccess = builder.expireAfterAccess;
        this.refreshAfterWrite = builder.refreshAfterWrite;
    }

    /**
     * Copies every field, refreshAfterWrite included, so calling build() on the result gives the
     * same settings until a setter changes one.
     */
    public Builder modify() {
        Builder builder = new Builder();
        builder.enabled = enabled;
        builder.initialCapacity = initialCapacity;
        builder.maximumSize = maximumSize;
        builder.expireAfterWrite = expireAfterWrite;
        builder.expireAfterAccess = expireAfterAccess;
        builder.refreshAfterWrite = refreshAfterWrite;
        return builder;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Null when no maximum was set. A disabled cache still reports its stored value here, not
     * zero.
     */
    public Long maximumSize() {
        return maximumSize;
    }

    public TimeDuration expireAfterWrite() {
        return expireAfterWrite;
    }

    public TimeDuration expireAfterAccess() {
        return expireAfterAccess;
    }

    /**
     * A Caffeine builder with these settings.
     */
    public Caffeine<Object, Object> caffeineCacheBuilder() {
        // Each call returns a new builder, so a caller can add further options without affecting
        // other caches.
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        if (initialCapacity != null) {
            builder.initialCapacity(initialCapacity);
        }
        // Disabling wins over any maximum: a size bound of zero keeps no entries, whatever
        // maximumSize holds.
        if (!enabled) {
            builder.maximumSize(0);
        } else if (maximumSize != null) {
            // Both libraries reject a negative size or capacity with IllegalArgumentException at
            // the moment it is set.
            builder.maximumSize(maximumSize);
        }
        if (expireAfterWrite != null) {
            // Durations are passed in nanoseconds, the finest TimeUnit; for example, 7 seconds
            // becomes 7000000000 ns.
            builder.expireAfterWrite(expireAfterWrite.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        if (expireAfterAccess != null) {
            builder.expireAfterAccess(expireAfterAccess.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        // Once refresh is set, both libraries accept only the loading form of build, which takes a
        // loader. The plain build() fails with IllegalStateException.
        if (refreshAfterWrite != null) {
            builder.refreshAfterWrite(refreshAfterWrite.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        return builder;
    }

    /**
     * A Guava builder with these settings.
     */
    public CacheBuilder<Object, Object> cacheBuilder() {
        // Mirrors caffeineCacheBuilder step for step, so the same settings give the same bounds
        // and expiries in Guava.
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (initialCapacity != null) {
            builder.initialCapacity(initialCapacity);
        }
        if (!enabled) {
            builder.maximumSize(0);
        } else if (maximumSize != null) {
            builder.maximumSize(maximumSize);
        }
        if (expireAfterWrite != null) {
            builder.expireAfterWrite(expireAfterWrite.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        if (expireAfterAccess != null) {
            builder.expireAfterAccess(expireAfterAccess.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        if (refreshAfterWrite != null) {
            builder.refreshAfterWrite(refreshAfterWrite.convertTo(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
        return builder;
    }

    public static final class Builder {
        /**
         * The cache is enabled unless turned off, and every other setting starts unset.
         */
        private boolean enabled = true;
        private Integer initialCapacity;
        private Long maximumSize;
        private TimeDuration expireAfterWrite;
        private TimeDuration expireAfterAccess;
        private TimeDuration refreshAfterWrite;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder initialCapacity(int initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public Builder maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public Builder expireAfterWrite(TimeDuration duration) {
            this.expireAfterWrite = duration;
            return this;
        }

        public Builder expireAfterAccess(TimeDuration duration) {
            this.expireAfterAccess = duration;
            return this;
        }

        public Builder refreshAfterWrite(TimeDuration duration) {
            this.refreshAfterWrite = duration;
            return this;
        }

        /**
         * Applies the settings under the prefix: {@code <prefix>.enabled}, {@code .initialCapacity},
         * {@code .maximumSize}, {@code .expireAfterWrite}, {@code .expireAfterAccess} and
         * {@code .refreshAfterWrite}; an absent key keeps the value already given.
         */
        public Builder conf(SecureConfiguration conf, String prefix) {
            // Each key goes through the same setter that code would call, so whichever of conf or
            // a setter runs later overrides the earlier value.
            String enabled = conf.get(prefix + ".enabled");
            if (enabled != null) {
                enabled(PrimitiveTypes.valueOf(enabled, Boolean.class));
            }
            String initialCapacity = conf.get(prefix + ".initialCapacity");
            if (initialCapacity != null) {
                // Trimmed first, because parseInt refuses surrounding spaces: " 20 " gives 20,
                // while "20s" throws NumberFormatException.
                initialCapacity(Integer.parseInt(initialCapacity.trim()));
            }
            String maximumSize = conf.get(prefix + ".maximumSize");
            if (maximumSize != null) {
                maximumSize(Long.parseLong(maximumSize.trim()));
            }
            String expireAfterWrite = conf.get(prefix + ".expireAfterWrite");
            if (expireAfterWrite != null) {
                // Duration text is passed to TimeDuration.parse as read, without trimming.
                expireAfterWrite(TimeDuration.parse(expireAfterWrite));
            }
            String expireAfterAccess = conf.get(prefix + ".expireAfterAccess");
            if (expireAfterAccess != null) {
                expireAfterAccess(TimeDuration.parse(expireAfterAccess));
            }
            String refreshAfterWrite = conf.get(prefix + ".refreshAfterWrite");
            if (refreshAfterWrite != null) {
                refreshAfterWrite(TimeDuration.parse(refreshAfterWrite));
            }
            return this;
        }

        public CacheConfiguration build() {
            // The constructor copies each field, so later setter calls on this builder do not
            // reach configurations already built.
            return new CacheConfiguration(this);
        }
    }
}
