package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

import org.junit.jupiter.api.Test;

class ApexBotPolicyTest {
    /** A request for the given URI and query string within /ords, from the given agent. */
    private static HttpServletRequest request(String agent, String uri, String query) {
        Map<String, Object> values = new HashMap<>(Map.of("getHeader", agent, "getRequestURI", uri, "getContextPath", "/ords"));
        values.put("getQueryString", query);
        return (HttpServletRequest) Proxy.newProxyInstance(ApexBotPolicyTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> values.get(method.getName()));
    }

    @Test
    void knownBotsReachOnlyTheApplicationsThatAllowThem() throws Exception {
        URLMappingTargetIdentifier target = () -> "default";
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:apexbots;MODE=Oracle")) {
            // without the application-express configuration the policy cannot be read: bots are kept out
            assertFalse(new ApexBotPolicy(Log.get(getClass())).allowed(request("GPTBot/1.0", "/ords/f", "p=100:1"), conn, target));
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("create schema ORDS_METADATA");
                stmt.execute("create table ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG (application_id number, "
                        + "application_alias varchar2(255), workspace_path_prefix varchar2(255), allow_bots varchar2(5))");
                stmt.execute("insert into ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG values (null, null, null, 'Y'), "
                        + "(100, null, null, 'Y'), (null, 'SHOP', 'SALES', 'yes')");
            }
            ApexBotPolicy policy = new ApexBotPolicy(Log.get(getClass()));
            assertTrue(policy.allowed(request("GPTBot/1.0", "/ords/f", "p=100:1"), conn, target));
            assertTrue(policy.allowed(request("ClaudeBot", "/ords/r/sales/shop/home", null), conn, target));
            assertFalse(policy.allowed(request("ClaudeBot", "/ords/f", "p=200:1"), conn, target));
            assertTrue(policy.allowed(request("Mozilla/5.0", "/ords/f", "p=200:1"), conn, target));
        }
    }
}
