/*
 * Extends the role-based privilege constraint with a translatable label and description for
 * display. Authorization, name and challenges behave exactly as in PrivilegeConstraintImpl, which
 * receives the name, roles and challenges unchanged.
 */
package oracle.dbtools.auth.privileges;

import java.util.Collection;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A privilege that end users are shown, with its label and description.
 */
public class EndUserAuthorizationConstraintImpl extends PrivilegeConstraintImpl {
    private final Translatable label;
    private final Translatable description;

    public EndUserAuthorizationConstraintImpl(String name, Collection<String> roles, Translatable label,
            Translatable description, AuthenticationChallenge[] challenges) {
        super(name, roles, challenges);
        this.label = label;
        this.description = description;
    }

    public Translatable label() {
        return label;
    }

    public Translatable description() {
        return description;
    }
}
