/*
 * Holds three timeouts in milliseconds, each starting at its APIConstants default, and turns them
 * into an Apache HttpClient RequestConfig. The setters store any value unchecked. In HttpClient, 0
 * means no timeout and a negative value means the system default.
 */
package com.zoho.zia.ziatalos.sdk.pojo;

import com.zoho.zia.ziatalos.sdk.constants.APIConstants;

import shaded.org.apache.http.client.config.RequestConfig;

/**
 * Timeouts, in milliseconds, for one call of ZiaTalosAPIService.execute
 */
public class RequestConfiguration {

    private int connectionTimeout = APIConstants.Http.CONNECTION_TIMEOUT;
    /**
     * Bounds the wait for data once connected; 300 ms makes a call fail against a server that
     * never answers.
     */
    private int socketTimeout = APIConstants.Http.CONNECTION_SOCKET_TIMEOUT;
    private int connectionRequestTimeout = APIConstants.Http.CONNECTION_REQUEST_TIMEOUT;

    public int getConnectionTimeout() {

        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {

        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {

        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {

        this.socketTimeout = socketTimeout;
    }

    public int getConnectionRequestTimeout() {

        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {

        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    /**
     * @return the {@link RequestConfig} with these timeouts
     */
    public RequestConfig build() {

        // Each call builds a new RequestConfig, so setters called afterwards don't change configs
        // already built.
        return RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .build();
    }
}
