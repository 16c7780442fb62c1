/*
 * A record implementing DataIdentifier. Its builder leaves the name and data type null until they
 * are set.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

public record DataIdentifierImpl(String name, Class<?> type, DataType datatype) implements DataIdentifier {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        // Text is the binding type when no data type is applied.
        private Class<?> type = String.class;
        private DataType datatype;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder datatype(DataType datatype) {
            this.datatype = datatype;
            return this;
        }

        /**
         * Each call makes a new record from the builder's current values, so one builder can
         * produce several identifiers. The result is typed as the interface.
         */
        public DataIdentifier build() {
            return new DataIdentifierImpl(name, type, datatype);
        }
    }
}
