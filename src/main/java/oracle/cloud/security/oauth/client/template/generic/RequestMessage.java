/*
 * Adds query and path parameters to a message, each list held in a small wrapper. resolve first
 * lets Message resolve the headers and payload, then resolves every query and path parameter in
 * place. getQueryParams turns the query list into a JAX-RS MultivaluedMap with one value per name.
 */
package oracle.cloud.security.oauth.client.template.generic;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class RequestMessage extends Message {
    private QueryList query;
    private PathParams pathParams;

    /**
     * Throws NullPointerException if setQuery was never called; the wrapper keeps the caller's
     * list itself, so edits to it show through here.
     */
    public List<Query> getQuery() {
        return query.list();
    }

    public void setQuery(List<Query> query) {
        this.query = new QueryList(query);
    }

    /**
     * Throws NullPointerException if setPathParams was never called; the caller's list is kept as
     * given.
     */
    public List<PathParam> getPathParams() {
        return pathParams.list();
    }

    public void setPathParams(List<PathParam> pathParams) {
        this.pathParams = new PathParams(pathParams);
    }

    /**
     * Each name maps to a one-value list. A later Query with the same name replaces the earlier
     * one. Without a query list the map is empty.
     */
    public MultivaluedMap<String, String> getQueryParams() {
        MultivaluedMap<String, String> qp = new MultivaluedHashMap<>();
        if (query == null) {
            return qp;
        }
        for (Query q: query.list()) {
            List<String> item = new ArrayList<>();
            item.add(q.getValue());
            // Example: queries a=1 then a=2 leave the map holding a mapped to [2].
            qp.put(q.getName(), item);
        }
        return qp;
    }

    @Override
    public RequestMessage resolve(Resolver resolver) {
        super.resolve(resolver);
        // Null checks are needed because getQuery and getPathParams would throw when their lists
        // were never set.
        if (this.query != null) {
            for (Query query: getQuery()) {
                query.resolve(resolver);
            }
        }

        if (pathParams != null) {
            for (PathParam param: pathParams.list()) {
                param.resolve(resolver);
            }
        }

        return this;
    }

    public static class Query extends Variable {
    }

    public static class PathParam extends Variable {
    }

    private static class QueryList {
        private final List<Query> query;

        public QueryList(List<Query> query) {
            this.query = query;
        }

        public List<Query> list() {
            return query;
        }
    }

    private static class PathParams {
        private final List<PathParam> pathParams;

        public PathParams(List<PathParam> pathParams) {
            this.pathParams = pathParams;
        }

        public List<PathParam> list() {
            return pathParams;
        }
    }
}
