package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;

import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.client.config.RequestConfig;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Utility class to form {@link HttpClient} object based on the {@link RequestConfiguration} specified.
 */
public class ZiaTalosHttpClient {

    private ZiaTalosHttpClient(){}

    /**
     * Returns the {@link RequestConfig} object.
     * @return Object of {@link RequestConfig} with the default timeouts set.
     */
    private static RequestConfig getRequestConfiguration() {
        // 30000 ms = 30 s each for connecting, for waiting on a pooled connection and for socket
        // inactivity.
        return RequestConfig.custom()
                .setConnectTimeout(APIConstants.Http.CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(APIConstants.Http.CONNECTION_REQUEST_TIMEOUT)
                .setSocketTimeout(APIConstants.Http.CONNECTION_SOCKET_TIMEOUT)
                .build();
    }

    /**
     * Creates a connection manager to manage connections maintained by the {@link HttpClient} instance.
     * @return The connection manager instance.
     */
    private static PoolingHttpClientConnectionManager getConnectionManager() {
        // Each call builds a new pool, so every HttpClient gets its own 25 connections.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(APIConstants.Http.MAX_CONNECTIONS);
        // The per-route limit equals the total, so requests to a single host can use all 25
        // connections.
        connectionManager.setDefaultMaxPerRoute(APIConstants.Http.CONNECTION_PER_ROUTE);

        return connectionManager;
    }

    /**
     * Returns the HttpClient object with the default configurations being set.
     * @return Instance of {@link HttpClient} with the default request configuration.
     */
    public static HttpClient getHttpClient() {
        return HttpClients.custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(getRequestConfiguration())
                .build();
    }

    /**
     * Returns the HttpClient object for the specified {@link RequestConfiguration}.
     * @param requestConfiguration The request configuration to apply.
     * @return Instance of {@link HttpClient} for the specified {@link RequestConfiguration}.
     */
    public static HttpClient getHttpClient(RequestConfiguration requestConfiguration) {
        // Same pool as the default client, but the default 30 s timeouts are replaced by the
        // RequestConfig from requestConfiguration, which must not be null.
        return HttpClients.custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(requestConfiguration.build())
                .build();
    }
}
