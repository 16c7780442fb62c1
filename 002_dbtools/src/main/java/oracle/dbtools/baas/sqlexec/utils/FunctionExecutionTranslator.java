/*
 * Turns a JSON RPC request that names a database function into a QueryPlan, which holds a SELECT
 * that calls the function, the bind values for that SELECT and the result columns. translate first
 * checks the request keys, then reads an optional overload name and the args with upper-cased
 * keys, and asks the metadata provider for every signature under the target. It keeps exactly one
 * signature that accepts those args and builds the plan from it. bindings fills the shared values
 * map and functionCall writes the call from the same bind names. The outer SELECT depends on
 * whether the function returns a collection, an object or a scalar.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.inject.Inject;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class FunctionExecutionTranslator {

    /**
     * Supplies the candidate signatures. The injected constructor builds a dictionary-backed
     * provider over the connection, and the package-private constructor accepts any provider.
     */
    private final FunctionMetadataProvider metadataProvider;
    private final Log log;

    @Inject
    public FunctionExecutionTranslator(Connection conn, Log log) {
        this(new DictionaryFunctionMetadataProvider(conn), log);
    }

    FunctionExecutionTranslator(FunctionMetadataProvider metadataProvider, Log log) {
        this.metadataProvider = metadataProvider;
        this.log = log;
    }

    /**
     * Error codes follow the order of the steps: an unknown request key gives 400 before anything
     * else is read, a target with no functions at all gives 404, and a bad overload, bad args or a
     * failed or ambiguous match gives 400.
     */
    public QueryPlan translate(String target, JsonObject request)
        throws SQLException, QueryRequestException {

        validateRequestKeys(request);
        String overload = optionalString(request, OVERLOAD);
        Map<String, JsonValue> args = args(request);
        List<RpcFunctionMetadata> candidates = metadataProvider.functions(target);
        if (candidates.isEmpty()) {
            throw new QueryRequestException(404, "RPC function not found: " + target);
        }
        RpcFunctionMetadata function = selectFunction(target, candidates, overload, args);
        return plan(function, args);
    }

    private static void validateRequestKeys(JsonObject request) throws QueryRequestException {
        for (String key : request.keySet()) {
            if (!REQUEST_KEYS.contains(key)) {
                throw new QueryRequestException(400, "Invalid RPC property: " + key);
            }
        }
    }

    /**
     * A missing key or a JSON null gives null, which later means no overload filter. A non-string
     * value or a blank string gives 400, so "overload": "" is rejected, while "overload": null is
     * accepted.
     */
    private static String optionalString(JsonObject request, String name) throws QueryRequestException {
        if (!request.containsKey(name) || request.isNull(name)) {
            return null;
        }
        if (request.get(name).getValueType() != JsonValue.ValueType.STRING) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        String value = request.getString(name);
        if (value == null || value.isBlank()) {
            throw new QueryRequestException(400, "Invalid " + name);
        }
        return value;
    }

    /**
     * Missing or null args give an empty immutable map. Keys are upper-cased with the root locale
     * so they line up with the normalized argument names, and the LinkedHashMap keeps request
     * order, although binding order later follows the function's declared argument order.
     */
    private static Map<String, JsonValue> args(JsonObject request) throws QueryRequestException {
        if (!request.containsKey(ARGS) || request.isNull(ARGS)) {
            return Map.of();
        }
        if (request.get(ARGS).getValueType() != JsonValue.ValueType.OBJECT) {
            throw new QueryRequestException(400, "Missing or invalid args");
        }
        Map<String, JsonValue> args = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> entry : request.getJsonObject(ARGS).entrySet()) {
            String normalized = Identifier.normalize(entry.getKey());
            // put returns the previous mapping, so two keys that differ only in case collide. For
            // {"id":1,"Id":2} both become "ID" and the request gets 400. A previous value of JSON
            // null is still a non-null JsonValue, so it is caught as well.
            if (args.put(normalized, entry.getValue()) != null) {
                throw new QueryRequestException(400, "Duplicate RPC argument: " + entry.getKey());
            }
        }
        return args;
    }

    /**
     * A candidate survives only if its overload equals the requested one (when one was given) and
     * its signature accepts the args. Exactly one must remain: if two overloads both accept
     * {"A":1} and no overload is named, the result is "Ambiguous".
     */
    private static RpcFunctionMetadata selectFunction(String target, List<RpcFunctionMetadata> candidates,
                                                      String overload, Map<String, JsonValue> args)
        throws QueryRequestException {

        List<RpcFunctionMetadata> matching = new ArrayList<>();
        for (RpcFunctionMetadata candidate : candidates) {
            if ((overload != null && !overload.equals(candidate.overload())) || !matches(candidate, args)) {
                continue;
            }
            matching.add(candidate);
        }
        if (matching.isEmpty()) {
            throw new QueryRequestException(400, "No matching RPC overload: " + target);
        }
        if (matching.size() > 1) {
            throw new QueryRequestException(400, "Ambiguous RPC overload: " + target);
        }
        return matching.get(0);
    }

    /**
     * Rejects the whole candidate if any declared argument is not an input, has no name or is not
     * scalar, whatever the request supplied. It also rejects a missing non-defaulted argument and
     * any supplied name the function lacks. Example: for f(A, B defaulted), {A} matches, {B} fails
     * because A is missing, and {A, C} fails because of C.
     */
    private static boolean matches(RpcFunctionMetadata function, Map<String, JsonValue> args) {
        List<String> accepted = new ArrayList<>();
        for (RpcArgumentMetadata argument : function.arguments()) {
            if (!argument.input() || argument.name() == null || argument.name().isBlank()
                || !argument.type().scalar()) {
                return false;
            }
            accepted.add(argument.normalizedName());
            if (!argument.defaulted() && !args.containsKey(argument.normalizedName())) {
                return false;
            }
        }
        for (String arg : args.keySet()) {
            if (!accepted.contains(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * values starts empty and is filled by bindings. It becomes the plan's bind map, so bind names
     * in the SQL and keys in the map come from one source.
     */
    private static QueryPlan plan(RpcFunctionMetadata function, Map<String, JsonValue> args)
        throws QueryRequestException {

        Map<String, Object> values = new LinkedHashMap<>();
        List<ArgumentBind> bindings = bindings(function, args, values);
        String call = functionCall(function, bindings);
        RpcTypeDescriptor returnType = function.returnType();
        List<ColumnMetadata> outputColumns = new ArrayList<>();
        String sql;
        // A collection of objects is expanded by TABLE() into one column per attribute. A
        // collection of scalars yields one column, COLUMN_VALUE, aliased as "VALUE".
        if (returnType.collection()) {
            RpcTypeDescriptor elementType = returnType.elementType();
            if (elementType.object()) {
                for (RpcAttributeMetadata attribute : elementType.attributes()) {
                    outputColumns.add(new ColumnMetadata(attribute.name(), attribute.type().dataType()));
                }
                sql = "SELECT * FROM TABLE(" + call + ")";
            } else {
                outputColumns.add(new ColumnMetadata(VALUE, elementType.dataType()));
                sql = "SELECT COLUMN_VALUE AS " + Identifier.quote(VALUE) + " FROM TABLE(" + call + ")";
            }
        } else if (returnType.object()) {
            StringBuilder sqlBuilder = new StringBuilder("SELECT ");
            List<RpcAttributeMetadata> attributes = returnType.attributes();
            for (int index = 0; index < attributes.size(); index++) {
                if (index > 0) {
                    sqlBuilder.append(", ");
                }
                RpcAttributeMetadata attribute = attributes.get(index);
                outputColumns.add(new ColumnMetadata(attribute.name(), attribute.type().dataType()));
                sqlBuilder.append(RESULT_ALIAS).append('.').append(RESULT_VALUE).append('.')
                    .append(attribute.quotedName()).append(" AS ").append(attribute.quotedName());
            }
            sqlBuilder.append(" FROM (SELECT ").append(call).append(" AS ").append(RESULT_VALUE)
                .append(" FROM DUAL) ").append(RESULT_ALIAS);
            sql = sqlBuilder.toString();
        } else {
            // A scalar result gives one row from DUAL with a single quoted "VALUE" column.
            outputColumns.add(new ColumnMetadata(VALUE, returnType.dataType()));
            sql = "SELECT " + call + " AS " + Identifier.quote(VALUE) + " FROM DUAL";
        }
        return new QueryPlan(sql, values, outputColumns);
    }

    /**
     * Walks the declared arguments in order and skips those not supplied, which leaves the
     * database default in place for those parameters. Each bind name is the prefix plus the
     * current map size, so numbering stays dense: for f(A, B, C) with args {A, C}, A gets
     * BAAS_RPC0 and C gets BAAS_RPC1.
     */
    private static List<ArgumentBind> bindings(RpcFunctionMetadata function, Map<String, JsonValue> args,
                                               Map<String, Object> values) throws QueryRequestException {
        List<ArgumentBind> bindings = new ArrayList<>();
        for (RpcArgumentMetadata argument : function.arguments()) {
            if (!args.containsKey(argument.normalizedName())) {
                continue;
            }
            String bindName = RPC_BIND_PREFIX + values.size();
            values.put(bindName, scalarValue(argument.type(), args.get(argument.normalizedName())));
            bindings.add(new ArgumentBind(argument, bindName));
        }
        return bindings;
    }

    /**
     * Maps a JSON value to a JDBC bind value by declared type. A missing value or JSON null binds
     * SQL null for every type. Arrays and objects fail with 400 unless the type is json or vector.
     */
    private static Object scalarValue(RpcTypeDescriptor type, JsonValue value) throws QueryRequestException {
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (type.json() || type.vector()) {
            // JSON and vector arguments are bound as serialized JSON text, for example [1,2]
            // becomes "[1,2]". functionCall wraps these binds in JSON() or TO_VECTOR() so the
            // database converts them.
            return value.toString();
        }
        if (type.numericType()) {
            if (value.getValueType() == JsonValue.ValueType.NUMBER) {
                return ((JsonNumber) value).bigDecimalValue();
            }
            if (value.getValueType() == JsonValue.ValueType.STRING) {
                // A numeric argument sent as a string is passed through as text without parsing
                // here, so conversion happens in the database.
                return ((JsonString) value).getString();
            }
            throw invalidArgument("Invalid RPC numeric argument");
        }
        if (type.booleanType()) {
            return booleanValue(value);
        }
        if (type.binaryType()) {
            if (value.getValueType() != JsonValue.ValueType.STRING) {
                throw invalidArgument("Invalid RPC binary argument");
            }
            return binaryValue(((JsonString) value).getString());
        }
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            return ((JsonString) value).getString();
        }
        if (value.getValueType() == JsonValue.ValueType.NUMBER) {
            return ((JsonNumber) value).bigDecimalValue();
        }
        if (value.getValueType() == JsonValue.ValueType.TRUE) {
            return Boolean.TRUE;
        }
        if (value.getValueType() == JsonValue.ValueType.FALSE) {
            return Boolean.FALSE;
        }
        throw invalidArgument("Invalid RPC scalar argument");
    }

    /**
     * Accepts the JSON literals true and false, and strings equal to "true" or "false" in any
     * case, so "TRUE" works. Values such as 1 or "1" fail with 400.
     */
    private static Boolean booleanValue(JsonValue value) throws QueryRequestException {
        if (value.getValueType() == JsonValue.ValueType.TRUE) {
            return Boolean.TRUE;
        }
        if (value.getValueType() == JsonValue.ValueType.FALSE) {
            return Boolean.FALSE;
        }
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            String text = ((JsonString) value).getString();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
        }
        throw invalidArgument("Invalid RPC boolean argument");
    }

    /**
     * Uses the basic Base64 alphabet, so "AQID" becomes the bytes 1, 2, 3. The decoder's
     * IllegalArgumentException on malformed text is turned into 400.
     */
    private static byte[] binaryValue(String value) throws QueryRequestException {
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw invalidArgument("Invalid RPC binary argument");
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalidArgument(...)
     * and the compiler still sees that the branch ends.
     */
    private static QueryRequestException invalidArgument(String message) {
        return new QueryRequestException(400, message);
    }

    /**
     * Uses named notation, so skipped defaulted arguments do not shift positions. Example: "F"("A"
     * => :BAAS_RPC0, "B" => JSON(:BAAS_RPC1)).
     */
    private static String functionCall(RpcFunctionMetadata function, List<ArgumentBind> bindings) {
        StringBuilder call = new StringBuilder(function.quotedName()).append('(');
        for (int index = 0; index < bindings.size(); index++) {
            if (index > 0) {
                call.append(", ");
            }
            ArgumentBind binding = bindings.get(index);
            call.append(binding.argument().quotedName()).append(" => ");
            if (binding.argument().type().json()) {
                call.append("JSON(:").append(binding.bindName()).append(')');
            } else if (binding.argument().type().vector()) {
                call.append("TO_VECTOR(:").append(binding.bindName()).append(')');
            } else {
                call.append(':').append(binding.bindName());
            }
        }
        return call.append(')').toString();
    }

    private static final String ARGS = "args";
    private static final String OVERLOAD = "overload";
    /**
     * Column name for scalar results and for collections of scalars.
     */
    private static final String VALUE = "VALUE";
    private static final String RESULT_ALIAS = "RPC_RESULT";
    private static final String RESULT_VALUE = "RPC_VALUE";
    /**
     * Prefix that bindings combines with a running index to form each bind name.
     */
    private static final String RPC_BIND_PREFIX = "BAAS_RPC";
    /**
     * The only top-level request keys that validateRequestKeys allows.
     */
    private static final Set<String> REQUEST_KEYS = Set.of(ARGS, OVERLOAD);

    /**
     * Keeps each argument with its bind name so functionCall can decide, per argument, whether to
     * wrap the bind in JSON() or TO_VECTOR().
     */
    private static final class ArgumentBind {
        private final RpcArgumentMetadata argument;
        private final String bindName;

        ArgumentBind(RpcArgumentMetadata argument, String bindName) {
            this.argument = argument;
            this.bindName = bindName;
        }

        RpcArgumentMetadata argument() {
            return argument;
        }

        String bindName() {
            return bindName;
        }
    }
}
