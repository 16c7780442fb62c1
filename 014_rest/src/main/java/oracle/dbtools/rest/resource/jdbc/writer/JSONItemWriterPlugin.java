/*
 * Defines the contract for plugins that turn item values into JSON, and the Context that bundles
 * what every plugin writes with.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes the values of result items of the kinds it supports as JSON.
 */
public interface JSONItemWriterPlugin {
    boolean isSupportedValue(Object value);

    void writeValue(Object value) throws SQLException;

    /**
     * Whether the value is a link to other content rather than data.
     */
    boolean isSupportedHyperlinkValue(Object value);

    String getHyperlinkValue(Object value);

    /**
     * What the plugins write with: the JSON writer, the settings, and the item writer that hands
     * any value to the plugin that supports it.
     */
    final class Context {
        private final JSONWriter json;
        private final Dependencies dependencies;
        /**
         * Created on first use rather than in the constructor, because JSONItemWriter builds its
         * plugins with this context; one item writer then serves the whole context.
         */
        private JSONItemWriterPlugin itemWriter;

        public Context(JSONWriter json, SecureConfiguration conf) {
            this.json = json;
            this.dependencies = new Dependencies(conf);
        }

        public JSONWriter getJSONWriter() {
            return json;
        }

        public Dependencies getDependencies() {
            return dependencies;
        }

        public JSONItemWriterPlugin getItemWriter() {
            if (itemWriter == null) {
                itemWriter = new JSONItemWriter(this);
            }
            return itemWriter;
        }

        public static final class Dependencies {
            public final SecureConfiguration conf;

            /**
             * Private so Dependencies objects are made only by a Context from its configuration.
             */
            private Dependencies(SecureConfiguration conf) {
                this.conf = conf;
            }
        }
    }
}
