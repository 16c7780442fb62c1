/*
 * Entry point for the immutable collection builders: the static accessors return shared factory
 * objects holding no state, whose methods give a new Builder on every call, as the Builder
 * constructors are package-private.
 */
package oracle.dbtools.common.immutables;

/**
 * Builders of immutable collections.
 */
public final class Immutables {
    private static final Maps MAPS = new Maps();
    private static final Sets SETS = new Sets();
    private static final MultiMaps MULTI_MAPS = new MultiMaps();

    private Immutables() {
    }

    public static Maps maps() {
        return MAPS;
    }

    public static Sets sets() {
        return SETS;
    }

    public static MultiMaps multiMaps() {
        return MULTI_MAPS;
    }

    public static final class Maps {
        private Maps() {
        }

        public <K, V> ImmutableMap.Builder<K, V> builder() {
            return new ImmutableMap.Builder<>();
        }
    }

    public static final class Sets {
        private Sets() {
        }

        public <T> ImmutableSet.Builder<T> builder() {
            return new ImmutableSet.Builder<>();
        }
    }

    public static final class MultiMaps {
        private MultiMaps() {
        }

        public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
            return new ImmutableMultiMap.Builder<>();
        }

        /**
         * A new builder is made on every call, so each empty multimap is its own instance.
         */
        public <K, V> ImmutableMultiMap<K, V> empty() {
            return new ImmutableMultiMap.Builder<K, V>().build();
        }
    }
}
