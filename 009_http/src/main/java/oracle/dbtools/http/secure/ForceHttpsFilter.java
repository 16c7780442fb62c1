package oracle.dbtools.http.secure;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority(ring = 0, value = Integer.MAX_VALUE)
@Provides
public class ForceHttpsFilter extends HttpFilter {   

    @Inject
    ForceHttpsFilter(Log log, HttpRequests requests, 
                     @Named("security.forceHTTPS") boolean forceHttps, 
                     @Named("security.httpsHeaderCheck") @Optional String httpsHeaderCheck) {
        this.requests = requests;
        this.forceHttps = forceHttps;
        // The two settings exclude each other: with forceHTTPS on, the header check is dropped and
        // both header fields stay null.
        if(!NullOrEmpty.nullOrEmpty(httpsHeaderCheck)) {
            if(forceHttps) { 
                log.warning("security.forceHTTPS is enabled, and security.httpsHeaderCheck is also enabled, this is not permitted. security.httpsHeaderCheck value will "
                            + " be ignored, please fix your configuration.");
                this.httpsHeaderName  = null;
                this.httpsHeaderValue = null;
            } else {
                // An unparsable value gives a pair of nulls, so requiresHttps never checks a
                // header.
                Pair<String, String> parsed = parseHttpsHeaderCheck(httpsHeaderCheck);
                this.httpsHeaderName  = parsed.first();
                this.httpsHeaderValue = parsed.second();
                log.info("Requests containing the header: <" + this.httpsHeaderName + ": " + this.httpsHeaderValue + "> " 
                         + "will be treated as HTTPS requests");
            }
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = request;
        if(requiresHttps(request)) {
            // Header-triggered HTTPS: rewrite the scheme and take the port from the Host header,
            // or -1 if there is none or it is invalid.
            if(!forceHttps) req = requests.modify(request)
                                          .scheme(HTTPS)
                                          .port(externalPort(request))
                                          .build();
            else if(!usingStandardHTTPSPort(request)) {
                req = requests.modify(request)
                              .scheme(HTTPS)
                              .port(-1)
                              .build();
            }
        }
        chain.doFilter(req, response);
    }
    
    private int externalPort(HttpServletRequest request) {
        String host = request.getHeader("Host");
        if(NullOrEmpty.nullOrEmpty(host)) return -1;
        try {
            // Parse Host as a URI authority. "example.com:8443" gives 8443, and "example.com"
            // gives -1. User info, a path, a query, a fragment, or a port outside 1..65535 all
            // give -1.
            URI authority = URI.create("https://" + host);
            int port = authority.getPort();
            if(authority.getHost() != null
                && authority.getRawUserInfo() == null
                && authority.getRawPath().isEmpty()
                && authority.getRawQuery() == null
                && authority.getRawFragment() == null 
                && port > 0 
                && port <= 65535)
                return port;
            else
                return -1;
        } catch(IllegalArgumentException e) {
            // A malformed Host value gives -1 instead of failing the request.
            return -1;
        }
    }
    
    /**
     * Determine whether or not the provided request must be treated as an HTTPS request
     * 
     * @param req The non-null request to inspect
     * 
     * @return {@code true} if the provided request must be treated as an HTTPS request
     */
    private boolean requiresHttps(HttpServletRequest req) {
        // Forced mode treats every request as HTTPS without looking at headers.
        if(this.forceHttps)
            return true;
        if(!NullOrEmpty.nullOrEmpty(httpsHeaderName) && !NullOrEmpty.nullOrEmpty(httpsHeaderValue)) {
            String expectedValue = this.httpsHeaderValue;
            String actualValue   = req.getHeader(this.httpsHeaderName);
            // Exact, case-sensitive match after trimming the actual value. With
            // "X-Forwarded-Proto: https", "https " matches but "HTTPS" does not. An absent header
            // gives false.
            if(!NullOrEmpty.nullOrEmpty(actualValue)) 
                return expectedValue.equals(actualValue.trim());
        }
        return false;
    }

    /**
     * Determine whether or not the provided request is using the a standard https port 
     * 
     * @param request The non-null request
     * 
     * @return {@code true} If the request is using either 443 or proxy port, {@code false} otherwise
     */
    private boolean usingStandardHTTPSPort(HttpServletRequest request) {
        // Port -1 counts as standard only when the container also reports the request as secure.
        return request.getServerPort() == 443 || (request.getServerPort() == -1 && request.isSecure());
    }

    /**
     * Parses an input security header check property into a header name and header value
     * 
     * @param text The property text to parse
     * 
     * @return The header name and header value, a pair of nulls if the property is 
     *         invalid
     */
    private static Pair<String, String> parseHttpsHeaderCheck(String text) {
        Pair<String, String> result = NO_HTTPS_HEADER_CHECK;
        if(!NullOrEmpty.nullOrEmpty(text)) {
            int colon = text.indexOf(":");
            // The colon must exist and not be the last character, so "X-Forwarded-Proto:" disables
            // the check. ":https" gives an empty name, which requiresHttps ignores.
            if(colon != -1 && colon < text.length()-1) {  
                String name  = text.substring(0, colon).trim();
                String value = text.substring(colon + 1).trim();
                return Pair.pair(name, value);
            }
        }
        return result;
    }
        
    /**
     * Not final: these stay null unless a header check is configured with forceHTTPS off.
     */
    private String                 httpsHeaderName, httpsHeaderValue;
    private final boolean          forceHttps;
    private final HttpRequests requests;
    
    
    private static final Pair<String, String> NO_HTTPS_HEADER_CHECK = Pair.pair(null, null);
    private static final String HTTPS = "https";
    
}
