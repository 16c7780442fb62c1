/*
 * Immutable insertion-ordered set: the Builder collects members, build copies them, and
 * AbstractSet derives contains and the other reads from iterator and size.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot change, in the order its members were added.
 */
public final class ImmutableSet<T> extends AbstractSet<T> {
    private final Set<T> members;

    private ImmutableSet(Set<T> members) {
        this.members = Collections.unmodifiableSet(members);
    }

    @Override
    public Iterator<T> iterator() {
        return members.iterator();
    }

    @Override
    public int size() {
        return members.size();
    }

    public static final class Builder<T> {
        private final Set<T> members = new LinkedHashSet<>();

        Builder() {
        }

        public Builder<T> add(T member) {
            // A member already present is ignored and keeps its first position.
            members.add(member);
            return this;
        }

        public ImmutableSet<T> build() {
            // Copying keeps the built set apart from members the builder gets later.
            return new ImmutableSet<>(new LinkedHashSet<>(members));
        }
    }
}
