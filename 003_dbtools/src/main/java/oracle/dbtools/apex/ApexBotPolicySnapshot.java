package oracle.dbtools.apex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ApexBotPolicySnapshot {
    private final Set<String> aliases;

    private final boolean supported;

    private final Map<Long, Boolean> byApplicationId;

    private final Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias;

    ApexBotPolicySnapshot(boolean supported, Map<Long, Boolean> byApplicationId,
            Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias, Set<String> aliases) {
        // Copies decouple the snapshot from the loader's mutable collections.
        this.aliases = Set.copyOf(aliases);
        this.supported = supported;
        this.byApplicationId = Collections.unmodifiableMap(new HashMap<>(byApplicationId));
        this.byWorkspaceAndAlias =
            Collections.unmodifiableMap(new HashMap<>(byWorkspaceAndAlias));
    }

    boolean supported() { return supported; }

    /**
     * Requests that carry an application id are checked only against id rows, never against
     * aliases.
     */
    boolean allows(ApexApplicationRequest application) {
        if (application.applicationId() != null) {
            return Boolean.TRUE.equals(byApplicationId.get(application.applicationId()));
        }
        if (application.workspacePathPrefix() == null) {
            // Without a workspace, the alias is matched against every allowed alias.
            return aliases.contains(application.applicationAlias());
        }

        // A workspace and alias pair must match an allowed row exactly.
        // Keys hold uppercased workspace and alias values, so case differences in the request do
        // not matter.
        return Boolean.TRUE.equals(byWorkspaceAndAlias.get(application));
    }
}
