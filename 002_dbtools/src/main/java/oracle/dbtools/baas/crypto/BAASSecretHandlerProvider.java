package oracle.dbtools.baas.crypto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds a {@link BAASSecretHandler} from the secret of one type that the project of the
 * connection keeps in the database, read through the adapter.
 */
public abstract class BAASSecretHandlerProvider {
  private static final String CREDENTIAL_SQL = "SELECT BAASSYS.DBMS_BAAS.OBAAS_GET_CREDENTIAL(?) FROM dual";

  private final Connection conn;
  private final BAASSecretStoreAdapter adapter;

  protected BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
    this.conn = conn;
    this.adapter = adapter;
  }

  public abstract BAASSecretHandler getHandler() throws GetException;

  /**
   * The plain JSON text of the stored secret of the given type.
   */
  protected String fetchCredential(String type) throws GetException {
    byte[] stored;
    try (PreparedStatement stmt = conn.prepareStatement(CREDENTIAL_SQL)) {
      stmt.setString(1, type);
      try (ResultSet rs = stmt.executeQuery()) {
        stored = rs.next() ? rs.getBytes(1) : null;
      }
    } catch (SQLException e) {
      throw new GetException(500, "Unable to read the " + type + " credential: SQLState=" + e.getSQLState()
          + ", vendorCode=" + e.getErrorCode());
    }
    if (stored == null) {
      throw new GetException(404, "No " + type + " credential is configured");
    }
    try {
      return adapter.convertFromKeyStore(stored);
    } catch (RuntimeException e) {
      throw new GetException(500, "Unable to read the " + type + " credential");
    }
  }

  /**
   * The secret could not be had; the code is the HTTP status for the client.
   */
  public static class GetException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public GetException(int code, String message) {
      super(message);
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }
}
