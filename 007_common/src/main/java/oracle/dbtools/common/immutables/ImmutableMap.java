/*
 * Immutable insertion-ordered map built in two steps: the Builder collects entries, build copies
 * them into a new map wrapped as unmodifiable, and AbstractMap gives every read operation from
 * entrySet.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot change, in the order its entries were added.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> entries;

    private ImmutableMap(Map<K, V> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // AbstractMap's get and containsKey read this entry set, scanning it from the start.
        return entries.entrySet();
    }

    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * Adds an entry; a later value of a key replaces an earlier one.
         */
        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public ImmutableMap<K, V> build() {
            // The copy keeps maps already built unchanged when the builder gets more entries
            // later.
            return new ImmutableMap<>(new LinkedHashMap<>(entries));
        }
    }
}
