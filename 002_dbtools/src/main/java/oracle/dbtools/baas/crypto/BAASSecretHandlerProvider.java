package oracle.dbtools.baas.crypto;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads one of the project's stored credentials from the BAAS key store and makes its
 * {@link BAASSecretHandler}.
 */
public abstract class BAASSecretHandlerProvider {
  /** Bind order: 1 key type in, 2 blob out, 3 status out. */
  private static final String SECRET_FETCH_PLSQL =
      "BEGIN\n"
          + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
          + "END;";

  private final Connection conn;
  private final BAASSecretStoreAdapter adapter;

  protected BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
    this.conn = conn;
    this.adapter = adapter;
  }

  public abstract BAASSecretHandler getHandler() throws GetException;

  /**
   * The stored credential of the key type as plain JSON text; a key-store status other than 200,
   * or a database failure (500), becomes a {@link GetException} with that status.
   */
  protected String fetchCredential(String keyType) throws GetException {
    try (CallableStatement stmt = conn.prepareCall(SECRET_FETCH_PLSQL)) {
      stmt.setString(1, keyType);
      stmt.registerOutParameter(2, java.sql.Types.BLOB);
      stmt.registerOutParameter(3, java.sql.Types.INTEGER);
      stmt.execute();
      int status = stmt.getInt(3);
      Blob blob = status == 200 ? stmt.getBlob(2) : null;
      if (blob == null) {
        throw new GetException(status == 200 ? 404 : status);
      }
      byte[] stored = blob.getBytes(1, (int) blob.length());
      return adapter.convertFromKeyStore(stored);
    } catch (SQLException e) {
      throw new GetException(500);
    }
  }

  public static class GetException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public GetException(int code) {
      super("Credential unavailable: status=" + code);
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }
}
