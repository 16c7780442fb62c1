/*
 * Maps each key to an ordered list of values: the Builder groups values per key in the order they
 * are added, and build freezes both the key map and each list.
 */
package oracle.dbtools.common.immutables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to its values, in the order they were added, that cannot change.
 */
public final class ImmutableMultiMap<K, V> {
    private final Map<K, List<V>> entries;

    private ImmutableMultiMap(Map<K, List<V>> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /**
     * The values of the key; empty when it has none.
     */
    public List<V> get(K key) {
        // A key that is absent gives an immutable empty list, never null.
        return entries.getOrDefault(key, List.of());
    }

    public Set<K> keySet() {
        return entries.keySet();
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    public static final class Builder<K, V> {
        private final Map<K, List<V>> entries = new LinkedHashMap<>();

        Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            // The list is made on a key's first value, so a key exists only once something was
            // added to it; duplicate values are kept.
            entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        public ImmutableMultiMap<K, V> build() {
            Map<K, List<V>> copy = new LinkedHashMap<>();
            // List.copyOf makes each list unmodifiable and throws NullPointerException for a null
            // value, at build time rather than when it was added.
            entries.forEach((key, values) -> copy.put(key, List.copyOf(values)));
            return new ImmutableMultiMap<>(copy);
        }
    }
}
