/*
 * Makes the SDK's own GET calls, such as the token fetch, and returns the body only on a 200
 * answer. Each call opens and closes its own default client, so nothing is pooled or kept between
 * calls.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

/**
 * HTTP helpers for the SDK's own calls to its services
 */
public class ZiaTalosUtils {

    private static final Logger LOGGER = Logger.getLogger(ZiaTalosUtils.class.getName());

    private ZiaTalosUtils() {
    }

    /**
     * Makes a GET call with a default client.
     *
     * @param uri     the address, with its query
     * @param headers headers to set, or null
     * @return the body when the status is 200, else empty
     */
    public static Optional<String> HttpGet(URI uri, Map<String, String> headers) throws IOException {

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

            HttpGet httpget = new HttpGet(uri);
            if (headers != null) {
                // setHeader replaces any header of the same name that is already set.
                headers.forEach(httpget::setHeader);
            }
            // Logs the raw path only, so query parameters such as signatures stay out of the log.
            LOGGER.log(Level.INFO, "Making HTTP GET call to {0}", uri.getRawPath());

            try (CloseableHttpResponse httpResponse = httpclient.execute(httpget)) {

                int status = httpResponse.getStatusLine().getStatusCode();
                LOGGER.log(Level.INFO, "HTTP response status is {0}", status);
                // Any other status gives empty, 201 and 204 included, and that response's body is
                // never read.
                if (status == 200 && httpResponse.getEntity() != null) {
                    // When the response's content type names no charset, EntityUtils decodes the
                    // body as ISO-8859-1.
                    return Optional.of(EntityUtils.toString(httpResponse.getEntity()));
                }
                return Optional.empty();
            }
        }
    }
}
