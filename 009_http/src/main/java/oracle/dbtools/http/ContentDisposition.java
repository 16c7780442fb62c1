/*
 * Sets an attachment Content-Disposition header that carries the file name twice: as a quoted
 * ASCII fallback and as a percent-encoded UTF-8 value.
 */
package oracle.dbtools.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * The Content-Disposition header (RFC 6266).
 */
public final class ContentDisposition {
    private ContentDisposition() {
    }

    /**
     * Marks the response as a download saved under the given file name: the name in plain ASCII
     * and, for any other characters, in its UTF-8 form.
     */
    public static void contentDispositionAttachmentHeader(HttpServletResponse response, String fileName) {
        // Any character outside printable ASCII, and any quote or backslash, becomes _, so résumé
        // "a".pdf gives r_sum_ _a_.pdf.
        String ascii = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        // URLEncoder writes spaces as +, which this header would read literally, so they become
        // %20.
        String utf8 = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + utf8);
    }
}
