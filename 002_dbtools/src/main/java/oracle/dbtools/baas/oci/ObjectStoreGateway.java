/*
 * Keeps the database side of a project's object-storage routes: an index of object rows (holding
 * the object bytes too for the base backend), pre-authenticated request records, and multipart
 * sessions with their stored parts. Route code calls a "before" method that writes a pending row,
 * performs the remote storage call, then calls the matching "after" method to mark the row
 * committed; rollbackAfterOCIFailure undoes uncommitted work when the remote step fails. Every
 * statement runs on the project's single connection, names tables through the quoted project-owner
 * schema and is scoped by the project's objs id. The gateway never commits, so the caller's
 * transaction decides what persists. Public methods report outcomes as a PLSQLResponse status plus
 * JSON body instead of throwing.
 */
package oracle.dbtools.baas.oci;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.common.sql.OracleIdentifiers;
import oracle.dbtools.common.sql.SQLIdentifiers;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.sql.TIMESTAMPTZ;

/**
 * Database operations for BaaS OCI object storage routes.
 */
public final class ObjectStoreGateway {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. Single-object puts whose body exceeds this, or whose
     * body is null, get 413 before any hashing or SQL. multipartAdd applies no such limit to
     * individual parts.
     */
    public static final int MAX_UPLOAD_BYTES = 16 * 1024 * 1024;

    /**
     * Source of the connection, objs id, storage type, owner and bucket details. isBaseStorage and
     * objsId read it again on every call rather than caching the values.
     */
    private final BAAS.Project project;
    /**
     * Shared by every statement in this class and by checkUploadAllowed's savepoint, so all writes
     * join whatever transaction the caller has open on it.
     */
    private final Connection conn;
    private final Log log;
    /**
     * Left null for the base backend; storeName reads bucket_name from it only when isBaseStorage
     * is false.
     */
    private final JsonObject objectStoreDetails;
    /**
     * Already-quoted owner name substituted for every %s in the SQL text through String.formatted;
     * it is spliced into the text, not bound, which is why it comes from schemaQualifier's strict
     * identifier check.
     */
    private final String schema;
    /**
     * Stored in object_status; the SQL filters compare against the literal 'committed', so
     * COMMITTED_STATUS must keep the same spelling for committed rows to be found.
     */
    private static final String PENDING_STATUS = "pending";
    private static final String COMMITTED_STATUS = "committed";
    /**
     * Request headers starting with this become custom metadata; customMetadata strips it, while
     * multipartCreateMetadata and jsonMetadataToHeaders keep it.
     */
    private static final String OPC_META_PREFIX = "opc-meta-";

    /**
     * Assignments run in order because isBaseStorage reads this.project; project must be set
     * before objectStoreDetails. schemaQualifier throws IllegalStateException for a blank owner,
     * so construction fails instead of yielding a gateway that builds unqualified SQL.
     */
    public ObjectStoreGateway(BAAS.Project project, Log log) {
        this.log = log;
        this.project = project;
        this.conn = project.getConnection();
        this.objectStoreDetails = isBaseStorage() ? null : project.getObjectStore();
        this.schema = schemaQualifier(project);
    }

    /**
     * Reports whether the project uses the database-backed base storage
     * backend.
     *
     * @return {@code true} for {@code objs_type=base}
     */
    public boolean isBaseStorage() { return "base".equalsIgnoreCase(project.getObjsType()); }

    /**
     * Builds metadata for creating a multipart upload from request headers.
     *
     * @param requestHeaders normalized or mixed-case HTTP request headers
     * @param defaultContentType content type used when the headers carry none
     * @return object metadata for an in-progress multipart upload
     */
    public static JsonObject multipartCreateMetadata(Map<String, String> requestHeaders, String defaultContentType) {
        // Lowercasing makes lookups below case-insensitive; if two incoming names differ only by
        // case, one value silently replaces the other.
        Map<String, String> headers = normalizeHeaders(requestHeaders);
        // The content type is always present in the result: the caller's default is used when the
        // request has none.
        JsonObjectBuilder metadata = Json.createObjectBuilder()
            .add("contentType", headers.getOrDefault("content-type", defaultContentType));
        copyHeader(metadata, headers, "content-encoding", "contentEncoding");
        copyHeader(metadata, headers, "content-language", "contentLanguage");
        copyHeader(metadata, headers, "content-disposition", "contentDisposition");
        copyHeader(metadata, headers, "cache-control", "cacheControl");
        // Custom headers keep their full "opc-meta-" name here, so jsonMetadataToHeaders can
        // recognise them again when this object later comes back as request metadata.
        headers.forEach((name, value) -> {
            if (name.startsWith(OPC_META_PREFIX)) metadata.add(name, value);
        });
        return metadata.build();
    }

    /**
     * Verifies the MD5 digest supplied by a multipart client against the
     * received part body without changing transaction state.
     *
     * @param content the decoded part body
     * @param expected the base64 value of the {@code Content-MD5} header
     * @return 200 when the digest is absent or matches, otherwise 400
     */
    public PLSQLResponse validateContentMd5(byte[] content, String expected) {
        // A null body is rejected before hashing because MessageDigest.digest needs an array.
        if (content == null) return error(400, "Invalid multipart part");
        // The comparison is between base64 strings, so the header must be the base64 of the
        // 16-byte MD5 (24 characters with padding); a hex digest fails with 400. Only surrounding
        // whitespace is trimmed. A missing header skips the check and returns 200.
        if (expected != null && !MessageDigest.isEqual(
                expected.trim().getBytes(StandardCharsets.UTF_8),
                base64Md5(content).getBytes(StandardCharsets.UTF_8))) {
            return error(400, "Content-MD5 does not match body");
        }
        return ok();
    }

