/*
 * Picks the schema's default and temporary tablespaces for the install. Values given in the
 * install parameters win; otherwise the values read for the first listed container are used. The
 * builder supplies the containers.info text and the container map from CdbPdbInfo, and both must
 * be set before retrieveTablespaceParameters is called.
 */
package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The tablespaces of the schema to install: the default permanent and temporary tablespaces of
 * the first container to install into (schema.tablespace.default, schema.tablespace.temp).
 */
public final class TablespaceSetup {
    private final Log log;
    private final String containersInfo;
    private final Map<String, SecureConfiguration> containers;

    private TablespaceSetup(Log log, String containersInfo, Map<String, SecureConfiguration> containers) {
        this.log = log;
        this.containersInfo = containersInfo;
        this.containers = containers;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(log);
    }

    public SecureConfiguration retrieveTablespaceParameters(Connection conn, SecureConfiguration installParams) {
        // Takes the name before the first colon of the first |-separated entry, so
        // pdb1:install:1.0|pdb2:upgrade:1.0 gives pdb1.
        String first = containersInfo.split("\\|")[0].split(":")[0];
        // That name must be a key of the container map for its tablespace values to be found.
        SecureConfiguration values = containers.get(first);
        log.fine("Tablespaces of " + first);
        // Each key is chosen on its own, so a given default tablespace can pair with the
        // container's temporary one.
        return ConfigurationMap.builder()
                .add("schema.tablespace.default", installParams.get("schema.tablespace.default") != null
                        ? installParams.get("schema.tablespace.default") : values.get("perm.tablespace.default"))
                .add("schema.tablespace.temp", installParams.get("schema.tablespace.temp") != null
                        ? installParams.get("schema.tablespace.temp") : values.get("temp.tablespace.default"))
                .build();
    }

    public static final class Builder {
        private final Log log;
        private String containersInfo;
        private Map<String, SecureConfiguration> containers;

        private Builder(Log log) {
            this.log = log;
        }

        /** The containers to install into, as containers.info lists them. */
        public Builder containersInfo(String containersInfo) {
            this.containersInfo = containersInfo;
            return this;
        }

        public Builder containers(Map<String, SecureConfiguration> containers) {
            this.containers = containers;
            return this;
        }

        public TablespaceSetup build() {
            return new TablespaceSetup(log, containersInfo, containers);
        }
    }
}
