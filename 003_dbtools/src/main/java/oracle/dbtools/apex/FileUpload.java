/*
 * Reads a multipart request in a single streaming pass, keeping form fields as strings and copying
 * each file part at once into a temporary BLOB created on the context's connection. parseFiles
 * adds the form fields to the context only after every part is read. loadFiles must run after it:
 * it hands each staged file, in request order, to the upload pre-process hook and then releases
 * that file. Each file records how many form fields preceded it, so the values the hook adds can
 * be reordered. close releases any staged BLOBs still held, and takeStagedBlob lets a hook keep a
 * BLOB past that release.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class FileUpload implements AutoCloseable{

    public FileUpload(ModApexContext ctx){
        _ctx = ctx;
    }
    
    
    public void parseFiles() throws FileUploadException, IOException{
        final ServletFileUpload upload = new ServletFileUpload();
        // fileupload.max caps the size of each single file. An absent or empty value leaves the
        // library default in place, and a non-numeric value is logged and ignored.
        final String max = _ctx.getConfiguration().get("fileupload.max");
        if (max != null && !max.equals("")) {
            try {
                upload.setFileSizeMax(Long.parseLong(max));
            }catch (NumberFormatException nfe) {
                LOG.warning("Bad number format for max file upload:" + max);
            }
        }
        // The streaming iterator reads parts straight from the request body, and a part's stream
        // cannot be read once the next part is fetched, which is why FileItem copies the content
        // in its constructor.
        final FileItemIterator iter = upload.getItemIterator(_ctx.getHttpServletRequest());
        try {
            String lastArg = null;
            while (iter.hasNext()) {
                final FileItemStream item = iter.next();
                final String name = item.getFieldName();
                if (item.isFormField()) {
                    try (final InputStream stream = item.openStream()) {
                        final String value = Streams.asString(stream, Text.defaultEncoding());
                        _ctx.debug("Form field: " + name + " detected.");
                        // Each file records the most recent p_arg_names value seen before it, or
                        // null if none came first.
                        if (name.equals("p_arg_names")) { lastArg = value; }
                        _formFields.add(new FormField(name, value));
                    }
                } else {
                    _ctx.debug("File field: " + name + " with file name: "
                    		+ item.getName() + " detected.");
                    // The index is the count of form fields read so far. Example: fields a and b,
                    // then a file, then field c gives index 2.
                    _files.add(new FileItem(name, lastArg, item, _formFields.size(),
                        _ctx.getConnection()));
                }
            }
            // Form fields are added once every part has been read.
            for (FormField field : _formFields) {
                _ctx.addValue(field.name, field.value);
            }
        } catch (SQLException e) {
            // Releases BLOBs already staged and clears both lists, so a failed parse leaves
            // nothing for loadFiles.
            close();
            throw new IOException("Unable to stage uploaded file in a temporary BLOB", e);
        } catch (FileUploadException | IOException | RuntimeException e) {
            close();
            throw e;
        }
    }
    
    public void loadFiles() throws IOException{
        for (FileItem item : _files) {
            // Values written by the callback are ordered relative to the form fields that
            // followed the file in the request.
            final int existingValues = _ctx.getParameterEntries().size();
            // Continuing the example, followingFields is 3 - 2 = 1, the single field c sent after
            // the file.
            final int followingFields = _formFields.size() - item.formFieldIndex;
            // Closing the item after the hook frees its BLOB unless the hook detached it with
            // takeStagedBlob.
            try (FileItem stagedItem = item) {
                ProcessorRegistry.fileUploadPreProcess(_ctx, item.fieldName, item.lastArg, item);
                _ctx.orderUploadValues(existingValues, followingFields);
            }
        }
    }
    
    @Override
    public void close(){
        // Clearing the lists makes a second close call do nothing.
        for (final FileItem item : _files) { Closeables.close(item); }
        _files.clear();
        _formFields.clear();
    }
    
    /** Takes the staged BLOB from an uploaded file item, leaving the item without it; null for other items. */
    public static Blob takeStagedBlob(FileItemStream file) {
        if (file instanceof FileItem staged) {
            final Blob blob = staged.blob;
            // Clearing the field passes ownership to the caller: closing the item no longer frees
            // the BLOB, and openStream then throws IOException.
            staged.blob = null;
            return blob;
        }
        return null;
    }

    private final ModApexContext _ctx;
    private static class FormField{
        FormField(String name, String value){
            this.name = name;
            this.value = value;
        }
        private final String name;
        private final String value;
    }
    private static class FileItem implements FileItemStream, AutoCloseable {
        FileItem(final String fieldName, final String lastArg, final FileItemStream item,
            final int formFieldIndex, final Connection connection)
            throws IOException, SQLException {
            this.fieldName = fieldName;
            this.formFieldIndex = formFieldIndex;
            this.lastArg = lastArg;
            name = item.getName();
            headers = item.getHeaders();
            // Stage the uploaded content in a temporary BLOB.
            blob = connection.createBlob();
            try (final InputStream stream = item.openStream();
                final OutputStream out = blob.setBinaryStream(1)) {
                StreamCopy.drain(stream, out);
            } catch (IOException | SQLException | RuntimeException e) {
                // The BLOB is closed before rethrowing, since the caller never receives this item
                // and so cannot close it.
                close();
                throw e;
            }
        }

        @Override public void close() { Closeables.close(blob); blob = null; }

        @Override
        public String getContentType() {
            // Returns null when headers were never set or setHeaders cleared them.
            return headers == null ? null : headers.getHeader("Content-Type");
        }

        @Override
        public String getFieldName() { return fieldName; }

        @Override
        public FileItemHeaders getHeaders() { return headers; }

        public void setHeaders(final FileItemHeaders headers) { this.headers = headers; }

        @Override
        public String getName() { return name; }

        @Override
        public InputStream openStream() throws IOException {
            if (blob == null) { throw new IOException("Staged upload has been released"); }
            // Each call asks the BLOB for a new stream, so a hook can open the content more than
            // once.
            try { return blob.getBinaryStream(); }
            catch (SQLException e) { throw new IOException("Unable to read staged upload", e); }
        }

        @Override
        public boolean isFormField() { return false; }

        private Blob blob;
        private final String fieldName;
        private final int formFieldIndex;
        private FileItemHeaders headers;
        private final String lastArg;
        private final String name;
    }
    private final List<FileItem> _files = new ArrayList<>();
    private final List<FormField> _formFields = new ArrayList<>();
    private static final Log LOG = Log.get(FileUpload.class);
}
