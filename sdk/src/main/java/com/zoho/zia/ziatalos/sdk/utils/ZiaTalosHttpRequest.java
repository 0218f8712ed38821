/*
 * Describes one request to forward: a relative path, its HTTP method, parameters, headers, content
 * type and body. Builder fills a private request in place, and build() returns a copy after
 * checking that a method was set. One builder can therefore keep changing and building without
 * touching requests it already handed out.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

import shaded.org.apache.http.entity.ContentType;

/**
 * A request forwarded by the service: a relative ZiaTalos path, its method, parameters, headers
 * and body. Built with {@link Builder}.
 */
public class ZiaTalosHttpRequest {

    /**
     * HTTP methods that a request can take
     */
    public enum HttpMethod {
        /**
         * DELETE_W_BODY goes out as a DELETE that still carries a body.
         */
        GET, PUT, HEAD, POST, DELETE, DELETE_W_BODY
    }

    private String url;
    private HttpMethod httpMethod;
    /**
     * Linked maps keep parameters and headers in the order they were added.
     */
    private Map<String, String> requestParams = new LinkedHashMap<>();
    private Map<String, String> requestHeaders = new LinkedHashMap<>();
    private ContentType contentType;
    /**
     * The body as given, for example a String, a File or a Map of parts; how it is sent depends on
     * the content type.
     */
    private Object data;

    private ZiaTalosHttpRequest() {
    }

    public String getUrl() {

        return url;
    }

    public HttpMethod getHttpMethod() {

        return httpMethod;
    }

    /**
     * Like the headers, this is the live map, not a copy.
     */
    public Map<String, String> getRequestParams() {

        return requestParams;
    }

    /**
     * @return the request's own header map; a header put into it is sent
     */
    public Map<String, String> getRequestHeaders() {

        return requestHeaders;
    }

    public ContentType getContentType() {

        return contentType;
    }

    public Object getData() {

        return data;
    }

    /**
     * Builds a {@link ZiaTalosHttpRequest}
     */
    public static class Builder {

        private final ZiaTalosHttpRequest request = new ZiaTalosHttpRequest();

        public Builder() {
        }

        /**
         * Starts from a copy of every field of the given request, with maps of its own.
         *
         * @param httpRequest the request to copy
         */
        public Builder(ZiaTalosHttpRequest httpRequest) {

            // Params and headers are copied into new maps, but data stays the same object, so a
            // File or Map is shared rather than duplicated.
            request.url = httpRequest.url;
            request.httpMethod = httpRequest.httpMethod;
            request.requestParams.putAll(httpRequest.requestParams);
            request.requestHeaders.putAll(httpRequest.requestHeaders);
            request.contentType = httpRequest.contentType;
            request.data = httpRequest.data;
        }

        public Builder url(String url) {

            request.url = url;
            return this;
        }

        public Builder httpMethod(HttpMethod httpMethod) {

            request.httpMethod = httpMethod;
            return this;
        }

        public Builder addHeader(String name, String value) {

            // Adding a name again replaces its earlier value.
            request.requestHeaders.put(name, value);
            return this;
        }

        public Builder addParam(String name, String value) {

            request.requestParams.put(name, value);
            return this;
        }

        public Builder contentType(ContentType contentType) {

            request.contentType = contentType;
            return this;
        }

        public Builder data(Object data) {

            request.data = data;
            return this;
        }

        /**
         * @return a new request with the values set so far
         * @throws Exceptions.InvalidHttpMethodException when no HTTP method was set
         */
        public ZiaTalosHttpRequest build() throws Exceptions.InvalidHttpMethodException {

            // The URL isn't checked here; a path outside the service is refused only when the
            // request is executed.
            if (request.httpMethod == null) {
                throw new Exceptions.InvalidHttpMethodException("No HTTP method set for " + request.url);
            }
            // Returns a copy, so later builder calls don't reach the request handed out.
            return new Builder(request).request;
        }
    }
}
