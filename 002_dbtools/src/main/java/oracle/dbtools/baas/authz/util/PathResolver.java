/*
 * Turns a rule's type token and field token, each a scalar or a list of path segments, into one
 * dot-joined path, dropping null and empty segments. Paths with no "request" segment are plain
 * concatenations; otherwise request-scoped selectors are moved behind a single "request" marker,
 * and a "_docId" field under a request type takes its own branch that keeps only the collection
 * name.
 */
package oracle.dbtools.baas.authz.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.baas.authz.parser.RuleToken;

/**
 * Utilities for building dotted paths from rule type and field tokens.
 */
public final class PathResolver {

	private PathResolver () {}

	public static String resolve (RuleToken type, RuleToken field) {
		// Special case: a "_docId" field combined with a request-scoped type path
		if (type instanceof RuleToken.Path typePath
				&& field instanceof RuleToken.Path fieldPath) {
			// Example: type [users, request] with field [_docId, auth.uid] gives
			// users._docId.request.auth.uid.
			List<String> typeSegments = typePath.segments();
			List<String> fieldSegments = fieldPath.segments();
			if (typeSegments != null && fieldSegments != null
					&& fieldSegments.contains("_docId")
					&& typeSegments.contains("request")) {
				// Last non-empty type segment before "request"
				String typeColl = null;
				// If "request" is the first non-empty type segment, typeColl stays null and the
				// general path below handles the input.
				for (String seg : typeSegments) {
					if (seg == null || seg.isEmpty()) continue;
					if ("request".equals(seg)) break;
					typeColl = seg;
				}
				if (typeColl != null && !typeColl.isEmpty()) {
					List<String> out = new ArrayList<>();
					out.add(typeColl);
					for (String seg : fieldSegments) {
						if (seg == null || seg.isEmpty()) continue;
						if (isRequestSelector(seg)) {
							out.add("request");
							// Dotted selectors are split, so "query.limit" becomes
							// request.query.limit.
							Collections.addAll(out, seg.split("\\."));
						} else {
							out.add(seg);
						}
					}
					return String.join(".", out);
				}
			}
		}
		List<String> typeSegs = new ArrayList<>();
		if (type instanceof RuleToken.Scalar typeScalar) {
			addIfNonEmpty(typeSegs, typeScalar.value());
		} else if (type instanceof RuleToken.Path typePathToken) {
			for (String typeSegment : typePathToken.segments()) {
				addIfNonEmpty(typeSegs, typeSegment);
			}
		}

		List<String> fieldSegs = new ArrayList<>();
		if (field instanceof RuleToken.Scalar fieldScalar) {
			addIfNonEmpty(fieldSegs, fieldScalar.value());
		} else if (field instanceof RuleToken.Path fieldPathToken) {
			for (String fieldSegment : fieldPathToken.segments()) {
				addIfNonEmpty(fieldSegs, fieldSegment);
			}
		}

		// Example: type "users" and field "name" give users.name.
		if (!typeSegs.contains("request") && !fieldSegs.contains("request")) {
			List<String> segs = new ArrayList<>();
			segs.addAll(typeSegs);
			segs.addAll(fieldSegs);
			return String.join(".", segs);
		}

		// Matches exact segments only; when it holds, type segments are left out of the prefix.
		boolean isMixedDocIdRequestTemplate =
				fieldSegs.contains("_docId")
						&& (fieldSegs.contains("auth.uid")
								|| fieldSegs.contains("auth")
								|| fieldSegs.contains("query"));

		// Type segments (without "request") form the prefix unless the template is mixed
		List<String> prefix = new ArrayList<>();
		if (!isMixedDocIdRequestTemplate) {
			for (String typeSegment : typeSegs) {
				if (!"request".equals(typeSegment)) {
					prefix.add(typeSegment);
				}
			}
		}

		// Field segments before the first request selector extend the prefix
		int startReqIdx = -1;
		// Example: type [docs, request] and field [owner, auth.uid] give prefix docs.owner, then
		// request.auth.uid; here the selector segment is kept unsplit.
		for (int i = 0; i < fieldSegs.size(); i++) {
			String fieldSegment = fieldSegs.get(i);
			if (fieldSegment.equals("request")
					|| fieldSegment.startsWith("auth")
					|| fieldSegment.startsWith("query")) {
				startReqIdx = i;
				break;
			}
			prefix.add(fieldSegment);
		}

		List<String> req = new ArrayList<>();
		if (startReqIdx >= 0) {
			req.add("request");
			for (int i = startReqIdx; i < fieldSegs.size(); i++) {
				req.add(fieldSegs.get(i));
			}
		} else if (typeSegs.contains("request")) {
			req.add("request");
		}

		List<String> combined = new ArrayList<>();
		combined.addAll(prefix);
		combined.addAll(req);
		return String.join(".", combined);
	}

	/**
	 * Requires the dot, unlike the prefix test in the general path.
	 */
	private static boolean isRequestSelector (String segment) {
		return segment.startsWith("auth.") || segment.startsWith("query.");
	}

	private static void addIfNonEmpty (List<String> segs, String v) {
		if (v != null && !v.isEmpty()) {
			segs.add(v);
		}
	}
}
