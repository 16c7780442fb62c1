/*
 * Abstract servlet base that guards every project-scoped request before handing it to the normal
 * HTTP method dispatch. Each call to service() first matches the path template and reads the
 * project_id parameter. It then builds a project and checks that it exists, and applies an owner
 * check to service-management routes. It then stores the project as a request attribute and runs
 * verifiers: those named in @Verifiers on the concrete subclass first, then any added through
 * addVerifier. Any rejection is written as an error response and stops the request before
 * super.service() runs.
 */
package oracle.dbtools.baas;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public abstract class BAASOperationServlet extends HttpServletBase {

  protected final Connection conn;
  protected final PathTemplates pathTemplates;
  protected final Log log;
  /**
   * Holds verifiers added through addVerifier; they run after the annotated ones on every request.
   */
  protected final ArrayList<BAASVerifier> attributeVerifier;
  /**
   * Replaced at the start of each service() call, so subclasses read the project of the request
   * currently being served.
   */
  protected BAAS.Project project;

  protected BAASOperationServlet(final Connection conn, final Log log, final PathTemplates pathTemplates) {
    this.conn = conn;
    this.log = log;
    this.pathTemplates = pathTemplates;
    attributeVerifier = new ArrayList<>();
  }

  @Override
  protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    final PathTemplateMatch matchedTemplate = pathTemplates.matchedTemplate(req);
    final String projectId = matchedTemplate.parameters().get("project_id");

    // The existence check comes before the role check, so a missing project never reaches role
    // evaluation.
    project = new BAAS.Project(conn, log, projectId);
    // first check whether project exists, because we do not want to evaluate access in case project does not exists
    if (!project.checkAccess()) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND,"Project not found");
      return;
    }

    // Service management routes require the owner role, unless a subclass
    // relaxes this via requiresOwnerForServiceUri().
    if (matchedTemplate.pattern() != null
        && matchedTemplate.pattern().startsWith("/_/baas-services/")
        && requiresOwnerForServiceUri()
        && !BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      // Sends the same status and message as for a missing project, so a client without the owner
      // role sees no difference between the two cases.
      BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "Project not found");
      return;
    }

    // place project in attributes, such that it can be picked up by other servlets and controllers
    req.setAttribute(BAAS.Project.REQUEST_ATTRIBUTE, project);

    try {
      // Runs after the request attribute is set, so verifiers can read the project from the
      // request.
      assertVerifiers(req, matchedTemplate);
    } catch (BAASVerifier.Exception e) {
      // Prefers the structured error object when the verifier supplied one, otherwise sends the
      // plain client message, both with the verifier's status code.
      if (e.hasClientErrorObject()) {
        BAAS.Response.onError(resp, e.statusCode, e.clientErrorObject());
      } else {
        BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
      }
      return;
    }

    // Reached only when the project exists, the role check passes and every verifier returned
    // normally.
    super.service(req, resp);
  }

  /**
   * Verifiers run in list order, annotated ones first, and the first one that throws stops the
   * rest.
   */
  private void assertVerifiers(HttpServletRequest req, PathTemplateMatch matchedTemplate) throws BAASVerifier.Exception {
    // collect the annotated verifiers into a list of 'verifiers'
    final List<BAASVerifier> verifiers = new ArrayList<>();

    if (runAnnotatedVerifiers(matchedTemplate)) {
      // then add verifiers detected from @Verifiers annotation
      final List<BAASVerifier> annotatedVerifiers = resolveAnnotatedVerifiers(req);
      if (annotatedVerifiers != null) {
        verifiers.addAll(annotatedVerifiers);
      }
    }

    // add programmatically added verifiers
    if (attributeVerifier != null) {
      verifiers.addAll(attributeVerifier);
    }

    // now actually perform verifications
    for (BAASVerifier v : verifiers) {
      v.verify(req);
    }
  }

  /**
   * Override this method to control whether annotated verifiers (@Verifiers) are executed.
   * By default, all verifiers are executed.
   */
  protected boolean runAnnotatedVerifiers(final PathTemplateMatch matchedTemplate) {
    return true;
  }

  private List<BAASVerifier> resolveAnnotatedVerifiers(HttpServletRequest req) {

    // getClass() is the concrete subclass, so the annotation is read from the servlet actually
    // handling the request.
    final Verifiers ann = getClass().getAnnotation(oracle.dbtools.baas.annotations.Verifiers.class);
    final ArrayList<BAASVerifier> result = new ArrayList<>();
    // A class without @Verifiers contributes an empty list, so only programmatic verifiers run.
    if (ann == null) {
      return result;
    }

    final Services requestScope = (Services) req.getAttribute(Services.SERVICES_ATTRIBUTE);
    final InstanceLocator locator = (InstanceLocator) req.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);

    for (Class<? extends BAASVerifier> type : ann.value()) {
      BAASVerifier instance = null;
      if (requestScope != null) {
        try {
          instance = requestScope.newInstance(type);
        } catch (RuntimeException e) {
          log.finest(e);
        }
      }

      if (instance == null && locator != null) {
        try {
          InstanceProvider<? extends BAASVerifier> provider = locator.select(TypeQualifier.type(type));
          if (provider.isAvailable()) {
            instance = provider.get();
          }
        } catch (TypeDependencyNotAvailableException e) {
          log.finest(e);
        }
      }

      if (instance == null) {
        log.warning("Unable to instantiate BAASVerifier " + type.getName());
        throw new InternalServerException(new Reason[0]);
      }

      result.add(instance);
    }

    return result;
  }

  /**
   * This class never removes entries, so each added verifier runs on every later request served by
   * this instance.
   */
  public void addVerifier(BAASVerifier verifier) {
    attributeVerifier.add(verifier);
  }

  /**
   * Returning false lets callers without the owner role reach /_/baas-services/ routes once the
   * project exists.
   */
  protected boolean requiresOwnerForServiceUri() {
    return true;
  }
}
