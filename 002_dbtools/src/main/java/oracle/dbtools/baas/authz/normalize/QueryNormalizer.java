/*
 * Reduces a query's conditions to one constraint domain per field name, so that several conditions
 * on the same field collapse into one. normalize walks the conditions in order and folds each into
 * the field's current domain through the merge helpers. These intersect equality sets, tighten
 * range bounds and subtract exclusions, or keep two unlike kinds side by side in a conjunction.
 * isUnsat re-runs normalize and checks every field's domain for a syntactic contradiction. Range
 * bounds and membership tests share one compare routine that orders only numbers, strings and
 * booleans against their own kind.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.plugin.api.logging.Log;

public final class QueryNormalizer {

  private QueryNormalizer() {}

  /**
   * Conditions are folded in list order. Each branch reads the field's current domain and stores
   * the merged result back under the same key, so the final domain can depend on the order of
   * conditions.
   */
  public static NormalizedQuery normalize(Query q) {
    Map<String, FieldDomain> byField = new HashMap<>();
    for (Condition c : q.conditions()) {
      String f = c.field();
      FieldDomain existing = byField.get(f);
      switch (c.op()) {
        case "==" -> {
          // A Java null value gives an empty allowed set, which isUnsat reports as unsatisfiable.
          FieldDomain merged = mergeWithEquality(existing, c.value());
          byField.put(f, merged);
        }
        case "in" -> {
          Set<JsonNode> set = new HashSet<>();
          // A null or non-array value adds nothing. For example, in with a scalar leaves an empty
          // allowed set, and the field becomes unsatisfiable.
          if (c.value() != null && c.value().isArray()) {
            c.value().forEach(set::add);
          }
          FieldDomain merged = mergeWithEquality(existing, set);
          byField.put(f, merged);
        }
        case "not in" -> {
          Set<JsonNode> excluded = new HashSet<>();
          // As with in, a non-array value contributes no exclusions, so an existing equality set
          // passes through unchanged.
          if (c.value() != null && c.value().isArray()) {
            c.value().forEach(excluded::add);
          }
          FieldDomain merged = mergeWithExclusion(existing, excluded);
          byField.put(f, merged);
        }
        case ">", ">=", "<", "<=" -> {
          // Each comparison yields a one-sided range, so x > 3 followed by x <= 10 merges into
          // lower 3 exclusive and upper 10 inclusive.
          RangeDomain delta = rangeFrom(c.op(), c.value());
          FieldDomain merged = mergeWithRange(existing, delta);
          byField.put(f, merged);
        }
        case "array-contains" -> {
          Set<JsonNode> req = new HashSet<>();
          if (c.value() != null) {
            req.add(c.value());
          }
          // Array conditions are not merged: each one replaces whatever domain the field already
          // had, even another array condition. A null value gives an empty first set.
          ArrayContainsDomain ac = new ArrayContainsDomain(req, Set.of(), true);
          byField.put(f, ac);
        }
        case "array-contains-all" -> {
          Set<JsonNode> req = new HashSet<>();
          if (c.value() != null && c.value().isArray()) {
            c.value().forEach(req::add);
          }
          ArrayContainsDomain ac = new ArrayContainsDomain(req, Set.of(), false);
          byField.put(f, ac);
        }
        case "array-contains-any" -> {
          Set<JsonNode> any = new HashSet<>();
          if (c.value() != null && c.value().isArray()) {
            c.value().forEach(any::add);
          }
          // Here the values fill the second set and the first stays empty, the reverse of
          // array-contains-all.
          ArrayContainsDomain ac = new ArrayContainsDomain(Set.of(), any, false);
          byField.put(f, ac);
        }
        case "!=" -> {
          // inequality is not normalized
        }
        default -> {
          // unknown operators are not normalized
        }
      }
    }
    return new NormalizedQuery(byField);
  }

  /**
   * Returns the same result as normalize(q). When a log is given, it also writes one fine-level
   * line of field=kind pairs, such as age=range, status=eq, in HashMap iteration order.
   */
  public static NormalizedQuery normalize(Query q, Log log) {
    NormalizedQuery nq = normalize(q);
    if (log != null) {
      StringBuilder sb = new StringBuilder("QueryNormalizer: ");
      boolean first = true;
      for (var e : nq.byField().entrySet()) {
        if (!first) sb.append(", ");
        first = false;
        FieldDomain d = e.getValue();
        String kind = (d instanceof EqualityDomain)
            ? "eq" : (d instanceof RangeDomain)
                ? "range" : (d instanceof ArrayContainsDomain)
                    ? "array" : (d instanceof RegexDomain)
                        ? "regex" : (d instanceof ExclusionDomain) ? "exclusion" : "other";
        sb.append(e.getKey()).append('=').append(kind);
      }
      log.fine(sb.toString());
    }
    return nq;
  }

  /** Syntactic unsatisfiability check for normalized queries. */
  public static boolean isUnsat(Query q) {
    // Normalizes the query afresh; one unsatisfiable field makes the whole query unsatisfiable.
    NormalizedQuery nq = normalize(q);
    for (FieldDomain d : nq.byField().values()) {
      if (isUnsatisfiable(d)) return true;
    }
    return false;
  }

  // ---- merge helpers ----

  private static boolean isUnsatisfiable(FieldDomain domain) {
    // Only equality, range and conjunction domains can be found unsatisfiable; exclusion, array
    // and regex domains always pass.
    if (domain instanceof EqualityDomain equality) {
      return equality.allowed().isEmpty();
    }
    if (domain instanceof RangeDomain range) {
      return rangeContradictory(range);
    }
    // A conjunction fails if any part fails alone, or if the intersection of its equality parts
    // minus the union of its exclusions is empty. For example, parts excluding {a} and then
    // allowing {a} leave {a} minus {a}, which is empty.
    if (domain instanceof ConjunctionDomain conjunction) {
      Set<JsonNode> allowed = null;
      Set<JsonNode> excluded = new HashSet<>();
      for (FieldDomain part : conjunction.domains()) {
        if (isUnsatisfiable(part)) return true;
        if (part instanceof EqualityDomain partEquality) {
          if (allowed == null) allowed = new HashSet<>(partEquality.allowed());
          else allowed.retainAll(partEquality.allowed());
        } else if (part instanceof ExclusionDomain exclusion) {
          excluded.addAll(exclusion.excluded());
        }
      }
      // With no equality part nothing limits the values, so exclusions alone never empty a
      // conjunction.
      if (allowed == null) return false;
      allowed.removeAll(excluded);
      return allowed.isEmpty();
    }
    return false;
  }

  private static FieldDomain mergeWithEquality(FieldDomain existing, JsonNode value) {
    Set<JsonNode> set = new HashSet<>();
    if (value != null) set.add(value);
    return mergeWithEquality(existing, set);
  }

  /**
   * Canonicalizing first lets the set operations below match values that JsonUtil maps to the same
   * form.
   */
  private static FieldDomain mergeWithEquality(FieldDomain existing, Set<JsonNode> allowed) {
    Set<JsonNode> normalizedAllowed = canonicalizeEqualityValues(allowed);
    if (existing == null) return new EqualityDomain(normalizedAllowed);
    // Two equality sets intersect: {1, 2} then {2, 3} leaves {2}.
    if (existing instanceof EqualityDomain ed) {
      Set<JsonNode> inter = new HashSet<>(ed.allowed());
      inter.retainAll(normalizedAllowed);
      return new EqualityDomain(inter);
    } else if (existing instanceof RangeDomain rd) {
      // Filter equality set by range
      Set<JsonNode> inter = new HashSet<>();
      for (JsonNode v : normalizedAllowed) {
        // A value that cannot be ordered against a bound, such as a string against a numeric
        // bound, is dropped.
        if (inRange(v, rd)) inter.add(v);
      }
      return new EqualityDomain(inter);
    } else if (existing instanceof ExclusionDomain exclusion) {
      // normalizedAllowed is a fresh set built by canonicalizeEqualityValues, so changing it in
      // place touches no caller data.
      normalizedAllowed.removeAll(exclusion.excluded());
      return new EqualityDomain(normalizedAllowed);
    } else if (existing instanceof ConjunctionDomain conjunction) {
      return appendToConjunction(conjunction, new EqualityDomain(normalizedAllowed));
    }
    // Array and regex domains are replaced by the new equality set rather than combined with it.
    return new EqualityDomain(normalizedAllowed);
  }

  private static FieldDomain mergeWithExclusion(FieldDomain existing, Set<JsonNode> excluded) {
    ExclusionDomain incoming = new ExclusionDomain(canonicalizeEqualityValues(excluded));
    if (existing == null) return incoming;
    if (existing instanceof ExclusionDomain exclusion) {
      Set<JsonNode> merged = new HashSet<>(exclusion.excluded());
      merged.addAll(incoming.excluded());
      return new ExclusionDomain(merged);
    }
    if (existing instanceof EqualityDomain equality) {
      Set<JsonNode> remaining = new HashSet<>(equality.allowed());
      remaining.removeAll(incoming.excluded());
      return new EqualityDomain(remaining);
    }
    if (existing instanceof ConjunctionDomain conjunction) {
      return appendToConjunction(conjunction, incoming);
    }
    // Range, array and regex domains cannot absorb an exclusion, so the two are kept side by side
    // in a two-part conjunction.
    return new ConjunctionDomain(java.util.List.of(existing, incoming));
  }

  /**
   * Builds a new conjunction instead of changing the old one, and flattens an incoming conjunction
   * into the part list rather than nesting it.
   */
  private static FieldDomain appendToConjunction(ConjunctionDomain existing, FieldDomain incoming) {
    java.util.ArrayList<FieldDomain> domains = new java.util.ArrayList<>(existing.domains());
    if (incoming instanceof ConjunctionDomain conjunction) {
      domains.addAll(conjunction.domains());
    } else {
      domains.add(incoming);
    }
    return new ConjunctionDomain(domains);
  }

  private static Set<JsonNode> canonicalizeEqualityValues(Set<JsonNode> values) {
    Set<JsonNode> normalized = new HashSet<>();
    for (JsonNode value : values) {
      normalized.add(JsonUtil.canonicalizeEqualityValue(value));
    }
    return normalized;
  }

  private static FieldDomain mergeWithRange(FieldDomain existing, RangeDomain delta) {
    if (existing == null) return delta;
    if (existing instanceof RangeDomain r) {
      Optional<RangeDomain.Bound> lower = maxLower(r.lower(), delta.lower());
      Optional<RangeDomain.Bound> upper = minUpper(r.upper(), delta.upper());
      return new RangeDomain(lower, upper);
    } else if (existing instanceof EqualityDomain ed) {
      // keep only values of eq that satisfy delta
      Set<JsonNode> filtered = new HashSet<>();
      for (JsonNode v : ed.allowed()) if (inRange(v, delta)) filtered.add(v);
      return new EqualityDomain(filtered);
    } else if (existing instanceof ConjunctionDomain conjunction) {
      return appendToConjunction(conjunction, delta);
    } else if (existing instanceof ExclusionDomain exclusion) {
      // A range following an exclusion becomes a conjunction of both, and isUnsatisfiable checks
      // the range part on its own.
      return new ConjunctionDomain(java.util.List.of(exclusion, delta));
    }
    // Array and regex domains ignore a range condition.
    return existing;
  }

  private static RangeDomain rangeFrom(String op, JsonNode v) {
    return switch (op) {
      case ">" -> new RangeDomain(Optional.of(new RangeDomain.Bound(v, false)), Optional.empty());
      case ">=" -> new RangeDomain(Optional.of(new RangeDomain.Bound(v, true)), Optional.empty());
      case "<" -> new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, false)));
      case "<=" -> new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, true)));
      default -> new RangeDomain(Optional.empty(), Optional.empty());
    };
  }

  private static Optional<RangeDomain.Bound> maxLower(Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    // When the two bounds cannot be ordered, the bound already held wins and the new one is
    // dropped.
    if (cmp == Integer.MIN_VALUE) return a; // not comparable
    if (cmp > 0) return a;
    if (cmp < 0) return b;
    // equal values: inclusive only if both inclusive
    return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  private static Optional<RangeDomain.Bound> minUpper(Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    if (cmp == Integer.MIN_VALUE) return a; // not comparable
    if (cmp < 0) return a;
    if (cmp > 0) return b;
    return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  private static boolean rangeContradictory(RangeDomain r) {
    if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
    int cmp = compare(r.lower().get().value(), r.upper().get().value());
    if (cmp == Integer.MIN_VALUE) return false; // not comparable
    if (cmp > 0) return true;
    // Equal bounds leave a single value only when both include it: >= 5 with <= 5 allows 5, while
    // > 5 with <= 5 allows nothing.
    if (cmp == 0 && (!r.lower().get().inclusive() || !r.upper().get().inclusive())) return true;
    return false;
  }

  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      // A value that cannot be ordered against a bound counts as out of range.
      if (c == Integer.MIN_VALUE) return false; // not comparable
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) return false;
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) return false; // not comparable
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) return false;
    }
    return true;
  }

  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE; // not comparable
    // Numbers compare by decimal value, so 1 and 1.0 are equal. Strings compare by character code,
    // so "10" sorts before "9". false sorts before true.
    if (a.isNumber() && b.isNumber()) return a.decimalValue().compareTo(b.decimalValue());
    if (a.isTextual() && b.isTextual()) return a.asText().compareTo(b.asText());
    if (a.isBoolean() && b.isBoolean()) return Boolean.compare(a.asBoolean(), b.asBoolean());
    // Integer.MIN_VALUE marks an unordered pair, such as mixed kinds, nulls, arrays or objects,
    // and callers check for it before reading the sign.
    return Integer.MIN_VALUE; // not comparable
  }
}
