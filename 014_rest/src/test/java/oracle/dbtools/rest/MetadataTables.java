package oracle.dbtools.rest;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The metadata views of the REST modules that the loader reads, as plain tables on the database
 * stand-in.
 */
public final class MetadataTables {
    /**
     * The schema with the services view, the enabled objects that it is joined with, and the
     * privileges with their path mappings, roles and modules.
     */
    public static void services(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create schema ords_metadata");
            stmt.execute("create table ords_metadata.user_ords_services (module_id number, template_id number,"
                    + " handler_id number, name varchar2(100), base_path varchar2(100), pattern varchar2(100), priority number,"
                    + " privilege_name varchar2(100), method varchar2(10), source_type varchar2(100), items_per_page number,"
                    + " pre_hook varchar2(100), source clob, status varchar2(20))");
            stmt.execute("create table ords_metadata.user_ords_enabled_objects (id number, type varchar2(30), parsing_object varchar2(128))");
            stmt.execute("create table ords_metadata.user_ords_privileges (id number, name varchar2(255), label varchar2(255),"
                    + " description varchar2(4000))");
            stmt.execute("create table ords_metadata.user_ords_privilege_mappings (privilege_id number, pattern varchar2(255))");
            stmt.execute("create table ords_metadata.user_ords_roles (id number, name varchar2(255))");
            stmt.execute("create table ords_metadata.user_ords_privilege_roles (privilege_id number, role_id number)");
            stmt.execute("create table ords_metadata.user_ords_privilege_modules (privilege_id number, module_name varchar2(255))");
            stmt.execute("create table ords_metadata.user_ords_modules (id number, name varchar2(255), uri_prefix varchar2(255),"
                    + " status varchar2(20))");
        }
    }

    private MetadataTables() {
    }
}
