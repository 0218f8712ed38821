package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shaded.org.apache.commons.io.IOUtils;
import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.NameValuePair;
import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import shaded.org.apache.http.client.methods.HttpDelete;
import shaded.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.methods.HttpHead;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.client.methods.HttpPut;
import shaded.org.apache.http.client.methods.HttpRequestBase;
import shaded.org.apache.http.client.methods.HttpUriRequest;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.entity.ByteArrayEntity;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.entity.mime.MultipartEntityBuilder;
import shaded.org.apache.http.message.BasicNameValuePair;
import shaded.org.json.JSONObject;

/**
 * The ZiaTalosConnectionManager is a utility class that provides methods for making HTTP or HTTPS requests.
 * It contains a {@link HttpClient} instance that makes all the network requests.
 */
public class ZiaTalosConnectionManager {

    private static final String TEXT_PLAIN = "text/plain";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";

    private HttpClient httpClient;

    /**
     * Creates a new instance of ZiaTalosConnectionManager with the specified {@link HttpClient} to execute requests.
     * @param httpClient The instance of {@link HttpClient} that will execute request.
     */
    public ZiaTalosConnectionManager(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Processes the specified {@link ZiaTalosHttpRequest} and returns the result of the request execution.
     * @param ziaTalosHttpRequest The ZiaTalosHttpRequest instance that contains request details such as URL, method, headers, etc.
     * @return The HttpResponse instance that captures response details.
     * @throws IOException An exception that indicates that an error occurred processing the request.
     */
    public HttpResponse executeRequest(ZiaTalosHttpRequest ziaTalosHttpRequest) throws IOException, Exceptions.InvalidHttpMethodException {
        // The response's entity must be consumed or closed by the caller, or its connection is not
        // returned to the client's pool.
        HttpUriRequest httpRequest = formRequestObject(ziaTalosHttpRequest);
        return httpClient.execute(httpRequest);
    }

    /**
     * Forms the {@link HttpRequestBase} object based on the {@link ZiaTalosHttpRequest} instance specified.
     * @param httpRequest The ZiaTalosHttpRequest instance that captures request details.
     * @return The HttpRequestBase instance that can be consumed by {@link HttpClient} to execute the request.
     * @throws IOException If an invalid URL is provided or a file to be sent can't be read.
     * @throws Exceptions.InvalidHttpMethodException If the specified HTTP method is invalid.
     */
    private HttpRequestBase formRequestObject(ZiaTalosHttpRequest httpRequest) throws IOException, Exceptions.InvalidHttpMethodException {
        HttpRequestBase httpRequestBase;
        switch (httpRequest.getHttpMethod()) {
            case GET:
                httpRequestBase = new HttpGet();
                break;
            case PUT:
                httpRequestBase = new HttpPut();
                break;
            case HEAD:
                httpRequestBase = new HttpHead();
                break;
            case POST:
                httpRequestBase = new HttpPost();
                break;
            case DELETE:
                httpRequestBase = new HttpDelete();
                break;
            // DELETE_W_BODY is a DELETE that, unlike HttpDelete, encloses the payload.
            case DELETE_W_BODY:
                httpRequestBase = new HttpEntityEnclosingRequestBase() {
                    @Override
                    public String getMethod() {
                        return HttpDelete.METHOD_NAME;
                    }
                };
                break;
            default:
                throw new Exceptions.InvalidHttpMethodException(httpRequest.getHttpMethod() + " is not a valid HTTP method");
        }

        URI uri;
        try {
            // With no params the URL is used as given; otherwise the params are appended after any
            // query already in the URL, in the map's iteration order.
            if (httpRequest.getRequestParams().isEmpty()) {
                uri = new URIBuilder(httpRequest.getUrl())
                        .build();
            } else {
                List<NameValuePair> nameValuePairList = new ArrayList<>();
                httpRequest.getRequestParams().forEach((k, v) -> {
                    nameValuePairList.add(new BasicNameValuePair(k, v));
                });

                uri = new URIBuilder(httpRequest.getUrl())
                        .addParameters(nameValuePairList)
                        .build();

            }
        } catch (URISyntaxException e) {
            // Wrapped so that callers handle a malformed URL as an ordinary IOException.
            throw new IOException(e.getMessage(), e);
        }

        httpRequestBase.setURI(uri);

        // Only PUT, POST and DELETE_W_BODY enclose an entity, so for GET, HEAD and DELETE the
        // content type and data are never read.
        if(httpRequestBase instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity httpEntity = getHttpEntity(httpRequest.getContentType(), httpRequest.getData());
            // A null entity leaves the request with no body.
            if (httpEntity != null) {
                ((HttpEntityEnclosingRequestBase) httpRequestBase).setEntity(httpEntity);
            }
        }

        // Headers are set last; setHeader replaces any earlier header of the same name.
        httpRequest.getRequestHeaders().forEach(httpRequestBase::setHeader);
        return httpRequestBase;
    }

    /**
     * Builds the {@link HttpEntity} object from the request payload based on the mimetype specified.
     * @param contentType The content-type header value of the request.
     * @param data The payload to be sent with the request.
     * @return The HttpEntity instance based on the mimeType provided and data.
     */
    private HttpEntity getHttpEntity(ContentType contentType, Object data) throws IOException {

        // contentType must not be null. getMimeType excludes parameters, so "text/plain;
        // charset=UTF-8" still matches TEXT_PLAIN; matching is exact and case-sensitive.
        switch (contentType.getMimeType()) {
            case TEXT_PLAIN: {
                byte[] byteArray = ObjectSerializerUtil.serialize(data);
                // The caller's charset is dropped in favour of ContentType.TEXT_PLAIN's own.
                return new ByteArrayEntity(byteArray, ContentType.TEXT_PLAIN);
            }
            case APPLICATION_OCTET_STREAM: {
                // data must be a File; its whole content is loaded into memory.
                try (FileInputStream fileInputStream = new FileInputStream((File) data)){
                    return new ByteArrayEntity(IOUtils.toByteArray(fileInputStream), ContentType.APPLICATION_OCTET_STREAM);
                }
            }
            case MULTIPART_FORM_DATA: {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                if (data instanceof File) {
                    // Read the file fully, as the stream is closed before the entity is written
                    try (FileInputStream fileInputStream = new FileInputStream((File) data)){
                        multipartEntityBuilder.addBinaryBody("file", IOUtils.toByteArray(fileInputStream), ContentType.APPLICATION_OCTET_STREAM,((File) data).getName());
                    }
                } else if (data instanceof FileInputStream) {
                    // The stream is read only when the entity is written, so it must stay open
                    // until the request has executed; it is not closed here.
                    multipartEntityBuilder.addBinaryBody("stream", (FileInputStream) data);
                } else {
                    ((Map<String, Object>) data).forEach((k, v) -> {
                        if(v instanceof File)  {
                            multipartEntityBuilder.addBinaryBody(k, (File) v);
                        } else {
                            multipartEntityBuilder.addTextBody(k, (String) v);
                        }
                    });
                }

                return multipartEntityBuilder.build();
            }
            case APPLICATION_FORM_URLENCODED: {
                // data.toString() must be JSON object text whose values are all strings; {"a":1}
                // fails with ClassCastException at the cast below.
                JSONObject jsonObject = new JSONObject(data.toString());
                List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
                jsonObject.keys().forEachRemaining(key -> {
                    basicNameValuePairs.add(new BasicNameValuePair(key, (String) jsonObject.get(key)));
                });
                // Field order follows the JSONObject's key iteration, not necessarily the input
                // text.
                return new UrlEncodedFormEntity(basicNameValuePairs);
            }
            default: {
                // Any other type sends data.toString() as UTF-8 with the caller's full content
                // type, e.g. "application/json; charset=UTF-8".
                StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
                stringEntity.setContentType(contentType.toString());
                return stringEntity;
            }
        }
    }

}
