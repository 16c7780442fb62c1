/*
 * Serves three authenticated GET downloads: a Tableau data source and a Power BI template, both
 * built by Generate for the analytic view named in the path, and a zipped installer chosen from
 * the request. doGet asks the injected PathTemplates which declared template matched. It sets the
 * content type and the attachment file name, then hands the response to a helper that writes the
 * body. One Generate is built per servlet instance from the injected Connection, and both
 * data-source routes share it.
 */
package oracle.analytics.tablow.connector;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.analytics.tablow.connector.generate.Generate;
import oracle.analytics.tablow.connector.installer.Installer;
import oracle.analytics.tablow.connector.installer.UserAgent;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * This class is responsible for routing requests to appropriate service
 */
@Provides
@Dispatches({@PathTemplate(name = "downloadTDS", value = "_adpanalytics/_tableau/connector/v1/:avname", methods = "GET"),
             @PathTemplate(name = "downloadPowerBI", value = "_adpanalytics/_powerbi/connector/v1/:avname", methods = "GET"),
             @PathTemplate(name = "downloadInstaller", value = "_adpanalytics/_excel/connector/v1", methods = "GET")})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@EnabledBy("feature.sdw")
public class ConnectorService extends HttpServlet {
  // Created in the constructor from the injected connection; it writes the Tableau output to a
  // character writer and the Power BI output to a byte stream.
  private final Generate generate;
  private final Log log;
  private final PathTemplates pathTemplates;

  @Inject
  public ConnectorService(Connection conn,Log log,PathTemplates pathTemplates) {
    super();
    this.log = log;
    this.pathTemplates = pathTemplates;
    this.generate = new Generate(conn);
  }

  @Override
  protected void doGet(final HttpServletRequest req,final HttpServletResponse resp) throws ServletException,IOException {
    // The template name selects the branch. avname is read on every route but only the two
    // data-source templates declare it, so it is unused by the installer branch. A matched name
    // outside the three cases runs no branch and writes nothing.
    final PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
    final String avName = uriTemplate.parameters(true).get("avname");
    switch(uriTemplate.name())
    {
      case "downloadTDS": {
        log.finest(String.format("Generating Tableau Data Source for view [%1$s]",avName));
        // Headers are set before the helper writes, because once body output commits the response,
        // later header changes no longer reach the client. The file name is the view name plus
        // .tds, e.g. SALES gives SALES.tds.
        resp.setContentType("application/xml");
        ContentDisposition.contentDispositionAttachmentHeader(resp,avName+".tds");
        generateTableauDataSource(avName,resp);
        break;
      }
      case "downloadInstaller": {
        resp.setContentType("application/x-zip-compressed");
        ContentDisposition.contentDispositionAttachmentHeader(resp,"oracleplugin.zip");
        generateInstaller(req,resp);
        break;
      }
      case "downloadPowerBI": {
        log.finest(String.format("Generating Power BI Data Source for view [%1$s]",avName));
        resp.setContentType("application/octet-stream");
        ContentDisposition.contentDispositionAttachmentHeader(resp,avName+".pbit");
        generatePowerBIDataSource(avName,resp);
        break;
      }
    }
  }

  private void generateInstaller(HttpServletRequest req,HttpServletResponse resp) throws ServletException,IOException
  {
    // UserAgent picks the installer from the request. When it returns null, the response ends with
    // the zip headers set and an empty body.
    Installer installer = UserAgent.getInstance(req);
    if(installer != null)
    {
      installer.generateInstaller(resp.getOutputStream());
    }
  }
  
  private void generatePowerBIDataSource(String avName,HttpServletResponse resp) throws ServletException
  {
    try {
      // Power BI output is binary, so it goes to the output stream. A failure is logged and
      // rethrown as ServletException, so the request fails rather than completing normally.
      generate.generate(avName,resp.getOutputStream());
    } catch(Exception e) {
      log.severe(e);
      throw new ServletException(e);
    }    
  }
  
  private void generateTableauDataSource(String avName,HttpServletResponse resp) throws ServletException
  {
    try {
      // Tableau output is text, so it goes through the response writer. A servlet response allows
      // either its writer or its output stream, not both, and each route uses only one.
      generate.generate(avName,resp.getWriter());
    } catch(Exception e) {
      log.severe(e);
      throw new ServletException(e);
    }
  }
  
  private static final long serialVersionUID = -3628106786624709583L;
}
