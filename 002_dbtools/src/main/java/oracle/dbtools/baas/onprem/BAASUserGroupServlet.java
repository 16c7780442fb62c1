/*
 * Serves the console's group endpoints for one project. GET lists the project's BAAS data roles,
 * POST creates one, and PUT either updates a role or changes one user's memberships. DELETE
 * removes a role. Every handler first requires the OWNER project role and then reads the project's
 * auth type. For "idcs" and "e-idcs" it builds an IDCSSecretHandler from the stored admin
 * credentials and mirrors the change in IDCS through ConsoleIDCSHelper. Database work runs
 * anonymous PL/SQL blocks that call BAASSYS.DBMS_BAAS console procedures and return a JSON reply
 * plus a status, which are wrapped in a PLSQLResponse and sent back.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Both templates carry the :project_id segment. The assignment template lists only PUT, while the
 * groups template lists no method restriction, so doPut has to tell the two apart by template
 * name.
 */
@Dispatches({
    @PathTemplate(value = "/_/baas-panel/idm/:project_id/groups", name = "Groups" ),
    @PathTemplate(value = "/_/baas-panel/idm/:project_id/groups/.assign", name = "GroupAssignments", methods = { "PUT" })
})
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
public class BAASUserGroupServlet extends BAASOperationServlet {

    // Wrapped in a fresh IDCSSecretStoreAdapter on each IDCS request so the stored IDCS admin
    // credentials can be read.
    private final CryptoAgent crypto;
    // Shared by the secret handler provider and every ConsoleIDCSHelper for the outbound IDCS
    // calls.
    private final BAASHttpClients httpClients;
    // Size limit handed to safeReadBody by POST and the group PUT. A larger body ends the request
    // with 413 and the exception's message.
    private static final int MAX_POST_BODY_SIZE = 8_000;

