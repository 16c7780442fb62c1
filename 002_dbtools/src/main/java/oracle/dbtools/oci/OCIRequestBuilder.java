package oracle.dbtools.oci;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * An object-store request being put together, so that an {@link OCISigner} can read and sign it
 * before it is built.
 */
public class OCIRequestBuilder {
    private final URI uri;
    private final String method;
    private final BAASHttpClients httpClients;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private Duration timeout;

    public OCIRequestBuilder(String url, String method, BAASHttpClients httpClients) {
        this.uri = URI.create(url);
        this.method = method;
        this.httpClients = httpClients;
    }

    public OCIRequestBuilder addBody(byte[] body) {
        this.body = body;
        return this;
    }

    public OCIRequestBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public OCIRequestBuilder setContentType(String contentType) {
        return header("Content-Type", contentType);
    }

    public OCIRequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public URI uri() {
        return uri;
    }

    public String method() {
        return method;
    }

    public byte[] body() {
        return body == null ? new byte[0] : body;
    }

    /** The header of that name, whatever its case, or null. */
    public String header(String name) {
        return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    public HttpRequest build() {
        HttpRequest.Builder builder = timeout == null ? httpClients.newRequestBuilder(uri)
                : httpClients.newRequestBuilder(uri, timeout);
        headers.forEach(builder::header);
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body);
        return builder.method(method, publisher).build();
    }
}
