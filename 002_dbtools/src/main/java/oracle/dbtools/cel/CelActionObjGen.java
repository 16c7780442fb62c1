package oracle.dbtools.cel;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.authz.PersistedCelListRuleAdapter;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.parser.RuleToken;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Generates the legacy action objects of each path: for each action ("read" gives "read_baas")
 * the condition as a clause with :n placeholders and their type and field tokens, as the list
 * rule evaluation reads them. A condition that cannot be translated becomes the deny object.
 */
class CelActionObjGen {

    private static final String DENY = "{\"conditions\":\"1 != 1\",\"type\":[],\"field\":[]}";

    private final Utility util;

    CelActionObjGen(Utility util, Log logger) {
        this.util = util;
    }

    HashMap<String, HashMap<String, String>> genPath2ActionObj(Log logger) {
        HashMap<String, HashMap<String, String>> out = new HashMap<>();
        for (Map.Entry<String, HashMap<String, String>> e : util.path2Action2Condition.entrySet()) {
            String payload = payload(e.getKey());
            HashMap<String, String> actions = new HashMap<>();
            for (Map.Entry<String, String> a : e.getValue().entrySet()) {
                String obj;
                try {
                    RuleJson rule = PersistedCelListRuleAdapter.adapt(BAASServiceDocumentCelAuthorizer.serializeAst(a.getValue(), payload), payload);
                    obj = Json.createObjectBuilder().add("conditions", rule.conditions())
                            .add("type", tokens(rule.type())).add("field", tokens(rule.field())).build().toString();
                } catch (RuntimeException untranslatable) {
                    logger.fine("CEL condition kept as deny for action " + a.getKey());
                    obj = DENY;
                }
                actions.put(a.getKey() + "_baas", obj);
            }
            out.put(e.getKey(), actions);
        }
        return out;
    }

    private static JsonArrayBuilder tokens(List<RuleToken> tokens) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (RuleToken t : tokens) {
            if (t instanceof RuleToken.Scalar s) {
                array.add(s.value());
            } else if (t instanceof RuleToken.Path p) {
                array.add(Json.createArrayBuilder(p.segments()));
            }
        }
        return array;
    }

    /** The path's segments as the payload metadata: literals and {name} wildcards. */
    private static String payload(String path) {
        JsonArrayBuilder segments = Json.createArrayBuilder();
        for (String segment : path.split("/")) {
            if (segment.startsWith("{") && segment.endsWith("}")) {
                JsonObjectBuilder w = Json.createObjectBuilder().add("wildcard", segment.substring(1, segment.length() - 1).split("=", 2)[0]);
                segments.add(segment.endsWith("=**}") ? w.add("recursive", true) : w);
            } else if (!segment.isEmpty()) {
                segments.add(Json.createObjectBuilder().add("literal", segment));
            }
        }
        return Json.createObjectBuilder().add("segments", segments).build().toString();
    }
}