    // conn, log and pathTemplates are kept by the base class, which also supplies the project that
    // every handler reads.
    @Inject
    public BAASUserGroupServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    /**
     * Creates a BAAS data role and, for IDCS projects, the matching IDCS group tagged with the project id.
     * When assign_by_default is set, the new group is also assigned to the project's identity providers
     * and self-registration profile.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        log.fine("BAASUserGroupServlet POST");
        // Only a caller with the OWNER project role may create groups. Others get 403 before the
        // body is even read.
        if ( !BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER) ) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        // e-idcs counts as IDCS for every IDCS step below. The only place it differs is
        // changeDataRole, which then also stores the group name as iam_oauth_group.
        final boolean isEnterprise = "e-idcs".equals(project.getAuthType());
        final boolean isIdcs = isEnterprise || "idcs".equals(project.getAuthType());

        JsonObject requestBody;
        try {
            requestBody = BAAS.Request.safeReadBody( request, MAX_POST_BODY_SIZE );
        } catch ( BAAS.Request.BodyTooLargeException e ) {
            BAAS.Response.onError( response, 413, e.getMessage() );
            return;
        }
        // Both group and assign_by_default must be present, and assign_by_default must be a JSON
        // boolean. "assign_by_default": "true" (a string) is rejected with 400, so the later
        // getBoolean calls cannot fail on type.
        if ( !BAAS.Request.checkBody(requestBody, new String[]{"group", "assign_by_default"}) || 
             (requestBody.get("assign_by_default").getValueType() != JsonValue.ValueType.TRUE &&
              requestBody.get("assign_by_default").getValueType() != JsonValue.ValueType.FALSE) ) {
            BAAS.Response.onError( response, 400, "Invalid Request Body" );
            return;
        }

        // Keeps the role inside the project owner's namespace. With project_owner "APP", group
        // "APP$READERS" passes, while "READERS" or "app$READERS" get 400, because startsWith is
        // case-sensitive.
        if ( !requestBody.getString(DATA_ROLE).startsWith( projectOwner() + "$" ) ) {
            BAAS.Response.onError( response, 400, "Group name must start with " + projectOwner() + "$ prefix" );
            return;
        }

        // Payload for IDCS. For group "APP$READERS" in project P it is
        // {"group":"APP$READERS","tags":[{"key":"projectId","value":"P"}]}, plus description when
        // given. It is built before the database call but only sent for IDCS projects.
        JsonObjectBuilder idcsGroup = Json.createObjectBuilder()
            .add("group", requestBody.getString("group"))
            .add("tags", Json.createArrayBuilder()
                .add(Json.createObjectBuilder()
                    .add("key", "projectId")
                    .add("value", project.getProjectId())));
        if ( requestBody.containsKey("description") ) {
            idcsGroup.add("description", requestBody.getString("description"));
        }

        // Credentials are fetched before the data role is written. A project whose IDCS admin
        // secret cannot be read therefore fails with the provider's code and leaves the database
        // unchanged.
        IDCSSecretHandler handler = null;
        if ( isIdcs ) {
            final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter( crypto );
            BAASSecretHandlerProvider provider;
            try {
                provider = new IDCSSecretHandlerProvider( conn, adapter, httpClients );
                handler = (IDCSSecretHandler) provider.getHandler();
            } catch ( BAASSecretHandlerProvider.GetException e ) {
                log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode() );
                BAAS.Response.onError( response, e.getCode(), "Failed to retrieve IDCS Admin Credentials" );
                return;
            }
        }

        PLSQLResponse plsqlResponse;
        try {
            plsqlResponse = changeDataRole( requestBody );
            // A non-200 PL/SQL status is sent back as is and skips the IDCS step. For non-IDCS
            // projects the database reply is the whole result.
            if ( plsqlResponse.getStatusCode() != 200 || !isIdcs ) {
                BAAS.Response.sendResponse( response, plsqlResponse );
                return;
            }
        } catch ( SQLException e ) {
            log.warning("Unable to change BAAS data role: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode() );
            BAAS.Response.onError( response, 500, "Unable to create group");
            return;
        }

        // The IDCS group is created only after the data role is stored. An IDCS error here is
        // answered with the status code IDCS returned.
        try {
            final ConsoleIDCSHelper helper = new ConsoleIDCSHelper( handler, log, httpClients );
            final JsonObject createdGroup = helper.createGroup( idcsGroup.build() );
            // Default assignment uses the id IDCS returned for the new group, so no lookup by name
            // is needed. Both updates log their own failures, so the reply still carries the
            // PL/SQL response.
            if ( requestBody.getBoolean("assign_by_default") ) {
                updateIdentityProviderGroupAssignments( helper, createdGroup.getString("id"), true );
                updateSelfRegistrationProfileGroupAssignment( createdGroup.getString("id"), helper, true );
            }
            BAAS.Response.sendResponse( response, plsqlResponse );
        } catch ( IDCSException e ) {
            log.warning( "Unable to create IDCS group. IDCS status code: " + e.getErrorCode() );
            BAAS.Response.onError( response, e.getErrorCode(), "Unable to create IDCS group" );
        } catch ( InterruptedException e ) {
            // Restores the thread's interrupt flag, which catching InterruptedException clears, so
            // code further up can still see it.
            Thread.currentThread().interrupt();
            log.warning( "Interrupted while creating IDCS group" );
            BAAS.Response.onError( response, 500, "Unable to create IDCS group" );
        }
    }

    // Applies the same owner check as the other verbs, then dispatches on the name of the matched
    // template. "Groups" updates an existing group and "GroupAssignments" changes one user's
    // memberships.
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if ( !BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER) ) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        final PathTemplateMatch template = pathTemplates.matchedTemplate(request);
        // The names are the two declared in @Dispatches. A name outside them falls through and
        // writes nothing.
        switch ( template.name() ) {
            case "Groups":
                patchGroupRequest(request, response);
                break;
            case "GroupAssignments":
                assignGroupsRequest(request, response);
                break;
        }
    }

    // Updates an existing group with the same body rules as POST. The data role goes through
    // changeDataRole, the same OBAAS_CONSOLE_CREATEROLE block POST uses, carrying the new
    // metadata. For IDCS projects the description is patched and default assignments are resynced
    // by group name.
    private void patchGroupRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        log.fine("BAASUserGroupServlet patchGroupRequest");
        final boolean isEnterprise = "e-idcs".equals(project.getAuthType());
        final boolean isIdcs = isEnterprise || "idcs".equals(project.getAuthType());

        JsonObject requestBody;
        try {
            requestBody = BAAS.Request.safeReadBody( request, MAX_POST_BODY_SIZE );
        } catch ( BAAS.Request.BodyTooLargeException e ) {
            BAAS.Response.onError( response, 413, e.getMessage() );
            return;
        }
        if ( !BAAS.Request.checkBody(requestBody, new String[]{"group", "assign_by_default"}) || 
             (requestBody.get("assign_by_default").getValueType() != JsonValue.ValueType.TRUE &&
              requestBody.get("assign_by_default").getValueType() != JsonValue.ValueType.FALSE) ) {
            BAAS.Response.onError( response, 400, "Invalid Request Body" );
            return;
        }

        if ( !requestBody.getString(DATA_ROLE).startsWith( projectOwner() + "$" ) ) {
            BAAS.Response.onError( response, 400, "Group name must start with " + projectOwner() + "$ prefix" );
            return;
        }

        // Unlike POST, holds only the name and optional description. No projectId tag is attached.
        JsonObjectBuilder idcsGroup = Json.createObjectBuilder()
            .add("group", requestBody.getString("group"));
        if ( requestBody.containsKey("description") ) {
            idcsGroup.add("description", requestBody.getString("description"));
        }

        IDCSSecretHandler handler = null;
        if ( isIdcs ) {
            final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter( crypto );
            BAASSecretHandlerProvider provider;
            try {
                provider = new IDCSSecretHandlerProvider( conn, adapter, httpClients );
                handler = (IDCSSecretHandler) provider.getHandler();
            } catch ( BAASSecretHandlerProvider.GetException e ) {
                log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode() );
                BAAS.Response.onError( response, e.getCode(), "Failed to retrieve IDCS Admin Credentials" );
                return;
            }
        }

        PLSQLResponse plsqlResponse;
        try {
            plsqlResponse = changeDataRole( requestBody );
            if ( plsqlResponse.getStatusCode() != 200 || !isIdcs ) {
                BAAS.Response.sendResponse( response, plsqlResponse );
                return;
            }
        } catch ( SQLException e ) {
            log.warning("Unable to change BAAS data role: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode() );
            BAAS.Response.onError( response, 500, "Unable to create group");
            return;
        }

        try {
            final ConsoleIDCSHelper helper = new ConsoleIDCSHelper( handler, log, httpClients );
            // The IDCS group is patched only when a description was sent. Default assignments, by
            // contrast, are always synced to the requested flag.
            if ( requestBody.containsKey("description") ) {
                helper.patchGroup( idcsGroup.build() );
            }
            // Passes the name rather than an id, so updateDefaultGroupAssignments looks the group
            // up first. With false, the same provider and profile calls run with assign set to
            // false.
            updateDefaultGroupAssignments( helper, requestBody.getString("group"), requestBody.getBoolean("assign_by_default") );
            BAAS.Response.sendResponse( response, plsqlResponse );
        } catch ( IDCSException e ) {
            log.warning( "Unable to create IDCS group. IDCS status code: " + e.getErrorCode() );
            BAAS.Response.onError( response, e.getErrorCode(), "Unable to create IDCS group" );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
            log.warning( "Interrupted while creating IDCS group" );
            BAAS.Response.onError( response, 500, "Unable to create IDCS group" );
        }
    }

    /**
     * Lists the project's BAAS data roles; for IDCS projects the member count is taken from IDCS.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.fine("BAASUserGroupServlet GET");
        if ( !BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER) ) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        final boolean isEnterprise = "e-idcs".equals(project.getAuthType());
        final boolean isIdcs = isEnterprise || "idcs".equals(project.getAuthType());

        // Rows are buffered first so the result set and statement close before any IDCS calls are
        // made.
        final List<JsonObject> dataRoles = new ArrayList<>();

        // GET_DATA_ROLES_SQL supplies defaults: a missing description reads 'NA' and missing
        // members reads 0.
        try ( PreparedStatement statement = conn.prepareStatement( GET_DATA_ROLES_SQL );
              ResultSet resultSet = statement.executeQuery() ) {
            while ( resultSet.next() ) {
                dataRoles.add(
                    Json.createObjectBuilder()
                        .add("data_role", resultSet.getString("DATA_ROLE"))
                        .add("description", resultSet.getString("DESCRIPTION"))
                        .add("members", resultSet.getInt("MEMBERS"))
                        .add("assign_by_default", resultSet.getBoolean("ASSIGN_BY_DEFAULT"))
                        .add("grant_count", resultSet.getInt("GRANT_COUNT"))
                        .build()
                );
            }
        } catch ( SQLException e ) {
            log.warning("Unable to retrieve BAAS data roles: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode() );
            BAAS.Response.onError( response, 500, "Unable to retrieve groups");
            return;
        }

        JsonArrayBuilder groups = Json.createArrayBuilder();
        // Non-IDCS projects report the members count stored in the role metadata.
        if ( !isIdcs ) {
            dataRoles.forEach( groups::add );
        } else {
            final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter( crypto );
            IDCSSecretHandler handler;
            try {
                final BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider( conn, adapter, httpClients );
                handler = (IDCSSecretHandler) provider.getHandler();
            } catch ( BAASSecretHandlerProvider.GetException e ) {
                log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode() );
                BAAS.Response.onError( response, e.getCode(), "Failed to retrieve IDCS Admin Credentials" );
                return;
            }
            final ConsoleIDCSHelper helper = new ConsoleIDCSHelper( handler, log, httpClients );
            // Makes one IDCS lookup per role: the group is found by its data role name, and its
            // member count replaces the stored one. A role with no IDCS group, or whose lookup
            // fails, reports 0 members without stopping the list.
            for ( final JsonObject dataRole : dataRoles ) {
                int memberCount = 0;
                try {
                    final String groupId = helper.findGroupId( dataRole.getString("data_role") );
                    if ( groupId != null ) {
                        memberCount = helper.getGroupMemberCount( groupId );
                    }
                } catch ( IDCSException | IOException e ) {
                    log.warning( "Unable to retrieve IDCS member count for group " + dataRole.getString("data_role") );
                } catch ( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    log.warning( "Interrupted while retrieving IDCS member count for group " + dataRole.getString("data_role") );
                }
                // Rebuilt rather than copied so that members can be replaced. The other four
                // fields are carried over from the database row.
                groups.add(
                    Json.createObjectBuilder()
                        .add("data_role", dataRole.getString("data_role"))
                        .add("description", dataRole.getString("description"))
                        .add("members", memberCount)
                        .add("assign_by_default", dataRole.getBoolean("assign_by_default"))
                        .add("grant_count", dataRole.getInt("grant_count"))
                );
            }
        }
        // A project with no data roles yields {"groups":[]}.
        BAAS.Response.onSuccess( response, Json.createObjectBuilder().add("groups", groups).build() );
    }

    /**
     * Delete an existing group from BAAS data roles and IDCS groups.
     */
    public void doDelete( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException {
        log.fine( "BAASUserGroupServlet DELETE" );
        if ( !BAASProjectRoleAccess.canAccess( project, BAASProjectRoleAccess.Permission.OWNER ) ) {
            BAAS.Response.onError( response, 403, PROJECT_NOT_AUTHORIZED );
            return;
        }
        final boolean isEnterprise = "e-idcs".equals(project.getAuthType());
        final boolean isIdcs = isEnterprise || "idcs".equals(project.getAuthType());

        // The name comes from the query parameter named by DATA_ROLE, as in ?group=APP$READERS,
        // not from a request body.
        final String group = request.getParameter( DATA_ROLE );
        if ( group == null ) {
            BAAS.Response.onError( response, 400, "Missing required parameter " + DATA_ROLE);
            return;
        }

        if ( !group.startsWith( projectOwner() + "$" ) ) {
            BAAS.Response.onError( response, 400, "Group name must start with " + projectOwner() + "$ prefix" );
            return;
        }

        IDCSSecretHandler handler = null;
        if ( isIdcs ) {
            final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter( crypto );
            try {
                final BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider( conn, adapter, httpClients );
                handler = (IDCSSecretHandler) provider.getHandler();
            } catch ( BAASSecretHandlerProvider.GetException e ) {
                log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode() );
                BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
                return;
            }
        }

        // IDCS is cleaned up first. If deleteGroup fails, the method returns before the drop block
        // runs, so the data role is still there.
        if ( isIdcs ) {
            try {
                final ConsoleIDCSHelper helper = new ConsoleIDCSHelper( handler, log, httpClients );
                helper.deleteGroup( group );
            } catch ( IDCSException e ) {
                log.warning( "Unable to delete IDCS group. IDCS status code: " + e.getErrorCode() );
                BAAS.Response.onError( response, e.getErrorCode(), "Unable to delete IDCS group" );
                return;
            } catch ( InterruptedException e ) {
                Thread.currentThread().interrupt();
                log.warning( "Interrupted while deleting IDCS group" );
                BAAS.Response.onError( response, 500, "Unable to delete IDCS group" );
                return;
            }
        }

        PLSQLResponse plsqlResponse;
        // Binds follow the placeholders in DROP_ROLE_PLSQL: project id, role name, JSON reply out,
        // status out. The reply text is parsed into the PLSQLResponse body.
        try ( CallableStatement statement = conn.prepareCall( DROP_ROLE_PLSQL ) ) {
            statement.setString( 1, project.getProjectId() );
            statement.setString( 2, group );
            statement.registerOutParameter( 3, Types.CHAR );
            statement.registerOutParameter( 4, Types.INTEGER );
            statement.execute();
            try ( JsonReader jsonReader = Json.createReader( new StringReader( statement.getString(3) ) ) ) {
                plsqlResponse = new PLSQLResponse(
                    statement.getInt(4), jsonReader.readObject()
                );
            }
        } catch ( SQLException e ) {
            log.warning("Unable to delete BAAS data role: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode() );
            BAAS.Response.onError( response, 500, "Unable to delete group" );
            return;
        }
        BAAS.Response.sendResponse( response, plsqlResponse );
    }

    // Adds (assign true) or removes (assign false) one user's membership in each listed group.
    // IDCS projects change IDCS membership only and answer 200 with no body. Other projects send
    // the whole list to the grant or revoke PL/SQL block in a single call.
    private void assignGroupsRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.fine("BAASUserGroupServlet assignGroups");
        if ( !BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER) ) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        final boolean isEnterprise = "e-idcs".equals(project.getAuthType());
        final boolean isIdcs = isEnterprise || "idcs".equals(project.getAuthType());
        JsonObject requestBody = BAAS.Request.readBody(request.getInputStream());
        if ( !BAAS.Request.checkBody(requestBody, new String[]{"username", "groups", "assign"}) ) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        // checkBody only ensures the keys exist. An empty array is refused here, so neither IDCS
        // nor PL/SQL is called with nothing to do.
        JsonArray groups = requestBody.getJsonArray("groups");
        if ( groups == null || groups.isEmpty() ) {
            BAAS.Response.onError(response, 400, "Missing group(s) to assign/remove");
            return;
        }
        final String username = requestBody.getString("username");
        final boolean assign = requestBody.getBoolean("assign");

