/*
 * Decides whether a normalized query's per-field constraints lie inside a normalized rule's,
 * through three checks: every field the rule constrains is also constrained by the query, value
 * types agree on shared equality fields, and each query field domain is contained in the rule's
 * domain for that field. Each check has an overload that takes a Log and writes a fine-level
 * reason at the first failing field. Containment dispatches on the pair of domain kinds, splits
 * rule conjunctions and merges query conjunctions first. All ordering goes through compare, where
 * Integer.MIN_VALUE marks incomparable values and always counts as a failed bound.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.normalize.ArrayContainsDomain;
import oracle.dbtools.baas.authz.normalize.ConjunctionDomain;
import oracle.dbtools.baas.authz.normalize.EqualityDomain;
import oracle.dbtools.baas.authz.normalize.ExclusionDomain;
import oracle.dbtools.baas.authz.normalize.FieldDomain;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.RangeDomain;
import oracle.dbtools.baas.authz.normalize.RegexDomain;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Subset logic for a single rule: a query is allowed if the rule's domain
 * contains the query's restriction for every field the rule constrains.
 */
public final class SubsetChecker {
    private SubsetChecker() {
    }

    /**
     * Only rule fields are checked, so extra fields in the query never fail this check.
     */
    public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom) {
        for (String f : ruleDom.byField().keySet()) {
            if (!queryDom.byField().containsKey(f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fields that only the query constrains are skipped; only fields both sides constrain are
     * compared.
     */
    public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom) {
        for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
            FieldDomain qd = e.getValue();
            FieldDomain rd = ruleDom.byField().get(e.getKey());
            if (rd == null) {
                continue;
            }
            if (!domainsTypesMatch(qd, rd)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A rule field missing from the query does not fail here, since the loop walks the query's
     * fields; requiredFieldsPresent covers that case.
     */
    public static boolean isSubset(NormalizedQuery q, NormalizedRule r) {
        for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
            String field = e.getKey();
            FieldDomain qd = e.getValue();
            FieldDomain rd = r.byField().get(field);
            if (rd == null) {
                // rule doesn't constrain this field — query is fine
                continue;
            }
            if (!domainSubset(qd, rd)) {
                return false;
            }
        }
        return true;
    }

    public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
        for (String f : ruleDom.byField().keySet()) {
            if (!queryDom.byField().containsKey(f)) {
                if (log != null) {
                    log.fine("subset check: missing_required_field_constraint field=" + f);
                }
                return false;
            }
        }
        return true;
    }

    public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
        for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
            FieldDomain qd = e.getValue();
            FieldDomain rd = ruleDom.byField().get(e.getKey());
            if (rd == null) {
                continue;
            }
            if (!domainsTypesMatch(qd, rd)) {
                if (log != null) {
                    log.fine("subset check: type_mismatch field=" + e.getKey());
                }
                return false;
            }
        }
        return true;
    }

    public static boolean isSubset(NormalizedQuery q, NormalizedRule r, Log log) {
        for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
            String field = e.getKey();
            FieldDomain qd = e.getValue();
            FieldDomain rd = r.byField().get(field);
            if (rd == null) {
                continue;
            }
            if (!domainSubset(qd, rd)) {
                if (log != null) {
                    log.fine("subset check: domain_not_subset field=" + field);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * A rule conjunction requires the query to fit every part. A query conjunction is merged
     * first, and if it stays a conjunction it is enough for one part to fit, because the whole is
     * at least as narrow as each of its parts.
     */
    private static boolean domainSubset(FieldDomain qd, FieldDomain rd) {
        // unwrap rd if it is a conjunction and reduce qd if it is a conjunction
        if (rd instanceof ConjunctionDomain rc) {
            return rc.domains().stream().allMatch(sub -> domainSubset(qd, sub));
        }
        if (qd instanceof ConjunctionDomain qc) {
            FieldDomain merged = reduceQueryConjunction(qc);
            if (!(merged instanceof ConjunctionDomain)) {
                return domainSubset(merged, rd);
            }
            return qc.domains().stream().anyMatch(sub -> domainSubset(sub, rd));
        }
        // An empty query equality set is never treated as a subset, even of a wide rule.
        if (qd instanceof EqualityDomain qe && qe.allowed().isEmpty()) {
            return false;
        }
        if (qd instanceof EqualityDomain qe && rd instanceof EqualityDomain re) {
            if (re.allowed().isEmpty()) {
                return false;
            }
            // For example, query {1,2} against rule {1,2,3} passes, while query {1,4} fails.
            return re.allowed().containsAll(qe.allowed());
        }
        if (qd instanceof EqualityDomain qe && rd instanceof ExclusionDomain re) {
            // Passes only when no value the query allows is one the rule excludes.
            return qe.allowed().stream().noneMatch(re.excluded()::contains);
        }
        if (qd instanceof ExclusionDomain qe && rd instanceof ExclusionDomain re) {
            // The query must exclude at least everything the rule excludes: rule not {a} with
            // query not {a,b} passes, while the reverse fails.
            return qe.excluded().containsAll(re.excluded());
        }
        // Every query value must be text and match the rule's anchored pattern in full; any
        // non-text value fails the whole check.
        if (qd instanceof EqualityDomain qe && rd instanceof RegexDomain rr) {
            return qe.allowed().stream()
                    .allMatch(value -> value.isTextual()
                            && rr.anchoredRe().matcher(value.asText()).matches());
        }
        if (qd instanceof EqualityDomain qe && rd instanceof RangeDomain rr) {
            for (JsonNode v : qe.allowed()) {
                if (!inRange(v, rr)) {
                    return false;
                }
            }
            return true;
        }
        if (qd instanceof RangeDomain qr && rd instanceof RangeDomain rr) {
            return rangeSubset(qr, rr);
        }
        // The query must require every element the rule requires. When the rule also lists
        // allowAny elements, the query must either require at least one of them or have a
        // non-empty allowAny set drawn wholly from the rule's; for example, rule allowAny {x,y}
        // with query requireAll {x} passes through the overlap case.
        if (qd instanceof ArrayContainsDomain qa && rd instanceof ArrayContainsDomain ra) {
            if (!qa.requireAll().containsAll(ra.requireAll())) {
                return false;
            }
            if (!ra.allowAny().isEmpty()) {
                boolean overlap = !qa.requireAll().isEmpty() && !Collections.disjoint(qa.requireAll(), ra.allowAny());
                boolean q_ok = !qa.allowAny().isEmpty() && qa.allowAny().stream().allMatch(ra.allowAny()::contains);
                if (!overlap && !q_ok) {
                    return false;
                }
            }
            return true;
        }
        // Every pair of kinds not handled above, including any regex case, counts as not a subset.
        if (qd instanceof RegexDomain || rd instanceof RegexDomain) {
            return false;
        }
        return false;
    }

    /**
     * Intersects the equality sets, intersects the ranges and unions the exclusions. With an
     * equality part present the result is one EqualityDomain filtered by the range and the
     * exclusions: {1,2,3} and {2,3,4} with not {3} give {2}. Otherwise the range, the exclusion
     * and the leftover parts are regrouped, and a single survivor is returned on its own.
     */
    private static FieldDomain reduceQueryConjunction(ConjunctionDomain c) {
        EqualityDomain eq = null;
        RangeDomain range = null;
        Set<JsonNode> excluded = new HashSet<>();
        List<FieldDomain> rest = new ArrayList<>();
        for (FieldDomain sub : c.domains()) {
            if (sub instanceof EqualityDomain e) {
                if (eq == null) {
                    eq = e;
                } else {
                    Set<JsonNode> inter = new HashSet<>(eq.allowed());
                    inter.retainAll(e.allowed());
                    eq = new EqualityDomain(inter);
                }
            } else if (sub instanceof RangeDomain r) {
                range = range == null ? r : intersectRanges(range, r);
            } else if (sub instanceof ExclusionDomain ex) {
                excluded.addAll(ex.excluded());
            } else {
                rest.add(sub);
            }
        }
        if (eq != null) {
            Set<JsonNode> allowed = new HashSet<>(eq.allowed());
            if (range != null) {
                Set<JsonNode> filtered = new HashSet<>();
                for (JsonNode v : allowed) {
                    if (inRange(v, range)) {
                        filtered.add(v);
                    }
                }
                allowed = filtered;
            }
            allowed.removeAll(excluded);
            return new EqualityDomain(allowed);
        }
        List<FieldDomain> merged = new ArrayList<>();
        if (range != null) {
            merged.add(range);
        }
        if (!excluded.isEmpty()) {
            merged.add(new ExclusionDomain(excluded));
        }
        merged.addAll(rest);
        if (merged.size() == 1) {
            return merged.get(0);
        }
        // An empty conjunction comes back unchanged.
        return merged.isEmpty() ? c : new ConjunctionDomain(merged);
    }

    private static RangeDomain intersectRanges(RangeDomain a, RangeDomain b) {
        return new RangeDomain(
                stricterLower(a.lower(), b.lower()),
                stricterUpper(a.upper(), b.upper()));
    }

    /**
     * Keeps the larger lower bound; on equal values it is inclusive only if both are, so [5 and (5
     * give (5. Incomparable values keep a.
     */
    private static Optional<RangeDomain.Bound> stricterLower(Optional<RangeDomain.Bound> a,
            Optional<RangeDomain.Bound> b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        int c = compare(a.get().value(), b.get().value());
        if (c == Integer.MIN_VALUE || c > 0) {
            return a;
        }
        if (c < 0) {
            return b;
        }
        return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
    }

    /**
     * Mirror of stricterLower: keeps the smaller upper bound, and on a tie it is inclusive only if
     * both are.
     */
    private static Optional<RangeDomain.Bound> stricterUpper(Optional<RangeDomain.Bound> a,
            Optional<RangeDomain.Bound> b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        int c = compare(a.get().value(), b.get().value());
        if (c == Integer.MIN_VALUE || c < 0) {
            return a;
        }
        if (c > 0) {
            return b;
        }
        return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
    }

    /**
     * Only equality pairs can mismatch, and only the node type of the first element each set's
     * iterator yields is compared; query {"5"} against rule {5} gives STRING against NUMBER and
     * fails. Empty sets and all other kind pairs pass.
     */
    private static boolean domainsTypesMatch(FieldDomain qd, FieldDomain rd) {
        if (rd instanceof ConjunctionDomain rc) {
            return rc.domains().stream().allMatch(sub -> domainsTypesMatch(qd, sub));
        }
        if (qd instanceof EqualityDomain qe && rd instanceof EqualityDomain re) {
            if (qe.allowed().isEmpty() || re.allowed().isEmpty()) {
                return true;
            }
            JsonNode qv = qe.allowed().iterator().next();
            JsonNode rv = re.allowed().iterator().next();
            return qv.getNodeType() == rv.getNodeType();
        }
        return true;
    }

    private static boolean rangeSubset(RangeDomain qr, RangeDomain rr) {
        if (!boundWithin(qr.lower(), rr.lower(), true)) {
            return false;
        }
        if (!boundWithin(qr.upper(), rr.upper(), false)) {
            return false;
        }
        return true;
    }

    /**
     * An unbounded rule side always passes, and incomparable values fail.
     */
    private static boolean boundWithin(Optional<RangeDomain.Bound> qb, Optional<RangeDomain.Bound> rb, boolean lower) {
        if (rb.isEmpty()) {
            return true;
        }
        if (qb.isEmpty()) {
            return false; // query unbounded, but rule bounded
        }
        int cmp = compare(qb.get().value(), rb.get().value());
        if (cmp == Integer.MIN_VALUE) {
            return false;
        }
        if (lower) {
            // query.lower must be >= rule.lower, with inclusivity
            if (cmp > 0) {
                return true;
            }
            if (cmp == 0) {
                // On equal values an exclusive query bound always fits, and an inclusive one fits
                // only an inclusive rule bound: query (5 within rule [5 passes, while query [5
                // within rule (5 fails.
                return !qb.get().inclusive() || rb.get().inclusive();
            }
            return false;
        } else {
            // query.upper must be <= rule.upper, with inclusivity
            if (cmp < 0) {
                return true;
            }
            if (cmp == 0) {
                return !qb.get().inclusive() || rb.get().inclusive();
            }
            return false;
        }
    }

    /**
     * A value equal to an exclusive bound, or not comparable with a bound, lies outside the range.
     */
    private static boolean inRange(JsonNode v, RangeDomain r) {
        if (r.lower().isPresent()) {
            int c = compare(v, r.lower().get().value());
            if (c == Integer.MIN_VALUE || c < 0 || (c == 0 && !r.lower().get().inclusive())) {
                return false;
            }
        }
        if (r.upper().isPresent()) {
            int c = compare(v, r.upper().get().value());
            if (c == Integer.MIN_VALUE || c > 0 || (c == 0 && !r.upper().get().inclusive())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare two JSON tokens of the same kind (number, text or boolean) for
     * ordering; returns {@code Integer.MIN_VALUE} when they cannot be compared.
     */
    private static int compare(JsonNode a, JsonNode b) {
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        // Numbers compare by value regardless of scale, so 2.0 and 2 are equal; text compares by
        // UTF-16 code units, and false sorts before true.
        if (a.isNumber() && b.isNumber()) {
            java.math.BigDecimal da = a.decimalValue();
            java.math.BigDecimal db = b.decimalValue();
            return da.compareTo(db);
        }
        if (a.isTextual() && b.isTextual()) {
            return a.asText().compareTo(b.asText());
        }
        if (a.isBoolean() && b.isBoolean()) {
            return Boolean.compare(a.asBoolean(), b.asBoolean());
        }
        return Integer.MIN_VALUE;
    }
}
