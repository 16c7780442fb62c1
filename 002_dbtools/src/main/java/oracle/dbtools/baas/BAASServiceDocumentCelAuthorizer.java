/*
 * Compiles or restores a CEL rule expression, turns JSON auth, request, resource and path data
 * into a CEL activation map, and evaluates the rule to an allow-or-deny boolean. Compilation
 * declares request, resource and the payload's path wildcards as variables, rewrites % into
 * math.mod, and adds custom functions whose overload ids must match the bindings registered on the
 * runtime. A serialized checked AST can be stored and later restored under size, depth and node
 * limits. The context builders convert JSON into Java maps, lists, longs, doubles and Instants,
 * match the actual path against payload segments to fill wildcard variables, and put a marker key
 * in the map when a number cannot be converted. evaluateProgram denies on that marker, on a
 * CelEvaluationException and on any result other than true, while exists(path) and get(path) run
 * PL/SQL blocks only when both a connection and a project id are supplied.
 */
package oracle.dbtools.baas;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.re2j.Pattern;

import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.CelProtoAbstractSyntaxTree;
import dev.cel.common.CelValidationException;
import dev.cel.common.types.ListType;
import dev.cel.common.types.MapType;
import dev.cel.common.types.SimpleType;
import dev.cel.common.values.CelByteString;
import dev.cel.common.values.NullValue;
import dev.cel.compiler.CelCompiler;
import dev.cel.compiler.CelCompilerBuilder;
import dev.cel.compiler.CelCompilerFactory;
import dev.cel.expr.CheckedExpr;
import dev.cel.expr.Expr;
import dev.cel.expr.Type;
import dev.cel.extensions.CelExtensions;
import dev.cel.runtime.CelEvaluationException;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelRuntime;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Evaluates BaaS service-document security rules using Google CEL for Java.
 *
 * <p>The authorizer exposes the service-document context as CEL {@code request},
 * {@code resource}, and match-path wildcard variables. Rule expressions should treat
 * {@code true} as allow and any non-{@code true} result as deny.</p>
 *
 * <p>Equivalent service-document fields:</p>
 * <ul>
 *   <li>resources.service_document.security.condition -&gt; CEL expression</li>
 *   <li>resources.service_document.method -&gt; request.method</li>
 *   <li>resources.service_document.payload -&gt; resource/document shape with {@code data}</li>
 *   <li>authObject.auth -&gt; request.auth</li>
 * </ul>
 *
 * <p>The activation context supports:</p>
 * <ul>
 *   <li>{@code request.auth}, {@code request.method}, {@code request.path},
 *       {@code request.path_arr}, {@code request.query.limit}, {@code request.time},
 *       {@code request.resource.data.*}</li>
 *   <li>{@code resource.data.*}</li>
 *   <li>wildcard variables declared in the service-document path, such as {@code colId}</li>
 * </ul>
 *
 * <p>Example rule expression:</p>
 * <pre>
 * request.auth != null &amp;&amp; request.resource.data.kind == 'book'
 * </pre>
 */
public final class BAASServiceDocumentCelAuthorizer {
    /**
     * Records warnings for numeric conversion failures and evaluation errors, which otherwise show
     * up only as a deny.
     */
    private static final System.Logger LOGGER = System.getLogger(BAASServiceDocumentCelAuthorizer.class.getName());
    /**
     * Upper bound on serialized AST bytes: 256 * 1024 = 262144; checked on the array length before
     * parsing and applied again as the stream size limit.
     */
    private static final int MAX_SERIALIZED_AST_BYTES = 256 * 1024;
    /**
     * Passed to CodedInputStream as its recursion limit, so deeply nested protobuf messages fail
     * during parsing, before validateCheckedExpr walks the tree.
     */
    private static final int MAX_PROTOBUF_RECURSION_DEPTH = 256;
    /**
     * Maximum Expr depth accepted by validateCheckedExpr, counting the root as depth 1, so 128
     * nested levels pass and a 129th is rejected.
     */
    private static final int MAX_AST_DEPTH = 128;
    /**
     * Maximum number of Expr nodes validateCheckedExpr visits before it rejects a deserialized
     * AST.
     */
    private static final int MAX_AST_NODE_COUNT = 4096;
    /**
     * Key that invalidContext puts in a context map in place of request and resource;
     * evaluateProgram returns false for any map holding it, and buildListContext returns such a
     * map unchanged.
     */
    private static final String INVALID_CONTEXT_KEY = "__ordsInvalidCelContext";
    /**
     * May be null; it reaches runtime(conn, projectId) only through program(String), where a null
     * connection selects the base runtime without exists and get.
     */
    private final Connection conn;
    /**
     * Kept so program(String) can build a project-specific program from the same tree on each
     * authorize call.
     */
    private final CelAbstractSyntaxTree ast;
    /**
     * Built once at construction with the base runtime, which binds every custom function except
     * exists and get; returned by program().
     */
    private final CelRuntime.Program program;
    /**
     * Returned by rule(); the serialized-AST constructors store it as given and never compile it,
     * so their program comes only from the deserialized tree.
     */
    private final String ruleExpression;
    /**
     * Raw payload JSON; authorize parses it again on each call to extract wildcard values from the
     * actual path.
     */
    private final String payloadMetadata;

    /**
     * Default rule for the constructors that take no expression; it allows only when auth is
     * present and the incoming data has the fixed name value written here.
     */
    private static final String ADD_DOCUMENT_RULE = "request.auth != null && request.resource.data.name == 'scott'";
    /**
     * Overload ids link each declaration in compiler to its binding in the runtimes, so both sides
     * must use the same string; serialized checked ASTs refer to these strings as well.
     */
    private static final String BAAS_EXISTS_OVERLOAD_ID = "baas_exists";
    private static final String BAAS_PATH_STRING_OVERLOAD_ID = "baas_path_string";
    private static final String BAAS_PATH_LIST_OVERLOAD_ID = "baas_path_list";
    private static final String BAAS_GET_OVERLOAD_ID = "baas_get";
    private static final String MATH_POW_INT_INT_OVERLOAD_ID = "math_pow_int_int";
    private static final String MATH_POW_INT_DOUBLE_OVERLOAD_ID = "math_pow_int_double";
    private static final String MATH_POW_DOUBLE_INT_OVERLOAD_ID = "math_pow_double_int";
    private static final String MATH_POW_DOUBLE_DOUBLE_OVERLOAD_ID = "math_pow_double_double";
    private static final String MATH_MOD_INT_INT_OVERLOAD_ID = "math_mod_int_int";
    private static final String MATH_MOD_INT_DOUBLE_OVERLOAD_ID = "math_mod_int_double";
    private static final String MATH_MOD_DOUBLE_INT_OVERLOAD_ID = "math_mod_double_int";
    private static final String MATH_MOD_DOUBLE_DOUBLE_OVERLOAD_ID = "math_mod_double_double";
    private static final String FLOAT_INT_OVERLOAD_ID = "float_int";
    private static final String FLOAT_DOUBLE_OVERLOAD_ID = "float_double";
    private static final String FLOAT_STRING_OVERLOAD_ID = "float_string";
    private static final String STRING_LOWER_OVERLOAD_ID = "string_lower";
    private static final String STRING_UPPER_OVERLOAD_ID = "string_upper";
    private static final String STRING_MATCHES_OVERLOAD_ID = "string_matches";
    private static final String STRING_INDEX_OVERLOAD_ID = "baas_string_index";
    private static final String TIMESTAMP_IDENTITY_OVERLOAD_ID = "baas_timestamp_identity";
    private static final String TIMESTAMP_DATE_STRING_OVERLOAD_ID = "baas_timestamp_date_string";
    private static final String TIMESTAMP_DATE_TIMESTAMP_OVERLOAD_ID = "baas_timestamp_date_timestamp";
    private static final String TIMESTAMP_DATE_CONSTRUCTOR_OVERLOAD_ID = "baas_timestamp_date_constructor";
    private static final String DURATION_VALUE_OVERLOAD_ID = "baas_duration_value";
    private static final String BYTES_SIZE_OVERLOAD_ID = "baas_bytes_size";
    private static final String BYTES_TO_HEX_STRING_OVERLOAD_ID = "baas_bytes_to_hex_string";
    /**
     * Two member overloads of get on maps, one taking a single key and one a list of keys, each
     * with a default value returned when the lookup fails.
     */
    private static final String MAP_GET_STRING_OVERLOAD_ID = "map_get_default_string";
    private static final String MAP_GET_PATH_OVERLOAD_ID = "map_get_default_path";
    private static final String MAP_KEYS_OVERLOAD_ID = "map_keys";
    private static final String MAP_VALUES_OVERLOAD_ID = "map_values";
    /**
     * map_diff returns a MapDiffResult, which the five key-list overloads below take as their
     * receiver.
     */
    private static final String MAP_DIFF_OVERLOAD_ID = "map_diff";
    private static final String MAP_DIFF_ADDED_KEYS_OVERLOAD_ID = "map_diff_added_keys";
    private static final String MAP_DIFF_REMOVED_KEYS_OVERLOAD_ID = "map_diff_removed_keys";
    private static final String MAP_DIFF_CHANGED_KEYS_OVERLOAD_ID = "map_diff_changed_keys";
    private static final String MAP_DIFF_AFFECTED_KEYS_OVERLOAD_ID = "map_diff_affected_keys";
    private static final String MAP_DIFF_UNCHANGED_KEYS_OVERLOAD_ID = "map_diff_unchanged_keys";
    private static final String LIST_CONCAT_OVERLOAD_ID = "list_concat";
    private static final String LIST_REMOVE_ALL_OVERLOAD_ID = "list_remove_all";
    private static final String LIST_TO_SET_OVERLOAD_ID = "list_to_set";
    private static final String LIST_HAS_ALL_OVERLOAD_ID = "list_has_all";
    private static final String LIST_HAS_ANY_OVERLOAD_ID = "list_has_any";
    private static final String LIST_HAS_ONLY_OVERLOAD_ID = "list_has_only";

    /**
     * Builds an authorizer for the default service-document security condition expression.
     */
    public BAASServiceDocumentCelAuthorizer() {
        // Compiled without payload metadata, so no wildcard variables are declared and the rule
        // may only use request, resource and the declared functions.
        this(null, ADD_DOCUMENT_RULE, null, compileAst(ADD_DOCUMENT_RULE));
    }

    /**
     * Builds an authorizer for the default service-document security condition expression.
     *
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     */
    public BAASServiceDocumentCelAuthorizer(Connection conn) {
        this(conn, ADD_DOCUMENT_RULE, null, compileAst(ADD_DOCUMENT_RULE));
    }

    /**
     * @param ruleExpression equivalent service-document security condition CEL expression
     */
    public BAASServiceDocumentCelAuthorizer(String ruleExpression) {
        this(null, ruleExpression, null, compileAst(ruleExpression));
    }

    /**
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     */
    public BAASServiceDocumentCelAuthorizer(Connection conn, String ruleExpression) {
        this(conn, ruleExpression, null, compileAst(ruleExpression));
    }

    /**
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     */
    public BAASServiceDocumentCelAuthorizer(Connection conn, String ruleExpression, String payloadMetadata) {
        // The same payload string is parsed twice: here to declare wildcard names as compile-time
        // variables, and again in authorize to extract their values.
        this(conn, ruleExpression, payloadMetadata, compileAst(ruleExpression, payloadMetadata));
    }

    /**
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param serializedAst serialized CEL checked expression protobuf
     */
    public BAASServiceDocumentCelAuthorizer(String ruleExpression, byte[] serializedAst) {
        // Skips compilation; the bytes go through deserializeAst's size, type and shape checks
        // instead.
        this(null, ruleExpression, null, deserializeAst(serializedAst));
    }

    /**
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param serializedAst serialized CEL checked expression protobuf
     */
    public BAASServiceDocumentCelAuthorizer(Connection conn, String ruleExpression, byte[] serializedAst) {
        this(conn, ruleExpression, null, deserializeAst(serializedAst));
    }

    /**
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param serializedAst serialized CEL checked expression protobuf
     */
    public BAASServiceDocumentCelAuthorizer(Connection conn, String ruleExpression, String payloadMetadata, byte[] serializedAst) {
        this(conn, ruleExpression, payloadMetadata, deserializeAst(serializedAst));
    }

    /**
     * Every public constructor ends here after compiling or deserializing the tree; building the
     * program eagerly means an AST the base runtime cannot plan fails at construction with
     * IllegalStateException.
     */
    private BAASServiceDocumentCelAuthorizer(Connection conn, String ruleExpression, String payloadMetadata, CelAbstractSyntaxTree ast) {
        this.conn = conn;
        this.ruleExpression = ruleExpression;
        this.payloadMetadata = payloadMetadata;
        this.ast = ast;
        this.program = createProgram(ast);
    }

