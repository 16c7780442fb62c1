/*
 * Role checks read the project's current_role string and compare it with the requested permission;
 * every missing or unrecognised input yields false rather than an exception.
 */
package oracle.dbtools.baas;

import java.util.Locale;

/**
 * Whether the caller's role in a project (its "current_role") grants a permission. Roles rank
 * OWNER over DEVELOPER over VIEWER; each grants the permissions of those below it.
 */
public final class BAASProjectRoleAccess {

  /**
   * Declaration order is the rank that canAccess compares, so reordering these constants changes
   * who passes.
   */
  public enum Permission {
    VIEWER, DEVELOPER, OWNER
  }

  private BAASProjectRoleAccess() {
  }

  public static boolean canAccess(BAAS.Project project, Permission permission) {
    if (project == null || project.getProjectInfo() == null) {
      return false;
    }
    String role = project.getProjectInfo().getString("current_role", null);
    if (role == null) {
      return false;
    }
    try {
      // Surrounding spaces and letter case are ignored, so " developer " becomes DEVELOPER and
      // passes for VIEWER or DEVELOPER but not for OWNER.
      return Permission.valueOf(role.trim().toUpperCase(Locale.ROOT)).compareTo(permission) >= 0;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
