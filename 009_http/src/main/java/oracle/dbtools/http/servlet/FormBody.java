/*
 * Decides whether a request carries an HTML form body and, if so, reads it once. The constructors
 * read the whole stream of a POST whose content type matches form data and parse that text into
 * immutable parameters. They then swap in a fresh stream over the same text. Any other request
 * keeps its original stream and gets an empty parameter map.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;

class FormBody {
    
    /**
     * The input stream if this request was a form data request
     */
    ServletInputStream body() { return body; }
    
    /**
     * The parameters if this request was a form data request
     */
    ImmutableMultiMap<String, String> parameters() { return parameters; }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FormBody [isForm=");
        builder.append(isForm);
        builder.append(", parameters=");
        builder.append(parameters);
        builder.append(", body=");
        builder.append(body);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Calls getInputStream up front for every request, even those that turn out not to be forms.
     */
    private FormBody(HttpServletRequest request) {
        this(request.getMethod(), request.getContentType(), body(request), request);
    }
    
    /**
     * Passes a null request, so the diagnostics calls below receive null.
     */
    private FormBody(String method, String contentType, ServletInputStream body){
        this(method, contentType, body, null);
    }
    
    private FormBody(String method, String contentType, ServletInputStream body, HttpServletRequest request){
        try {
            ImmutableMultiMap<String, String> parameters = Immutables.multiMaps().empty();
            boolean isForm = false;
            // Only POST is checked; GET, PUT and the rest never count as forms.
            if(HttpMethod.POST.equals(method)) {
                ContentType requestContentType = ContentType.contentType(contentType);
                if(requestContentType != null && requestContentType.matches(ContentTypes.FORM_DATA)) 
                    isForm = true;
            }
            if(isForm) {
                // This drains the original stream, which is why the body is rebuilt after parsing.
                String text = StreamCopy.string(body);
                try {
                    parameters = FORM_DATA.parse(true, text);
                    TokenEndpointDiagnostics.formBodyParsing(request, "VALID");
                } catch(IllegalArgumentException e) {
                    TokenEndpointDiagnostics.formBodyParsing(request, "INVALID");
                    throw e;
                }
                // Rebuilt from the same text so that later readers still get the full body instead
                // of an exhausted stream.
                body   = ServletInStream.servletStream(StreamCopy.toInputStream(text));
            }
            this.isForm   = isForm;
            this.body	  = body; 
            this.parameters = parameters;
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    static FormBody formBody(HttpServletRequest request) {
        // Returns the instance the request already holds instead of building a new one that would
        // read the stream again.
        if(request instanceof HasFormBody) 
            return ((HasFormBody)request).formBody();
        else 
            return new FormBody(request);
    }
    
    static FormBody formBody(String method, String contentType, ServletInputStream body) { return new FormBody(method, contentType, body); }
    
    private static ServletInputStream body(HttpServletRequest request) {
        try {
            return request.getInputStream();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    private static final FormData FORM_DATA = new FormData();
    
	private boolean isForm;
    private final ServletInputStream body;
    private final ImmutableMultiMap<String, String> parameters;
}