    /**
     * Convenience factory for an authorizer using the given equivalent-rule expression.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromRuleExpression(String ruleExpression) {
        // The factories only forward to the matching constructor, so compile and deserialization
        // errors surface from there.
        return new BAASServiceDocumentCelAuthorizer(ruleExpression);
    }

    /**
     * Convenience factory for an authorizer using a database connection and equivalent-rule expression.
     *
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromRuleExpression(Connection conn, String ruleExpression) {
        return new BAASServiceDocumentCelAuthorizer(conn, ruleExpression);
    }

    /**
     * Convenience factory for an authorizer using payload path metadata.
     *
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromRuleExpression(Connection conn, String ruleExpression, String payloadMetadata) {
        // Goes through the compile path, so the payload's wildcard names are declared as variables
        // for the rule.
        return new BAASServiceDocumentCelAuthorizer(conn, ruleExpression, payloadMetadata);
    }

    /**
     * Convenience factory for an authorizer using a precompiled serialized CEL AST.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param serializedAst serialized CEL checked expression protobuf
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromSerializedAst(String ruleExpression, byte[] serializedAst) {
        return new BAASServiceDocumentCelAuthorizer(ruleExpression, serializedAst);
    }

    /**
     * Convenience factory for an authorizer using a database connection and precompiled serialized CEL AST.
     *
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param serializedAst serialized CEL checked expression protobuf
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromSerializedAst(Connection conn, String ruleExpression, byte[] serializedAst) {
        return new BAASServiceDocumentCelAuthorizer(conn, ruleExpression, serializedAst);
    }

    /**
     * Convenience factory for an authorizer using payload path metadata and a precompiled serialized CEL AST.
     *
     * @param conn database connection used by callable CEL helpers such as {@code exists(path)}
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param serializedAst serialized CEL checked expression protobuf
     * @return authorizer instance
     */
    public static BAASServiceDocumentCelAuthorizer fromSerializedAst(Connection conn, String ruleExpression, String payloadMetadata, byte[] serializedAst) {
        return new BAASServiceDocumentCelAuthorizer(conn, ruleExpression, payloadMetadata, serializedAst);
    }

    /**
     * Compiles a service-document security condition expression to a CEL abstract syntax tree.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @return compiled CEL abstract syntax tree
     */
    public static CelAbstractSyntaxTree compileAst(String ruleExpression) {
        // The cast selects the JsonObject overload; a null metadata object means no wildcard
        // variables are declared.
        return compileAst(ruleExpression, (JsonObject) null);
    }

    /**
     * Compiles a service-document security condition expression to a CEL abstract syntax tree.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @return compiled CEL abstract syntax tree
     */
    public static CelAbstractSyntaxTree compileAst(String ruleExpression, String payloadMetadata) {
        // A null or blank string parses to null and declares no wildcards; malformed JSON makes
        // the reader throw before compiling starts.
        return compileAst(ruleExpression, parsePayloadMetadata(payloadMetadata));
    }

    /**
     * Compiles a service-document security condition expression to a CEL abstract syntax tree.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata parsed service-document payload JSON describing path wildcard segments
     * @return compiled CEL abstract syntax tree
     */
    public static CelAbstractSyntaxTree compileAst(String ruleExpression, JsonObject payloadMetadata) {
        try {
            // The condition is rewritten by normalizeCompileCondition first, so the AST holds
            // math.mod calls where the rule wrote %; a new compiler is built per call because the
            // declared wildcard variables depend on the metadata.
            return compiler(payloadMetadata).compile(normalizeCompileCondition(ruleExpression)).getAst();
        } catch (CelValidationException e) {
            // Parse and type-check failures surface as IllegalArgumentException with the CEL
            // exception as cause.
            throw new IllegalArgumentException("Unable to compile service document CEL rule", e);
        }
    }

    /**
     * Serializes the compiled CEL AST to checked expression protobuf bytes.
     *
     * @param ast compiled CEL abstract syntax tree
     * @return serialized CEL checked expression protobuf
     */
    public static byte[] serializeAst(CelAbstractSyntaxTree ast) {
        // Produces the checked protobuf form, the expression plus its type and reference maps,
        // which is the form deserializeAst reads back.
        return CelProtoAbstractSyntaxTree.fromCelAst(ast).toCheckedExpr().toByteArray();
    }

    /**
     * Compiles and serializes a service-document security condition expression.
     *
     * @param ruleExpression equivalent service-document security condition CEL expression
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @return serialized CEL checked expression protobuf
     */
    public static byte[] serializeAst(String ruleExpression, String payloadMetadata) {
        return serializeAst(compileAst(ruleExpression, payloadMetadata));
    }

    /**
     * Restores a serialized CEL checked expression protobuf.
     *
     * @param serializedAst serialized CEL checked expression protobuf
     * @return CEL abstract syntax tree
     */
    public static CelAbstractSyntaxTree deserializeAst(byte[] serializedAst) {
        // Null and zero-length input are rejected up front instead of being parsed as an empty
        // message.
        if (serializedAst == null || serializedAst.length == 0) {
            throw new IllegalArgumentException("Unable to deserialize service document CEL AST");
        }
        // Length check before any parsing; for example a 300000-byte array fails here because the
        // limit is 262144.
        if (serializedAst.length > MAX_SERIALIZED_AST_BYTES) {
            throw new IllegalArgumentException("Unable to deserialize service document CEL AST: serialized AST exceeds "
                + MAX_SERIALIZED_AST_BYTES + " bytes");
        }
        try {
            CodedInputStream input = CodedInputStream.newInstance(serializedAst);
            // The size and recursion limits on the stream bound the work protobuf parsing can do
            // whatever the message content.
            input.setSizeLimit(MAX_SERIALIZED_AST_BYTES);
            input.setRecursionLimit(MAX_PROTOBUF_RECURSION_DEPTH);
            CheckedExpr checkedExpr = CheckedExpr.parseFrom(input);
            // Runs before conversion, so a tree that lacks a root, is not boolean-typed, or is too
            // deep or too large never reaches the runtime.
            validateCheckedExpr(checkedExpr);
            return CelProtoAbstractSyntaxTree.fromCheckedExpr(checkedExpr).getAst();
        } catch (IOException e) {
            // Malformed protobuf bytes arrive as IOException and are rethrown as
            // IllegalArgumentException like the other rejections.
            throw new IllegalArgumentException("Unable to deserialize service document CEL AST", e);
        }
    }

    private static void validateCheckedExpr(CheckedExpr checkedExpr) {
        // A CheckedExpr without an expression has no root to type-check or evaluate.
        if (!checkedExpr.hasExpr()) {
            throw new IllegalArgumentException("Unable to deserialize service document CEL AST: expression is missing");
        }
        Expr root = checkedExpr.getExpr();
        // Looks up the root's checked type by its expression id in the type map; an id missing
        // from the map yields null and is rejected.
        Type rootType = checkedExpr.getTypeMapMap().get(root.getId());
        // Accepts a root typed bool or dyn, so a rule whose result is dynamically typed, such as
        // one ending in get(path) or a map field, can still be restored; evaluateProgram allows
        // only a true result either way.
        if (rootType == null || !(rootType.hasDyn()
            || rootType.hasPrimitive() && rootType.getPrimitive() == Type.PrimitiveType.BOOL)) {
            throw new IllegalArgumentException("Unable to deserialize service document CEL AST: root expression is not boolean");
        }
        // Explicit stack of pending Expr nodes with their depth, so a deep tree is counted and
        // rejected instead of being walked by one Java call per node.
        Deque<ExprFrame> pending = new ArrayDeque<>();
        pending.push(new ExprFrame(root, 1));
        int nodeCount = 0;
        while (!pending.isEmpty()) {
            ExprFrame frame = pending.pop();
            // Counted before the depth check, so the node limit trips on the 4097th visited node
            // whatever its depth.
            if (++nodeCount > MAX_AST_NODE_COUNT) {
                throw new IllegalArgumentException("Unable to deserialize service document CEL AST: expression node limit exceeded");
            }
            if (frame.depth > MAX_AST_DEPTH) {
                throw new IllegalArgumentException("Unable to deserialize service document CEL AST: expression depth limit exceeded");
            }
            // Children get the parent's depth plus one, starting from 1 at the root.
            addChildExpressions(frame.expression, frame.depth + 1, pending);
        }
    }

    /**
     * Iterating every set field of the message finds nested Expr values inside calls, selections,
     * lists, structs and comprehensions without naming each expression kind.
     */
    private static void addChildExpressions(Message message, int childDepth, Deque<ExprFrame> pending) {
        for (Object value : message.getAllFields().values()) {
            addChildExpressions(value, childDepth, pending);
        }
    }

