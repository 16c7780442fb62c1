/*
 * Turns one page of an open JDBC result set into a JSON collection document. generate reads the
 * column labels and types first, then writes each row as an item through a single item-writer
 * context, stops at the page limit, closes the rows, and appends the paging members and links
 * built from the request URL and the PaginationState. Everything is written into an in-memory
 * buffer and copied to the response only at the end. Instances come from Builder, whose settings
 * are copied into final fields, and generate keeps no per-request state in fields.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;

/**
 * Writes a page of a result set as a JSON collection: {@code items} (one object a row, named by the
 * lower-cased column labels, each value written by the item writers as a data value of its column's
 * type), {@code hasMore}, {@code limit}, {@code offset}, {@code count} and the collection's
 * {@code links} (self, first, and prev/next where such pages exist). The result set holds the page's
 * rows and, when more follow, one row more.
 */
public final class JDBCCollectionResource {
    /**
     * Adds to or changes an item before it is written, e.g. its links. The item's columns hold
     * data values.
     */
    public interface ItemFilter {
        void filter(HttpServletRequest request, Map<String, Object> item);
    }

    private final boolean hasMetadata;
    private final boolean editable;
    private final ItemFilter itemFilter;
    /**
     * At most this many items a page; zero or a negative value leaves the limit to the request's
     * PaginationState.
     */
    private final long pageSize;
    private final JSONStreams streams;
    private final SecureConfiguration conf;

    private JDBCCollectionResource(Builder builder) {
        this.streams = builder.streams;
        this.conf = builder.conf;
        this.hasMetadata = builder.hasMetadata;
        this.editable = builder.editable;
        this.itemFilter = builder.itemFilter;
        this.pageSize = builder.pageSize;
    }

    /**
     * Limit example: pageSize 25 with a request for 100 gives 25, and pageSize 0 gives 100. The
     * result set is always closed here, and an SQLException from reading rows or writing values
     * becomes the servlet error from JDBCServletResponseExceptions.
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rows, PaginationState page)
            throws IOException {
        // a positive page size caps the page that the request asked for
        long limit = pageSize > 0 ? Math.min(pageSize, page.limit()) : page.limit();
        int count = 0;
        boolean hasMore = false;
        // Column descriptions for the optional metadata member, filled once from the result set's
        // metadata before any row is read.
        List<Map<String, Object>> columns = new ArrayList<>();
        // The whole document is built in this buffer, so an SQLException part way through the page
        // throws before any byte reaches the response.
        StringWriter text = new StringWriter();
        JSONItemWriterPlugin.Context context = new JSONItemWriterPlugin.Context(streams.jsonWriter(text), conf);
        JSONWriter json = context.getJSONWriter();
        json.startObject();
        json.propertyName("items");
        json.startArray();
        // the rows are written while they are open, so that their LOBs can still be read
        try (rows) {
            ResultSetMetaData meta = rows.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); ++i) {
                // Labels are lower-cased with Locale.ROOT so a label gives the same key whatever
                // the server's default locale; item keys use the same label.
                columns.add(Map.of("name", label(meta, i), "type", meta.getColumnTypeName(i)));
            }
            while (rows.next()) {
                // Reaching a row past the limit means another page exists, so that row sets
                // hasMore and is not written: with limit 2 and three rows, rows one and two are
                // written and the third sets hasMore.
                if (count == limit) {
                    hasMore = true;
                    break;
                }
                // Insertion order keeps the columns in result-set order; two columns with the same
                // lower-cased label share one key, and the later value wins.
                Map<String, Object> item = new LinkedHashMap<>();
                for (int i = 1; i <= columns.size(); ++i) {
                    item.put(label(meta, i), JDBCDataTypeFactory.getInstance().dataValue(rows, i));
                }
                // The filter sees data values after conversion and before writing, so anything it
                // adds is written through the same item writers.
                if (itemFilter != null) {
                    itemFilter.filter(request, item);
                }
                write(context, item);
                ++count;
            }
            json.endArray();
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        // getRequestURL carries no query string, so the first, prev, next and edit links drop
        // every query parameter except the offset and limit they add.
        String base = request.getRequestURL().toString();
        List<Map<String, Object>> links = new ArrayList<>();
        links.add(link("self", request.getQueryString() == null ? base : base + "?" + request.getQueryString()));
        if (editable) {
            links.add(link("edit", base));
        }
        links.add(link("first", base));
        // No prev on the first page, and prev never goes below offset 0: offset 10 with limit 25
        // links to offset 0.
        if (page.offset() > 0) {
            links.add(link("prev", base + "?offset=" + Math.max(0, page.offset() - limit) + "&limit=" + limit));
        }
        if (hasMore) {
            // next starts right after this page: offset 10 with limit 25 links to offset 35.
            links.add(link("next", base + "?offset=" + (page.offset() + limit) + "&limit=" + limit));
        }
        // A LinkedHashMap fixes the order of the members after items: hasMore, limit, offset,
        // count, metadata when enabled, then links.
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("hasMore", hasMore);
        collection.put("limit", limit);
        collection.put("offset", page.offset());
        collection.put("count", count);
        if (hasMetadata) {
            collection.put("metadata", columns);
        }
        collection.put("links", links);
        try {
            for (Map.Entry<String, Object> member : collection.entrySet()) {
                json.propertyName(member.getKey());
                // Booleans and numbers here go through the same item writers as column values;
                // nested maps and lists are expanded by write.
                write(context, member.getValue());
            }
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        json.endObject();
        // Only now does the body reach the response, as UTF-8 bytes; no content type is set here.
        response.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shared by the metadata and the items so both name a column the same way.
     */
    private static String label(ResultSetMetaData meta, int column) throws SQLException {
        return meta.getColumnLabel(column).toLowerCase(Locale.ROOT);
    }

    /**
     * A LinkedHashMap keeps rel before href in the written link object.
     */
    private static Map<String, Object> link(String rel, String href) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("rel", rel);
        link.put("href", href);
        return link;
    }

    /**
     * Objects and arrays member by member, every other value through the item writers.
     */
    private static void write(JSONItemWriterPlugin.Context context, Object value) throws SQLException {
        JSONWriter json = context.getJSONWriter();
        // Map keys are written with toString as the member name; recursion covers items, links and
        // the metadata list of column maps.
        if (value instanceof Map<?, ?> map) {
            json.startObject();
            for (Map.Entry<?, ?> member : map.entrySet()) {
                json.propertyName(member.getKey().toString());
                write(context, member.getValue());
            }
            json.endObject();
        } else if (value instanceof List<?> list) {
            json.startArray();
            for (Object element : list) {
                write(context, element);
            }
            json.endArray();
        } else {
            context.getItemWriter().writeValue(value);
        }
    }

    /**
     * The settings of a collection resource.
     */
    public static final class Builder {
        /**
         * Metadata and the edit link are on unless a caller turns them off.
         */
        private boolean hasMetadata = true;
        private boolean editable = true;
        private ItemFilter itemFilter;
        private long pageSize;
        private final JSONStreams streams;
        private final SecureConfiguration conf;

        Builder(JSONStreams streams, SecureConfiguration conf) {
            this.streams = streams;
            this.conf = conf;
        }

        /** Whether the collection lists its columns under {@code metadata}. */
        public Builder hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        /** Whether the collection links to itself for editing. */
        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder itemFilter(ItemFilter itemFilter) {
            this.itemFilter = itemFilter;
            return this;
        }

        /** The most items a page holds; 0 leaves it to the requested page. */
        public Builder pageSize(long pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public JDBCCollectionResource build() {
            return new JDBCCollectionResource(this);
        }
    }
}
