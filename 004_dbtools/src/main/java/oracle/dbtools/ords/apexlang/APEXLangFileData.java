package oracle.dbtools.ords.apexlang;

import java.sql.Blob;

/**
 * An uploaded temp file: its content, name and MIME type.
 */
public class APEXLangFileData {
    private final Blob blob;
    private final String fileName;
    private final String mimeType;

    public APEXLangFileData(Blob blob, String fileName, String mimeType) {
        this.blob = blob;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public Blob getBlob() {
        return blob;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }
}