    /**
     * An Expr is queued as a child node; any other message, such as a call or constant wrapper, is
     * searched at the same depth; repeated fields arrive as Iterable and are searched item by
     * item; scalar fields are ignored.
     */
    private static void addChildExpressions(Object value, int childDepth, Deque<ExprFrame> pending) {
        if (value instanceof Expr) {
            pending.push(new ExprFrame((Expr) value, childDepth));
        } else if (value instanceof Message) {
            addChildExpressions((Message) value, childDepth, pending);
        } else if (value instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) value) {
                addChildExpressions(item, childDepth, pending);
            }
        }
    }

    /**
     * Pairs a pending Expr with its depth for the traversal in validateCheckedExpr.
     */
    private static final class ExprFrame {
        private final Expr expression;
        private final int depth;

        private ExprFrame(Expr expression, int depth) {
            this.expression = expression;
            this.depth = depth;
        }
    }

    /**
     * Initializes a CEL program from a compiled abstract syntax tree.
     *
     * @param ast compiled CEL abstract syntax tree
     * @return initialized CEL program
     */
    public static CelRuntime.Program createProgram(CelAbstractSyntaxTree ast) {
        try {
            // Base runtime: every custom binding except exists and get.
            return runtime().createProgram(ast);
        } catch (CelEvaluationException e) {
            // CelEvaluationException from program planning is rethrown unchecked, so constructors
            // can call this directly.
            throw new IllegalStateException("Unable to initialize service document CEL program", e);
        }
    }

    /**
     * Initializes a CEL program from a compiled abstract syntax tree with callable runtime helpers.
     *
     * @param ast compiled CEL abstract syntax tree
     * @param conn database connection used by CEL helpers such as {@code get(path)} and {@code exists(path)}
     * @param projectId schema/project identifier passed to BaaS CEL path helpers
     * @return initialized CEL program
     */
    public static CelRuntime.Program createProgram(CelAbstractSyntaxTree ast, Connection conn, String projectId) {
        try {
            // runtime falls back to the base runtime when either argument is null, so a null
            // connection or project id gives a program without exists and get.
            return runtime(conn, projectId).createProgram(ast);
        } catch (CelEvaluationException e) {
            throw new IllegalStateException("Unable to initialize service document CEL program", e);
        }
    }

    /**
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @return true when the request is allowed
     */
    public boolean authorize(JsonObject authObject, JsonObject requestBody) {
        // The resource is derived from the request's own data member, so resource.data and
        // request.resource.data hold the same value; no path, method or time is supplied.
        return authorize(null, authObject, requestBody, defaultResourceBody(requestBody), null);
    }

    /**
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @return true when the request is allowed
     */
    public boolean authorize(JsonObject authObject, JsonObject requestBody, JsonObject resourceBody) {
        // No project id is passed, so program(null) gives a program without exists and get.
        return authorize(null, authObject, requestBody, resourceBody, null);
    }

    /**
     * @param projectId schema/project identifier passed to BaaS CEL path helpers
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @return true when the request is allowed
     */
    public boolean authorize(String projectId, JsonObject authObject, JsonObject requestBody, JsonObject resourceBody) {
        return authorize(projectId, authObject, requestBody, resourceBody, null);
    }

    /**
     * @param projectId schema/project identifier passed to BaaS CEL path helpers
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param actualPath runtime path segments
     * @return true when the request is allowed
     */
    public boolean authorize(String projectId, JsonObject authObject, JsonObject requestBody, JsonObject resourceBody, JsonArray actualPath) {
        // A fresh program is created on every call so exists and get bind to this authorizer's
        // connection and the given project id; the stored payload string is parsed again to
        // extract wildcard values from actualPath, and method and time are left null.
        return evaluateProgram(program(projectId), buildContext(authObject, requestBody, resourceBody, payloadMetadata, actualPath, null, null));
    }

    /**
     * Builds the service-document CEL activation context without executing a program.
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildContext(JsonObject authObject, JsonObject requestBody, JsonObject resourceBody) {
        // No payload metadata or path, so no wildcard variables are added and request.path and
        // request.path_arr come from a path array in the request body when it has one.
        return buildContext(authObject, requestBody, resourceBody, (JsonObject) null, null, null, null, false);
    }

    /**
     * Builds the service-document CEL activation context without executing a program.
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param actualPath runtime path segments
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildContext(
        JsonObject authObject,
        JsonObject requestBody,
        JsonObject resourceBody,
        String payloadMetadata,
        JsonArray actualPath) {
        // Data-wrapped form: resource holds only the data member of resourceBody, while wildcards
        // are extracted from actualPath using the parsed metadata.
        return buildContext(authObject, requestBody, resourceBody, parsePayloadMetadata(payloadMetadata), actualPath, null, null, false);
    }

    /**
     * Builds the service-document CEL activation context without executing a program.
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth} in service-document handlers
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param actualPath runtime path segments
     * @param method matched service-document HTTP method
     * @param time server time value to expose as CEL request.time
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildContext(
        JsonObject authObject,
        JsonObject requestBody,
        JsonObject resourceBody,
        String payloadMetadata,
        JsonArray actualPath,
        String method,
        String time) {
        return buildContext(authObject, requestBody, resourceBody, parsePayloadMetadata(payloadMetadata), actualPath, method, time, false);
    }

    /**
     * Builds the service-document CEL activation context, exposing the whole resource body as {@code resource}.
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth}
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param actualPath runtime path segments
     * @param method matched service-document HTTP method
     * @param time server time value to expose as CEL request.time
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildContextWithRawResource(
        JsonObject authObject,
        JsonObject requestBody,
        JsonObject resourceBody,
        String payloadMetadata,
        JsonArray actualPath,
        String method,
        String time) {
        // Same as the seven-argument buildContext except resource holds every top-level member of
        // resourceBody, with created, updated and timeCreated strings turned into Instants when
        // they parse.
        return buildContext(authObject, requestBody, resourceBody, parsePayloadMetadata(payloadMetadata), actualPath, method, time, true);
    }

    /**
     * Builds a CEL activation context for collection-list authorization.
     *
     * <p>The whole resource body is exposed as {@code resource}. Match-path wildcards are extracted
     * from the tested binding path and exposed as top-level CEL variables. {@code request.path} and
     * {@code request.path_arr} carry the original request path.</p>
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth}
     * @param requestBody incoming request body
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param requestPath original service request path segments
     * @param bindingPath service-document binding path segments being tested
     * @param method matched service-document HTTP method
     * @param time server time value to expose as CEL request.time
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildListContext(
        JsonObject authObject,
        JsonObject requestBody,
        JsonObject resourceBody,
        String payloadMetadata,
        JsonArray requestPath,
        JsonArray bindingPath,
        String method,
        String time) {
        // Wildcards are extracted from the binding path, since that is the path matched against
        // the payload segments; request.path and request.path_arr are then overwritten below with
        // the original request path.
        Map<String, Object> context = buildContext(authObject, requestBody, resourceBody, parsePayloadMetadata(payloadMetadata), bindingPath,
            method, time, true);
        // The marker context has no request entry, so the overwrite below would fail; it is
        // returned as is and evaluateProgram denies it.
        if (context.containsKey(INVALID_CONTEXT_KEY)) {
            return context;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> request = (Map<String, Object>) context.get("request");
        // Passing null as the body means the path comes only from requestPath; a null requestPath
        // gives a null path string and an empty path_arr.
        request.put("path", requestPathString(requestPath, null));
        request.put("path_arr", requestPathArray(requestPath, null));
        return context;
    }

    /**
     * Builds a CEL activation context using a captured incoming request payload while exposing
     * the whole resource body as {@code resource}.
     *
     * @param authObject authentication payload as the JSON object returned as {@code auth}
     * @param requestResourceBody requested resource body used as {@code request.resource}
     * @param resourceBody existing or candidate resource body used as {@code resource}
     * @param payloadMetadata service-document payload JSON describing path wildcard segments
     * @param actualPath runtime path segments
     * @param method matched service-document HTTP method
     * @param time server time value to expose as CEL request.time
     * @return mutable CEL activation context
     */
    public static Map<String, Object> buildContextWithRawRequestAndResource(
        JsonObject authObject,
        JsonObject requestResourceBody,
        JsonObject resourceBody,
        String payloadMetadata,
        JsonArray actualPath,
        String method,
        String time) {
        // Unlike buildContext, request.resource is the whole raw body here rather than a data
        // wrapper, and request.query is always empty.
        try {
            Map<String, Object> context = new HashMap<>();
            context.put("request", buildRequestPayloadWithRawResource(authObject, requestResourceBody, actualPath, method, time));
            context.put("resource", buildRawResourcePayload(resourceBody));
            // A path that does not fit the payload throws IllegalArgumentException out of this
            // method; only ArithmeticException is turned into the marker context.
            context.putAll(extractPathVariables(parsePayloadMetadata(payloadMetadata), actualPath));
            return context;
        } catch (ArithmeticException e) {
            return invalidContext(e);
        }
    }

    private static Map<String, Object> buildContext(
        JsonObject authObject,
        JsonObject requestBody,
        JsonObject resourceBody,
        JsonObject payloadMetadata,
        JsonArray actualPath,
        String method,
        String time,
        boolean rawResource) {
        try {
            Map<String, Object> context = new HashMap<>();
            context.put("request", buildRequestPayload(authObject, requestBody, actualPath, method, time));
            context.put("resource", rawResource ? buildRawResourcePayload(resourceBody) : buildResourcePayload(resourceBody));
            context.putAll(extractPathVariables(payloadMetadata, actualPath));
            return context;
        } catch (ArithmeticException e) {
            return invalidContext(e);
        }
    }

    /**
     * The returned map holds only the marker, so no partially converted request or resource is
     * ever evaluated.
     */
    private static Map<String, Object> invalidContext(ArithmeticException e) {
        LOGGER.log(System.Logger.Level.WARNING, "CEL context numeric conversion failed", e);
        Map<String, Object> context = new HashMap<>();
        context.put(INVALID_CONTEXT_KEY, Boolean.TRUE);
        return context;
    }

    /**
     * Evaluates a prepared CEL activation context against an initialized program.
     *
     * @param program initialized CEL program
     * @param context mutable CEL activation context
     * @return true when the context is allowed
     */
    public static boolean evaluateProgram(CelRuntime.Program program, Map<String, Object> context) {
        // Checked before eval, so a context whose numbers could not be converted is denied without
        // running the rule.
        if (context.containsKey(INVALID_CONTEXT_KEY)) {
            return false;
        }
        try {
            Object result = program.eval(context);
            // Only Boolean.TRUE allows; false, null, a string, a number or a map result all deny.
            return Boolean.TRUE.equals(result);
        } catch (CelEvaluationException e) {
            // Evaluation failures, such as selecting a key a map does not have, are logged and
            // treated as deny rather than rethrown.
            LOGGER.log(System.Logger.Level.WARNING, "CEL program evaluation failed", e);
            return false;
        }
    }

    /**
     * @return configured CEL rule expression
     */
    public String rule() {
        return ruleExpression;
    }

    /**
     * @return service-document payload JSON used to extract path variables
     */
    public String payloadMetadata() {
        return payloadMetadata;
    }

    /**
     * @return initialized CEL program for the configured rule
     */
    public CelRuntime.Program program() {
        return program;
    }

    /**
     * @param projectId schema/project identifier available to CEL path helpers
     * @return initialized CEL program for the configured rule with schema-aware helpers
     */
    public CelRuntime.Program program(String projectId) {
        // Builds a new program on every call; with a null connection or project id it behaves like
        // program(), since the base runtime is used.
        return createProgram(ast, conn, projectId);
    }

    /**
     * Expects a non-null request body; for example {"data":{"kind":"book"},"limit":5} yields
     * {"data":{"kind":"book"}}, and a body without data yields {"data":null}.
     */
    private static JsonObject defaultResourceBody(JsonObject requestBody) {
        if (requestBody.containsKey("data")) {
            return Json.createObjectBuilder().add("data", requestBody.get("data")).build();
        }
        return Json.createObjectBuilder().addNull("data").build();
    }

    private static CelCompiler compiler(JsonObject payloadMetadata) {
        // The extension libraries and custom declarations here must stay in step with both runtime
        // methods, which register bindings under these overload ids; request and resource are maps
        // from string to dyn, so any nested field can be selected without a schema.
        CelCompilerBuilder builder = CelCompilerFactory.standardCelCompilerBuilder()
            .addLibraries(CelExtensions.encoders())
            .addLibraries(CelExtensions.math())
            .addLibraries(CelExtensions.lists(2))
            .addLibraries(CelExtensions.optional(2))
            .addLibraries(CelExtensions.regex())
            .addLibraries(CelExtensions.strings())
            .addVar("request", MapType.create(SimpleType.STRING, SimpleType.DYN))
            .addVar("resource", MapType.create(SimpleType.STRING, SimpleType.DYN))
            .addFunctionDeclarations(
                CelFunctionDecl.newFunctionDeclaration("exists",
                    CelOverloadDecl.newGlobalOverload(BAAS_EXISTS_OVERLOAD_ID, SimpleType.BOOL, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("path",
                    CelOverloadDecl.newGlobalOverload(BAAS_PATH_STRING_OVERLOAD_ID, SimpleType.STRING, SimpleType.STRING),
                    CelOverloadDecl.newGlobalOverload(BAAS_PATH_LIST_OVERLOAD_ID, SimpleType.STRING, ListType.create(SimpleType.STRING))),
                CelFunctionDecl.newFunctionDeclaration("get",
                    CelOverloadDecl.newGlobalOverload(BAAS_GET_OVERLOAD_ID, SimpleType.DYN, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("get",
                    CelOverloadDecl.newMemberOverload(MAP_GET_STRING_OVERLOAD_ID, SimpleType.DYN, MapType.create(SimpleType.DYN, SimpleType.DYN), SimpleType.STRING, SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("get",
                    CelOverloadDecl.newMemberOverload(MAP_GET_PATH_OVERLOAD_ID, SimpleType.DYN, MapType.create(SimpleType.DYN, SimpleType.DYN), ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("math.pow",
                    CelOverloadDecl.newGlobalOverload(MATH_POW_INT_INT_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.INT, SimpleType.INT),
                    CelOverloadDecl.newGlobalOverload(MATH_POW_INT_DOUBLE_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.INT, SimpleType.DOUBLE),
                    CelOverloadDecl.newGlobalOverload(MATH_POW_DOUBLE_INT_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.INT),
                    CelOverloadDecl.newGlobalOverload(MATH_POW_DOUBLE_DOUBLE_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE)),
                CelFunctionDecl.newFunctionDeclaration("math.mod",
                    CelOverloadDecl.newGlobalOverload(MATH_MOD_INT_INT_OVERLOAD_ID, SimpleType.INT, SimpleType.INT, SimpleType.INT),
                    CelOverloadDecl.newGlobalOverload(MATH_MOD_INT_DOUBLE_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.INT, SimpleType.DOUBLE),
                    CelOverloadDecl.newGlobalOverload(MATH_MOD_DOUBLE_INT_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.INT),
                    CelOverloadDecl.newGlobalOverload(MATH_MOD_DOUBLE_DOUBLE_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE)),
                CelFunctionDecl.newFunctionDeclaration("float",
                    CelOverloadDecl.newGlobalOverload(FLOAT_INT_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.INT),
                    CelOverloadDecl.newGlobalOverload(FLOAT_DOUBLE_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.DOUBLE),
                    CelOverloadDecl.newGlobalOverload(FLOAT_STRING_OVERLOAD_ID, SimpleType.DOUBLE, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("lower",
                    CelOverloadDecl.newMemberOverload(STRING_LOWER_OVERLOAD_ID, SimpleType.STRING, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("upper",
                    CelOverloadDecl.newMemberOverload(STRING_UPPER_OVERLOAD_ID, SimpleType.STRING, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("matches",
                    CelOverloadDecl.newMemberOverload(STRING_MATCHES_OVERLOAD_ID, SimpleType.BOOL, SimpleType.STRING, SimpleType.STRING)),
                CelFunctionDecl.newFunctionDeclaration("_[_]",
                    CelOverloadDecl.newGlobalOverload(STRING_INDEX_OVERLOAD_ID, SimpleType.STRING, SimpleType.STRING, SimpleType.INT)),
                CelFunctionDecl.newFunctionDeclaration("size",
                    CelOverloadDecl.newMemberOverload(BYTES_SIZE_OVERLOAD_ID, SimpleType.INT, SimpleType.BYTES)),
                CelFunctionDecl.newFunctionDeclaration("toHexString",
                    CelOverloadDecl.newMemberOverload(BYTES_TO_HEX_STRING_OVERLOAD_ID, SimpleType.STRING, SimpleType.BYTES)),
                CelFunctionDecl.newFunctionDeclaration("keys",
                    CelOverloadDecl.newMemberOverload(MAP_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), MapType.create(SimpleType.DYN, SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("values",
                    CelOverloadDecl.newMemberOverload(MAP_VALUES_OVERLOAD_ID, ListType.create(SimpleType.DYN), MapType.create(SimpleType.DYN, SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("diff",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_OVERLOAD_ID, SimpleType.DYN, MapType.create(SimpleType.DYN, SimpleType.DYN), MapType.create(SimpleType.DYN, SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("addedKeys",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_ADDED_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("removedKeys",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_REMOVED_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("changedKeys",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_CHANGED_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("affectedKeys",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_AFFECTED_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("unchangedKeys",
                    CelOverloadDecl.newMemberOverload(MAP_DIFF_UNCHANGED_KEYS_OVERLOAD_ID, ListType.create(SimpleType.STRING), SimpleType.DYN)),
                CelFunctionDecl.newFunctionDeclaration("concat",
                    CelOverloadDecl.newMemberOverload(LIST_CONCAT_OVERLOAD_ID, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("removeAll",
                    CelOverloadDecl.newMemberOverload(LIST_REMOVE_ALL_OVERLOAD_ID, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("toSet",
                    CelOverloadDecl.newMemberOverload(LIST_TO_SET_OVERLOAD_ID, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("hasAll",
                    CelOverloadDecl.newMemberOverload(LIST_HAS_ALL_OVERLOAD_ID, SimpleType.BOOL, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("hasAny",
                    CelOverloadDecl.newMemberOverload(LIST_HAS_ANY_OVERLOAD_ID, SimpleType.BOOL, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN))),
                CelFunctionDecl.newFunctionDeclaration("hasOnly",
                    CelOverloadDecl.newMemberOverload(LIST_HAS_ONLY_OVERLOAD_ID, SimpleType.BOOL, ListType.create(SimpleType.DYN), ListType.create(SimpleType.DYN)))
            )
            .addFunctionDeclarations(timestampFunctionDeclarations())
            .addFunctionDeclarations(durationFunctionDeclarations());
        // Each payload wildcard becomes a top-level string variable; a segment
        // {"wildcard":"colId"} lets the rule write colId == 'abc'.
        for (String wildcardName : wildcardNames(payloadMetadata)) {
            builder.addVar(wildcardName, SimpleType.STRING);
        }
        return builder.build();
    }

    private static CelRuntime runtime() {
        // Registers the same extension libraries as compiler, plus bindings for every custom
        // overload except exists and get, which need a connection.
        return CelRuntimeFactory.standardCelRuntimeBuilder()
            .addLibraries(CelExtensions.encoders())
            .addLibraries(CelExtensions.math())
            .addLibraries(CelExtensions.lists(2))
            .addLibraries(CelExtensions.optional(2))
            .addLibraries(CelExtensions.regex())
            .addLibraries(CelExtensions.strings())
            .addFunctionBindings(timestampFunctionBindings())
            .addFunctionBindings(durationFunctionBindings())
            .addFunctionBindings(stringIndexFunctionBinding())
            .addFunctionBindings(ruleFunctionBindings())
            .build();
    }

    /**
     * Without both a connection and a projectId, the base runtime is returned, and the exists and
     * get bindings listed below are not added.
     */
    private static CelRuntime runtime(Connection conn, String projectId) {
        if (conn == null || projectId == null) {
            return runtime();
        }
        // Libraries and timestamp and duration bindings repeat runtime(); only exists and get are
        // added on top.
        CelRuntimeBuilder builder = CelRuntimeFactory.standardCelRuntimeBuilder()
            .addLibraries(CelExtensions.encoders())
            .addLibraries(CelExtensions.math())
            .addLibraries(CelExtensions.lists(2))
            .addLibraries(CelExtensions.optional(2))
            .addLibraries(CelExtensions.regex())
            .addLibraries(CelExtensions.strings())
            .addFunctionBindings(timestampFunctionBindings())
            .addFunctionBindings(durationFunctionBindings());
        // Each runtime gets its own ExistsSupport and GetSupport capturing the connection and
        // project id, so calls from the rule run against that connection.
        return builder.addFunctionBindings(
                CelFunctionBinding.from(BAAS_EXISTS_OVERLOAD_ID, String.class, new ExistsSupport(conn, projectId)::exists),
                CelFunctionBinding.from(BAAS_GET_OVERLOAD_ID, String.class, new GetSupport(conn, projectId)::get),
                stringIndexFunctionBinding())
            .addFunctionBindings(ruleFunctionBindings())
            .build();
    }

    private static CelFunctionBinding[] ruleFunctionBindings() {
        // Connection-independent bindings shared by both runtimes; each entry pairs an overload id
        // declared in compiler with the Java method and the argument classes it is called with.
        return new CelFunctionBinding[] {
                CelFunctionBinding.from(BAAS_PATH_STRING_OVERLOAD_ID, String.class, BAASServiceDocumentCelAuthorizer::pathOf),
                CelFunctionBinding.from(BAAS_PATH_LIST_OVERLOAD_ID, List.class, BAASServiceDocumentCelAuthorizer::pathOf),
                CelFunctionBinding.from(MATH_POW_INT_INT_OVERLOAD_ID, Long.class, Long.class, BAASServiceDocumentCelAuthorizer::mathPow),
                CelFunctionBinding.from(MATH_POW_INT_DOUBLE_OVERLOAD_ID, Long.class, Double.class, BAASServiceDocumentCelAuthorizer::mathPow),
                CelFunctionBinding.from(MATH_POW_DOUBLE_INT_OVERLOAD_ID, Double.class, Long.class, BAASServiceDocumentCelAuthorizer::mathPow),
                CelFunctionBinding.from(MATH_POW_DOUBLE_DOUBLE_OVERLOAD_ID, Double.class, Double.class, BAASServiceDocumentCelAuthorizer::mathPow),
                CelFunctionBinding.from(MATH_MOD_INT_INT_OVERLOAD_ID, Long.class, Long.class, BAASServiceDocumentCelAuthorizer::mathMod),
                CelFunctionBinding.from(MATH_MOD_INT_DOUBLE_OVERLOAD_ID, Long.class, Double.class, BAASServiceDocumentCelAuthorizer::mathMod),
                CelFunctionBinding.from(MATH_MOD_DOUBLE_INT_OVERLOAD_ID, Double.class, Long.class, BAASServiceDocumentCelAuthorizer::mathMod),
                CelFunctionBinding.from(MATH_MOD_DOUBLE_DOUBLE_OVERLOAD_ID, Double.class, Double.class, BAASServiceDocumentCelAuthorizer::mathMod),
                CelFunctionBinding.from(FLOAT_INT_OVERLOAD_ID, Long.class, BAASServiceDocumentCelAuthorizer::floatValue),
                CelFunctionBinding.from(FLOAT_DOUBLE_OVERLOAD_ID, Double.class, BAASServiceDocumentCelAuthorizer::floatValue),
                CelFunctionBinding.from(FLOAT_STRING_OVERLOAD_ID, String.class, BAASServiceDocumentCelAuthorizer::floatValue),
                CelFunctionBinding.from(STRING_LOWER_OVERLOAD_ID, String.class, BAASServiceDocumentCelAuthorizer::stringLower),
                CelFunctionBinding.from(STRING_UPPER_OVERLOAD_ID, String.class, BAASServiceDocumentCelAuthorizer::stringUpper),
                CelFunctionBinding.from(STRING_MATCHES_OVERLOAD_ID, String.class, String.class, BAASServiceDocumentCelAuthorizer::stringMatches),
                CelFunctionBinding.from(BYTES_SIZE_OVERLOAD_ID, CelByteString.class, BAASServiceDocumentCelAuthorizer::bytesSize),
                CelFunctionBinding.from(BYTES_TO_HEX_STRING_OVERLOAD_ID, CelByteString.class, BAASServiceDocumentCelAuthorizer::bytesToHexString),
                CelFunctionBinding.from(MAP_GET_STRING_OVERLOAD_ID,
                    List.of(Map.class, String.class, Object.class),
                    args -> mapGet((Map<?, ?>) args[0], (String) args[1], args[2])),
                CelFunctionBinding.from(MAP_GET_PATH_OVERLOAD_ID,
                    List.of(Map.class, List.class, Object.class),
                    args -> mapGet((Map<?, ?>) args[0], (List<?>) args[1], args[2])),
                CelFunctionBinding.from(MAP_KEYS_OVERLOAD_ID, Map.class, BAASServiceDocumentCelAuthorizer::mapKeys),
                CelFunctionBinding.from(MAP_VALUES_OVERLOAD_ID, Map.class, BAASServiceDocumentCelAuthorizer::mapValues),
                CelFunctionBinding.from(MAP_DIFF_OVERLOAD_ID, Map.class, Map.class, BAASServiceDocumentCelAuthorizer::mapDiff),
                CelFunctionBinding.from(MAP_DIFF_ADDED_KEYS_OVERLOAD_ID, MapDiffResult.class, BAASServiceDocumentCelAuthorizer::diffAddedKeys),
                CelFunctionBinding.from(MAP_DIFF_REMOVED_KEYS_OVERLOAD_ID, MapDiffResult.class, BAASServiceDocumentCelAuthorizer::diffRemovedKeys),
                CelFunctionBinding.from(MAP_DIFF_CHANGED_KEYS_OVERLOAD_ID, MapDiffResult.class, BAASServiceDocumentCelAuthorizer::diffChangedKeys),
                CelFunctionBinding.from(MAP_DIFF_AFFECTED_KEYS_OVERLOAD_ID, MapDiffResult.class, BAASServiceDocumentCelAuthorizer::diffAffectedKeys),
                CelFunctionBinding.from(MAP_DIFF_UNCHANGED_KEYS_OVERLOAD_ID, MapDiffResult.class, BAASServiceDocumentCelAuthorizer::diffUnchangedKeys),
                CelFunctionBinding.from(LIST_CONCAT_OVERLOAD_ID, List.class, List.class, BAASServiceDocumentCelAuthorizer::listConcat),
                CelFunctionBinding.from(LIST_REMOVE_ALL_OVERLOAD_ID, List.class, List.class, BAASServiceDocumentCelAuthorizer::listRemoveAll),
                CelFunctionBinding.from(LIST_TO_SET_OVERLOAD_ID, List.class, BAASServiceDocumentCelAuthorizer::listToSet),
                CelFunctionBinding.from(LIST_HAS_ALL_OVERLOAD_ID, List.class, List.class, BAASServiceDocumentCelAuthorizer::listHasAll),
                CelFunctionBinding.from(LIST_HAS_ANY_OVERLOAD_ID, List.class, List.class, BAASServiceDocumentCelAuthorizer::listHasAny),
                CelFunctionBinding.from(LIST_HAS_ONLY_OVERLOAD_ID, List.class, List.class, BAASServiceDocumentCelAuthorizer::listHasOnly)
        };
    }

    private static CelFunctionBinding stringIndexFunctionBinding() {
        // Binds the "_[_]" overload declared in compiler, so s[i] on a string returns the code
        // point at i as a one-character string.
        return CelFunctionBinding.from(STRING_INDEX_OVERLOAD_ID, String.class, Long.class, BAASServiceDocumentCelAuthorizer::stringIndex);
    }

    private static CelFunctionBinding[] durationFunctionBindings() {
        // duration.value takes arguments of two different types, so the list-of-classes form is
        // used and each argument is cast here.
        return new CelFunctionBinding[] {
            CelFunctionBinding.from(DURATION_VALUE_OVERLOAD_ID,
                List.of(Long.class, String.class),
                arguments -> durationValue((Long) arguments[0], (String) arguments[1]))
        };
    }

    /**
     * request.resource mirrors the body's data member, request.query only ever holds limit, and
     * the path comes from actualPath or else a path array in the body.
     */
    private static Map<String, Object> buildRequestPayload(JsonObject authObject, JsonObject requestBody, JsonArray actualPath, String method, String time) {
        Map<String, Object> request = new HashMap<>();
        Object auth = toJavaValue(normalizeAuthObject(authObject));
        // A missing auth object is stored as CEL's NullValue rather than a Java null, so the
        // comparison request.auth != null in a rule evaluates to false for it.
        request.put("auth", auth == null ? NullValue.NULL_VALUE : auth);
        Map<String, Object> requestResource = new HashMap<>();
        // A body without data, or no body at all, gives request.resource.data a null value; the
        // key itself is still present.
        Object convertedRequestData = requestBody == null || !requestBody.containsKey("data")
            ? null
            : toJavaValue(requestBody.get("data"));
        requestResource.put("data", convertedRequestData);
        request.put("resource", requestResource);
        Map<String, Object> requestQuery = new HashMap<>();
        // limit is copied only when the body carries it.
        if (requestBody != null && requestBody.containsKey("limit")) {
            requestQuery.put("limit", requestLimit(requestBody.get("limit")));
        }
        request.put("query", requestQuery);
        request.put("path", requestPathString(actualPath, requestBody));
        request.put("path_arr", requestPathArray(actualPath, requestBody));
        // time becomes an Instant when it parses, stays the original string otherwise, and is null
        // when absent.
        request.put("time", celTimestampValue(time));
        // method may be null; it is stored as given, with no case change.
        request.put("method", method);
        return request;
    }

    private static Object requestLimit(JsonValue limitValue) throws ArithmeticException {
        // A number must be an exact int: 10 passes, while 2.5 or 3000000000 throws
        // ArithmeticException, which the context builders turn into a denied context; a non-number
        // limit is converted like any other JSON value.
        if (limitValue != null && JsonValue.ValueType.NUMBER.equals(limitValue.getValueType())) {
            return ((JsonNumber) limitValue).intValueExact();
        }
        return toJavaValue(limitValue);
    }

    private static Map<String, Object> buildRequestPayloadWithRawResource(JsonObject authObject, JsonObject requestResourceBody, JsonArray actualPath,
        String method, String time) {
        Map<String, Object> request = new HashMap<>();
        Object auth = toJavaValue(normalizeAuthObject(authObject));
        request.put("auth", auth == null ? NullValue.NULL_VALUE : auth);
        // request.resource is the whole captured body with storage timestamps normalized, not a
        // wrapper around its data member.
        request.put("resource", buildRawResourcePayload(requestResourceBody));
        request.put("query", new HashMap<>());
        // The path comes only from actualPath here; there is no fallback to a path in the body.
        request.put("path", requestPathString(actualPath, null));
        request.put("path_arr", requestPathArray(actualPath, null));
        request.put("time", celTimestampValue(time));
        request.put("method", method);
        return request;
    }

    /**
     * Keeps only string segments: ["col", 5, "doc"] gives ["col","doc"], and no path at all gives
     * an empty list.
     */
    private static List<String> requestPathArray(JsonArray actualPath, JsonObject requestBody) {
        JsonArray pathArray = requestPathJsonArray(actualPath, requestBody);
        List<String> segments = new ArrayList<>();
        if (pathArray == null) {
            return segments;
        }
        for (JsonValue segment : pathArray) {
            if (segment instanceof JsonString) {
                segments.add(((JsonString) segment).getString());
            }
        }
        return segments;
    }

    private static JsonArray requestPathJsonArray(JsonArray actualPath, JsonObject requestBody) {
        // actualPath wins when present; otherwise the body's path member is used only if it is a
        // JSON array, else null.
        return actualPath != null
            ? actualPath
            : requestBody != null && requestBody.containsKey("path")
                && JsonValue.ValueType.ARRAY.equals(requestBody.get("path").getValueType())
                ? requestBody.getJsonArray("path")
                : null;
    }

    /**
     * Joins string segments with leading slashes: ["col","doc"] gives "/col/doc"; an empty array
     * gives "/" and no path at all gives null.
     */
    private static String requestPathString(JsonArray actualPath, JsonObject requestBody) {
        JsonArray pathArray = requestPathJsonArray(actualPath, requestBody);
        if (pathArray == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (JsonValue segment : pathArray) {
            if (segment instanceof JsonString) {
                builder.append('/').append(((JsonString) segment).getString());
            }
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }

    /**
     * Unwraps an envelope: {"auth":{"uid":"u1"}} becomes {"uid":"u1"}, but only when auth is the
     * sole member and holds an object; {"auth":{},"x":1} is used as is.
     */
    private static JsonObject normalizeAuthObject(JsonObject authObject) {
        if (authObject != null && authObject.size() == 1 && authObject.containsKey("auth")
            && JsonValue.ValueType.OBJECT.equals(authObject.get("auth").getValueType())) {
            return authObject.getJsonObject("auth");
        }
        return authObject;
    }

    /**
     * Exposes only resourceBody's data member, so rules see resource.data and nothing else of the
     * stored document; a missing data member maps to null.
     */
    private static Map<String, Object> buildResourcePayload(JsonObject resourceBody) {
        Map<String, Object> resource = new HashMap<>();
        resource.put("data", toJavaValue(resourceBody.get("data")));
        return resource;
    }

    private static Map<String, Object> buildRawResourcePayload(JsonObject resourceBody) {
        // A null body yields an empty resource map.
        if (resourceBody == null) {
            return new HashMap<>();
        }
        Object resource = toJavaValue(resourceBody);
        if (!(resource instanceof Map<?, ?>)) {
            return new HashMap<>();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resourceMap = new HashMap<>((Map<String, Object>) resource);
        // Only these three top-level fields are converted, so rules can compare them as
        // timestamps, for example resource.created < request.time.
        normalizeStorageTimestamp(resourceMap, "created");
        normalizeStorageTimestamp(resourceMap, "updated");
        normalizeStorageTimestamp(resourceMap, "timeCreated");
        return resourceMap;
    }

    private static void normalizeStorageTimestamp(Map<String, Object> resource, String fieldName) {
        Object value = resource.get(fieldName);
        // Only strings are parsed; Instants and every other type are left as they are.
        if (value instanceof Instant || !(value instanceof String)) {
            return;
        }
        try {
            // A value no parser accepts throws a RuntimeException and the field keeps its string.
            Instant normalized = toInstant(value);
            resource.put(fieldName, normalized);
        } catch (RuntimeException ignored) {
            // Leave malformed storage timestamps untouched.
        }
    }

    /**
     * A null time stays null, so request.time is present but null.
     */
    private static Object celTimestampValue(String time) {
        if (time == null) {
            return null;
        }
        try {
            return toInstant(time);
        } catch (RuntimeException ignored) {
            // Keep malformed transport time available as a string.
            return time;
        }
    }

    /**
     * Returns true only when the payload's last segment is a non-blank wildcard with recursive
     * true and requestPath matches the whole payload; segments
     * [{"literal":"col"},{"wildcard":"rest","recursive":true}] cover ["col","a","b"] and ["col"]
     * but not ["other"]. A parse, shape or match failure yields false rather than an exception.
     */
    public static boolean coversRecursiveListScope(String payloadMetadata, JsonArray requestPath) {
        if (requestPath == null) {
            return false;
        }
        try {
            JsonObject payload = parsePayloadMetadata(payloadMetadata);
            JsonValue segmentValue = payload == null ? null : payload.get("segments");
            if (segmentValue == null || segmentValue.getValueType() != JsonValue.ValueType.ARRAY) {
                return false;
            }
            JsonArray segments = segmentValue.asJsonArray();
            if (segments.isEmpty() || segments.get(segments.size() - 1).getValueType() != JsonValue.ValueType.OBJECT) {
                return false;
            }
            JsonObject tail = segments.getJsonObject(segments.size() - 1);
            if (!(tail.get("wildcard") instanceof JsonString wildcard)
                || wildcard.getString().isBlank()
                || !JsonValue.TRUE.equals(tail.get("recursive"))) {
                return false;
            }
            // Called only for its exceptions: a mismatch throws IllegalArgumentException, caught
            // below, and the extracted values are discarded.
            extractPathVariables(payload, requestPath);
            return true;
        } catch (IllegalArgumentException | JsonException | ClassCastException ignored) {
            return false;
        }
    }

    /**
     * Null or blank metadata means no wildcards; otherwise the string must be a JSON object, and
     * try-with-resources closes the reader.
     */
    private static JsonObject parsePayloadMetadata(String payloadMetadata) {
        if (payloadMetadata == null || payloadMetadata.isBlank()) {
            return null;
        }
        try (JsonReader reader = Json.createReader(new StringReader(payloadMetadata))) {
            return reader.readObject();
        }
    }

    /**
     * Collects wildcard names in segment order, skipping non-object entries; recursive wildcards
     * are declared like plain ones.
     */
    private static List<String> wildcardNames(JsonObject payloadMetadata) {
        List<String> names = new ArrayList<>();
        if (payloadMetadata == null || !payloadMetadata.containsKey("segments")) {
            return names;
        }
        JsonArray segments = payloadMetadata.getJsonArray("segments");
        for (JsonValue value : segments) {
            if (!JsonValue.ValueType.OBJECT.equals(value.getValueType())) {
                continue;
            }
            JsonObject segment = value.asJsonObject();
            if (segment.containsKey("wildcard")) {
                names.add(segment.getString("wildcard"));
            }
        }
        return names;
    }

    /**
     * Walks payload segments and actual path segments with two cursors, giving each wildcard the
     * text it covers; the whole actual path must be consumed or IllegalArgumentException is
     * thrown. Segments [{"literal":"col"},{"wildcard":"colId"}] with path ["col","abc"] give
     * {colId:"abc"}, while path ["col"] gives {colId:"_docId"} through the implicit document tail.
     */
    private static Map<String, Object> extractPathVariables(JsonObject payloadMetadata, JsonArray actualPath) {
        Map<String, Object> variables = new HashMap<>();
        // Without metadata, a path, or a segments member there are no variables and nothing is
        // validated.
        if (payloadMetadata == null || actualPath == null || !payloadMetadata.containsKey("segments")) {
            return variables;
        }
        JsonArray segments = payloadMetadata.getJsonArray("segments");
        int payloadIndex = 0;
        int actualIndex = 0;
        while (payloadIndex < segments.size()) {
            JsonObject segment = segments.getJsonObject(payloadIndex);
            boolean hasLiteral = segment.containsKey("literal");
            boolean hasWildcard = segment.containsKey("wildcard");
            // A segment carrying both keys or neither is malformed.
            if (hasLiteral == hasWildcard) {
                throw new IllegalArgumentException("Each payload segment must contain exactly one of literal or wildcard");
            }
            if (hasLiteral) {
                if (actualIndex >= actualPath.size()) {
                    // The path may stop one short when the final payload segment is the literal
                    // _docId; that segment is then skipped without consuming anything.
                    if (isImplicitDocumentTail(segments, payloadIndex, actualIndex, actualPath.size())
                        && "_docId".equals(segment.getString("literal"))) {
                        payloadIndex++;
                        continue;
                    }
                    throw new IllegalArgumentException("Actual path is shorter than payload");
                }
                String expected = segment.getString("literal");
                // actualSegment casts to JsonString, so a non-string element in the path throws
                // ClassCastException here.
                String actualSegment = actualSegment(actualPath, actualIndex);
                if (!expected.equals(actualSegment)) {
                    throw new IllegalArgumentException("Actual path does not match payload literal");
                }
                actualIndex++;
                payloadIndex++;
                continue;
            }

            String wildcardName = segment.getString("wildcard");
            if (!segment.getBoolean("recursive", false)) {
                if (actualIndex >= actualPath.size()) {
                    // A final non-recursive wildcard with nothing left to match gets the value
                    // "_docId" instead of failing.
                    if (isImplicitDocumentTail(segments, payloadIndex, actualIndex, actualPath.size())) {
                        variables.put(wildcardName, "_docId");
                        payloadIndex++;
                        continue;
                    }
                    throw new IllegalArgumentException("Actual path is shorter than payload");
                }
                variables.put(wildcardName, actualSegment(actualPath, actualIndex));
                actualIndex++;
                payloadIndex++;
                continue;
            }

            // A recursive wildcard takes a variable number of actual segments, bounded by the next
            // literal in the payload.
            int nextLiteralPayloadIndex = nextLiteralPayloadIndex(segments, payloadIndex + 1);
            if (nextLiteralPayloadIndex < 0) {
                // With no later literal, the recursive wildcard must be the last segment and takes
                // the rest of the path joined with '/', possibly an empty string.
                if (payloadIndex != segments.size() - 1) {
                    throw new IllegalArgumentException("Recursive wildcard path is ambiguous without a later literal anchor");
                }
                variables.put(wildcardName, joinPath(actualPath, actualIndex, actualPath.size()));
                actualIndex = actualPath.size();
                payloadIndex++;
                continue;
            }
            // A wildcard between the recursive one and its anchor literal would make the split
            // ambiguous, so it is rejected.
            if (hasWildcardBeforeLiteral(segments, payloadIndex + 1, nextLiteralPayloadIndex)) {
                throw new IllegalArgumentException("Recursive wildcard path is ambiguous before the next literal anchor");
            }

            String anchorLiteral = segments.getJsonObject(nextLiteralPayloadIndex).getString("literal");
            // Counts segments after the anchor that still need actual segments. Segments
            // [{"literal":"a"},{"wildcard":"rest","recursive":true},{"literal":"b"},{"wildcard":"id"}]
            // with path ["a","x","y","b","z"]: remaining is 1 - 1 = 0 because the trailing
            // wildcard is optional, anchor b is found at index 3, rest becomes "x/y" and id
            // becomes "z".
            int remainingPayloadSegments = minimumRequiredActualSegments(segments, nextLiteralPayloadIndex + 1);
            int anchorActualIndex = findLiteralAnchor(actualPath, actualIndex, anchorLiteral, remainingPayloadSegments);
            if (anchorActualIndex < 0) {
                throw new IllegalArgumentException("Actual path does not match payload literal");
            }
            variables.put(wildcardName, joinPath(actualPath, actualIndex, anchorActualIndex));
            // The cursor is left on the anchor so the next iteration matches the literal itself.
            actualIndex = anchorActualIndex;
            payloadIndex++;
        }
        // Extra actual segments beyond the payload fail, for example ["col","abc","more"] against
        // literal col and wildcard colId.
        if (actualIndex != actualPath.size()) {
            throw new IllegalArgumentException("Actual path has unmatched trailing segments");
        }
        return variables;
    }

    /**
     * True only when the actual path is exhausted and the payload is on its final segment, which
     * must be a wildcard or the literal _docId.
     */
    private static boolean isImplicitDocumentTail(JsonArray segments, int payloadIndex, int actualIndex, int actualPathSize) {
        return actualIndex == actualPathSize
            && payloadIndex == segments.size() - 1
            && isOptionalDocumentTailSegment(segments.getJsonObject(payloadIndex));
    }

    /**
     * Counts payload segments from payloadStartIndex to the end, minus one when the final segment
     * may be omitted; two trailing segments ending in a wildcard need at least one actual segment.
     */
    private static int minimumRequiredActualSegments(JsonArray segments, int payloadStartIndex) {
        int requiredSegments = segments.size() - payloadStartIndex;
        if (requiredSegments > 0 && isOptionalDocumentTailSegment(segments.getJsonObject(segments.size() - 1))) {
            requiredSegments--;
        }
        return requiredSegments;
    }

    private static boolean isOptionalDocumentTailSegment(JsonObject segment) {
        return segment.containsKey("wildcard")
            || segment.containsKey("literal") && "_docId".equals(segment.getString("literal"));
    }

    /**
     * Elements are taken to be JSON strings; the cast fails for any other JSON type.
     */
    private static String actualSegment(JsonArray actualPath, int index) {
        return ((JsonString) actualPath.get(index)).getString();
    }

    private static int nextLiteralPayloadIndex(JsonArray segments, int start) {
        for (int index = start; index < segments.size(); index++) {
            if (segments.getJsonObject(index).containsKey("literal")) {
                return index;
            }
        }
        return -1;
    }

    private static boolean hasWildcardBeforeLiteral(JsonArray segments, int start, int literalIndex) {
        for (int index = start; index < literalIndex; index++) {
            if (segments.getJsonObject(index).containsKey("wildcard")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans left to right and returns the first match, so with several occurrences of the anchor
     * the recursive wildcard takes the shortest span; maxAnchorIndex = size - remaining - 1 leaves
     * room for the trailing segments, e.g. size 5 with 1 remaining stops the search at index 3.
     */
    private static int findLiteralAnchor(JsonArray actualPath, int actualStart, String literal, int remainingPayloadSegments) {
        int maxAnchorIndex = actualPath.size() - remainingPayloadSegments - 1;
        for (int index = actualStart; index <= maxAnchorIndex; index++) {
            if (literal.equals(actualSegment(actualPath, index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Joins the range [start, endExclusive) with '/' and no leading slash; an empty range gives
     * "".
     */
    private static String joinPath(JsonArray actualPath, int start, int endExclusive) {
        if (start >= endExclusive) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < endExclusive; index++) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(actualSegment(actualPath, index));
        }
        return builder.toString();
    }

    /**
     * containsKey decides, so a key present with a null value returns that null instead of the
     * default; a null map or key returns the default.
     */
    private static Object mapGet(Map<?, ?> map, String key, Object defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * Follows nested maps one key per element: {a:{b:1}}.get(["a","b"], 0) gives 1, ["a","c"]
     * gives 0, and ["a","b","c"] gives 0 because 1 is not a map; a non-string element or an empty
     * list also gives the default.
     */
    private static Object mapGet(Map<?, ?> map, List<?> keyPath, Object defaultValue) {
        if (map == null || keyPath == null || keyPath.isEmpty()) {
            return defaultValue;
        }
        Object current = map;
        for (Object segment : keyPath) {
            if (!(segment instanceof String) || !(current instanceof Map<?, ?>)) {
                return defaultValue;
            }
            Map<?, ?> currentMap = (Map<?, ?>) current;
            String key = (String) segment;
            if (!currentMap.containsKey(key)) {
                return defaultValue;
            }
            current = currentMap.get(key);
        }
        return current;
    }

    /**
     * Non-string keys are dropped, matching the list(string) return type declared in compiler;
     * order follows the map's iteration order.
     */
    private static List<String> mapKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        if (map == null) {
            return keys;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() instanceof String) {
                keys.add((String) entry.getKey());
            }
        }
        return keys;
    }

    /**
     * Copies values into a new list; a null map gives an empty list.
     */
    private static List<Object> mapValues(Map<?, ?> map) {
        List<Object> values = new ArrayList<>();
        if (map == null) {
            return values;
        }
        values.addAll(map.values());
        return values;
    }

    /**
     * Compares incoming against existing by key: incoming {a:1,b:2} and existing {b:3,c:4} give
     * added [a], changed [b], removed [c], unchanged [] and affected a, b and c. Values are
     * compared with Objects.equals on converted JSON, so 1 and 1.0 are equal because toJavaValue
     * turns both into the long 1.
     */
    private static MapDiffResult mapDiff(Map<?, ?> incoming, Map<?, ?> existing) {
        List<String> addedKeys = new ArrayList<>();
        List<String> removedKeys = new ArrayList<>();
        List<String> changedKeys = new ArrayList<>();
        List<String> affectedKeys = new ArrayList<>();
        List<String> unchangedKeys = new ArrayList<>();
        Map<?, ?> safeIncoming = incoming == null ? Collections.emptyMap() : incoming;
        Map<?, ?> safeExisting = existing == null ? Collections.emptyMap() : existing;

        // First pass over incoming keys fills added, changed and unchanged; every added or changed
        // key is also affected.
        for (Map.Entry<?, ?> entry : safeIncoming.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            if (!safeExisting.containsKey(key)) {
                addedKeys.add(key);
                affectedKeys.add(key);
            } else if (!Objects.equals(entry.getValue(), safeExisting.get(key))) {
                changedKeys.add(key);
                affectedKeys.add(key);
            } else {
                unchangedKeys.add(key);
            }
        }
        // Second pass finds keys present only in existing; each is both removed and affected.
        for (Map.Entry<?, ?> entry : safeExisting.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            if (!safeIncoming.containsKey(key)) {
                removedKeys.add(key);
                affectedKeys.add(key);
            }
        }
        return new MapDiffResult(addedKeys, removedKeys, changedKeys, affectedKeys, unchangedKeys);
    }

    /**
     * Each diff accessor gives a fresh empty list for a null receiver and otherwise the matching
     * list from the diff result.
     */
    private static List<String> diffAddedKeys(MapDiffResult diff) {
        return diff == null ? new ArrayList<>() : diff.addedKeys();
    }

    private static List<String> diffRemovedKeys(MapDiffResult diff) {
        return diff == null ? new ArrayList<>() : diff.removedKeys();
    }

    private static List<String> diffChangedKeys(MapDiffResult diff) {
        return diff == null ? new ArrayList<>() : diff.changedKeys();
    }

    private static List<String> diffAffectedKeys(MapDiffResult diff) {
        return diff == null ? new ArrayList<>() : diff.affectedKeys();
    }

    private static List<String> diffUnchangedKeys(MapDiffResult diff) {
        return diff == null ? new ArrayList<>() : diff.unchangedKeys();
    }

    /**
     * New list with target's elements then argument's, duplicates kept; either side may be null.
     */
    private static List<Object> listConcat(List<?> target, List<?> argument) {
        List<Object> result = new ArrayList<>();
        if (target != null) {
            result.addAll(target);
        }
        if (argument != null) {
            result.addAll(argument);
        }
        return result;
    }

    /**
     * Drops every occurrence of each listed item: [1,2,1,3].removeAll([1]) gives [2,3]; a null
     * target gives an empty list and null items remove nothing.
     */
    private static List<Object> listRemoveAll(List<?> target, List<?> items) {
        List<Object> result = new ArrayList<>();
        if (target == null) {
            return result;
        }
        List<?> removals = items == null ? Collections.emptyList() : items;
        for (Object value : target) {
            if (!removals.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Removes duplicates keeping first-occurrence order: [b,a,b] gives [b,a].
     */
    private static List<Object> listToSet(List<?> target) {
        List<Object> result = new ArrayList<>();
        if (target == null) {
            return result;
        }
        LinkedHashSet<Object> deduped = new LinkedHashSet<>(target);
        result.addAll(deduped);
        return result;
    }

    /**
     * An empty or null items list counts as contained even in an empty target: [].hasAll([]) is
     * true, [1,2,3].hasAll([2,3]) is true, [1].hasAll([1,2]) is false.
     */
    private static boolean listHasAll(List<?> target, List<?> items) {
        if (items == null || items.isEmpty()) {
            return true;
        }
        if (target == null || target.isEmpty()) {
            return false;
        }
        return new LinkedHashSet<>(target).containsAll(items);
    }

    /**
     * False when either side is empty or null; otherwise true as soon as one item is in the
     * target, e.g. [1,2].hasAny([3,2]) is true.
     */
    private static boolean listHasAny(List<?> target, List<?> items) {
        if (target == null || target.isEmpty() || items == null || items.isEmpty()) {
            return false;
        }
        Set<Object> targetSet = new LinkedHashSet<>(target);
        for (Object item : items) {
            if (targetSet.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every target element must appear in items: [1,2].hasOnly([1,2,3]) is true,
     * [1,4].hasOnly([1,2]) is false, an empty target is true, and null items allow nothing.
     */
    private static boolean listHasOnly(List<?> target, List<?> items) {
        if (target == null || target.isEmpty()) {
            return true;
        }
        Set<Object> allowed = items == null ? Collections.emptySet() : new LinkedHashSet<>(items);
        for (Object item : target) {
            if (!allowed.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All four pow overloads widen to double and return a double, matching the return type
     * declared in compiler; math.pow(2, 10) gives 1024.0.
     */
    private static double mathPow(Long base, Long exponent) {
        return Math.pow(base.doubleValue(), exponent.doubleValue());
    }

    private static double mathPow(Long base, Double exponent) {
        return Math.pow(base.doubleValue(), exponent);
    }

    private static double mathPow(Double base, Long exponent) {
        return Math.pow(base, exponent.doubleValue());
    }

    private static double mathPow(Double base, Double exponent) {
        return Math.pow(base, exponent);
    }

    /**
     * Integer remainder takes the dividend's sign: math.mod(-7, 3) gives -1 and math.mod(7, -3)
     * gives 1.
     */
    private static long mathMod(Long left, Long right) {
        return left % right;
    }

    /**
     * The mixed and double overloads use Java's floating remainder, so math.mod(7.5, 2) gives 1.5.
     */
    private static double mathMod(Long left, Double right) {
        return left.doubleValue() % right;
    }

    private static double mathMod(Double left, Long right) {
        return left % right.doubleValue();
    }

    private static double mathMod(Double left, Double right) {
        return left % right;
    }

    /**
     * float(int) is exact up to 2^53; larger longs round to the nearest double.
     */
    private static double floatValue(Long value) {
        return value.doubleValue();
    }

    private static double floatValue(Double value) {
        return value;
    }

    /**
     * Uses Double.parseDouble, so "1e3" gives 1000.0 and an unparsable string throws
     * NumberFormatException.
     */
    private static double floatValue(String value) {
        return Double.parseDouble(value);
    }

    /**
     * Locale.ROOT keeps case mapping the same whatever the server locale; upper does the same.
     */
    private static String stringLower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static String stringUpper(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /**
     * RE2J's matches requires the whole string to match, so "abc".matches("b") is false; a null
     * argument or a pattern rejected with IllegalArgumentException gives false instead of an
     * error.
     */
    private static boolean stringMatches(String value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        try {
            return Pattern.matches(pattern, value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Indexes by code point, not UTF-16 unit: "héllo"[1] gives "é", and a character outside the
     * basic plane counts as one position; a negative index or one at or past the code point count
     * throws IndexOutOfBoundsException.
     */
    private static String stringIndex(String value, Long index) {
        if (value == null || index == null) {
            throw new IllegalArgumentException("String index requires a non-null value and index");
        }
        // The range check comes before intValue so a long above Integer.MAX_VALUE cannot wrap into
        // a small index.
        if (index < 0 || index > Integer.MAX_VALUE) {
            throw new IndexOutOfBoundsException("String index is outside the valid range");
        }
        int codePointIndex = index.intValue();
        int codePointCount = value.codePointCount(0, value.length());
        if (codePointIndex >= codePointCount) {
            throw new IndexOutOfBoundsException("String index is outside the valid range");
        }
        // offsetByCodePoints converts the code-point position into char offsets; the substring
        // spans one code point, which is two chars for a surrogate pair.
        int startOffset = value.offsetByCodePoints(0, codePointIndex);
        int endOffset = value.offsetByCodePoints(startOffset, 1);
        return value.substring(startOffset, endOffset);
    }

    /**
     * Declares timestamp(timestamp), a date member on strings and timestamps, the
     * timestamp.date(y, m, d) constructor, and for each TimestampComponent a member on a string or
     * timestamp receiver, so ISO strings from JSON can be used like timestamps, e.g.
     * resource.data.due.year().
     */
    private static CelFunctionDecl[] timestampFunctionDeclarations() {
        List<CelFunctionDecl> declarations = new ArrayList<>();
        declarations.add(CelFunctionDecl.newFunctionDeclaration("timestamp",
            CelOverloadDecl.newGlobalOverload(TIMESTAMP_IDENTITY_OVERLOAD_ID, SimpleType.TIMESTAMP, SimpleType.TIMESTAMP)));
        declarations.add(CelFunctionDecl.newFunctionDeclaration("date",
            CelOverloadDecl.newMemberOverload(TIMESTAMP_DATE_STRING_OVERLOAD_ID, SimpleType.STRING, SimpleType.STRING),
            CelOverloadDecl.newMemberOverload(TIMESTAMP_DATE_TIMESTAMP_OVERLOAD_ID, SimpleType.STRING, SimpleType.TIMESTAMP)));
        declarations.add(CelFunctionDecl.newFunctionDeclaration("timestamp.date",
            CelOverloadDecl.newGlobalOverload(TIMESTAMP_DATE_CONSTRUCTOR_OVERLOAD_ID, SimpleType.TIMESTAMP, SimpleType.INT, SimpleType.INT,
                SimpleType.INT)));
        for (TimestampComponent component : TimestampComponent.values()) {
            declarations.add(CelFunctionDecl.newFunctionDeclaration(component.functionName,
                CelOverloadDecl.newMemberOverload(timestampStringOverloadId(component), SimpleType.INT, SimpleType.STRING),
                CelOverloadDecl.newMemberOverload(timestampOverloadId(component), SimpleType.INT, SimpleType.TIMESTAMP)));
        }
        return declarations.toArray(new CelFunctionDecl[0]);
    }

    /**
     * duration.value(amount, unit) builds a duration from an int and a unit code.
     */
    private static CelFunctionDecl[] durationFunctionDeclarations() {
        return new CelFunctionDecl[] {
            CelFunctionDecl.newFunctionDeclaration("duration.value",
                CelOverloadDecl.newGlobalOverload(DURATION_VALUE_OVERLOAD_ID, SimpleType.DURATION, SimpleType.INT, SimpleType.STRING))
        };
    }

    /**
     * Units are ns, us, ms, s, m, h, d and w; duration.value(2, "h") gives 2 * 3600 = 7200
     * seconds. Products that overflow a long, and amounts Duration cannot hold, become
     * CelEvaluationException, as does any other unit.
     */
    private static Duration durationValue(Long value, String unit) throws CelEvaluationException {
        if (value == null || unit == null) {
            throw new CelEvaluationException("Duration value and unit are required");
        }
        try {
            return switch (unit) {
                case "ns" -> Duration.ofNanos(value);
                case "us" -> Duration.ofNanos(Math.multiplyExact(value, 1_000L));
                case "ms" -> Duration.ofMillis(value);
                case "s" -> Duration.ofSeconds(value);
                case "m" -> Duration.ofSeconds(Math.multiplyExact(value, 60L));
                case "h" -> Duration.ofSeconds(Math.multiplyExact(value, 3_600L));
                case "d" -> Duration.ofSeconds(Math.multiplyExact(value, 86_400L));
                case "w" -> Duration.ofSeconds(Math.multiplyExact(value, 604_800L));
                default -> throw new CelEvaluationException("Unsupported duration unit: " + unit);
            };
        } catch (ArithmeticException | DateTimeException e) {
            throw new CelEvaluationException("Invalid duration value", e);
        }
    }

    /**
     * Bindings match timestampFunctionDeclarations one to one; the component loop derives the same
     * overload ids on both sides through timestampStringOverloadId and timestampOverloadId.
     */
    private static CelFunctionBinding[] timestampFunctionBindings() {
        List<CelFunctionBinding> bindings = new ArrayList<>();
        // timestamp(t) returns its argument unchanged.
        bindings.add(CelFunctionBinding.from(TIMESTAMP_IDENTITY_OVERLOAD_ID, Instant.class, value -> value));
        bindings.add(CelFunctionBinding.from(TIMESTAMP_DATE_STRING_OVERLOAD_ID, String.class, BAASServiceDocumentCelAuthorizer::timestampDate));
        bindings.add(CelFunctionBinding.from(TIMESTAMP_DATE_TIMESTAMP_OVERLOAD_ID, Instant.class, BAASServiceDocumentCelAuthorizer::timestampDate));
        bindings.add(CelFunctionBinding.from(TIMESTAMP_DATE_CONSTRUCTOR_OVERLOAD_ID,
            List.of(Long.class, Long.class, Long.class),
            arguments -> timestampDate((Long) arguments[0], (Long) arguments[1], (Long) arguments[2])));
        for (TimestampComponent component : TimestampComponent.values()) {
            bindings.add(CelFunctionBinding.from(timestampStringOverloadId(component), String.class,
                value -> timestampComponent(value, component)));
            bindings.add(CelFunctionBinding.from(timestampOverloadId(component), Instant.class,
                value -> timestampComponent(value, component)));
        }
        return bindings.toArray(new CelFunctionBinding[0]);
    }

    /**
     * Returns the UTC calendar date as an ISO yyyy-MM-dd string, so a timestamp written with a
     * negative offset late in the evening can fall on the next UTC date.
     */
    private static String timestampDate(Object value) throws CelEvaluationException {
        try {
            return toInstant(value).atZone(ZoneOffset.UTC).toLocalDate().toString();
        } catch (RuntimeException e) {
            throw new CelEvaluationException("Invalid timestamp value", e);
        }
    }

    /**
     * Builds UTC midnight for the given date; values outside int range or an invalid date such as
     * month 13 become CelEvaluationException.
     */
    private static Instant timestampDate(Long year, Long month, Long day) throws CelEvaluationException {
        try {
            return LocalDate.of(Math.toIntExact(year), Math.toIntExact(month), Math.toIntExact(day))
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant();
        } catch (RuntimeException e) {
            throw new CelEvaluationException("Invalid timestamp date", e);
        }
    }

    /**
     * Components are read in UTC; TO_MILLIS skips the zone conversion and returns epoch
     * milliseconds.
     */
    private static long timestampComponent(Object value, TimestampComponent component) throws CelEvaluationException {
        try {
            Instant instant = toInstant(value);
            if (component == TimestampComponent.TO_MILLIS) {
                return instant.toEpochMilli();
            }
            ZonedDateTime utc = instant.atZone(ZoneOffset.UTC);
            return switch (component) {
                case YEAR -> utc.getYear();
                case MONTH -> utc.getMonthValue();
                case DAY -> utc.getDayOfMonth();
                // ISO numbers run Monday 1 to Sunday 7; value % 7 + 1 maps Sunday 7 to 1 and
                // Monday 1 to 2, so the result counts Sunday as 1 and Saturday as 7.
                case DAY_OF_WEEK -> utc.getDayOfWeek().getValue() % 7 + 1;
                case DAY_OF_YEAR -> utc.getDayOfYear();
                case HOURS -> utc.getHour();
                case MINUTES -> utc.getMinute();
                case SECONDS -> utc.getSecond();
                // Nanos come from the Instant: the fraction within the current second.
                case NANOS -> instant.getNano();
                // Present only because a switch expression over an enum must cover every constant.
                case TO_MILLIS -> throw new IllegalStateException("toMillis was handled above");
            };
        } catch (RuntimeException e) {
            throw new CelEvaluationException("Invalid timestamp value", e);
        }
    }

    /**
     * Accepts an Instant, a protobuf Timestamp or a string; any other type, including null, throws
     * IllegalArgumentException.
     */
    private static Instant toInstant(Object value) {
        if (value instanceof Instant) {
            return (Instant) value;
        }
        if (value instanceof Timestamp) {
            Timestamp timestamp = (Timestamp) value;
            return Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
        }
        if (value instanceof String) {
            String stringValue = (String) value;
            try {
                // String parsers are tried in order: an instant with Z, a zoned or offset
                // date-time, RFC 1123, a local date-time read as UTC, and finally a plain date at
                // UTC midnight; the last parse's DateTimeParseException propagates when every one
                // fails.
                return Instant.parse(stringValue);
            } catch (DateTimeParseException ignored) {
                try {
                    return ZonedDateTime.parse(stringValue).toInstant();
                } catch (DateTimeParseException ignoredAgain) {
                    try {
                        return ZonedDateTime.parse(stringValue, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                    } catch (DateTimeParseException ignoredRfc1123) {
                        try {
                            return LocalDateTime.parse(stringValue).atZone(ZoneOffset.UTC).toInstant();
                        } catch (DateTimeParseException ignoredLocalDateTime) {
                            return LocalDate.parse(stringValue).atStartOfDay(ZoneOffset.UTC).toInstant();
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("Timestamp member requires an ISO-8601 date, timestamp, or CEL timestamp");
    }

    /**
     * Each constant's functionName is both the CEL member name and the middle part of its two
     * overload ids.
     */
    private enum TimestampComponent {
        YEAR("year"),
        MONTH("month"),
        DAY("day"),
        DAY_OF_WEEK("dayOfWeek"),
        DAY_OF_YEAR("dayOfYear"),
        HOURS("hours"),
        MINUTES("minutes"),
        SECONDS("seconds"),
        NANOS("nanos"),
        TO_MILLIS("toMillis");

        private final String functionName;

        TimestampComponent(String functionName) {
            this.functionName = functionName;
        }
    }

    /**
     * YEAR gives "baas_timestamp_year_string" for the string-receiver overload and, below,
     * "baas_timestamp_year_timestamp" for the timestamp one.
     */
    private static String timestampStringOverloadId(TimestampComponent component) {
        return "baas_timestamp_" + component.functionName + "_string";
    }

    private static String timestampOverloadId(TimestampComponent component) {
        return "baas_timestamp_" + component.functionName + "_timestamp";
    }

    /**
     * Rewrites each % outside quotes into math.mod(left, right) before compiling, so it binds to
     * the int and double overloads declared in compiler. "a % 2 == 0" becomes "math.mod(a, 2) ==
     * 0"; "x % 2 % 3" first becomes "math.mod(x, 2) % 3", then the new call is taken as the next
     * left operand, giving "math.mod(math.mod(x, 2), 3)".
     */
    private static String normalizeCompileCondition(String condition) {
        // Conditions without % are returned untouched, including null.
        if (condition == null || condition.indexOf('%') < 0) {
            return condition;
        }
        StringBuilder normalized = new StringBuilder(condition);
        int searchFrom = 0;
        while (searchFrom < normalized.length()) {
            int moduloIndex = nextModuloOperator(normalized, searchFrom);
            if (moduloIndex < 0) {
                break;
            }
            int leftStart = findModuloOperandStart(normalized, moduloIndex - 1);
            int rightEnd = findModuloOperandEnd(normalized, moduloIndex + 1);
            // If either operand cannot be located, the % is left as written and the search moves
            // past it.
            if (leftStart < 0 || rightEnd < 0 || leftStart >= moduloIndex || rightEnd <= moduloIndex + 1) {
                searchFrom = moduloIndex + 1;
                continue;
            }
            String left = normalized.substring(leftStart, moduloIndex).trim();
            String right = normalized.substring(moduloIndex + 1, rightEnd).trim();
            if (left.isEmpty() || right.isEmpty()) {
                searchFrom = moduloIndex + 1;
                continue;
            }
            String replacement = "math.mod(" + left + ", " + right + ")";
            normalized.replace(leftStart, rightEnd, replacement);
            // Restarting right after the replacement lets a following % take the new call as its
            // left operand.
            searchFrom = leftStart + replacement.length();
        }
        return normalized.toString();
    }

    /**
     * Tracks single and double quotes, honouring backslash escapes, so a % inside a string literal
     * such as '50%' is never rewritten.
     */
    private static int nextModuloOperator(CharSequence condition, int fromIndex) {
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        for (int index = Math.max(0, fromIndex); index < condition.length(); index++) {
            char current = condition.charAt(index);
            if (current == '\'' && !inDoubleQuote && !isEscaped(condition, index)) {
                inSingleQuote = !inSingleQuote;
            } else if (current == '"' && !inSingleQuote && !isEscaped(condition, index)) {
                inDoubleQuote = !inDoubleQuote;
            } else if (!inSingleQuote && !inDoubleQuote && current == '%') {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scans back from just before %: a closing bracket takes its balanced group plus any name,
     * dots or groups written directly before it, so "size(x) % 2" uses size(x) and "a.b[0] % 2"
     * uses a.b[0]; a quoted literal is taken whole; otherwise the run of operand characters is
     * taken.
     */
    private static int findModuloOperandStart(CharSequence condition, int index) {
        int current = skipWhitespaceBackward(condition, index);
        if (current < 0) {
            return -1;
        }
        if (condition.charAt(current) == ')' || condition.charAt(current) == ']') {
            int start = findBalancedStart(condition, current);
            // A call or index group also takes the name or group written directly before it.
            while (start > 0) {
                char previous = condition.charAt(start - 1);
                if (previous == ')' || previous == ']') {
                    start = findBalancedStart(condition, start - 1);
                } else if (Character.isLetterOrDigit(previous) || previous == '_' || previous == '.') {
                    start--;
                } else {
                    break;
                }
            }
            return start;
        }
        if (condition.charAt(current) == '\'' || condition.charAt(current) == '"') {
            return findQuotedStart(condition, current);
        }
        // The loop stops on the first non-operand character, so the start is one past it, or 0 at
        // the beginning of the text.
        while (current >= 0 && isModuloOperandChar(condition.charAt(current))) {
            current--;
        }
        return current + 1;
    }

    /**
     * Mirrors findModuloOperandStart going forward and returns an exclusive end index, or -1 when
     * nothing follows % or a bracket or quote is not closed; "x % f(a)[0]" takes f(a)[0] as the
     * right operand.
     */
    private static int findModuloOperandEnd(CharSequence condition, int index) {
        int current = skipWhitespaceForward(condition, index);
        if (current >= condition.length()) {
            return -1;
        }
        char first = condition.charAt(current);
        if (first == '(' || first == '[') {
            return findBalancedEnd(condition, current);
        }
        if (first == '\'' || first == '"') {
            return findQuotedEnd(condition, current);
        }
        while (current < condition.length() && isModuloOperandChar(condition.charAt(current))) {
            current++;
        }
        // A name followed by a call or index group takes the group too.
        while (current < condition.length() && (condition.charAt(current) == '(' || condition.charAt(current) == '[')) {
            current = findBalancedEnd(condition, current);
            if (current < 0) {
                return -1;
            }
        }
        return current;
    }

    /**
     * Returns -1 when only whitespace lies before index.
     */
    private static int skipWhitespaceBackward(CharSequence condition, int index) {
        int current = index;
        while (current >= 0 && Character.isWhitespace(condition.charAt(current))) {
            current--;
        }
        return current;
    }

    private static int skipWhitespaceForward(CharSequence condition, int index) {
        int current = index;
        while (current < condition.length() && Character.isWhitespace(condition.charAt(current))) {
            current++;
        }
        return current;
    }

    /**
     * Counts nesting of the one bracket kind being matched, walking left; returns the index of the
     * matching opening bracket, or -1.
     */
    private static int findBalancedStart(CharSequence condition, int index) {
        char closing = condition.charAt(index);
        char opening = closing == ')' ? '(' : '[';
        int depth = 1;
        for (int current = index - 1; current >= 0; current--) {
            char value = condition.charAt(current);
            if (value == closing) {
                depth++;
            } else if (value == opening) {
                depth--;
                if (depth == 0) {
                    return current;
                }
            }
        }
        return -1;
    }

    /**
     * Returns one past the matching closing bracket, or -1 when the group never closes.
     */
    private static int findBalancedEnd(CharSequence condition, int index) {
        char opening = condition.charAt(index);
        char closing = opening == '(' ? ')' : ']';
        int depth = 1;
        for (int current = index + 1; current < condition.length(); current++) {
            char value = condition.charAt(current);
            if (value == opening) {
                depth++;
            } else if (value == closing) {
                depth--;
                if (depth == 0) {
                    return current + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Walks left to the nearest unescaped quote of the same kind, which opens the literal ending
     * at index; -1 if there is none.
     */
    private static int findQuotedStart(CharSequence condition, int index) {
        char quote = condition.charAt(index);
        for (int current = index - 1; current >= 0; current--) {
            if (condition.charAt(current) == quote && !isEscaped(condition, current)) {
                return current;
            }
        }
        return -1;
    }

    /**
     * Returns one past the closing quote, or -1 when the literal is not closed.
     */
    private static int findQuotedEnd(CharSequence condition, int index) {
        char quote = condition.charAt(index);
        for (int current = index + 1; current < condition.length(); current++) {
            if (condition.charAt(current) == quote && !isEscaped(condition, current)) {
                return current + 1;
            }
        }
        return -1;
    }

    /**
     * A quote is escaped only after an odd run of backslashes: in \' the quote is escaped, while
     * in \\' the backslashes pair up and the quote is live.
     */
    private static boolean isEscaped(CharSequence condition, int index) {
        int backslashes = 0;
        for (int current = index - 1; current >= 0 && condition.charAt(current) == '\\'; current--) {
            backslashes++;
        }
        return (backslashes & 1) == 1;
    }

    /**
     * Letters, digits, underscore, dot, slash and hyphen form a plain operand, so a field path
     * such as resource.data.count is taken as one operand.
     */
    private static boolean isModuloOperandChar(char value) {
        return Character.isLetterOrDigit(value)
            || value == '_'
            || value == '.'
            || value == '/'
            || value == '-';
    }

    /**
     * Accepts CEL's byte string or a protobuf ByteString; null counts as zero bytes and other
     * types throw IllegalArgumentException.
     */
    private static long bytesSize(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof CelByteString) {
            return ((CelByteString) value).size();
        }
        if (value instanceof ByteString) {
            return ((ByteString) value).size();
        }
        throw new IllegalArgumentException("Unsupported bytes value: " + value.getClass().getName());
    }

    /**
     * Same receiver types as bytesSize; null gives an empty string.
     */
    private static String bytesToHexString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof CelByteString) {
            return toHexString(((CelByteString) value).toByteArray());
        }
        if (value instanceof ByteString) {
            return toHexString(((ByteString) value).toByteArray());
        }
        throw new IllegalArgumentException("Unsupported bytes value: " + value.getClass().getName());
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xFF turns a negative byte such as -1 into
     * ff rather than a sign-extended value.
     */
    private static String toHexString(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte element : value) {
            builder.append(String.format(Locale.ROOT, "%02x", element & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Converts JSON into the Java types the CEL runtime evaluates: objects to HashMaps, arrays to
     * ArrayLists, strings, booleans, and numbers to Long or Double; JSON null becomes Java null.
     */
    private static Object toJavaValue(JsonValue value) throws ArithmeticException {
        if (value == null || JsonValue.NULL.equals(value)) {
            return null;
        }
        switch (value.getValueType()) {
            case OBJECT: {
                Map<String, Object> object = new HashMap<>();
                for (Map.Entry<String, JsonValue> entry : value.asJsonObject().entrySet()) {
                    object.put(entry.getKey(), toJavaValue(entry.getValue()));
                }
                return object;
            }
            case ARRAY: {
                List<Object> array = new ArrayList<>();
                for (JsonValue element : value.asJsonArray()) {
                    array.add(toJavaValue(element));
                }
                return array;
            }
            case STRING:
                return ((JsonString) value).getString();
            case NUMBER: {
                JsonNumber number = (JsonNumber) value;
                // stripTrailingZeros makes 1.0 and 1 alike: both reach scale 0 and become the long
                // 1, and 100 becomes 1E+2 with scale -2, still a long; an integer beyond the long
                // range throws ArithmeticException from longValueExact.
                BigDecimal normalized = number.bigDecimalValue().stripTrailingZeros();
                if (normalized.scale() <= 0) {
                    return normalized.longValueExact();
                }
                double decimal = normalized.doubleValue();
                // A decimal is kept only when the double reproduces it exactly in shortest decimal
                // form: 2.5 and 0.1 pass, while a 20-digit fraction or a value overflowing to
                // infinity throws ArithmeticException, which the context builders turn into a
                // denied context.
                if (!Double.isFinite(decimal) || BigDecimal.valueOf(decimal).compareTo(normalized) != 0) {
                        throw new ArithmeticException("Decimal value is outside the CEL double range");
                }
                return decimal;
            }
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case NULL:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported JSON value type: " + value.getValueType());
        }
    }

    /**
     * Backs the CEL global get(path) for one connection and project id.
     */
    private static final class GetSupport {
        private final Connection conn;
        private final String projectId;

        private GetSupport(Connection conn, String projectId) {
            this.conn = conn;
            this.projectId = projectId;
        }

        /**
         * Runs a PL/SQL block with the path as a JSON array string and the project id, reading
         * back a status and a CLOB response; status 200 returns the response's data member
         * converted, or the whole response when it has no data member, and any other status or an
         * absent response returns null.
         */
        private Object get(String path) {
            JsonArray pathArray = parsePath(path);
            String plsqlBlock = " declare"
                + "    l_path json_array_t := json_array_t(?);"
                + "    l_status number;"
                + "    l_response json_object_t;"
                + "    l_response_t clob := null;"
                + "  begin"
                + "    baassys.dbms_baas.obaas_cel_getdoc(?, l_path, l_status, l_response);"
                + "    if (l_response is not null) then l_response_t := l_response.to_clob; end if;"
                + "    ? := l_status;"
                + "    ? := l_response_t;"
                + "  end; ";
            try (CallableStatement statement = conn.prepareCall(plsqlBlock)) {
                // Parameter indexes follow the placeholders in order: path array, project id, then
                // the status and response out parameters.
                statement.setString(1, pathArray.toString());
                statement.setString(2, projectId);
                statement.registerOutParameter(3, Types.INTEGER);
                statement.registerOutParameter(4, Types.CLOB);
                statement.execute();
                int status = statement.getInt(3);
                if (status != 200) {
                    return null;
                }
                Clob responseClob = statement.getClob(4);
                if (responseClob == null) {
                    return null;
                }
                JsonObject responseBody = Json.createReader(responseClob.getCharacterStream()).readObject();
                return responseBody.containsKey("data")
                    ? toJavaValue(responseBody.get("data"))
                    : toJavaValue(responseBody);
            } catch (SQLException e) {
                // SQL failures are rethrown as IllegalStateException carrying
                // BAAS.sqlFailureMetadata(e) in the message and the SQL exception as cause.
                throw new IllegalStateException("Unable to evaluate CEL get(path): " + BAAS.sqlFailureMetadata(e), e);
            }
        }
    }

    /**
     * Backs the CEL global exists(path) for one connection and project id.
     */
    private static final class ExistsSupport {
        private final Connection conn;
        private final String projectId;

        private ExistsSupport(Connection conn, String projectId) {
            this.conn = conn;
            this.projectId = projectId;
        }

        private boolean exists(String path) {
            JsonArray pathArray = parsePath(path);
            String plsqlBlock = " declare"
                + "    l_path json_array_t := json_array_t(?);"
                + "    l_status number;"
                + "    l_response json_object_t;"
                + "    l_response_t clob := null;"
                + "  begin"
                + "    baassys.dbms_baas.obaas_cel_exists(?, l_path, l_status, l_response);"
                + "    if (l_response is not null) then l_response_t := l_response.to_clob; end if;"
                + "    ? := l_status;"
                + "    ? := l_response_t;"
                + "  end; ";
            try (CallableStatement statement = conn.prepareCall(plsqlBlock)) {
                statement.setString(1, pathArray.toString());
                statement.setString(2, projectId);
                statement.registerOutParameter(3, Types.INTEGER);
                statement.registerOutParameter(4, Types.CLOB);
                statement.execute();
                // Existence is decided only by status 200; the response out parameter is
                // registered but never read.
                return statement.getInt(3) == 200;
            } catch (SQLException e) {
                throw new IllegalStateException("Unable to evaluate CEL exists(path): " + BAAS.sqlFailureMetadata(e), e);
            }
        }
    }

    /**
     * Accepts a JSON array string or a slash path: "/col/doc" and "col//doc/" both give
     * ["col","doc"], and a null or blank path gives an empty array.
     */
    private static JsonArray parsePath(String path) {
        if (path == null || path.isBlank()) {
            return Json.createArrayBuilder().build();
        }
        String trimmed = path.trim();
        if (trimmed.startsWith("[")) {
            // A leading [ means the text is read as a JSON array; malformed JSON makes the reader
            // throw.
            return Json.createReader(new StringReader(trimmed)).readArray();
        }
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (String segment : trimmed.split("/")) {
            if (!segment.isBlank()) {
                builder.add(segment);
            }
        }
        return builder.build();
    }

    /**
     * path("col/doc") normalizes to "/col/doc"; non-string elements of a JSON array string are
     * dropped.
     */
    private static String pathOf(String path) {
        return pathString(pathSegments(parsePath(path)));
    }

    /**
     * path(["col","doc"]) gives "/col/doc"; unlike the string form, a non-string element throws
     * IllegalArgumentException.
     */
    private static String pathOf(List<?> segments) {
        return pathString(pathSegments(segments));
    }

    private static List<String> pathSegments(JsonArray pathArray) {
        List<String> segments = new ArrayList<>();
        for (JsonValue value : pathArray) {
            if (value instanceof JsonString) {
                segments.add(((JsonString) value).getString());
            }
        }
        return segments;
    }

    private static List<String> pathSegments(List<?> values) {
        List<String> segments = new ArrayList<>();
        if (values == null) {
            return segments;
        }
        for (Object value : values) {
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("Path list arguments must contain only string segments");
            }
            segments.add((String) value);
        }
        return segments;
    }

    /**
     * An empty segment list gives "/", the same result requestPathString gives for an empty path.
     */
    private static String pathString(List<String> segments) {
        if (segments.isEmpty()) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append('/').append(segment);
        }
        return builder.toString();
    }

    /**
     * Holds the five key lists built by mapDiff; the CEL diff function returns it as dyn, and
     * addedKeys, removedKeys, changedKeys, affectedKeys and unchangedKeys read from it.
     */
    private record MapDiffResult(List<String> addedKeys, List<String> removedKeys, List<String> changedKeys,
                                 List<String> affectedKeys, List<String> unchangedKeys) {}
}
