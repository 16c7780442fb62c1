package oracle.dbtools.baas.http;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The HTTP client that BAAS uses for outside services, with the connect, request and object
 * transfer timeouts of the fusabase settings.
 */
@Provides
@ApplicationScoped
public class BAASHttpClients {
  private static volatile BAASHttpClients defaults;

  private final HttpClient httpClient;
  private final Duration requestTimeout;
  private final Duration objectTransferTimeout;
  private final long bytesPerMinute;
  private final Duration maxObjectTransferTimeout;

  @Inject
  public BAASHttpClients(@Named(BAASSettings.HTTP_CONNECT_TIMEOUT) TimeDuration connectTimeout,
      @Named(BAASSettings.HTTP_REQUEST_TIMEOUT) TimeDuration requestTimeout,
      @Named(BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT) TimeDuration objectTransferTimeout,
      @Named(BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE) Long bytesPerMinute,
      @Named(BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT) TimeDuration maxObjectTransferTimeout) {
    this.httpClient = HttpClient.newBuilder()
        .connectTimeout(duration(connectTimeout))
        .followRedirects(HttpClient.Redirect.NEVER)
        .proxy(ProxySelector.getDefault())
        .build();
    this.requestTimeout = duration(requestTimeout);
    this.objectTransferTimeout = duration(objectTransferTimeout);
    this.bytesPerMinute = bytesPerMinute;
    this.maxObjectTransferTimeout = duration(maxObjectTransferTimeout);
  }

  private static Duration duration(TimeDuration value) {
    return Duration.ofMillis(value.convertTo(java.util.concurrent.TimeUnit.MILLISECONDS));
  }

  /**
   * The clients with the settings' defaults, for callers built outside the container.
   */
  public static BAASHttpClients defaults() {
    BAASHttpClients d = defaults;
    if (d == null) {
      defaults = d = new BAASHttpClients(BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT,
          BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT, BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT,
          BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT,
          BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT);
    }
    return d;
  }

  public HttpClient httpClient() {
    return httpClient;
  }

  public HttpRequest.Builder newRequestBuilder(URI uri) {
    return newRequestBuilder(uri, requestTimeout);
  }

  public HttpRequest.Builder newRequestBuilder(URI uri, Duration timeout) {
    return HttpRequest.newBuilder(uri).timeout(timeout);
  }

  public Duration objectTransferTimeout() {
    return objectTransferTimeout;
  }

  /**
   * The base transfer time plus a minute for each bytesPerMinute of the body, at most the maximum.
   */
  public Duration objectTransferRequestTimeout(long contentLength) {
    long extraMinutes = bytesPerMinute <= 0 ? 0 : Math.max(0, contentLength) / bytesPerMinute;
    Duration timeout = objectTransferTimeout.plusMinutes(extraMinutes);
    return timeout.compareTo(maxObjectTransferTimeout) > 0 ? maxObjectTransferTimeout : timeout;
  }
}
