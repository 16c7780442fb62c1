package oracle.dbtools.http.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.entrypoint.EchoServlet;
import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchableServletsChooserTest {
    @Provides
    @EnabledBy("test.switched")
    @Dispatches(@PathTemplate(name = "switched", value = "/_test/switched"))
    static class Switched extends EchoServlet {
        private static final long serialVersionUID = 1L;

        Switched(PathTemplates paths) {
            super(paths, null);
        }
    }

    /**
     * Made each time the chooser goes through the dispatchable servlets, which a cached choice
     * does not; it dispatches nothing.
     */
    @Provides
    static class Counting extends GenericServlet implements DispatchableServlet {
        private static final long serialVersionUID = 1L;
        static final AtomicInteger MADE = new AtomicInteger();

        Counting() {
            MADE.incrementAndGet();
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            return DispatchScore.CANNOT_DISPATCH;
        }

        @Override
        public void service(ServletRequest request, ServletResponse response) {
        }
    }

    @Test
    void choosesTheServletByPathAndMethod(@TempDir Path config) throws Exception {
        try (RunningServer server = RunningServer.start(config, "test.switched", "false")) {
            String http = " http " + server.port();
            assertEquals("get {id=7}" + http, server.get("/_test/item/7").body());
            assertEquals("post {id=7}" + http, server.send("POST", "/_test/item/7").body());
            assertEquals(404, server.send("DELETE", "/_test/item/7").status());
            assertEquals("files {path=a/b}" + http, server.get("/_test/files/a/b").body());
            int made = Counting.MADE.get();
            assertEquals("special {path=x}" + http, server.get("/_test/files/special/x").body());
            assertEquals("special {path=x}" + http, server.get("/_test/files/special/x").body());
            assertEquals(made + 1, Counting.MADE.get(), "the second choice is the cached one");
            assertEquals(404, server.get("/_test/nothing").status());
            assertEquals(404, server.get("/_test/switched").status());
        }
    }
}
