/*
 * Describes a request with a method, a URI and a message, whose property references can be
 * resolved in place. execute only resolves the URI and message through the context's Resolver and
 * returns null.
 */
package oracle.cloud.security.oauth.client.template.generic;

public class Request implements ResolveAble<Request>, Executable {
    private String method;
    private Uri uri;
    private RequestMessage message;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Throws NullPointerException when setUri was never called.
     */
    public String getUri() {
        return uri.uri;
    }
    public void setUri(String uri) {
        this.uri = new Uri(uri);
    }

    public RequestMessage getMessage() {
        return message;
    }

    public void setMessage(RequestMessage message) {
        this.message = message;
    }

    @Override
    public Request resolve(Resolver resolver) {
        if (uri != null) {
            uri.resolve(resolver);
        }
        if (message != null) {
            message.resolve(resolver);
        }
        return this;
    }

    @Override
    public ExecuteResult execute(ExecutionContext context) {
        // Resolution mutates this request, so executing it again resolves the already-substituted
        // values.
        resolve(context.resolver());

        return null;
    }

    private static class Uri implements ResolveAble<Uri> {
        private String uri;

        public Uri(String uri) {
            this.uri = uri;
        }

        @Override
        public Uri resolve(Resolver resolver) {
            // Overwrites the stored text, so the original reference is lost after the first
            // resolve.
            uri = resolver.resolve(uri);
            return this;
        }
    }
}
