/*
 * Base for classes that read a project credential: a subclass implements getHandler, calls
 * fetchCredential with its key type, and wraps the decrypted JSON text in its own
 * BAASSecretHandler. The fetch runs a PL/SQL block on the given connection, and the adapter turns
 * the stored blob back into plain JSON.
 */
package oracle.dbtools.baas.crypto;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads one credential of the current project from its key store and gives it as a
 * {@link BAASSecretHandler}.
 */
public abstract class BAASSecretHandlerProvider {
    /**
     * Bind order: 1 key type in, 2 blob out, 3 status out. The project comes from the session
     * context.
     */
    private static final String CREDENTIAL_FETCH_PLSQL = "BEGIN\n"
            + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
            + "END;";

    /**
     * Owned by the caller; only the statement opened on it is closed here.
     */
    private final Connection conn;
    private final BAASSecretStoreAdapter adapter;

    protected BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
        this.conn = conn;
        this.adapter = adapter;
    }

    public abstract BAASSecretHandler getHandler() throws GetException;

    /**
     * The credential of the given key type as JSON text, its confidential fields decrypted. A
     * status other than 200, or no credential, is a {@link GetException} with that status (503
     * when the database cannot be asked).
     */
    protected String fetchCredential(String keyType) throws GetException {
        try (CallableStatement stmt = conn.prepareCall(CREDENTIAL_FETCH_PLSQL)) {
            stmt.setString(1, keyType);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.INTEGER);
            stmt.execute();
            int status = stmt.getInt(3);
            Blob blob = stmt.getBlob(2);
            // Status 200 without a blob is reported as 404, so a GetException never carries 200.
            if (status != 200 || blob == null) {
                throw new GetException(status == 200 ? 404 : status);
            }
            // Blob positions start at 1; runtime exceptions from the adapter, such as a failed
            // decryption, pass through unchanged instead of becoming 503.
            return adapter.convertFromKeyStore(blob.getBytes(1, (int) blob.length()));
        } catch (SQLException e) {
            throw new GetException(503);
        }
    }

    /**
     * A credential that could not be read; its code is the HTTP status for the client.
     */
    public static class GetException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        public GetException(int code) {
            super("Credential unavailable: " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
