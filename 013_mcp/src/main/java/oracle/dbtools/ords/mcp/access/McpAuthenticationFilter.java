/*
 * Decides for each request whether its bearer token yields a principal, with McpAccessPolicy both
 * switching the check on or off and doing the authentication. An authenticated request goes down
 * the chain wrapped, so that later code reading getUserPrincipal sees the token's principal. This
 * includes the pool and tool checks. A refused request stops here with a 401 and a challenge, and
 * the chain is never called.
 */
package oracle.dbtools.ords.mcp.access;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.ords.mcp.McpSettings;

/**
 * Authenticates requests to the MCP server by their bearer JWT ({@link McpAccessPolicy}): the
 * request goes on with the token's principal, or is answered 401 with a challenge that points to
 * the protected resource metadata. When access is not available, requests go on as they are.
 */
public class McpAuthenticationFilter implements Filter {
    private final McpAccessPolicy policy;

    public McpAuthenticationFilter(McpAccessPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // Only HTTP requests are expected here; any other ServletRequest fails this cast with
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        if (!policy.available()) {
            chain.doFilter(request, resp);
            return;
        }
        McpAccessPolicy.McpPrincipal principal = policy.authenticate(request);
        if (principal == null) {
            HttpServletResponse response = (HttpServletResponse) resp;
            String url = request.getRequestURL().toString();
            String root = url.substring(0, url.length() - request.getRequestURI().length());
            // The invalid_token error is added only when an Authorization header was sent, so a
            // request with no credentials gets a bare challenge.
            response.setHeader("WWW-Authenticate", "Bearer resource_metadata=\"" + root
                    + McpSettings.MCP_PROTECTED_RESOURCE_METADATA_PATH + "\""
                    + (request.getHeader("Authorization") == null ? "" : ", error=\"invalid_token\""));
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Overriding these three methods replaces the container's own user, name and role answers
        // with the token's principal, which is never null at this point.
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public String getRemoteUser() {
                return principal.getName();
            }

            @Override
            public boolean isUserInRole(String role) {
                return principal.isUserInRole(role);
            }
        }, resp);
    }
}
