/*
 * Holds the values a field must not take. The constructor keeps a read-only copy of the given set,
 * and a null set throws NullPointerException.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ExclusionDomain implements FieldDomain {
    private final Set<JsonNode> excluded;

    public ExclusionDomain(Set<JsonNode> excluded) {
        this.excluded = Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(excluded)));
    }

    public Set<JsonNode> excluded() { return excluded; }
}
