/*
 * Gives each request one execution context id and caches it as a request attribute.
 */
package oracle.dbtools.http.ecid;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Execution context ids: the id that a request carries in its {@value #ECID_HEADER} header, else
 * one drawn for it, the same for the whole request.
 */
@Provides
@ApplicationScoped
public class ECIDs {
    static final String ECID_HEADER = "ECID-Context";
    private static final String ATTRIBUTE = ECIDs.class.getName();

    public String ecid(HttpServletRequest request) {
        Object ecid = request.getAttribute(ATTRIBUTE);
        if (ecid == null) {
            String given = request.getHeader(ECID_HEADER);
            // A missing or blank header gets a random UUID with its dashes removed, which is 32
            // hex characters. A non-blank header value is used as given.
            ecid = given == null || given.isBlank() ? UUID.randomUUID().toString().replace("-", "") : given;
            // Stored so that later calls during the same request return the same id.
            request.setAttribute(ATTRIBUTE, ecid);
        }
        return (String) ecid;
    }
}
