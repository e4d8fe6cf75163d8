/*
 * Holds one call's settings, filled in by Builder and read by IGGServiceCall. The URL is taken
 * from the ServiceURLBuilder each time getURL is called, and only the method has a default.
 */
package com.syvitia.sdk.service.request;

import com.syvitia.sdk.error.IGGException;

import java.util.Map;

/**
 * One service call: URL, headers, parameters, method and the listener that gets the answer
 * (on the main thread) from IGGServiceCall.
 */
public class IGGServiceRequest {

    public enum RequestMethod {
        GET, POST
    }

    public interface IGGServiceRequestFinishListener {
        /**
         * @param exception   noneException() when the service answered with HTTP 200; otherwise
         *                    the failure (IGGServiceCall's ERROR_* codes)
         * @param rawResponse the answer's body, null on failure
         */
        void onFinished(IGGException exception, String rawResponse);
    }

    private IGGServiceURLBuilderManager.ServiceURLBuilder serviceURLBuilder;
    private Map<String, String> heads;
    private Map<String, String> parameters;
    /**
     * With this default, a request built without method() sends its parameters in the query
     * string.
     */
    private RequestMethod method = RequestMethod.GET;
    private IGGServiceRequestFinishListener requestFinishListener;

    private IGGServiceRequest() {
    }

    /**
     * serviceURLBuilder must be set before the request is sent, or this throws
     * NullPointerException.
     */
    public String getURL() {
        return serviceURLBuilder.getURL();
    }

    public Map<String, String> getHeads() {
        return heads;
    }

    /**
     * The map is kept as given and read when the background task encodes it, so changing it after
     * the call starts can change what is sent.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public IGGServiceRequestFinishListener getRequestFinishListener() {
        return requestFinishListener;
    }

    public static class Builder {
        /**
         * Each Builder fills one request object, so setters called after build() still change the
         * built request.
         */
        private final IGGServiceRequest request = new IGGServiceRequest();

        public Builder serviceURLBuilder(IGGServiceURLBuilderManager.ServiceURLBuilder builder) {
            request.serviceURLBuilder = builder;
            return this;
        }

        public Builder heads(Map<String, String> heads) {
            request.heads = heads;
            return this;
        }

        public Builder parameters(Map<String, String> parameters) {
            request.parameters = parameters;
            return this;
        }

        public Builder method(RequestMethod method) {
            request.method = method;
            return this;
        }

        public Builder requestFinishListener(IGGServiceRequestFinishListener listener) {
            request.requestFinishListener = listener;
            return this;
        }

        /**
         * Returns the same instance every time, not a copy.
         */
        public IGGServiceRequest build() {
            return request;
        }
    }
}
