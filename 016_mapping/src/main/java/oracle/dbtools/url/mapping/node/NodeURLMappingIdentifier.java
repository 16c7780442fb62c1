/*
 * Single-value target identifier whose pool identifier is always the fixed string "node".
 */
package oracle.dbtools.url.mapping.node;

import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

public enum NodeURLMappingIdentifier implements URLMappingTargetIdentifier {
    INSTANCE;

    @Override
    public String poolIdentifier() {
        return "node";
    }
}
