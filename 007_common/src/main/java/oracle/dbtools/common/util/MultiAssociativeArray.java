/*
 * Holds keys that can each map to several values, keeping both key order and value order. A
 * Builder gathers entries in a mutable map, and build copies them into unmodifiable lists, so an
 * instance that has been built stays the same when more is added to the builder.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable map from each key to one or more values, in the order they were added.
 */
public final class MultiAssociativeArray<K, V> {
    /**
     * Every list here has at least one element, because a key only enters the builder when a value
     * is added for it.
     */
    private final Map<K, List<V>> values;

    private MultiAssociativeArray(Map<K, List<V>> values) {
        this.values = values;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * The first value of the key, or null when it has none.
     */
    public V get(K key) {
        List<V> list = values.get(key);
        // The list is never empty, so get(0) always finds an element.
        return list == null ? null : list.get(0);
    }

    /**
     * Every value of the key, or null when it has none.
     */
    public List<V> values(K key) {
        return values.get(key);
    }

    public Set<K> keys() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder<K, V> {
        private final Map<K, List<V>> values = new LinkedHashMap<>();

        public Builder<K, V> add(K key, V value) {
            // Duplicates are kept: adding (a, 1) twice gives the values [1, 1] for a. Keys stay in
            // the order they were first added.
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder<K, V> add(MultiAssociativeArray<K, V> other) {
            for (K key : other.keys()) {
                // Values are copied key by key, so the other array's order carries over after any
                // keys already in this builder.
                for (V value : other.values(key)) {
                    add(key, value);
                }
            }
            return this;
        }

        public MultiAssociativeArray<K, V> build() {
            Map<K, List<V>> copy = new LinkedHashMap<>();
            // List.copyOf rejects null elements, so a null value makes build throw
            // NullPointerException.
            values.forEach((k, v) -> copy.put(k, List.copyOf(v)));
            return new MultiAssociativeArray<>(Collections.unmodifiableMap(copy));
        }
    }
}