        if ( isIdcs ) {
            final IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
            final IDCSSecretHandler handler;
            try {
                final BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
                handler = (IDCSSecretHandler) provider.getHandler();
            } catch ( BAASSecretHandlerProvider.GetException e ) {
                log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode() );
                BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
                return;
            }

            try {
                final ConsoleIDCSHelper helper = new ConsoleIDCSHelper( handler, log, httpClients );
                // The user is resolved once before the loop. An unknown username ends with 404
                // before any group changes.
                final String userId = helper.findUserId( username );
                if ( userId == null ) {
                    BAAS.Response.onError( response, 404, "Unable to find IDCS user" );
                    return;
                }
                // Groups are handled in order and each change is made at once. If a later entry
                // has a bad prefix or no IDCS group, earlier entries keep their change. For
                // example, ["APP$A","X$B"] adds the user to APP$A and then answers 400.
                for ( final JsonValue group : groups ) {
                    final String groupName = ((JsonString) group).getString();
                    if ( !groupName.startsWith( projectOwner() + "$" ) ) {
                        BAAS.Response.onError( response, 400, "Invalid Group Name" );
                        return;
                    }
                    final String groupId = helper.findGroupId( groupName );
                    if ( groupId == null ) {
                        BAAS.Response.onError( response, 404, "Unable to find IDCS group" );
                        return;
                    }
                    try {
                        if ( assign ) {
                            helper.addUserToGroup( groupId, userId );
                        } else {
                            helper.removeUserFromGroup( groupId, userId );
                        }
                    } catch ( IDCSException e ) {
                        // already a member / already removed
                        if ( (assign && e.getErrorCode() == 409) ||
                            (!assign && e.getErrorCode() == 404) ) {
                            continue;
                        }
                        // Any other IDCS status stops the loop and is passed on as the HTTP
                        // status.
                        log.warning( "Unable to update IDCS group membership. IDCS status code: " + e.getErrorCode() );
                        BAAS.Response.onError( response, e.getErrorCode(), "Unable to update IDCS group membership" );
                        return;
                    }
                }
            } catch ( IDCSException e ) {
                log.warning( "Unable to update IDCS group membership. IDCS status code: " + e.getErrorCode() );
                BAAS.Response.onError( response, e.getErrorCode(), "Unable to update IDCS group membership" );
                return;
            } catch ( InterruptedException e ) {
                Thread.currentThread().interrupt();
                log.warning( "Interrupted while updating IDCS group membership" );
                BAAS.Response.onError( response, 500, "Unable to update IDCS group membership" );
                return;
            }
            // Success here is a bare 200 with no JSON body, unlike the PL/SQL path below.
            response.setStatus(200);
            return;
        }

        // All names are checked before the database call. One bad or non-string entry therefore
        // rejects the whole request and nothing is granted or revoked.
        for ( final JsonValue group : groups ) {
            if ( !(group instanceof JsonString) || !((JsonString) group).getString().startsWith( projectOwner() + "$" ) ) {
                BAAS.Response.onError( response, 400, "Invalid Group Name" );
                return;
            }
        }

        PLSQLResponse plsqlResponse;
        // Chooses the grant or revoke block by the assign flag. Both take the same five binds in
        // the same order.
        try ( CallableStatement statement = conn.prepareCall( assign ? GRANT_ROLE_PLSQL : REVOKE_ROLE_PLSQL ) )
        {
            // The JsonArray's text, for example ["APP$A","APP$B"], is what json_array_t.parse
            // reads inside the block.
            statement.setString(1, groups.toString());
            statement.setString(2, project.getProjectId());
            statement.setString(3, username);
            statement.registerOutParameter(4, Types.CHAR);
            statement.registerOutParameter(5, Types.INTEGER);
            statement.execute();

            try ( JsonReader jsonReader = Json.createReader(new StringReader(statement.getString(4))) ) {
                plsqlResponse = new PLSQLResponse(statement.getInt(5), jsonReader.readObject());
            }
        } catch ( SQLException e ) {
            log.warning("Unable to update BAAS data role membership: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode() );
            BAAS.Response.onError(response, 500, "Unable to update group membership");
            return;
        }

        BAAS.Response.sendResponse(response, plsqlResponse);
        return;
    }

    // Applies one group's default assignment to each identity provider IDCS lists for this
    // project. Each provider is updated on its own: an IDCS or I/O failure on one is logged and
    // the loop moves on, while an interrupt stops the loop. The flag passed per provider is true
    // when its partnerName starts with "saml_"; a provider without partnerName counts as false.
    private void updateIdentityProviderGroupAssignments(ConsoleIDCSHelper helper, String groupId, boolean assign) {
        try {
            for ( final JsonValue providerValue : helper.getIdentityProviders( project.getProjectId() ) ) {
                try {
                    final JsonObject provider = providerValue.asJsonObject();
                    helper.updateIdentityProviderGroupAssignment( provider.getString("id"), provider.getString("partnerName", "").startsWith("saml_"), groupId, assign );
                } catch ( IDCSException | IOException e ) {
                    // I/O failures carry no IDCS code and are logged as 500.
                    log.warning( "Unable to update IDCS identity provider group assignment. IDCS status code: " + (e instanceof IDCSException ? ((IDCSException) e).getErrorCode() : 500) );
                } catch ( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    log.warning( "Interrupted while updating IDCS identity provider group assignment" );
                    return;
                }
            }
        } catch ( IDCSException e ) {
            // A failure to list providers is only logged. The caller carries on and still updates
            // the self-registration profile.
            log.warning( "Unable to retrieve IDCS identity providers. IDCS status code: " + e.getErrorCode() );
        }
    }

    // Resolves a group name to its IDCS id, then syncs identity providers and the
    // self-registration profile to the assign flag. Used by the group PUT. A missing group or a
    // failed lookup is logged, and both syncs are then skipped.
    private void updateDefaultGroupAssignments(ConsoleIDCSHelper helper, String groupName, boolean assign) {
        try {
            final String groupId = helper.findGroupId( groupName );
            if ( groupId == null ) {
                log.warning( "Unable to find IDCS group for default assignment synchronization" );
                return;
            }
            updateIdentityProviderGroupAssignments( helper, groupId, assign );
            updateSelfRegistrationProfileGroupAssignment( groupId, helper, assign );
        } catch ( IDCSException | IOException e ) {
            log.warning( "Unable to retrieve IDCS group for default assignment synchronization. IDCS status code: " + (e instanceof IDCSException ? ((IDCSException) e).getErrorCode() : 500) );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
            log.warning( "Interrupted while retrieving IDCS group for default assignment synchronization" );
        }
    }

    // Reads the profile id from the project's IDCS app JSON under selfRegistrationProfile. If the
    // app or the key is absent, nothing is changed and a warning is logged.
    private void updateSelfRegistrationProfileGroupAssignment(String groupId, ConsoleIDCSHelper helper, boolean assign) {
        final JsonObject idcsApp = project.getIDCSApp();
        if ( idcsApp == null || !idcsApp.containsKey("selfRegistrationProfile") ) {
            log.warning( "Unable to retrieve IDCS self-registration profile configuration" );
            return;
        }
        try {
            helper.updateSelfRegistrationProfileGroupAssignment( idcsApp.getString("selfRegistrationProfile"), groupId, assign );
        } catch ( IDCSException | IOException e ) {
            log.warning( "Unable to update IDCS self-registration profile group assignment. IDCS status code: " + (e instanceof IDCSException ? ((IDCSException) e).getErrorCode() : 500) );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
            log.warning( "Interrupted while updating IDCS self-registration profile group assignment" );
        }
    }

    // The owner name from project info forms the required group prefix; for example, "APP" gives
    // "APP$".
    private String projectOwner() {
        return project.getProjectInfo().getString( PROJECT_OWNER );
    }

    // Runs CREATE_ROLE_PLSQL for both POST and the group PUT and returns its status with the
    // parsed JSON reply. SQL errors propagate to the caller. It reads group as the role name,
    // assign_by_default, and an optional description from the body.
    private PLSQLResponse changeDataRole( JsonObject requestBody ) throws SQLException {
        PLSQLResponse response;
        try ( CallableStatement statement = conn.prepareCall( CREATE_ROLE_PLSQL ) ) {
            // JDBC binds by position, so setting binds 2 and 3 before the metadata in bind 1 does
            // not change which placeholder each value fills.
            statement.setString( 2, project.getProjectId() );
            statement.setString( 3, requestBody.getString( DATA_ROLE ) );

            // Example: {"group":"APP$R","assign_by_default":true} gives metadata
            // {"assign_by_default":true,"description":""}. An e-idcs project also gets
            // "iam_oauth_group":"APP$R".
            JsonObjectBuilder metadata = Json.createObjectBuilder()
                .add("assign_by_default", requestBody.getBoolean("assign_by_default"))
                .add("description", requestBody.getString("description", ""));
            if ( "e-idcs".equals(project.getAuthType()) ) {
                metadata.add("iam_oauth_group", requestBody.getString("group"));
            }

            statement.setString( 1, metadata.build().toString() );
            statement.registerOutParameter( 4, Types.CHAR );
            statement.registerOutParameter( 5, Types.INTEGER );
            statement.execute();

            // Out bind 4 holds the stringified json_object_t and is parsed as a single JSON
            // object. Bind 5 is the status that callers compare with 200.
            try ( JsonReader jsonReader = Json.createReader( new StringReader( statement.getString(4) ) ) ) {
                response = new PLSQLResponse(
                    statement.getInt(5), jsonReader.readObject()
                );
            }
        }
        return response;
    }

    // Serves both as the JSON body key and as the DELETE query parameter for the role name.
    private static final String DATA_ROLE = "group";
    // Key into project info that holds the owner name used as the group prefix.
    private static final String PROJECT_OWNER = "project_owner";
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    private static final Set<String> SOCIAL_PROVIDER_NAMES = Set.of("google", "facebook", "github");

    // Placeholders in order: metadata JSON, project id, role name, then the stringified reply and
    // the numeric status as out binds.
    private static final String CREATE_ROLE_PLSQL = new StringBuilder()
        .append( "DECLARE " )
        .append( "  l_metadata json := json(?); " )
        .append( "  l_response json_object_t; " )
        .append( "  status number; " )
        .append( "BEGIN " )
        .append( "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_CREATEROLE(?, ?, l_metadata, l_response, status); " )
        .append( "  ? := l_response.stringify; " )
        .append( "  ? := status; " )
        .append( "END; " )
        .toString();

    // Placeholders in order: project id, role name, then the reply and status out binds.
    private static final String DROP_ROLE_PLSQL = new StringBuilder()
        .append( "DECLARE " )
        .append( "  l_response json_object_t; " )
        .append( "  status number; " )
        .append( "BEGIN " )
        .append( "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_DROPROLE(?, ?, l_response, status); " )
        .append( "  ? := l_response.stringify; " )
        .append( "  ? := status; " )
        .append( "END; " )
        .toString();

    // The first placeholder is a JSON array of role names parsed into json_array_t. Then come
    // project id and username, followed by the reply and status out binds.
    private static final String GRANT_ROLE_PLSQL = new StringBuilder()
        .append( "DECLARE " )
        .append( "  l_roles json_array_t := json_array_t.parse(?); " )
        .append( "  l_response json_object_t; " )
        .append( "  status number; " )
        .append( "BEGIN " )
        .append( "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GRANTROLE(?, ?, l_roles, l_response, status); " )
        .append( "  ? := l_response.stringify; " )
        .append( "  ? := status; " )
        .append( "END; " )
        .toString();

    // Takes the same binds as GRANT_ROLE_PLSQL but calls the revoke procedure.
    private static final String REVOKE_ROLE_PLSQL = new StringBuilder()
        .append( "DECLARE " )
        .append( "  l_roles json_array_t := json_array_t.parse(?); " )
        .append( "  l_response json_object_t; " )
        .append( "  status number; " )
        .append( "BEGIN " )
        .append( "  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_REVOKEROLE(?, ?, l_roles, l_response, status); " )
        .append( "  ? := l_response.stringify; " )
        .append( "  ? := status; " )
        .append( "END; " )
        .toString();

    // Reads every row of BAASSYS.USER_BAAS_DATAROLES, with fields taken from its JSON METADATA
    // column. GRANT_COUNT counts USER_DATA_GRANTS rows whose grantee equals the upper-cased role
    // name, so "app$r" matches grants to "APP$R".
    private static final String GET_DATA_ROLES_SQL = "SELECT\n" +
        "    T.DATA_ROLE,\n" +
        "    NVL(T.METADATA.\"description\".string(),'NA') DESCRIPTION,\n" +
        "    NVL(T.METADATA.\"members\".numberOnly(),0) MEMBERS,\n" +
        "    T.METADATA.\"assign_by_default\".boolean() \"ASSIGN_BY_DEFAULT\",\n" +
        "    (SELECT COUNT(*) FROM USER_DATA_GRANTS WHERE GRANTEE =\n" +
        "        UPPER(T.DATA_ROLE)\n" +
        "    ) GRANT_COUNT\n" +
        "FROM\n" +
        "    BAASSYS.USER_BAAS_DATAROLES T\n";

    private static final long serialVersionUID = -7147812646598104521L;
}
