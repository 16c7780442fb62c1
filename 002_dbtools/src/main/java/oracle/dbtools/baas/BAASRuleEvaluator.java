/*
 * Decides whether a query against project data is allowed, returning 1 for allow and -1 in every
 * other case. evaluate() parses the query and auth JSON and requires either a valid col_group or
 * an odd-length path. It loads the project's stored list rules through CelDAO and turns each
 * serialized AST into a rule with PersistedCelListRuleAdapter. It then rebuilds those rules as
 * Jackson JSON and runs AuthorizationEngineJson over them. The class also serves as that engine's
 * DataSource: get() and exists() answer document lookups by calling database functions on the same
 * connection that loaded the rules.
 */
package oracle.dbtools.baas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.baas.authz.AuthorizationEngineJson;
import oracle.dbtools.baas.authz.PersistedCelListRuleAdapter;
import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.parser.RuleToken;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASRuleEvaluator implements DataSource {

  private final Connection conn;
  private final Log log;
  private final ObjectMapper mapper;

  public BAASRuleEvaluator(final Connection conn, final Log log) {
    this.conn = conn;
    this.log = log;
    this.mapper = new ObjectMapper();
  }

  public int evaluate(final String projectId, final String queryJsonStr, final String authJsonStr) {
    final JsonNode queryJson;
    final JsonNode authJson;
    try {
      queryJson = mapper.readTree(queryJsonStr);
      // A null auth string is allowed and reaches the engine as a null node; malformed JSON in
      // either input denies.
      authJson = authJsonStr == null ? null : mapper.readTree(authJsonStr);
    } catch (JsonProcessingException e) {
      log.info("Input parsing error during rule evaluation");
      return -1;
    }

    // For example, col_group "posts" yields "posts". A value of "a/b" yields null while counting
    // as present, so it is rejected. An absent col_group yields null and is not counted.
    final String collectionGroup = collectionGroup(queryJson);
    if (hasCollectionGroupValue(queryJson) && collectionGroup == null) {
      return -1;
    }

    // For example, path ["users"] has odd length and passes, while ["users","u1"] is rejected
    // unless a valid col_group was given.
    if (!isCollectionPath(queryJson) && collectionGroup == null) {
      return -1;
    }

    final PersistedListEvaluationRules persistedRules = getPersistedListRules(projectId, queryJson);
    // A single passing rule allows; otherwise every branch below returns -1, as does having no
    // translatable rules at all.
    if (!persistedRules.rules().isEmpty()) {
      final int translatedDecision = evaluateTranslatedRules(queryJson, authJson, toRulesJson(persistedRules.rules()));
      if (translatedDecision == 1) {
        return 1;
      }
      if (persistedRules.sawUnsupportedTranslation()) {
        return -1;
      }
      return translatedDecision;
    }

    if (persistedRules.sawPersistedListAst()) {
      return -1;
    }

    return -1;
  }

  /**
   * Without a project id no rules are fetched, so this overload always returns -1.
   */
  public int evaluate(final String queryJsonStr, final String authJsonStr) {
    return evaluate(null, queryJsonStr, authJsonStr);
  }

  private int evaluateTranslatedRules(final JsonNode queryJson, final JsonNode authJson, final ArrayNode rulesJson) {
    // A new engine is built for each call and given this object as its data source, so rule
    // conditions can call get() and exists().
    final AuthorizationEngineJson engine = new AuthorizationEngineJson(this, log);
    final AuthorizationDecision decision = engine.authorize(queryJson, rulesJson, authJson);
    return switch (decision.status()) {
      case PASS -> 1;
      case FAIL -> -1;
      case UNSUPPORTED -> -1;
      default -> -1;
    };
  }

  /**
   * A rule whose translation throws IllegalArgumentException is dropped and flagged.
   * sawPersistedListAst is true whenever at least one stored row had a non-empty AST, even if none
   * of them translated.
   */
  private PersistedListEvaluationRules getPersistedListRules(final String projectId, final JsonNode queryJson) {
    final ArrayList<RuleJson> translated = new ArrayList<>();
    boolean sawUnsupportedTranslation = false;
    final List<PersistedListRule> persistedRows = fetchPersistedListRules(projectId, queryJson);
    for (PersistedListRule persistedRule : persistedRows) {
      try {
        translated.add(PersistedCelListRuleAdapter.adapt(persistedRule.serializedAst(), persistedRule.payload()));
      } catch (IllegalArgumentException adaptError) {
        sawUnsupportedTranslation = true;
      }
    }
    return new PersistedListEvaluationRules(translated, !persistedRows.isEmpty(), sawUnsupportedTranslation);
  }

  private List<PersistedListRule> fetchPersistedListRules(final String projectId, final JsonNode queryJson) {
    final ArrayList<PersistedListRule> persistedRules = new ArrayList<>();
    if (projectId == null) {
      return persistedRules;
    }

    try {
      final CelDAO dao = new CelDAO(this.log);
      final String collectionGroup = collectionGroup(queryJson);
      // Uses the collection-group lookup when col_group is valid, otherwise the lookup by request
      // path.
      final List<HashMap<String, Object>> daoResult = collectionGroup == null
        ? dao.execSecRuleGet(this.conn, projectId, requestPath(queryJson), 2)
        : dao.execSecRuleGetForCollectionGroup(this.conn, projectId, collectionGroup, 2);
      for (HashMap<String, Object> row : daoResult) {
        final byte[] serializedAst = (byte[]) row.get("result");
        // Rows without a serialized AST are skipped entirely and do not count as stored rules.
        if (serializedAst == null || serializedAst.length == 0) {
          continue;
        }
        persistedRules.add(
          new PersistedListRule(
            (String) row.get("path"),
            (String) row.get("payload"),
            serializedAst
          )
        );
      }
    } catch (SQLException ignored) {
      // rules that cannot be loaded are treated as absent
    }

    return persistedRules;
  }

  /**
   * Each rule becomes an object holding its conditions string and token arrays for its type and
   * field.
   */
  private ArrayNode toRulesJson(final List<RuleJson> rules) {
    final ArrayNode arrayNode = mapper.createArrayNode();
    for (RuleJson rule : rules) {
      final ObjectNode node = mapper.createObjectNode();
      node.put("conditions", rule.conditions());
      node.set("type", toTokenArray(rule.type()));
      node.set("field", toTokenArray(rule.field()));
      arrayNode.add(node);
    }
    return arrayNode;
  }

  /**
   * For example, [Scalar "read", Path ["request","auth"]] becomes ["read",["request","auth"]].
   * Token kinds other than Scalar and Path are left out.
   */
  private ArrayNode toTokenArray(final List<RuleToken> tokens) {
    final ArrayNode arrayNode = mapper.createArrayNode();
    for (RuleToken token : tokens) {
      if (token instanceof RuleToken.Scalar scalar) {
        arrayNode.add(scalar.value());
      } else if (token instanceof RuleToken.Path path) {
        final ArrayNode pathArray = mapper.createArrayNode();
        for (String segment : path.segments()) {
          pathArray.add(segment);
        }
        arrayNode.add(pathArray);
      }
    }
    return arrayNode;
  }

  @Override
  public JsonNode get(String path) {
    // For example, "users/u1" is sent as ["users","u1"]. A leading slash adds an empty first
    // segment, so "/users" becomes ["","users"], and trailing empty segments are dropped by split.
    final String[] path_arr = path.split("/");

    final ArrayNode arrayNode = mapper.createArrayNode();
    for (String p : path_arr) {
      arrayNode.add(p);
    }
    final String pathInput = arrayNode.toString();

    try (final CallableStatement cstmt = conn.prepareCall(GET_OBAAS)) {
      // Register the return value as a string
      cstmt.registerOutParameter(1, Types.VARCHAR);

      // Set the input path argument
      cstmt.setString(2, pathInput);

      // Execute the function
      cstmt.execute();

      // Retrieve the returned JSON value
      final String result = cstmt.getString(1);
      return result == null ? null : mapper.readTree(result);
    } catch (SQLException e) {
      log.fine("Error calling get() during rule evaluation");
    } catch (JsonProcessingException e) {
      log.fine("Invalid JSON from get() during rule evaluation");
    }
    // Both SQL errors and unparseable results return null, logged at fine level without details.
    return null;
  }

  @Override
  public boolean exists(String path) {
    // The path is converted to a JSON array the same way as in get().
    final String[] path_arr = path.split("/");

    final ArrayNode arrayNode = mapper.createArrayNode();
    for (String p : path_arr) {
      arrayNode.add(p);
    }
    final String pathInput = arrayNode.toString();

    try (final CallableStatement cstmt = conn.prepareCall(EXISTS_OBAAS)) {
      // Register the OUT parameter (1 for true, 0 for false)
      cstmt.registerOutParameter(1, Types.INTEGER);

      // Set the input path argument
      cstmt.setString(2, pathInput);

      // Execute the function
      cstmt.execute();

      // Check the return value
      return cstmt.getInt(1) == 1;
    } catch (SQLException e) {
      log.fine("Error calling exists() during rule evaluation");
    }
    // A database error reads as "does not exist".
    return false;
  }

  private record PersistedListRule(String path, String payload, byte[] serializedAst) {
  }

  private record PersistedListEvaluationRules(
    List<RuleJson> rules,
    boolean sawPersistedListAst,
    boolean sawUnsupportedTranslation
  ) {
  }

  /**
   * A missing or non-array path yields an empty array; each element is sent as its text form.
   */
  private static JsonArray requestPath(JsonNode node) {
    final JsonArrayBuilder builder = Json.createArrayBuilder();
    if (node.has("path") && node.get("path").isArray()) {
      for (JsonNode pathSegment : node.get("path")) {
        builder.add(pathSegment.asText());
      }
    }
    return builder.build();
  }

  /**
   * Accepts only non-blank text without a slash; numbers, blanks, JSON null and "a/b" all give
   * null.
   */
  private static String collectionGroup(final JsonNode node) {
    if (node == null || !node.isObject()) {
      return null;
    }

    final JsonNode collectionGroup = node.get("col_group");
    if (collectionGroup != null && collectionGroup.isTextual()
      && !collectionGroup.asText().isBlank()
      && collectionGroup.asText().indexOf('/') < 0) {
      return collectionGroup.asText();
    }

    return null;
  }

  /**
   * True for any non-null value that is not blank text, including numbers and text with slashes.
   * Together with collectionGroup, this separates an invalid col_group from an absent one.
   */
  private static boolean hasCollectionGroupValue(final JsonNode node) {
    if (node == null || !node.isObject()) {
      return false;
    }

    final JsonNode collectionGroup = node.get("col_group");
    return collectionGroup != null
      && !collectionGroup.isNull()
      && (!collectionGroup.isTextual() || !collectionGroup.asText().isBlank());
  }

  /**
   * An odd number of segments is what marks a collection path here; for example, ["a","b","c"] has
   * three and passes.
   */
  private static boolean isCollectionPath(final JsonNode queryJson) {
    if (queryJson == null || !queryJson.isObject()) {
      return false;
    }

    final JsonNode path = queryJson.get("path");
    return path != null
      && path.isArray()
      && path.size() > 0
      && path.size() % 2 == 1;
  }

  /**
   * JDBC escape syntax: placeholder 1 is the returned JSON text and placeholder 2 the path array.
   */
  private static final String GET_OBAAS = "{ ? = call BAASSYS.DBMS_BAAS.GET_OBAAS(?) }";
  private static final String EXISTS_OBAAS = "BEGIN ? := CASE WHEN BAASSYS.DBMS_BAAS.EXISTS_OBAAS(?) THEN 1 ELSE 0 END; END;";
}
