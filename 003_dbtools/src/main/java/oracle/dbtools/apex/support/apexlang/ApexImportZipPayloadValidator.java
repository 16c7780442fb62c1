package oracle.dbtools.apex.support.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.apexlang.ApexlangMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * Refuses an import archive larger than the setting apex.import.zip.maxSizeMegaByte allows. The
 * message names the setting, which is how callers tell a size error apart.
 */
public final class ApexImportZipPayloadValidator {
    private ApexImportZipPayloadValidator() {
    }

    public static void validateCompressedPayloadSize(long size, int maxSizeMegaByte, String fileName) {
        if (size > maxSizeMegaByte * 1024L * 1024L) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(
                    ApexlangMessages.class, "ImportZipTooLarge", "", fileName, maxSizeMegaByte)));
        }
    }

    public static void validateCompressedPayloadSize(BufferHandle payload, int maxSizeMegaByte,
            String fileName) throws IOException {
        try (InputStream in = payload.getStream()) {
            validateCompressedPayloadSize(in.transferTo(OutputStream.nullOutputStream()), maxSizeMegaByte, fileName);
        }
    }
}
