/*
 * Models a message made of headers and an optional typed payload, where resolve substitutes
 * property references in place and returns the same object. How the payload is parsed depends on
 * its type, JSON or URL-encoded. Each parsed form is a Data that can be resolved and then written
 * back as text.
 */
package oracle.cloud.security.oauth.client.template.generic;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class Message implements ResolveAble<Message> {
    private List<Header> headers;
    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    @Override
    public Message resolve(Resolver resolver) {
        // Either part may be absent; a null header list or payload is skipped instead of failing.
        if (headers != null) {
            for (Header header : headers) {
                header.resolve(resolver);
            }
        }
        if (payload != null) {
            payload.resolve(resolver);
        }
        return this;
    }

    private static class Header extends Variable {
    }

    /**
     * Serialization writes type before data. Reading JSON calls the setters in input order, so
     * data that comes before type is kept as text until the type is set.
     */
    @JsonPropertyOrder({"type", "data"})
    private static class Payload implements ResolveAble<Payload> {
        private Data data;
        private Type type;
        private String untypedData;

        // Throws NullPointerException if no data was set, or if data arrived but no type ever
        // followed it.
        public String getData() throws JsonProcessingException {
            return data.getData();
        }

        // Without a type yet, the text waits for setType.
        public void setData(String data) throws IOException {
            if (getType() == null) {
                untypedData = data;
                return;
            }
            // The type picks the parser: JSON text is parsed here, so malformed JSON throws from
            // setData or setType, while URL-encoded text is only split into tokens until resolve
            // runs.
            switch (getType()) {
                case JSON:
                    this.data = new JSONData(data);
                    break;
                case URLENCODED:
                    this.data = new URLEncodedData(data);
                    break;
            }
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) throws IOException {
            this.type = type;
            // Replays the deferred text now that the type is known, then clears it so a later
            // setType does not parse it again.
            if (untypedData != null) {
                setData(untypedData);
                untypedData = null;
            }
        }

        @Override
        public Payload resolve(Resolver resolver) {
            if (data != null) {
                data.resolve(resolver);
            }
            return this;
        }

        public enum Type {
            JSON,
            URLENCODED
        }

        // Common view of a parsed payload: resolvable in place and convertible back to text.
        private static interface Data<T> extends ResolveAble<T> {
            public String getData() throws JsonProcessingException;
        }

        // Tokens are used up by resolve, so getData returns empty text until resolve runs, and a
        // second resolve appends nothing.
        private static class URLEncodedData implements Data<URLEncodedData> {
            private StringTokenizer tokens;
            private StringBuilder builder = new StringBuilder();

            public URLEncodedData(String data) {
                tokens = new StringTokenizer(data, "&");
            }

            @Override
            public URLEncodedData resolve(Resolver resolver) {
                // Example: "grant_type=$$g&&scope" with property g=code becomes
                // "grant_type=code&scope". StringTokenizer drops the empty token between the two
                // '&'s, and only values are resolved, never keys.
                while (tokens.hasMoreTokens()) {
                    // The separator goes before each pair after the first, so the output never
                    // ends with '&'.
                    if (builder.length() != 0)
                        builder.append("&");
                    // Split at the first '=' only; a bare key stays bare.
                    String[] kvPair = tokens.nextToken().split("=", 2);
                    builder.append(kvPair[0]);
                    if (kvPair.length > 1)
                        builder.append("=").append(resolver.resolve(kvPair[1]));
                }
                return this;
            }

            public String getData() {
                return builder.toString();
            }
        }

        private static class JSONData implements Data<JSONData> {
            private final JsonNode data;

            public JSONData(String data) throws IOException {
                this.data = new ObjectMapper().readTree(data);
            }

            private JSONData(JsonNode data) {
                this.data = data;
            }

            @Override
            public String getData() throws JsonProcessingException {
                return new ObjectMapper().writeValueAsString(data);
            }

            @Override
            public JSONData resolve(Resolver resolver) {
                // Walks the object's fields, replacing each textual value with its resolved form
                // and recursing into every other value. Non-object nodes yield no field names, so
                // values inside arrays are left as they are.
                Iterator<String> fieldNames = data.fieldNames();
                while (fieldNames.hasNext()) {
                    String fieldName = fieldNames.next();
                    JsonNode fieldValue = data.get(fieldName);
                    if (fieldValue.isTextual()) {
                        ((ObjectNode) data).put(fieldName, resolver.resolve(fieldValue.asText()));
                    } else {
                        // The wrapper shares the child node, so nested changes land in this same
                        // tree; numbers, booleans and nulls have no fields and pass through
                        // unchanged.
                        new JSONData(fieldValue).resolve(resolver);
                    }
                }
                return this;
            }
        }
    }
}
