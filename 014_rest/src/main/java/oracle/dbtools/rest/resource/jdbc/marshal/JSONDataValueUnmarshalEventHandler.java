/*
 * Re-serializes a stream of parser tokens into the JSON text of exactly one value. accept is fed
 * tokens one by one: container starts and ends are mirrored to a Jakarta JsonGenerator, member
 * names are held until the next value or container consumes them, and depth tracks open
 * containers. When depth returns to zero the generator is closed and its text kept as the result;
 * after that every token is answered FINISHED, and after abort every token is REJECTED.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.StringWriter;
import java.math.BigDecimal;

import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Gathers the tokens of one JSON value into the JSON text that a column of its data type takes.
 * A bare scalar is a value only when fragments are allowed.
 */
public final class JSONDataValueUnmarshalEventHandler implements JSONUnmarshalEventHandler<String> {
    private final boolean allowFragment;
    private StringWriter text = new StringWriter();
    private JsonGenerator generator = Json.createGenerator(text);
    /**
     * Number of containers opened but not yet closed; zero means the next value is top level.
     */
    private int depth;
    /**
     * A member name waiting for its value; start and scalar each clear it so a name is written
     * once.
     */
    private String pendingName;
    private String result;

    private JSONDataValueUnmarshalEventHandler(boolean allowFragment) {
        this.allowFragment = allowFragment;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Acceptance accept(JSONToken token) {
        if (result != null) {
            return Acceptance.FINISHED;
        }
        if (generator == null) {
            return Acceptance.REJECTED;
        }
        // Token values are read only from JSONTokenImpl; for other token implementations the value
        // is null.
        Object value = token instanceof JSONTokenImpl impl ? impl.value() : null;
        switch (token.type()) {
        case START_OBJECT:
            start(true);
            return Acceptance.ACCEPTED;
        case START_ARRAY:
            start(false);
            return Acceptance.ACCEPTED;
        case END_OBJECT:
        case END_ARRAY:
            generator.writeEnd();
            // Closing the outermost container finishes the value: tokens START_OBJECT,
            // PROPERTY_NAME a, NUMERIC_VALUE 1, END_OBJECT give depths 1, 1, 1, 0 and produce
            // {"a":1}.
            return --depth == 0 ? produce() : Acceptance.ACCEPTED;
        case PROPERTY_NAME:
            pendingName = (String) value;
            return Acceptance.ACCEPTED;
        default:
            // A scalar outside any container is a whole value; without allowFragment it aborts the
            // handler, so later tokens are rejected too.
            if (depth == 0 && !allowFragment) {
                abort();
                return Acceptance.REJECTED;
            }
            scalar(token.type(), value);
            return depth == 0 ? produce() : Acceptance.ACCEPTED;
        }
    }

    private void start(boolean object) {
        if (pendingName != null) {
            if (object) {
                generator.writeStartObject(pendingName);
            } else {
                generator.writeStartArray(pendingName);
            }
            pendingName = null;
        } else if (object) {
            generator.writeStartObject();
        } else {
            generator.writeStartArray();
        }
        depth++;
    }

    private void scalar(JSONToken.Type type, Object value) {
        String name = pendingName;
        pendingName = null;
        switch (type) {
        case STRING_VALUE:
            if (name == null) generator.write((String) value); else generator.write(name, (String) value);
            break;
        case NUMERIC_VALUE:
            if (name == null) generator.write((BigDecimal) value); else generator.write(name, (BigDecimal) value);
            break;
        case BOOLEAN_VALUE:
            if (name == null) generator.write((Boolean) value); else generator.write(name, (Boolean) value);
            break;
        default:
            // Null tokens and any other scalar type are written as JSON null.
            if (name == null) generator.writeNull(); else generator.writeNull(name);
        }
    }

    /**
     * The generator is closed before the text is read so all of its buffered output is in the
     * writer.
     */
    private Acceptance produce() {
        generator.close();
        result = text.toString();
        generator = null;
        return Acceptance.PRODUCED;
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void abort() {
        generator = null;
        text = null;
    }

    public static final class Builder {
        private boolean allowFragment;

        public Builder allowFragment(boolean allowFragment) {
            this.allowFragment = allowFragment;
            return this;
        }

        /** The column's data type; the text is the same for every JSON type. */
        public Builder datatype(DataType datatype) {
            return this;
        }

        public JSONDataValueUnmarshalEventHandler build() {
            return new JSONDataValueUnmarshalEventHandler(allowFragment);
        }
    }
}
