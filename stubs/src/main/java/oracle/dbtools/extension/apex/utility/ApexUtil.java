package oracle.dbtools.extension.apex.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public final class ApexUtil {
    private ApexUtil() {
    }

    /** The release of APEX in the database; a database without APEX raises AppNotInstalledException. */
    public static String getApexVersion(Connection conn) throws AppNotInstalledException {
        try (PreparedStatement ps = conn.prepareStatement("select version_no from apex_release");
                ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
            throw new AppNotInstalledException("APEX is not installed", null);
        } catch (SQLException e) {
            throw new AppNotInstalledException("APEX is not installed", e);
        }
    }
}