    /**
     * Stores a base-storage object and its metadata in the database.
     *
     * @param resourcePath caller-provided object path
     * @param headers normalized or mixed-case HTTP request headers
     * @param body decoded object contents
     * @return committed metadata including the content MD5
     */
    public PLSQLResponse putBaseObject(String resourcePath, Map<String, String> headers, byte[] body) {
        // The object bytes are written into the database row, which only the base backend uses;
        // any other backend is refused with 500.
        if (!isBaseStorage()) return error(500, "Invalid object backend");
        String objectName;
        try {
            // canonicalizeObjectPath reports bad paths by throwing IllegalArgumentException; every
            // public method maps that to 400 before touching the database.
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The path check runs first, so a bad path with an oversized body reports 400, not 413.
        if (body == null || body.length > MAX_UPLOAD_BYTES) return error(413, "Payload Too Large");
        Map<String, String> normalized = normalizeHeaders(headers);
        // One digest is computed and reused for the Content-MD5 check, the stored content_md5_hash
        // and the response body.
        String contentMd5 = base64Md5(body);
        String expected = normalized.get("content-md5");
        if (expected != null && !MessageDigest.isEqual(
                expected.trim().getBytes(StandardCharsets.UTF_8),
                contentMd5.getBytes(StandardCharsets.UTF_8))) {
            return error(400, "Content-MD5 does not match body");
        }
        try {
            // The merge marks the row committed at once, with no pending phase, because no remote
            // step follows. On an existing name it replaces every metadata column, so etag,
            // checksums, storage tier and archival state are reset to null for an overwritten
            // object. Only the custom opc-meta- values reach metadata_json.
            upsertObject(objectName, COMMITTED_STATUS, (long)body.length, null, contentMd5, null, null,
                header(normalized, "content-type"), header(normalized, "content-encoding"),
                header(normalized, "content-language"), header(normalized, "content-disposition"),
                header(normalized, "cache-control"), null, null, null, null,
                customMetadata(normalized));
            // The bytes are written separately because the merge does not carry a content column.
            // coalesce keeps the first creation time when an existing object is overwritten, while
            // the modified time is always refreshed. Both statements belong to the caller's open
            // transaction.
            String sql = "update %s.baas_storage_objects set content = ?, oci_time_created = coalesce(oci_time_created, systimestamp at time zone 'UTC'), oci_time_modified = systimestamp at time zone 'UTC' where objs_id = ? and object_name = ?"
                .formatted(schema);
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setBytes(1, body);
                statement.setString(2, objsId());
                statement.setString(3, objectName);
                statement.executeUpdate();
            }
            // size is the decoded body length in bytes, not the length of the encoded request.
            JsonObjectBuilder response = Json.createObjectBuilder()
                .add("objectName", objectName)
                .add("contentMd5", contentMd5)
                .add("size", body.length);
            // contentType is added only when the request sent one; the stored row leaves it null
            // in that case.
            String contentType = header(normalized, "content-type");
            if (contentType != null) response.add("contentType", contentType);
            return ok(response.build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("put base object", e);
            return failureResponse();
        }
    }

    /**
     * Streams a committed base-storage object to ORDS so downloads do not
     * materialize the row BLOB as a {@code byte[]}.
     *
     * @param resourcePath caller-provided object path
     * @param response response to copy safe object headers and stream content
     * @return 200 after streaming, 404 for missing or pending rows, or an error
     */
    public PLSQLResponse streamBaseObject(String resourcePath, HttpServletResponse response) {
        // Mirrors putBaseObject: only the base backend keeps bytes in the row.
        if (!isBaseStorage()) return error(500, "Invalid object backend");
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Only committed rows are served, so a pending row, such as an unfinished multipart
        // upload, reads as 404.
        String sql = "select content, object_size, etag, content_md5_hash, content_type, content_encoding, content_language, content_disposition, cache_control from %s.baas_storage_objects where objs_id = ? and object_name = ? and object_status = 'committed'"
            .formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, objsId());
            statement.setString(2, objectName);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return error(404, "Object not found");
                // getLong returns 0 for SQL NULL, so wasNull is checked; without it a null size
                // would send Content-Length: 0 and cut off the body.
                long size = result.getLong("object_size");
                boolean hasSize = !result.wasNull();
                // Every header is set before getOutputStream is used, because headers cannot
                // change once the response starts. setResponseHeader skips null, blank and
                // CR/LF/NUL-containing values.
                setResponseHeader(response, "ETag", result.getString("etag"));
                setResponseHeader(response, "Content-MD5", result.getString("content_md5_hash"));
                setResponseHeader(response, "Content-Type", result.getString("content_type"));
                setResponseHeader(response, "Content-Encoding", result.getString("content_encoding"));
                setResponseHeader(response, "Content-Language", result.getString("content_language"));
                setResponseHeader(response, "Content-Disposition", result.getString("content_disposition"));
                setResponseHeader(response, "Cache-Control", result.getString("cache_control"));
                if (hasSize) response.setContentLengthLong(size);
                // The BLOB is copied stream to stream, so memory use does not grow with object
                // size. A null content column produces an empty body, but the output stream is
                // still opened and closed.
                try (InputStream input = result.getBinaryStream("content");
                        OutputStream output = response.getOutputStream()) {
                    if (input != null) input.transferTo(output);
                }
                // No JSON body accompanies this 200 because the object bytes have already been
                // written to the servlet response.
                return ok();
            }
        } catch (SQLException | IOException | IllegalStateException e) {
            logSqlFailure("get base object", e);
            return failureResponse();
        }
    }

    /**
     * Marks an object as pending and records caller metadata before bytes are
     * sent to OCI.
     *
     * @param resourcePath caller-provided object path
     * @param headers normalized or mixed-case HTTP request headers
     * @param body decoded object contents
     * @return 200 with object name and content MD5, or an error
     */
    public PLSQLResponse putObjectBefore(String resourcePath, Map<String, String> headers, byte[] body) {
        // Records intent before the remote upload; putObjectAfter completes it and
        // rollbackAfterOCIFailure discards it if the upload fails.
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Same 413 rule as putBaseObject; the bytes themselves are not stored here, only their
        // length and MD5.
        if (body == null || body.length > MAX_UPLOAD_BYTES) return error(413, "Payload Too Large");
        String contentMd5 = base64Md5(body);
        Map<String, String> normalizedHeaders = normalizeHeaders(headers);
        // Lookup uses the lowercase key because headers were normalized one line earlier.
        String expectedMd5 = normalizedHeaders.get("content-md5");
        if (expectedMd5 != null && !MessageDigest.isEqual(
                expectedMd5.trim().getBytes(StandardCharsets.UTF_8),
                contentMd5.getBytes(StandardCharsets.UTF_8))) {
            return error(400, "Content-MD5 does not match body");
        }
        // Only custom headers are kept, with the prefix removed: "opc-meta-owner: ann" becomes
        // {"owner":"ann"} in metadata_json.
        JsonObject metadata = customMetadata(normalizedHeaders);
        try {
            // Status pending hides the row from getObject, listObjects, deleteObject, moveObject
            // and streamBaseObject until putObjectAfter commits it. Unlike the base put, storage
            // tier and archival state are taken from headers here.
            upsertObject(objectName, PENDING_STATUS, (long)body.length, null, contentMd5, null, null,
                header(normalizedHeaders, "content-type"),
                header(normalizedHeaders, "content-encoding"),
                header(normalizedHeaders, "content-language"),
                header(normalizedHeaders, "content-disposition"),
                header(normalizedHeaders, "cache-control"),
                header(normalizedHeaders, "storage-tier"),
                header(normalizedHeaders, "archival-state"),
                null, null, metadata);
            return ok(Json.createObjectBuilder()
                .add("objectName", objectName)
                .add("contentMd5", contentMd5)
                .build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("put object before", e);
            return failureResponse();
        }
    }

    /**
     * Commits the object row after OCI successfully stores the bytes.
     *
     * @param resourcePath caller-provided object path
     * @param ociResponse OCI response JSON to map to object columns
     * @return 200 with committed identity, 404 when the pending row is missing,
     *     or a safe failure response
     */
    public PLSQLResponse putObjectAfter(String resourcePath, JsonObject ociResponse) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // A null response or missing "metadata" leaves every optional value below null or -1, so
        // the row is still committed with its pending values.
        JsonObject metadata = ociResponse == null ? null : ociResponse.getJsonObject("metadata");
        // -1 is a sentinel; it is bound twice because the SQL tests and uses the same value.
        // Example: size 42 sets object_size to 42, while an absent size (-1) leaves the column
        // unchanged.
        long size = optionalLong(metadata, "size", -1);
        // Each coalesce keeps the value recorded by the "before" step when OCI omits the field.
        // The where clause does not test status, so an already committed row is refreshed too.
        String updateCommittedObjectSql = """
            update %s.baas_storage_objects
               set object_status = 'committed',
                   object_size = case when ? >= 0 then ? else object_size end,
                   etag = coalesce(?, etag),
                   content_md5_hash = coalesce(?, content_md5_hash),
                   checksum_algorithm = coalesce(?, checksum_algorithm),
                   calculated_checksum = coalesce(?, calculated_checksum),
                   content_type = coalesce(?, content_type),
                   oci_time_created = coalesce(?, oci_time_created),
                   oci_time_modified = coalesce(?, oci_time_modified)
             where objs_id = ?
               and object_name = ?
            """.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(updateCommittedObjectSql)) {
            statement.setLong(1, size);
            statement.setLong(2, size);
            statement.setString(3, optionalString(metadata, "etag"));
            // MD5 preference is multipart MD5, then single-part MD5, then md5sum; the first
            // present non-null key wins.
            statement.setString(4, firstString(metadata, "opc-multipart-md5", "opc-content-md5", "md5sum"));
            // Algorithm and value come from the same precedence in checksumAlgorithm, so the
            // stored name always matches the stored checksum.
            statement.setString(5, checksumAlgorithm(metadata));
            statement.setString(6, calculatedChecksum(metadata));
            statement.setString(7, optionalString(metadata, "contentType"));
            // OCI time strings may be RFC 1123 or ISO with offset; unparseable values bind NULL
            // and the coalesce keeps the existing time.
            setTimestamp(statement, 8, optionalString(metadata, "created"));
            setTimestamp(statement, 9, optionalString(metadata, "updated"));
            statement.setString(10, objsId());
            statement.setString(11, objectName);
            int updated = statement.executeUpdate();
            // Zero rows means no row exists for this objs id and name, for example when the
            // "before" step was rolled back.
            if (updated == 0) return error(404, "Object not found");
            return ok(Json.createObjectBuilder()
                .add("objectName", objectName)
                .build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("put object after", e);
            return failureResponse();
        }
    }

    /**
     * Reads one committed object index row.
     *
     * @param resourcePath caller-provided object path
     * @return 200 with the object row, 404 when absent, or a safe failure response
     */
    public PLSQLResponse getObject(String resourcePath) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Selects every index column except content; row() turns each into a lowercase JSON key.
        String selectObjectSql = """
            select object_name, object_status, object_size, etag, content_md5_hash,
                   checksum_algorithm, calculated_checksum,
                   content_type, content_encoding,
                   content_language, content_disposition, cache_control, storage_tier,
                   archival_state, oci_time_created, oci_time_modified, metadata_json
              from %s.baas_storage_objects
             where objs_id = ?
               and object_name = ?
               and object_status = 'committed'
            """.formatted(schema);
        // The project's objs id is always bound, so names are only looked up within this project's
        // store.
        try (PreparedStatement statement = conn.prepareStatement(selectObjectSql)) {
            statement.setString(1, objsId());
            statement.setString(2, objectName);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return error(404, "Object not found");
                return ok(row(result));
            }
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("get object", e);
            return failureResponse();
        }
    }

    /**
     * Removes committed object index rows for a database-backed object.
     *
     * @param resourcePath caller-provided object path
     * @return 200 with deleted object identity, 404 when no committed row matched,
     *     or a safe failure response
     */
    public PLSQLResponse deleteObject(String resourcePath) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The delete matches only committed rows, so a pending upload under the same name is left
        // alone and reported as 404.
        String deleteObjectSql = DELETE_OBJECT_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(deleteObjectSql)) {
            statement.setString(1, objsId());
            statement.setString(2, objectName);
            if (statement.executeUpdate() == 0) return error(404, "Object not found");
            return ok(Json.createObjectBuilder().add("objectName", objectName).build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("delete object", e);
            return failureResponse();
        }
    }

    /**
     * Renames a committed database-backed object path in its object index.
     *
     * @param resourcePath caller-provided source object path
     * @param newPath destination object path
     * @return 200 with the destination object name, 404 when the source row is absent,
     *     or a safe failure response
     */
    public PLSQLResponse moveObject(String resourcePath, String newPath) {
        // Both paths are canonicalized before any SQL; either one failing gives the same 400.
        String objectName;
        String newObjectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
            newObjectName = OCIBucket.canonicalizeObjectPath(newPath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        String moveObjectSql = MOVE_OBJECT_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(moveObjectSql)) {
            // The new name binds first because it fills the set clause, which comes before the
            // where placeholders.
            statement.setString(1, newObjectName);
            statement.setString(2, objsId());
            statement.setString(3, objectName);
            // Zero rows covers a missing source and a source that is still pending.
            if (statement.executeUpdate() == 0) return error(404, "Object not found");
            return ok(Json.createObjectBuilder().add("objectName", newObjectName).build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("move object", e);
            return failureResponse();
        }
    }

    /**
     * Lists committed object rows whose names start with the supplied prefix.
     *
     * @param prefix caller-provided object-name prefix
     * @param recurse whether nested paths should be returned without delimiters
     * @param fields optional whitelisted attributes to include
     * @return 200 with matching object rows, or a safe failure response
     */
    public PLSQLResponse listObjects(String prefix, boolean recurse, List<String> fields) {
        // No limit and no start cursor, so every matching row is returned and nextPageToken is
        // always empty.
        return listObjects(prefix, recurse, null, null, fields);
    }

    /**
     * Lists committed object rows with prefix and page semantics, returning
     * only whitelisted attributes.
     *
     * @param prefix caller-provided object-name prefix
     * @param recurse whether nested paths should be returned without delimiters
     * @param limit 1-based maximum number of returned items/prefixes, or null
     * @param start exclusive page cursor
     * @param fields optional whitelisted attributes to include
     * @return 200 with items, aggregate prefixes, and nextPageToken, or an error
     */
    public PLSQLResponse listObjects(String prefix, boolean recurse, Integer limit,
            String start, List<String> fields) {
        // Zero or negative limits are rejected; null means unlimited.
        if (limit != null && limit <= 0) return error(400, "Invalid limit");
        String canonicalPrefix;
        String canonicalStart;
        try {
            // An empty prefix becomes "", which likePrefix turns into "%" and so matches every
            // committed name in the store.
            canonicalPrefix = prefix == null || prefix.isEmpty()
                ? ""
                : OCIBucket.canonicalizePrefix(prefix);
            // In recursive mode the cursor is an object name, so it is validated as an object
            // path; in delimited mode it may be a prefix entry name, so it is validated as a
            // prefix.
            canonicalStart = start == null || start.isEmpty() ? null
                : recurse ? OCIBucket.canonicalizeObjectPath(start)
                    : OCIBucket.canonicalizePrefix(start);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Unknown or null field names are silently dropped; an empty result means all allowed
        // columns are returned.
        Set<String> requestedFields = requestedFields(fields);
        // The SQL shape depends on three flags, and bindListObjects must add placeholders in the
        // same combination and order.
        String listObjectsSql = listObjectsSql(recurse, canonicalStart != null,
            limit != null).formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(listObjectsSql)) {
            bindListObjects(statement, recurse, canonicalPrefix, canonicalStart, limit);
            try (ResultSet result = statement.executeQuery()) {
                JsonArrayBuilder items = Json.createArrayBuilder();
                Set<String> prefixes = new HashSet<>();
                String lastReturnedEntryName = "";
                String nextPageToken = "";
                int returnedRows = 0;
                // One row beyond the limit is fetched (queryLimit) only to learn whether another
                // page exists. Example: limit 2 and rows a, b, c return a and b with nextPageToken
                // "b"; the next call with start "b" uses "> b" and gets c. With exactly two rows
                // the loop ends normally and the token stays "".
                while (result.next()) {
                    // Delimited results carry a synthetic entry_name column that sorts items and
                    // prefixes together; recursive results sort by object_name.
                    String entryName = result.getString(recurse ? "object_name" : "entry_name");
                    if (limit != null && returnedRows == limit) {
                        nextPageToken = lastReturnedEntryName;
                        break;
                    }
                    returnedRows++;
                    lastReturnedEntryName = entryName;
                    // Prefix rows count toward the limit like items, and the cursor may be a
                    // prefix name.
                    if (!recurse && "prefix".equals(result.getString("entry_type"))) {
                        prefixes.add(entryName);
                    } else {
                        // filteredRow drops entry_name and entry_type, and applies the caller's
                        // field list.
                        items.add(filteredRow(result, requestedFields));
                    }
                }
                // Prefixes are emitted sorted as {"name": ...} objects by jsonStrings; items keep
                // the SQL order.
                return ok(Json.createObjectBuilder()
                    .add("items", items)
                    .add("prefixes", jsonStrings(prefixes))
                    .add("nextPageToken", nextPageToken)
                    .build());
            }
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("list objects", e);
            return failureResponse();
        }
    }

    /**
     * Placeholder order follows the SQL text: in delimited mode the prefix length comes first
     * (substr offset), then objs id, the LIKE pattern, and the prefix concatenated into prefix
     * names; the optional cursor and row cap follow. Example: prefix "docs/" binds length 5, so
     * substr(object_name, 6) yields the part after "docs/".
     */
    private void bindListObjects(PreparedStatement statement, boolean recurse,
            String canonicalPrefix, String canonicalStart, Integer limit) throws SQLException {
        int bind = 1;
        if (!recurse) statement.setInt(bind++, canonicalPrefix.length());
        statement.setString(bind++, objsId());
        statement.setString(bind++, likePrefix(canonicalPrefix));
        if (!recurse) statement.setString(bind++, canonicalPrefix);
        if (canonicalStart != null) statement.setString(bind++, canonicalStart);
        // queryLimit asks for one extra row so listObjects can detect a following page.
        if (limit != null) statement.setInt(bind, queryLimit(limit));
    }

    /**
     * Records a pending multipart upload before OCI issues an upload id.
     *
     * @param resourcePath caller-provided object path
     * @param requestMetadata object metadata and multipart bookkeeping
     * @return 200 with the object identity, or a safe failure response
     */
    public PLSQLResponse createMultipartUploadBefore(String resourcePath, JsonObject requestMetadata) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The request's JSON metadata is converted back to lowercase header names so the same
        // column mapping as single puts applies; custom keys keep their "opc-meta-" prefix.
        Map<String, String> headers = normalizeHeaders(jsonMetadataToHeaders(requestMetadata));
        // Unlike putObjectBefore, metadata_json receives the whole "metadata" object, not just the
        // stripped custom values.
        JsonObject metadata = requestMetadata == null ? null : requestMetadata.getJsonObject("metadata");
        try {
            // A missing size gives -1, which setLongOrNull stores as NULL. A null requestMetadata
            // still creates a pending row with every optional column null.
            upsertObject(objectName, PENDING_STATUS, optionalLong(metadata, "size", -1),
                null, null, null, null, header(headers, "content-type"),
                header(headers, "content-encoding"), header(headers, "content-language"),
                header(headers, "content-disposition"), header(headers, "cache-control"),
                header(headers, "storage-tier"), null, null, null, metadata);
            return ok(Json.createObjectBuilder().add("objectName", objectName).build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("create multipart before", e);
            return failureResponse();
        }
    }

    /**
     * Stores OCI's multipart upload identity for later part and commit calls.
     *
     * @param resourcePath caller-provided object path
     * @param requestMetadata OCI response metadata containing {@code multipartId}
     * @return 200 with object and multipart identity, or a safe failure response
     */
    public PLSQLResponse createMultipartUploadAfter(String resourcePath, JsonObject requestMetadata) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // firstString returns null for a null requestMetadata, so that case is rejected here and
        // requestMetadata is non-null below.
        String multipartId = firstString(requestMetadata, "multipartId");
        if (multipartId == null || multipartId.isBlank()) {
            return error(400, "Missing multipart upload id");
        }
        String insertMultipartSql = "insert into %s.baas_onprem_multipartinfo (\n".formatted(schema) +
            "  object_path, store_name, generated_time, properties, multipart_id, expires_on)\n" +
            "values (?, ?, ?, ?, ?, ?)\n";
        try (PreparedStatement statement = conn.prepareStatement(insertMultipartSql)) {
            statement.setString(1, objectName);
            // In base mode the store name is the objs id; otherwise it is the configured bucket
            // name.
            statement.setString(2, storeName());
            // The generation time is the current instant taken in UTC.
            statement.setTimestamp(3, Timestamp.from(OffsetDateTime.now(ZoneOffset.UTC).toInstant()));
            // The full OCI response is kept as text in properties; row() later returns it parsed
            // as JSON.
            statement.setString(4, requestMetadata.toString());
            statement.setString(5, multipartId);
            // Expiry comes from timeExpires, expiresOn or expires_on in ISO offset form; absent or
            // unparseable values fall back to now plus 10 minutes.
            setTimestamp(statement, 6, expiry(requestMetadata, 10));
            statement.executeUpdate();
            return ok(Json.createObjectBuilder()
                .add("objectName", objectName)
                .add("multipartId", multipartId)
                .build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("create multipart after", e);
            return failureResponse();
        }
    }

    // -----------------------------------------------------------------------
    // Upload authorization
    // -----------------------------------------------------------------------

    /**
     * Proves that the current transaction may modify an object without leaving
     * a placeholder in the database.
     *
     * @param resourcePath caller-provided object path
     * @return 200 when write authority is established and rolled back, or 403
     * @throws SQLException when auto-commit is enabled or the connection cannot
     *     roll back the probe row
     */
    public PLSQLResponse checkUploadAllowed(String resourcePath) throws SQLException {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The savepoint and rollback below need an open transaction, so auto-commit mode is
        // refused by throwing rather than by returning a status.
        if (conn.getAutoCommit()) throw new SQLException(
            "Upload authorization requires auto-commit to be disabled");
        // The savepoint is taken before the probe so the rollback removes only the probe merge,
        // not earlier work in the caller's transaction.
        Savepoint savepoint = conn.setSavepoint();
        try {
            // The probe merges a pending row with size 0 and every other column null; on an
            // existing object this overwrites its metadata, which the rollback then restores.
            int affected = upsertObject(objectName, PENDING_STATUS, 0L, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null, null);
            // A one-row merge affects at most one row; exactly 1 grants the upload and any other
            // count gives 403.
            return affected == 1 ? ok() : error(403, "Object write not allowed");
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("check upload allowed", e);
            return failureResponse();
        } finally {
            // Runs on every path, including after the return value is computed; if the rollback
            // itself fails, its SQLException replaces that return value.
            conn.rollback(savepoint);
        }
    }

    /**
     * Stores OCI's generated pre-authenticated request for the object path.
     *
     * @param resourcePath caller-provided object path
     * @param requestMetadata OCI response metadata for the generated PAR
     * @return 200 with PAR identity, or a safe failure response
     */
    public PLSQLResponse generateSignedUrl(String resourcePath, JsonObject requestMetadata) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Both the PAR id and the resource URL are required; a null requestMetadata makes both
        // null and yields 400.
        String parId = optionalString(requestMetadata, "parId");
        String resourceUrl = optionalString(requestMetadata, "resourceUrl");
        if (parId == null || parId.isBlank() || resourceUrl == null || resourceUrl.isBlank()) {
            return error(400, "Missing pre-authenticated request");
        }
        OffsetDateTime expiresOn;
        try {
            // OCIBucket's validation may throw OCIException; its status and client message are
            // passed straight back to the caller.
            expiresOn = requiredExpiry(requestMetadata);
        } catch (OCIException e) {
            return error(e.getStatusCode(), e.getClientMessage());
        }
        // Null means timeExpires was absent, blank or unparseable, so a PAR record is never stored
        // without an expiry.
        if (expiresOn == null) return error(400, "Missing or invalid pre-authenticated request expiry");
        String insertParSql = INSERT_PAR_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(insertParSql)) {
            statement.setString(1, objectName);
            statement.setString(2, resourceUrl);
            statement.setString(3, parId);
            // access_type defaults to "ObjectRead" when the key is absent or is not a JSON string.
            statement.setString(4, requestMetadata.getString("access_type", "ObjectRead"));
            statement.setString(5, storeName());
            // The parsed expiry is bound as a timestamp with offset and is compared against
            // systimestamp on every lookup.
            setTimestamp(statement, 6, expiresOn);
            statement.executeUpdate();
            return ok(Json.createObjectBuilder()
                .add("objectName", objectName)
                .add("parId", parId)
                .add("resourceUrl", resourceUrl)
                .build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("generate signed url", e);
            return failureResponse();
        }
    }

    // -----------------------------------------------------------------------
    // Signed URL (PAR) operations
    // -----------------------------------------------------------------------
    /**
     * Looks up an unexpired pre-authenticated request for the object whose
     * id is part of the signed path.
     *
     * @param parId capability id supplied in the public signed-URL path
     * @param resourcePath object path encoded in that signed URL
     * @return 200 with PAR metadata, 404 when absent/expired, or a safe failure response
     */
    public PLSQLResponse getSignedUrlDetails(String parId, String resourcePath) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The record must match both the id and the object path and must not have expired by
        // database time; the project's objs id is not part of this query.
        String selectParSql = SELECT_PAR_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(selectParSql)) {
            statement.setString(1, parId);
            statement.setString(2, objectName);
            try (ResultSet result = statement.executeQuery()) {
                // Missing and expired PARs both give the same 404.
                if (!result.next()) return error(404, "Pre-authenticated request not found");
                return ok(row(result));
            }
        } catch (SQLException e) {
            logSqlFailure("get signed url details", e);
            return failureResponse();
        }
    }

    /**
     * Lists active PARs owned by this project's configured object store.
     *
     * @param prefix optional object path prefix
     * @param limit 1-based maximum number of returned PARs, or null
     * @param start exclusive page cursor
     * @return 200 with PAR metadata and nextPageToken, or an error
     */
    public PLSQLResponse listSignedUrls(String prefix, Integer limit, String start) {
        // Paging follows the same limit-plus-one rule as listObjects, but keyed on par_id.
        if (limit != null && limit <= 0) return error(400, "Invalid limit");
        String canonicalPrefix;
        try {
            canonicalPrefix = prefix == null || prefix.isEmpty()
                ? ""
                : OCIBucket.canonicalizePrefix(prefix);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // The SQL text names two tables, so schema is supplied twice. The start cursor is used as
        // given, without canonicalization.
        String listSignedUrlsSql = listSignedUrlsSql(!canonicalPrefix.isEmpty(),
            start != null, limit != null).formatted(schema, schema);
        try (PreparedStatement statement = conn.prepareStatement(listSignedUrlsSql)) {
            bindListSignedUrls(statement, canonicalPrefix, start, limit);
            try (ResultSet result = statement.executeQuery()) {
                JsonArrayBuilder items = Json.createArrayBuilder();
                String lastReturnedParId = "";
                String nextPageToken = "";
                int returnedRows = 0;
                // As in listObjects, the extra row only sets nextPageToken to the last returned
                // par_id and is not returned.
                while (result.next()) {
                    String parId = result.getString("id");
                    if (limit != null && returnedRows == limit) {
                        nextPageToken = lastReturnedParId;
                        break;
                    }
                    returnedRows++;
                    lastReturnedParId = parId;
                    // Every selected column is returned; no field filter applies to PAR listings.
                    items.add(row(result));
                }
                return ok(Json.createObjectBuilder()
                    .add("items", items)
                    .add("nextPageToken", nextPageToken)
                    .build());
            }
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("list signed urls", e);
            return failureResponse();
        }
    }

    /**
     * Bind order matches listSignedUrlsSql: objs id, store name, then the optional LIKE pattern,
     * cursor and row cap in that order.
     */
    private void bindListSignedUrls(PreparedStatement statement, String canonicalPrefix,
            String start, Integer limit) throws SQLException {
        int bind = 1;
        statement.setString(bind++, objsId());
        statement.setString(bind++, storeName());
        // The prefix is escaped by likePrefix to match the SQL's escape '\' clause.
        if (!canonicalPrefix.isEmpty()) statement.setString(bind++, likePrefix(canonicalPrefix));
        if (start != null) statement.setString(bind++, start);
        if (limit != null) statement.setInt(bind, queryLimit(limit));
    }

    /**
     * Revokes one PAR capability record in this object store.
     *
     * @param parId public identifier of the pre-authenticated request
     * @return 200 with the deleted PAR id, 404 when absent, or an error
     */
    public PLSQLResponse deleteSignedUrl(String parId) {
        // Blank ids are rejected before any SQL is run.
        if (parId == null || parId.isBlank()) return error(400, "Invalid pre-authenticated request");
        String deleteParSql = DELETE_PAR_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(deleteParSql)) {
            statement.setString(1, parId);
            // Deletion is scoped to this project's store name, so an id from another store deletes
            // nothing and gives 404.
            statement.setString(2, storeName());
            if (statement.executeUpdate() == 0) {
                return error(404, "Pre-authenticated request not found");
            }
            return ok(Json.createObjectBuilder().add("parId", parId).build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("delete signed url", e);
            return failureResponse();
        }
    }

    // -----------------------------------------------------------------------
    // Multipart upload operations
    // -----------------------------------------------------------------------
    /**
     * Loads an unexpired multipart capability by upload id and object path.
     *
     * @param uploadId multipart upload identifier
     * @param resourcePath caller-provided object path
     * @return 200 with multipart metadata, 404 when absent/expired, or a safe failure response
     */
    public PLSQLResponse getMultipartUploadDetails(String uploadId, String resourcePath) {
        String objectName;
        try {
            objectName = OCIBucket.canonicalizeObjectPath(resourcePath);
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid object path");
        }
        // Expired sessions are excluded by the SQL, so they read as 404 just like unknown ids or
        // mismatched paths.
        String selectMultipartSql = SELECT_MULTIPART_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(selectMultipartSql)) {
            statement.setString(1, uploadId);
            statement.setString(2, objectName);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return error(404, "Multipart upload not found");
                return ok(row(result));
            }
        } catch (SQLException e) {
            logSqlFailure("get multipart details", e);
            return failureResponse();
        }
    }

    /**
     * Temporarily stores one multipart part and its computed metadata.
     *
     * @param uploadId multipart upload identifier
     * @param part 1-based part number supplied by the caller
     * @param partMetadata part metadata
     * @param content raw part contents
     * @return 200 with stored part metadata, 400 for invalid input, or a safe failure response
     */
    public PLSQLResponse multipartAdd(String uploadId, int part, JsonObject partMetadata, byte[] content) {
        // Part numbers start at 1; zero or negative numbers, blank ids and missing metadata give
        // 400.
        if (uploadId == null || uploadId.isBlank() || part <= 0 || partMetadata == null) {
            return error(400, "Invalid multipart part");
        }
        String deleteMultipartPartSql = DELETE_MULTIPART_PART_SQL.formatted(schema);
        // The base backend stores the part bytes in the row; the other backend stores an empty
        // BLOB and only the metadata.
        String insertMultipartPartSql = (isBaseStorage()
            ? INSERT_BASE_MULTIPART_PART_SQL
            : INSERT_MULTIPART_PART_SQL).formatted(schema);
        JsonObject storedMetadata = partMetadata;
        if (content == null) {
            return error(400, "Invalid multipart part");
        }
        // The part's MD5 is recorded in base mode; multipartCommitBase later decodes $.contentMd5
        // from each part's metadata to build the final hash.
        String contentMd5 = base64Md5(content);
        if (isBaseStorage()) {
            // add replaces same-named keys from the caller's metadata, so partNumber,
            // contentLength, contentMd5 and etag always reflect the received bytes. The etag
            // equals the base64 MD5.
            storedMetadata = Json.createObjectBuilder(partMetadata)
                .add("partNumber", part)
                .add("contentLength", content.length)
                .add("contentMd5", contentMd5)
                .add("etag", contentMd5)
                .build();
        }
        // Deleting first lets a client re-send a part number; the new row replaces the old one
        // within the same transaction.
        try (PreparedStatement delete = conn.prepareStatement(deleteMultipartPartSql);
                PreparedStatement insert = conn.prepareStatement(insertMultipartPartSql)) {
            delete.setString(1, uploadId);
            delete.setInt(2, part);
            delete.executeUpdate();
            // Binds follow the column list: uploadidx, mpart_id, metadata, then content only in
            // base mode.
            insert.setInt(1, part);
            insert.setString(2, uploadId);
            insert.setString(3, storedMetadata.toString());
            if (isBaseStorage()) insert.setBytes(4, content);
            insert.executeUpdate();
            return ok(Json.createObjectBuilder()
                .add("multipartId", uploadId)
                .add("partNumber", part)
                .add("metadata", storedMetadata)
                .build());
        } catch (SQLException e) {
            logSqlFailure("multipart add", e);
            return failureResponse();
        }
    }

    /**
     * Reconstitutes metadata for all temporarily stored parts of an upload.
     *
     * @param uploadId multipart upload identifier
     * @return 200 with part metadata objects, 400 when stored metadata is invalid,
     *     or a safe failure response
     */
    public PLSQLResponse multipartParts(String uploadId) {
        if (uploadId == null || uploadId.isBlank()) {
            return error(400, "Invalid multipart upload id");
        }
        JsonArrayBuilder parts = Json.createArrayBuilder();
        String selectMultipartPartsSql = SELECT_MULTIPART_PARTS_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(selectMultipartPartsSql)) {
            statement.setString(1, uploadId);
            try (ResultSet result = statement.executeQuery()) {
                // Rows arrive ordered by part number; one blank metadata value discards everything
                // gathered so far and returns 400.
                while (result.next()) {
                    String metadata = result.getString("metadata");
                    if (metadata == null || metadata.isBlank()) {
                        return error(400, "Invalid multipart metadata");
                    }
                    // Malformed JSON throws a runtime exception from the parser, which the catch
                    // below turns into a 500.
                    try (JsonReader reader = Json.createReader(new StringReader(metadata))) {
                        parts.add(reader.readObject());
                    }
                }
            }
            return ok(Json.createObjectBuilder().add("parts", parts).build());
        } catch (SQLException | RuntimeException e) {
            logSqlFailure("multipart parts", e);
            return failureResponse();
        }
    }

    /**
     * Removes temporary part storage and the multipart capability record.
     *
     * @param uploadId multipart upload identifier to abort
     * @return 200 with the aborted upload id, or a safe failure response
     */
    public PLSQLResponse multipartAbort(String uploadId) {
        // Parts are deleted before the session row. A missing or null id matches nothing, yet the
        // method still returns 200.
        String deleteMultipartPartsSql = DELETE_MULTIPART_PARTS_SQL.formatted(schema);
        String deleteMultipartSql = DELETE_MULTIPART_SQL.formatted(schema);
        try (PreparedStatement deleteParts = conn.prepareStatement(deleteMultipartPartsSql);
                PreparedStatement deleteUpload = conn.prepareStatement(deleteMultipartSql)) {
            deleteParts.setString(1, uploadId);
            deleteParts.executeUpdate();
            deleteUpload.setString(1, uploadId);
            deleteUpload.executeUpdate();
            return ok(Json.createObjectBuilder().add("multipartId", uploadId).build());
        } catch (SQLException e) {
            logSqlFailure("multipart abort", e);
            return failureResponse();
        }
    }

    /**
     * Marks a multipart object committed and cleans up temporary part/session
     * rows after OCI accepts the completed upload.
     *
     * @param uploadId multipart upload identifier returned by OCI
     * @param ociResponse OCI completion response
     * @return 200 with abort response on success, or the first failing step's response
     */
    public PLSQLResponse multipartCommit(String uploadId, JsonObject ociResponse) {
        // The lookup returns null for an unknown or expired id, or when the query fails, and all
        // three become 404.
        String multipartObjectPath = objectPathForMultipart(uploadId);
        if (multipartObjectPath == null) {
            return error(404, "Multipart upload not found");
        }
        // Re-verifies the session against its own path before anything is written.
        PLSQLResponse details = getMultipartUploadDetails(uploadId, multipartObjectPath);
        if (details.getStatusCode() != 200) return details;
        // Commits the object row from OCI's completion response; a non-200 stops the chain,
        // leaving earlier statements in the transaction for the caller to roll back.
        PLSQLResponse committed = putObjectAfter(multipartObjectPath, ociResponse);
        if (committed.getStatusCode() != 200) return committed;
        // Cleanup deletes the parts and session; its {multipartId} body becomes the success
        // response.
        return multipartAbort(uploadId);
    }

    /**
     * Reassembles parts concatenately inside Oracle. No complete object is
     * materialized in Java heap.
     *
     * @param uploadId multipart upload identifier
     * @return 200 with committed upload identity, or a safe failure response
     */
    public PLSQLResponse multipartCommitBase(String uploadId) {
        if (!isBaseStorage() || uploadId == null || uploadId.isBlank()) {
            return error(400, "Invalid multipart upload id");
        }
        // The block finds the unexpired session's object path, empties and locks the pending row's
        // BLOB, then appends each part in uploadidx order, deleting each part as it goes. Each
        // part's base64 contentMd5 is decoded to raw bytes and appended to a temporary BLOB that
        // is passed to storage_hash. object_size is the sum of part lengths: 5,242,880 plus
        // 2,097,152 gives 7,340,032. content_md5_hash becomes the base64 result, "-", and the part
        // count, such as "...-3". No parts raises an error, and a missing session raises no-data;
        // both fail the whole block.
        String sql = """
            declare
              l_object_name varchar2(4000);
              l_content blob;
              l_part_hashes blob;
              l_part_hash raw(16);
              l_multipart_hash raw(16);
              l_size number := 0;
              l_part_count pls_integer := 0;
            begin
              select object_path into l_object_name
                from %s.baas_onprem_multipartinfo
               where multipart_id = ? and expires_on > systimestamp;
              update %s.baas_storage_objects
                 set content = empty_blob()
               where objs_id = ? and object_name = l_object_name;
              select content into l_content
                from %s.baas_storage_objects
               where objs_id = ? and object_name = l_object_name
                 for update;
              dbms_lob.trim(l_content, 0);
              dbms_lob.createtemporary(l_part_hashes, false, dbms_lob.call);
              for r in (
                select rowid part_rowid, content, metadata
                  from %s.baas_onprem_ucupload
                 where mpart_id = ?
                 order by uploadidx
              ) loop
                l_part_hash := sys.utl_encode.base64_decode(
                  sys.utl_raw.cast_to_raw(json_value(r.metadata, '$.contentMd5')));
                sys.dbms_lob.writeappend(
                  l_part_hashes, sys.utl_raw.length(l_part_hash), l_part_hash);
                l_size := l_size + dbms_lob.getlength(r.content);
                dbms_lob.append(l_content, r.content);
                l_part_count := l_part_count + 1;
                delete from %s.baas_onprem_ucupload where rowid = r.part_rowid;
              end loop;
              if l_part_count = 0 then
                raise_application_error(-20001, 'No uploaded multipart parts');
              end if;
              l_multipart_hash := BAASSYS.DBMS_BAAS_XS.storage_hash(l_part_hashes);
              update %s.baas_storage_objects
                 set object_status = 'committed',
                     object_size = l_size,
                     oci_time_created = coalesce(
                       oci_time_created, systimestamp at time zone 'UTC'),
                     oci_time_modified = systimestamp at time zone 'UTC',
                     content_md5_hash = sys.utl_raw.cast_to_varchar2(
                       sys.utl_encode.base64_encode(l_multipart_hash)) || '-' || l_part_count
               where objs_id = ? and object_name = l_object_name;
              delete from %s.baas_onprem_multipartinfo where multipart_id = ?;
            end;
            """.formatted(schema, schema, schema, schema, schema, schema, schema);
        // Positions follow the placeholders in the block: 1 session lookup, 2 and 3 objs id for
        // emptying and locking, 4 parts query, 5 objs id for the final update, 6 session delete.
        try (CallableStatement statement = conn.prepareCall(sql)) {
            statement.setString(1, uploadId);
            statement.setString(2, objsId());
            statement.setString(3, objsId());
            statement.setString(4, uploadId);
            statement.setString(5, objsId());
            statement.setString(6, uploadId);
            statement.execute();
            return ok(Json.createObjectBuilder().add("multipartId", uploadId).build());
        } catch (SQLException | IllegalStateException e) {
            logSqlFailure("base multipart commit", e);
            return failureResponse();
        }
    }

    /**
     * Writes a generic failure response for non-success gateway steps.
     *
     * @param gatewayResponse response returned by a gateway operation
     * @param response HTTP response to populate on failure
     * @return true when the HTTP response was populated and the caller should stop;
     *     false when the gateway step succeeded
     * @throws IOException when the servlet response cannot be written
     */
    public static boolean sendFailureIfNotOk(PLSQLResponse gatewayResponse, HttpServletResponse response)
            throws IOException {
        // Only exactly 200 counts as success; every other status writes the error and tells the
        // caller to stop.
        if (gatewayResponse.getStatusCode() == 200) return false;
        // A response carrying JSON (such as {"error": ...}) is forwarded; an empty one falls back
        // to the fixed message.
        if (gatewayResponse.responseExists()) {
            BAAS.Response.onError(response, gatewayResponse.getStatusCode(), gatewayResponse.getResponse());
        } else {
            BAAS.Response.onError(response, gatewayResponse.getStatusCode(), "Object storage denied");
        }
        return true;
    }


    /**
     * Best-effort rollback used after OCI storage work fails so local object
     * rows do not remain pending or visible.
     *
     * @param conn database connection involved in the failed object operation
     * @param log owner log for secret-free rollback diagnostics
     */
    public static void rollbackAfterOCIFailure(Connection conn, Log log) {
        try {
            // A full rollback, not one to a savepoint, so all uncommitted work on this connection
            // is discarded.
            conn.rollback();
        } catch (SQLException e) {
            // Rollback failures are only logged, with SQLState and vendor code, and are never
            // rethrown to the caller.
            log.warning("Rollback after OCI object storage failure failed: "
                + sqlFailureMetadata(e));
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    private static final String MERGE_OBJECT_SQL = """
        merge into %s.baas_storage_objects target
        using (
            select ? objs_id,
                   ? object_name,
                   ? object_status,
                   ? object_size,
                   ? etag,
                   ? content_md5_hash,
                   ? checksum_algorithm,
                   ? calculated_checksum,
                   ? content_type,
                   ? content_encoding,
                   ? content_language,
                   ? content_disposition,
                   ? cache_control,
                   ? storage_tier,
                   ? archival_state,
                   ? oci_time_created,
                   ? oci_time_modified,
                   ? metadata_json
              from dual
        ) incoming
           on (target.objs_id = incoming.objs_id
          and target.object_name = incoming.object_name)
         when matched then update
          set target.object_status = incoming.object_status,
              target.object_size = incoming.object_size,
              target.etag = incoming.etag,
              target.content_md5_hash = incoming.content_md5_hash,
              target.checksum_algorithm = incoming.checksum_algorithm,
              target.calculated_checksum = incoming.calculated_checksum,
              target.content_type = incoming.content_type,
              target.content_encoding = incoming.content_encoding,
              target.content_language = incoming.content_language,
              target.content_disposition = incoming.content_disposition,
              target.cache_control = incoming.cache_control,
              target.storage_tier = incoming.storage_tier,
              target.archival_state = incoming.archival_state,
              target.oci_time_created = coalesce(incoming.oci_time_created, target.oci_time_created),
              target.oci_time_modified = incoming.oci_time_modified,
              target.metadata_json = incoming.metadata_json
         when not matched then insert (
              objs_id, object_name, object_status, object_size, etag,
              content_md5_hash, checksum_algorithm,
              calculated_checksum, content_type,
              content_encoding, content_language, content_disposition,
              cache_control, storage_tier, archival_state, oci_time_created,
              oci_time_modified, metadata_json)
          values (
              incoming.objs_id, incoming.object_name, incoming.object_status,
              incoming.object_size, incoming.etag, incoming.content_md5_hash,
              incoming.checksum_algorithm,
              incoming.calculated_checksum, incoming.content_type,
              incoming.content_encoding, incoming.content_language,
              incoming.content_disposition, incoming.cache_control,
              incoming.storage_tier, incoming.archival_state,
              incoming.oci_time_created, incoming.oci_time_modified,
              incoming.metadata_json)
        """;

    /**
     * Binds objs id and name, then the 16 values from bindObjectMetadata (18 placeholders in
     * total), and returns the merge's row count. On a match every column takes the incoming value,
     * nulls included, except oci_time_created, which keeps the stored value when the incoming one
     * is null. The content column is never touched.
     */
    private int upsertObject(String objectName, String status, Long size, String etag,
            String contentMd5, String checksumAlgorithm, String calculatedChecksum,
            String contentType, String contentEncoding, String contentLanguage,
            String contentDisposition, String cacheControl, String storageTier,
            String archivalState, OffsetDateTime created, OffsetDateTime modified,
            JsonObject metadata) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(MERGE_OBJECT_SQL.formatted(schema))) {
            statement.setString(1, objsId());
            statement.setString(2, objectName);
            bindObjectMetadata(statement, 3, status, size, etag, contentMd5, checksumAlgorithm,
                calculatedChecksum, contentType, contentEncoding, contentLanguage,
                contentDisposition, cacheControl, storageTier, archivalState, created,
                modified, metadata);
            return statement.executeUpdate();
        }
    }

    /**
     * The index sequence must match the column order of the merge's using subquery, from
     * object_status through metadata_json; starting at 3 it ends at 18.
     */
    private void bindObjectMetadata(PreparedStatement statement, int startIndex, String status, Long size,
            String etag, String contentMd5, String checksumAlgorithm, String calculatedChecksum,
            String contentType, String contentEncoding, String contentLanguage,
            String contentDisposition, String cacheControl, String storageTier,
            String archivalState, OffsetDateTime created, OffsetDateTime modified,
            JsonObject metadata) throws SQLException {
        int index = startIndex;
        statement.setString(index++, status);
        // Negative sizes, such as the -1 sentinel, are stored as NULL.
        setLongOrNull(statement, index++, size);
        statement.setString(index++, etag);
        statement.setString(index++, contentMd5);
        statement.setString(index++, checksumAlgorithm);
        statement.setString(index++, calculatedChecksum);
        statement.setString(index++, contentType);
        statement.setString(index++, contentEncoding);
        statement.setString(index++, contentLanguage);
        statement.setString(index++, contentDisposition);
        statement.setString(index++, cacheControl);
        statement.setString(index++, storageTier);
        statement.setString(index++, archivalState);
        setTimestamp(statement, index++, created);
        setTimestamp(statement, index++, modified);
        // metadata_json holds serialized JSON text, or NULL when no object is given.
        statement.setString(index, metadata == null ? null : metadata.toString());
    }

    private String objsId() { return project.getObjsId(); }

    /**
     * The value scopes PAR and multipart-session rows: the objs id in base mode, otherwise the
     * bucket name from the object-store details.
     */
    private String storeName() { return isBaseStorage() ? objsId() : objectStoreDetails.getString("bucket_name"); }

    /**
     * Null, blank and CR/LF/NUL-containing values are skipped entirely rather than cleaned, so a
     * stored value can never add extra header lines.
     */
    private static void setResponseHeader(HttpServletResponse response, String name, String value) {
        if (value != null && !value.isBlank() && isSafeHeaderValue(value)) response.setHeader(name, value);
    }

    private static boolean isSafeHeaderValue(String value) {
        return value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.indexOf('\0') < 0;
    }

    /**
     * Locale.ROOT keeps lowercasing the same under every default locale. Null names or values are
     * dropped, a null map gives an empty one, and the input map is never modified.
     */
    private static Map<String, String> normalizeHeaders(Map<String, String> headers) {
        Map<String, String> normalized = new HashMap<>();
        if (headers == null) return normalized;
        headers.forEach((name, value) -> {
            if (name != null && value != null) normalized.put(name.toLowerCase(Locale.ROOT), value);
        });
        return normalized;
    }

    private static String header(Map<String, String> headers, String name) { return headers.get(name); }

    /**
     * Expects lowercase names; example: "opc-meta-owner" -> "owner". Values are copied unchanged.
     */
    private static JsonObject customMetadata(Map<String, String> headers) {
        JsonObjectBuilder metadata = Json.createObjectBuilder();
        headers.forEach((name, value) -> {
            if (name.startsWith(OPC_META_PREFIX)) metadata.add(name.substring(OPC_META_PREFIX.length()), value);
        });
        return metadata.build();
    }

    /**
     * Absent headers are omitted rather than written as JSON null.
     */
    private static void copyHeader(JsonObjectBuilder metadata, Map<String, String> headers,
            String headerName, String jsonName) {
        String value = headers.get(headerName);
        if (value != null) metadata.add(jsonName, value);
    }

    /**
     * Reverses multipartCreateMetadata's naming: camelCase keys map back to header names, and
     * string-valued "opc-meta-" keys are copied with their prefix. A null object or missing
     * "metadata" gives an empty map.
     */
    private static Map<String, String> jsonMetadataToHeaders(JsonObject requestMetadata) {
        Map<String, String> headers = new HashMap<>();
        if (requestMetadata == null) return headers;
        JsonObject metadata = requestMetadata.getJsonObject("metadata");
        if (metadata == null) return headers;
        copyJsonString(metadata, headers, "contentType", "content-type");
        copyJsonString(metadata, headers, "contentEncoding", "content-encoding");
        copyJsonString(metadata, headers, "contentLanguage", "content-language");
        copyJsonString(metadata, headers, "contentDisposition", "content-disposition");
        copyJsonString(metadata, headers, "cacheControl", "cache-control");
        copyJsonString(metadata, headers, "storageTier", "storage-tier");
        metadata.forEach((name, value) -> {
            if (name.startsWith(OPC_META_PREFIX) && value instanceof JsonString jsonString) {
                headers.put(name, jsonString.getString());
            }
        });
        return headers;
    }

    private static void copyJsonString(JsonObject metadata, Map<String, String> headers,
            String jsonName, String headerName) {
        // A key holding JSON null is skipped, just like a missing key.
        if (metadata.containsKey(jsonName) && !metadata.isNull(jsonName)) {
            headers.put(headerName, metadata.getString(jsonName));
        }
    }

    /**
     * The 16-byte digest is base64-encoded with padding, producing the 24-character form that
     * Content-MD5 headers are compared against.
     */
    private static String base64Md5(byte[] body) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 digest unavailable", e);
        }
    }

    private static PLSQLResponse ok(JsonObject response) { return new PLSQLResponse(200, response); }

    private static PLSQLResponse ok() { return new PLSQLResponse(200, null); }

    /**
     * Every error body has the single shape {"error": message}.
     */
    private static PLSQLResponse error(int status, String message) {
        return new PLSQLResponse(status, Json.createObjectBuilder().add("error", message).build());
    }

    /**
     * Gives clients no SQL detail; the cause is only logged.
     */
    private static PLSQLResponse failureResponse() { return error(500, "Internal Server Error"); }

    /**
     * A null object, missing key or JSON null all yield null.
     */
    private static String optionalString(JsonObject object, String name) {
        return object != null && object.containsKey(name) && !object.isNull(name) ? object.getString(name) : null;
    }

    /**
     * Example: metadata with both opc-content-sha256 and opc-multipart-crc32c yields "CRC32C";
     * with none of the three, null.
     */
    private static String checksumAlgorithm(JsonObject metadata) {
        // Prefers CRC32C, then SHA256, then SHA384.
        if (checksumValue(metadata, "crc32c") != null) return "CRC32C";
        if (checksumValue(metadata, "sha256") != null) return "SHA256";
        return checksumValue(metadata, "sha384") != null ? "SHA384" : null;
    }

    /**
     * The algorithm name lowercased is the key suffix: "SHA256" -> "sha256" ->
     * "opc-multipart-sha256", else "opc-content-sha256".
     */
    private static String calculatedChecksum(JsonObject metadata) {
        String algorithm = checksumAlgorithm(metadata);
        return algorithm == null ? null : checksumValue(metadata, algorithm.toLowerCase(Locale.ROOT));
    }

    private static String checksumValue(JsonObject metadata, String algorithm) {
        // Multipart checksum entries take precedence over single-part ones.
        return firstString(metadata, "opc-multipart-" + algorithm, "opc-content-" + algorithm);
    }

    /**
     * longValue drops any fractional part; a missing key or JSON null gives the default.
     */
    private static long optionalLong(JsonObject object, String name, long defaultValue) {
        return object != null && object.containsKey(name) && !object.isNull(name)
            ? object.getJsonNumber(name).longValue()
            : defaultValue;
    }

    /**
     * Names are tried in order; a key holding JSON null falls through to the next name.
     */
    private static String firstString(JsonObject object, String... names) {
        if (object == null) return null;
        for (String name : names) {
            if (object.containsKey(name) && !object.isNull(name)) return object.getString(name);
        }
        return null;
    }

    /**
     * A parse failure is treated like an absent value: the expiry becomes now in UTC plus
     * defaultMinutes.
     */
    private static OffsetDateTime expiry(JsonObject object, int defaultMinutes) {
        String timeExpires = firstString(object, "timeExpires", "expiresOn", "expires_on");
        if (timeExpires != null) {
            try {
                return OffsetDateTime.parse(timeExpires, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (DateTimeParseException e) {
                return OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(defaultMinutes);
            }
        }
        return OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(defaultMinutes);
    }

    /**
     * Pre-authenticated request capability records must always expire.
     *
     * @param object OCI response metadata being stored
     * @return parsed expiry instant, or null when absent or unparseable
     * @throws OCIException when the expiry is rejected by validation
     */
    private static OffsetDateTime requiredExpiry(JsonObject object) throws OCIException {
        // Only "timeExpires" is read here, unlike expiry's three aliases, and there is no default,
        // so a missing value yields null.
        String timeExpires = optionalString(object, "timeExpires");
        if (timeExpires == null || timeExpires.isBlank()) return null;
        // Validation runs before parsing; a value that passes validation but fails ISO parsing
        // still yields null.
        OCIBucket.validatePreAuthenticatedRequestExpiry(timeExpires,
            OffsetDateTime.now(ZoneOffset.UTC));
        try {
            return OffsetDateTime.parse(timeExpires, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static void setLongOrNull(PreparedStatement statement, int index, Long value)
            throws SQLException {
        // Both null and negative values bind NULL, which lets -1 mean "unknown" across callers.
        if (value == null || value < 0) statement.setNull(index, Types.NUMERIC);
        else statement.setLong(index, value);
    }

    private static void setTimestamp(PreparedStatement statement, int index, String value)
            throws SQLException {
        setTimestamp(statement, index, parseTimestamp(value));
    }

    private static void setTimestamp(PreparedStatement statement, int index, OffsetDateTime value)
            throws SQLException {
        // Nulls are typed as TIMESTAMP_WITH_TIMEZONE; non-null OffsetDateTime values are passed to
        // the driver through setObject.
        if (value == null) statement.setNull(index, Types.TIMESTAMP_WITH_TIMEZONE);
        else statement.setObject(index, value);
    }

    /**
     * RFC 1123 is tried first, then ISO with offset; blank or unparseable input gives null, which
     * the update SQL treats as "keep existing".
     */
    private static OffsetDateTime parseTimestamp(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return OffsetDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }
    }

    /**
     * Keys are lowercased column labels, so aliases in the SQL decide the JSON key names.
     */
    private static JsonObject row(ResultSet result) throws SQLException {
        ResultSetMetaData metadata = result.getMetaData();
        JsonObjectBuilder row = Json.createObjectBuilder();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            String name = metadata.getColumnLabel(column).toLowerCase(Locale.ROOT);
            addJsonValue(row, name, columnValue(result, metadata, column));
        }
        return row.build();
    }

    /**
     * The synthetic listing columns are always removed; then, if fields were requested, only those
     * columns are kept.
     */
    private static JsonObject filteredRow(ResultSet result, Set<String> requestedFields)
            throws SQLException {
        ResultSetMetaData metadata = result.getMetaData();
        JsonObjectBuilder row = Json.createObjectBuilder();
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            String name = metadata.getColumnLabel(column).toLowerCase(Locale.ROOT);
            if (INTERNAL_LIST_FIELDS.contains(name)) continue;
            if (!requestedFields.isEmpty() && !requestedFields.contains(name)) continue;
            addJsonValue(row, name, columnValue(result, metadata, column));
        }
        return row.build();
    }

    /**
     * Reads columns of vendor type 2016 as text; other columns use the
     * driver object.
     *
     * @param result current result row
     * @param metadata JDBC result metadata
     * @param column one-based column index
     * @return string for vendor type 2016, otherwise the driver object
     * @throws SQLException when the column cannot be read
     */
    private static Object columnValue(ResultSet result, ResultSetMetaData metadata, int column)
            throws SQLException {
        return metadata.getColumnType(column) == 2016 ? result.getString(column) : result.getObject(column);
    }

    /**
     * Numbers and booleans stay JSON numbers and booleans. TIMESTAMPTZ becomes an ISO string with
     * its offset, and Timestamp becomes an Instant string. Anything else goes through toString.
     */
    private static void addJsonValue(JsonObjectBuilder row, String name, Object value)
            throws SQLException {
        if (value == null) row.addNull(name);
        else if (value instanceof BigDecimal decimal) row.add(name, decimal);
        else if (value instanceof Integer integer) row.add(name, integer.intValue());
        else if (value instanceof Long longValue) row.add(name, longValue.longValue());
        else if (value instanceof Boolean bool) row.add(name, bool.booleanValue());
        else if (value instanceof TIMESTAMPTZ timestampTz) {
            row.add(name, timestampTz.offsetDateTimeValue().toString());
        }
        else if (value instanceof Timestamp timestamp) {
            row.add(name, timestamp.toInstant().toString());
        }
        else {
            String stringValue = value.toString();
            // Text that starts with { or [ is parsed, so metadata_json and properties come back as
            // nested JSON. If parsing fails, the raw string is kept; example: "{broken" stays
            // text.
            if (looksLikeJson(stringValue)) {
                try (JsonReader reader = Json.createReader(new StringReader(stringValue))) {
                    row.add(name, reader.readValue());
                } catch (RuntimeException e) {
                    row.add(name, stringValue);
                }
            } else {
                row.add(name, stringValue);
            }
        }
    }

    /**
     * Leading whitespace is ignored; only objects and arrays qualify, so numeric or quoted text
     * remains a string.
     */
    private static boolean looksLikeJson(String value) {
        String trimmed = value.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }


    /**
     * The cursor condition must come before ORDER BY. Recursive SQL gets an extra AND inside its
     * where clause; delimited SQL gets a where on the union's combined entry_name. The row cap
     * wraps the ordered query so rownum counts rows in sorted order.
     */
    private static String listObjectsSql(boolean recurse, boolean hasStart, boolean hasLimit) {
        String sql;
        if (hasStart) {
            sql = recurse
                ? LIST_OBJECTS_RECURSIVE_FILTER_SQL + "   and object_name > ?\n order by object_name\n"
                : LIST_OBJECTS_DELIMITED_FILTER_SQL + " where entry_name > ?\n order by entry_name\n";
        } else {
            sql = recurse ? LIST_OBJECTS_SQL : LIST_OBJECTS_DELIMITED_SQL;
        }
        // The bound cap is queryLimit(limit), one more than the page size.
        if (hasLimit) return "select * from (\n" + sql + ") where rownum <= ?\n";
        return sql;
    }

    /**
     * Only PARs whose object has a committed row in this store are listed, because of the join on
     * object path and status.
     */
    private static String listSignedUrlsSql(boolean hasPrefix, boolean hasStart, boolean hasLimit) {
        String sql = """
            select g.par_id "id",
                   g.par_id "name",
                   g.access_type "accessType",
                   g.object_path "objectName",
                   g.resource_url "resourceUrl",
                   g.expires_on "timeExpires"
              from %s.baas_onprem_genpreauth g
              join %s.baas_storage_objects o
                on o.object_name = g.object_path
               and o.object_status = 'committed'
             where o.objs_id = ?
               and g.store_name = ?
               and g.expires_on > systimestamp
            """;
        // The backslash escape matches likePrefix's escaping.
        if (hasPrefix) sql += "   and g.object_path like ? escape '\\'\n";
        if (hasStart) sql += "   and g.par_id > ?\n";
        sql += " order by g.par_id\n";
        if (hasLimit) return "select * from (\n" + sql + ") where rownum <= ?\n";
        return sql;
    }

    /**
     * Integer.MAX_VALUE is not incremented, so the bound cannot overflow to a negative cap.
     */
    private static int queryLimit(int limit) {
        return limit == Integer.MAX_VALUE ? limit : limit + 1;
    }

    /**
     * Backslashes are escaped first so the escapes added for % and _ are not doubled. Example:
     * "a_b%" -> "a\_b\%" plus a trailing "%".
     */
    private static String likePrefix(String prefix) {
        return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /**
     * Matching is case-insensitive against ALLOWED_FIELDS. A list containing only unknown names
     * yields an empty set, which means "all fields".
     */
    private static Set<String> requestedFields(List<String> fields) {
        Set<String> requestedFields = new HashSet<>();
        if (fields == null) return requestedFields;
        for (String field : fields) {
            if (field != null && ALLOWED_FIELDS.contains(field.toLowerCase(Locale.ROOT))) {
                requestedFields.add(field.toLowerCase(Locale.ROOT));
            }
        }
        return requestedFields;
    }

    /**
     * @param values prefixes reported by the delimiter-mode listing
     * @return summary objects carrying only the 'name' field, sorted by name
     */
    private static JsonArray jsonStrings(Set<String> values) {
        // The HashSet loses SQL order, so sorting by String.compareTo makes the prefix output
        // deterministic.
        JsonArrayBuilder builder = Json.createArrayBuilder();
        List<String> ordered = new ArrayList<>(values);
        ordered.sort(String::compareTo);
        for (String value : ordered) builder.add(Json.createObjectBuilder().add("name", value));
        return builder.build();
    }

    /**
     * Only unexpired sessions match. A query failure is logged and reported as null, the same as
     * "not found".
     */
    private String objectPathForMultipart(String uploadId) {
        String selectMultipartPathSql = SELECT_MULTIPART_PATH_SQL.formatted(schema);
        try (PreparedStatement statement = conn.prepareStatement(selectMultipartPathSql)) {
            statement.setString(1, uploadId);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) return result.getString(1);
            }
        } catch (SQLException e) {
            logSqlFailure("multipart path lookup", e);
        }
        return null;
    }


    /**
     * Content is parsed as a JSON object; partNumber is added only when the object lacks one, and
     * null content yields just {"partNumber": n}.
     */
    private static JsonObject partMetadata(int partNumber, byte[] content) {
        if (content == null) return Json.createObjectBuilder().add("partNumber", partNumber).build();
        try (JsonReader reader = Json.createReader(
                new StringReader(new String(content, StandardCharsets.UTF_8)))) {
            JsonObject parsed = reader.readObject();
            if (parsed.containsKey("partNumber")) return parsed;
            return Json.createObjectBuilder(parsed).add("partNumber", partNumber).build();
        }
    }

    /**
     * SQL failures log only SQLState and vendor code; other exceptions log their message.
     */
    private void logSqlFailure(String operation, Exception e) {
        if (e instanceof SQLException sqlException) {
            log.warning("OCI object storage " + operation + " failed: "
                + sqlFailureMetadata(sqlException));
        } else {
            log.warning("OCI object storage " + operation + " failed: " + e.getMessage());
        }
    }

    private static String sqlFailureMetadata(SQLException e) {
        return "SQLState=%s, vendorCode=%d".formatted(e.getSQLState(), e.getErrorCode());
    }

    private static String schemaQualifier(BAAS.Project project) {
        // A missing project_owner defaults to "", which is then rejected as blank.
        String projectOwner = project.getProjectInfo().getString("project_owner", "");
        if (projectOwner.isBlank()) throw new IllegalStateException("Missing project owner");
        // The owner is enquoted under the strict policy because it is substituted directly into
        // SQL text.
        return OracleIdentifiers.of(SQLIdentifiers.IdentifierPolicy.strictPolicy())
            .enquoteUnqualifiedName(projectOwner);
    }

    /**
     * Field names callers may request in listings; they match the index columns selected by the
     * listing queries.
     */
    private static final Set<String> ALLOWED_FIELDS = Set.of(
        "object_name",
        "object_status",
        "object_size",
        "etag",
        "content_md5_hash",
        "checksum_algorithm",
        "calculated_checksum",
        "content_type",
        "content_encoding",
        "content_language",
        "content_disposition",
        "cache_control",
        "storage_tier",
        "archival_state",
        "oci_time_created",
        "oci_time_modified",
        "metadata_json");
    /**
     * Columns that exist only to merge and sort items with prefixes in delimited listings;
     * filteredRow always removes them.
     */
    private static final Set<String> INTERNAL_LIST_FIELDS = Set.of("entry_name", "entry_type");
    private static final String UPDATE_COMMITTED_OBJECT_SQL = """
        update %s.baas_storage_objects
           set object_status = 'committed',
               object_size = case when ? >= 0 then ? else object_size end,
               etag = coalesce(?, etag),
               content_md5_hash = coalesce(?, content_md5_hash),
               checksum_algorithm = coalesce(?, checksum_algorithm),
               calculated_checksum = coalesce(?, calculated_checksum),
               content_type = coalesce(?, content_type),
               oci_time_created = coalesce(?, oci_time_created),
               oci_time_modified = coalesce(?, oci_time_modified)
         where objs_id = ?
           and object_name = ?
        """;
    private static final String SELECT_OBJECT_SQL = """
        select object_name, object_status, object_size, etag, content_md5_hash,
               checksum_algorithm, calculated_checksum,
               content_type, content_encoding,
               content_language, content_disposition, cache_control, storage_tier,
               archival_state, oci_time_created, oci_time_modified, metadata_json
          from %s.baas_storage_objects
         where objs_id = ?
           and object_name = ?
           and object_status = 'committed'
        """;
    /**
     * Has no ORDER BY so that listObjectsSql can append the cursor condition before sorting.
     */
    private static final String LIST_OBJECTS_RECURSIVE_FILTER_SQL = """
        select object_name, object_status, object_size, etag, content_md5_hash,
               checksum_algorithm, calculated_checksum,
               content_type, content_encoding,
               content_language, content_disposition, cache_control, storage_tier,
               archival_state, oci_time_created, oci_time_modified, metadata_json
         from %s.baas_storage_objects
         where objs_id = ?
           and object_name like ? escape '\\'
           and object_status = 'committed'
        """;
    private static final String LIST_OBJECTS_SQL = LIST_OBJECTS_RECURSIVE_FILTER_SQL + " order by object_name\n";
    /**
     * For prefix "docs/" and names "docs/a.txt", "docs/img/1.png" and "docs/img/2.png", the
     * suffixes are "a.txt", "img/1.png" and "img/2.png". "a.txt" has no slash and becomes an item;
     * the other two collapse through distinct into one prefix, "docs/img/". Bind order: prefix
     * length, objs id, LIKE pattern, then the prefix concatenated into prefix names.
     */
    private static final String LIST_OBJECTS_DELIMITED_FILTER_SQL = """
        with scoped as (
            select object_name, object_status, object_size, etag, content_md5_hash,
                   checksum_algorithm, calculated_checksum,
                   content_type, content_encoding,
                   content_language, content_disposition, cache_control, storage_tier,
                   archival_state, oci_time_created, oci_time_modified, metadata_json,
                   substr(object_name, ? + 1) suffix
              from %s.baas_storage_objects
             where objs_id = ?
               and object_name like ? escape '\\'
               and object_status = 'committed'
        )
        select entry_name, entry_type, object_name, object_status, object_size, etag,
               content_md5_hash, checksum_algorithm, calculated_checksum,
               content_type, content_encoding,
               content_language, content_disposition, cache_control, storage_tier,
               archival_state, oci_time_created, oci_time_modified, metadata_json
          from (
                select object_name entry_name, 'item' entry_type, object_name,
                       object_status, object_size, etag, content_md5_hash,
                       checksum_algorithm, calculated_checksum,
                       content_type, content_encoding,
                       content_language, content_disposition, cache_control, storage_tier,
                       archival_state, oci_time_created, oci_time_modified, metadata_json
                  from scoped
                 where instr(suffix, '/') = 0
                union all
                select prefix_name entry_name, 'prefix' entry_type, prefix_name object_name,
                       null object_status, null object_size, null etag, null content_md5_hash,
                       null checksum_algorithm, null calculated_checksum,
                       null content_type, null content_encoding,
                       null content_language, null content_disposition, null cache_control,
                       null storage_tier, null archival_state, null oci_time_created,
                       null oci_time_modified, null metadata_json
                  from (
                        select distinct
                               ? || substr(suffix, 1, instr(suffix, '/')) prefix_name
                          from scoped
                         where instr(suffix, '/') > 0
                       )
               )
        """;
    private static final String LIST_OBJECTS_DELIMITED_SQL = LIST_OBJECTS_DELIMITED_FILTER_SQL + " order by entry_name\n";
    /**
     * Pending rows are not deleted by this statement.
     */
    private static final String DELETE_OBJECT_SQL = "delete from %s.baas_storage_objects where objs_id = ? and object_name = ? and object_status = 'committed'";
    /**
     * Only the name changes; all other columns, including content and metadata, move with the row.
     */
    private static final String MOVE_OBJECT_SQL = "update %s.baas_storage_objects set object_name = ? where objs_id = ? and object_name = ? and object_status = 'committed'";
    private static final String INSERT_PAR_SQL = "insert into %s.baas_onprem_genpreauth (\n" +
        "  object_path, resource_url, par_id, access_type, store_name, expires_on)\n" +
        "values (?, ?, ?, ?, ?, ?)\n";
    /**
     * Matched on id and path, and filtered by expiry against the database clock.
     */
    private static final String SELECT_PAR_SQL = "select object_path, resource_url, par_id, access_type, store_name, expires_on\n" +
        "  from %s.baas_onprem_genpreauth\n" +
        " where par_id = ?\n" +
        "   and object_path = ?\n" +
        "   and expires_on > systimestamp\n";
    /**
     * Scoped by store name, not by object path.
     */
    private static final String DELETE_PAR_SQL = "delete from %s.baas_onprem_genpreauth\n" +
        " where par_id = ?\n" +
        "   and store_name = ?\n";
    private static final String LIST_PAR_SQL = """
        select g.par_id "id",
               g.par_id "name",
               g.access_type "accessType",
               g.object_path "objectName",
               g.resource_url "resourceUrl",
               g.expires_on "timeExpires"
          from %s.baas_onprem_genpreauth g
          join %s.baas_storage_objects o
            on o.object_name = g.object_path
           and o.object_status = 'committed'
         where o.objs_id = ?
           and g.store_name = ?
           and g.expires_on > systimestamp
        """;
    private static final String INSERT_MULTIPART_SQL = "insert into %s.baas_onprem_multipartinfo (\n" +
        "  object_path, store_name, generated_time, properties, multipart_id, expires_on)\n" +
        "values (?, ?, ?, ?, ?, ?)\n";
    /**
     * Returns the session row only while it has not expired; getMultipartUploadDetails returns it
     * as JSON.
     */
    private static final String SELECT_MULTIPART_SQL = "select object_path, store_name, generated_time, properties, multipart_id, expires_on\n" +
        "  from %s.baas_onprem_multipartinfo\n" +
        " where multipart_id = ?\n" +
        "   and object_path = ?\n" +
        "   and expires_on > systimestamp\n";
    private static final String SELECT_MULTIPART_PATH_SQL = "select object_path from %s.baas_onprem_multipartinfo where multipart_id = ? and expires_on > systimestamp";
    private static final String BASE_MULTIPART_COMMIT_SQL = """
        declare
          l_object_name varchar2(4000);
          l_content blob;
          l_part_hashes blob;
          l_part_hash raw(16);
          l_multipart_hash raw(16);
          l_size number := 0;
          l_part_count pls_integer := 0;
        begin
          select object_path into l_object_name
            from %s.baas_onprem_multipartinfo
           where multipart_id = ? and expires_on > systimestamp;
          update %s.baas_storage_objects
             set content = empty_blob()
           where objs_id = ? and object_name = l_object_name;
          select content into l_content
            from %s.baas_storage_objects
           where objs_id = ? and object_name = l_object_name
             for update;
          dbms_lob.trim(l_content, 0);
          dbms_lob.createtemporary(l_part_hashes, false, dbms_lob.call);
          for r in (
            select rowid part_rowid, content, metadata
              from %s.baas_onprem_ucupload
             where mpart_id = ?
             order by uploadidx
          ) loop
            l_part_hash := sys.utl_encode.base64_decode(
              sys.utl_raw.cast_to_raw(json_value(r.metadata, '$.contentMd5')));
            sys.dbms_lob.writeappend(
              l_part_hashes, sys.utl_raw.length(l_part_hash), l_part_hash);
            l_size := l_size + dbms_lob.getlength(r.content);
            dbms_lob.append(l_content, r.content);
            l_part_count := l_part_count + 1;
            delete from %s.baas_onprem_ucupload where rowid = r.part_rowid;
          end loop;
          if l_part_count = 0 then
            raise_application_error(-20001, 'No uploaded multipart parts');
          end if;
          l_multipart_hash := BAASSYS.DBMS_BAAS_XS.storage_hash(l_part_hashes);
          update %s.baas_storage_objects
             set object_status = 'committed',
                 object_size = l_size,
                 oci_time_created = coalesce(
                   oci_time_created, systimestamp at time zone 'UTC'),
                 oci_time_modified = systimestamp at time zone 'UTC',
                 content_md5_hash = sys.utl_raw.cast_to_varchar2(
                   sys.utl_encode.base64_encode(l_multipart_hash)) || '-' || l_part_count
           where objs_id = ? and object_name = l_object_name;
          delete from %s.baas_onprem_multipartinfo where multipart_id = ?;
        end;
        """;
    /**
     * The other backend keeps no part bytes, so an empty BLOB fills the content column.
     */
    private static final String INSERT_MULTIPART_PART_SQL = "insert into %s.baas_onprem_ucupload (uploadidx, mpart_id, metadata, content) values (?, ?, ?, empty_blob())";
    /**
     * The fourth placeholder receives the part bytes in base mode.
     */
    private static final String INSERT_BASE_MULTIPART_PART_SQL = "insert into %s.baas_onprem_ucupload (uploadidx, mpart_id, metadata, content) values (?, ?, ?, ?)";
    /**
     * Sorting by uploadidx gives part-number order.
     */
    private static final String SELECT_MULTIPART_PARTS_SQL = "select uploadidx, metadata, content\n" +
        "  from %s.baas_onprem_ucupload\n" +
        " where mpart_id = ?\n" +
        " order by uploadidx\n";
    /**
     * Removes one part so a re-sent part number replaces it.
     */
    private static final String DELETE_MULTIPART_PART_SQL = "delete from %s.baas_onprem_ucupload where mpart_id = ? and uploadidx = ?";
    private static final String DELETE_MULTIPART_PARTS_SQL = "delete from %s.baas_onprem_ucupload where mpart_id = ?";
    /**
     * Runs after the part rows are deleted in multipartAbort.
     */
    private static final String DELETE_MULTIPART_SQL = "delete from %s.baas_onprem_multipartinfo where multipart_id = ?";
}
