package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.plugin.api.logging.Log;

public final class RuleNormalizer {

  private RuleNormalizer() {}

  public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx) {
    Map<String, FieldDomain> byField = new HashMap<>();
    // The map key is not read; the field name comes from the constraint's fieldPath.
    for (Map.Entry<String, RuleParser.FieldConstraint> e : r.resourceConstraints().entrySet()) {
      String field = e.getValue().fieldPath();
      String normField = field;
      if (field != null) {
        // resource.data maps to data, and resource.data.x.y maps to x.y. Any other path, including
        // a null one, is used unchanged as the key.
        if (field.equals("resource.data")) {
          normField = "data";
        } else if (field.startsWith("resource.data.")) {
          normField = field.substring("resource.data.".length());
        }
      }
      for (RuleParser.FieldConstraint fc : e.getValue().terms()) {
        java.util.List<JsonNode> vals = fc.values();
        java.util.List<JsonNode> substituted = new java.util.ArrayList<>();
        for (JsonNode v : vals) {
          if (v != null && v.isTextual()) {
            String t = v.asText();
            // A text value naming request.auth or request.query is replaced by what
            // JsonUtil.substituteAuth finds in the context, and it is dropped if nothing is found.
            // So an EQ_LITERAL term with an unresolved reference ends with an empty equality set,
            // and the rule becomes unsatisfiable.
            if (t.startsWith("request.auth") || t.startsWith("request.query")) {
              JsonUtil.substituteAuth(v, ctx).ifPresent(substituted::add);
              continue;
            }
          }
          substituted.add(v);
        }
        FieldDomain incoming = toDomain(substituted, fc.kind());
        if (incoming != null) {
          // Terms fold in list order, each merging into the domain the earlier ones built.
          byField.put(normField, mergeDomains(byField.get(normField), incoming));
        }
      }
    }
    return new NormalizedRule(byField);
  }

  /**
   * Logs fine-level field=kind pairs after normalize(r, ctx); exclusion and conjunction domains
   * appear as other.
   */
  public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx, Log log) {
    NormalizedRule nr = normalize(r, ctx);
    if (log != null) {
      StringBuilder sb = new StringBuilder("RuleNormalizer: ");
      boolean first = true;
      for (var e : nr.byField().entrySet()) {
        if (!first) sb.append(", ");
        first = false;
        FieldDomain d = e.getValue();
        String kind = (d instanceof EqualityDomain)
            ? "eq" : (d instanceof RangeDomain)
                ? "range" : (d instanceof ArrayContainsDomain)
                    ? "array" : (d instanceof RegexDomain)
                        ? "regex" : "other";
        sb.append(e.getKey()).append('=').append(kind);
      }
      log.fine(sb.toString());
    }
    return nr;
  }

  /** Syntactic unsat: empty eq-set or contradictory bounds. */
  public static boolean isUnsat(NormalizedRule r) {
    // Only empty equality sets and crossed ranges count, and a null rule is treated as
    // satisfiable.
    if (r == null) return false;
    for (FieldDomain d : r.byField().values()) {
      if (d instanceof EqualityDomain ed && ed.allowed().isEmpty()) return true;
      if (d instanceof RangeDomain rd && rangeContradictory(rd)) return true;
    }
    return false;
  }

  private static boolean rangeContradictory(RangeDomain r) {
    if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
    RangeDomain.Bound lo = r.lower().get();
    RangeDomain.Bound hi = r.upper().get();
    // For example, lower 7 with upper 3 crosses, and > 5 with <= 5 leaves no value. A number bound
    // against a string bound is unordered and passes.
    int cmp = compare(lo.value(), hi.value());
    if (cmp == Integer.MIN_VALUE) return false; // not comparable
    if (cmp > 0) return true; // lower > upper
    if (cmp == 0 && (!lo.inclusive() || !hi.inclusive())) return true; // equal with non-inclusive
    return false;
  }

  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE; // not comparable
    // Orders numbers by decimal value, strings by character code and booleans with false first;
    // any other pair is unordered.
    if (a.isNumber() && b.isNumber()) return a.decimalValue().compareTo(b.decimalValue());
    if (a.isTextual() && b.isTextual()) return a.asText().compareTo(b.asText());
    if (a.isBoolean() && b.isBoolean()) return Boolean.compare(a.asBoolean(), b.asBoolean());
    return Integer.MIN_VALUE; // not comparable
  }

  private static FieldDomain toDomain(java.util.List<JsonNode> values, RuleParser.FieldConstraint.Kind kind) {
    switch (kind) {
      case IN: {
        // Every listed value is canonicalized; an empty list gives an empty set, which isUnsat
        // reports.
        return new EqualityDomain(canonicalizeEqualityValues(values));
      }
      case EQ_LITERAL: {
        Set<JsonNode> s = new HashSet<>();
        // Only the first value is used. With no values the set is empty, and the field becomes
        // unsatisfiable.
        if (!values.isEmpty()) s.add(JsonUtil.canonicalizeEqualityValue(values.get(0)));
        return new EqualityDomain(s);
      }
      case EQ_BOOL_TRUE: {
        Set<JsonNode> s = new HashSet<>();
        if (!values.isEmpty()) s.add(JsonUtil.canonicalizeEqualityValue(values.get(0)));
        return new EqualityDomain(s);
      }
      case NEQ_LITERAL: {
        // inequality is not normalized
        return null;
      }
      case ARRAY_HAS_ALL: {
        // Array values are kept as given, without canonicalization; the all and any cases fill
        // opposite sets.
        Set<JsonNode> all = new HashSet<>(values);
        return new ArrayContainsDomain(all, Set.of(), false);
      }
      case ARRAY_HAS_ANY: {
        Set<JsonNode> any = new HashSet<>(values);
        return new ArrayContainsDomain(Set.of(), any, false);
      }
      case GT: {
        // A missing value becomes a null bound, which compares as unordered, so inRange rejects
        // every value against it.
        JsonNode v = values.isEmpty() ? null : values.get(0);
        return new RangeDomain(Optional.of(new RangeDomain.Bound(v, false)), Optional.empty());
      }
      case GTE: {
        JsonNode v = values.isEmpty() ? null : values.get(0);
        return new RangeDomain(Optional.of(new RangeDomain.Bound(v, true)), Optional.empty());
      }
      case LT: {
        JsonNode v = values.isEmpty() ? null : values.get(0);
        return new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, false)));
      }
      case LTE: {
        JsonNode v = values.isEmpty() ? null : values.get(0);
        return new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, true)));
      }
      case CONJUNCTION: {
        // conjunctions are skipped in normalization
        return null;
      }
      default:
        return null;
    }
  }

  private static FieldDomain mergeDomains(FieldDomain a, FieldDomain b) {
    if (a == null) return b;
    // Two equality sets intersect, for example {a, b} and {b, c} give {b}.
    if (a instanceof EqualityDomain eq && b instanceof EqualityDomain eq2) {
        Set<JsonNode> inter = new HashSet<>(eq.allowed());
        inter.retainAll(eq2.allowed());
        return new EqualityDomain(inter);
    } else if (a instanceof RangeDomain ra && b instanceof RangeDomain rb) {
        // Ranges whose bounds cannot all be ordered against each other, such as > 5 with < "x",
        // collapse to an empty equality set, which makes the field unsatisfiable.
        if (!rangesUseCompatibleTypes(ra, rb)) return new EqualityDomain(Set.of());
        return new RangeDomain(maxLower(ra.lower(), rb.lower()), minUpper(ra.upper(), rb.upper()));
    } else if (a instanceof EqualityDomain eq && b instanceof RangeDomain rng) {
        return filterEqualityByRange(eq, rng);
    } else if (a instanceof RangeDomain rng && b instanceof EqualityDomain eq) {
        return filterEqualityByRange(eq, rng);
    }
    // any other combination is treated as unsatisfiable
    return new EqualityDomain(Set.of());
  }

  private static boolean rangesUseCompatibleTypes(RangeDomain a, RangeDomain b) {
    return boundsCompatible(a.lower(), b.lower())
        && boundsCompatible(a.lower(), b.upper())
        && boundsCompatible(a.upper(), b.lower())
        && boundsCompatible(a.upper(), b.upper());
  }

  /**
   * A missing bound never conflicts with another.
   */
  private static boolean boundsCompatible(Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty() || b.isEmpty()) return true;
    return compare(a.get().value(), b.get().value()) != Integer.MIN_VALUE;
  }

  private static EqualityDomain filterEqualityByRange(EqualityDomain eq, RangeDomain range) {
    Set<JsonNode> filtered = new HashSet<>();
    for (JsonNode value : eq.allowed()) {
      if (inRange(value, range)) {
        filtered.add(value);
      }
    }
    return new EqualityDomain(filtered);
  }

  private static Optional<RangeDomain.Bound> maxLower(Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    // mergeDomains reaches this only after checking that all bounds can be ordered, so two present
    // bounds are always comparable here.
    if (cmp == Integer.MIN_VALUE) return a;
    if (cmp > 0) return a;
    if (cmp < 0) return b;
    RangeDomain.Bound an = a.get();
    RangeDomain.Bound bn = b.get();
    // Equal bounds keep the value and stay inclusive only when both are, so >= 2 with > 2 gives >
    // 2.
    return Optional.of(new RangeDomain.Bound(an.value(), an.inclusive() && bn.inclusive()));
  }

  private static Optional<RangeDomain.Bound> minUpper(Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    if (cmp == Integer.MIN_VALUE) return a;
    if (cmp < 0) return a;
    if (cmp > 0) return b;
    RangeDomain.Bound an = a.get();
    RangeDomain.Bound bn = b.get();
    return Optional.of(new RangeDomain.Bound(an.value(), an.inclusive() && bn.inclusive()));
  }

  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      // An unordered value counts as outside the range and is filtered out.
      if (c == Integer.MIN_VALUE) return false;
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) return false;
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) return false;
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) return false;
    }
    return true;
  }

  /**
   * Turns the list into a set of canonical values, so entries that canonicalize alike collapse
   * into one.
   */
  private static Set<JsonNode> canonicalizeEqualityValues(java.util.List<JsonNode> values) {
    Set<JsonNode> result = new HashSet<>();
    for (JsonNode value : values) {
      result.add(JsonUtil.canonicalizeEqualityValue(value));
    }
    return result;
  }
}
