/*
 * Sends ZiaTalos HTTP requests on a caller-supplied HttpClient. Each request's relative path
 * selects a target: CRM intelligence paths go to the CRM domain, and data-intelligence and /gpu
 * paths go to the GPU or CPU data-intelligence domain. A remote_service_name header is added, plus
 * a signature header outside DEV. The request then runs through a ZiaTalosConnectionManager.
 * processRequest adds one fallback: a /gpu request answered with 502 or 503 is resent with the
 * first "/gpu" removed.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.auth.DataIntelAuthProvider;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.util.EntityUtils;

public class ZiaTalosAPIServiceUtil {

    private static final Logger LOGGER = Logger.getLogger(ZiaTalosAPIServiceUtil.class.getName());

    private ZiaTalosAPIServiceUtil() {
        // Utility class, not meant to be instantiated
    }

    public static HttpResponse processRequest(ZiaTalosHttpRequest httpRequest, HttpClient httpClient) throws IOException,
            Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {
        HttpResponse response = executeRequest(httpRequest, httpClient);
        // The fallback applies only when a GPU domain is configured and the caller's path starts
        // with "/gpu". Without a GPU domain, such paths already went to the CPU domain and are not
        // retried.
        if (APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU != null && httpRequest.getUrl().startsWith("/gpu")) {
            if (response.getStatusLine().getStatusCode() == 503 || response.getStatusLine().getStatusCode() == 502) {
                // Consuming the busy answer returns its connection to the pool.
                EntityUtils.consume(response.getEntity());
                // Example: "/gpu/numeric/api/x" becomes "/numeric/api/x", which routes to the CPU
                // domain. A path such as "/gpu/other" becomes "/other" and fails with
                // InvalidUrlException.
                ZiaTalosHttpRequest internalRequest = new ZiaTalosHttpRequest.Builder(httpRequest).url(httpRequest.getUrl().replaceFirst("/gpu", "")).build();
                response = executeRequest(internalRequest, httpClient);
            }
        }
        return response;
    }

    private static HttpResponse executeRequest(ZiaTalosHttpRequest httpRequest, HttpClient httpClient) throws IOException,
            Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {
        HttpResponse response;

        // A new manager wraps the caller's client on every call, so no manager state carries over
        // between requests.
        ZiaTalosConnectionManager ziaTalosConnectionManager = getConnectionManager(httpClient);

        // Routing uses the relative path, so this must run before the domain is prefixed.
        ZiaTalosHttpRequest request = setServiceProperties(httpRequest);

        LOGGER.log(Level.INFO, "Making HTTP {0} call to {1}", new Object[]{request.getHttpMethod(), request.getUrl()});

        response = ziaTalosConnectionManager.executeRequest(request);

        LOGGER.log(Level.INFO, "HTTP response status is {0}", new Object[]{response.getStatusLine().getStatusCode()});

        return response;
    }

    private static ZiaTalosConnectionManager getConnectionManager(HttpClient httpClient) {
        return new ZiaTalosConnectionManager(httpClient);
    }

    private static APIConstants.Service getServiceType(String url) throws Exceptions.InvalidUrlException {
        // Matching is by prefix only. A path matching neither group is rejected before any header
        // is set or request is sent.
        if (url.startsWith("/numeric/api") || url.startsWith("/text/api") || url.startsWith("/image/api") || url.startsWith("/gpu")) {
            return APIConstants.Service.DATA_INTELLIGENCE;
        } else if (url.startsWith("/crm/intelligence") || url.startsWith("/crm/zia")) {
            return APIConstants.Service.CRM_INTELLIGENCE;
        } else {
            throw new Exceptions.InvalidUrlException("Invalid URI path. Path not part of ZiaTalos service.");
        }
    }

    private static ZiaTalosHttpRequest setServiceProperties(ZiaTalosHttpRequest httpRequest) throws Exceptions.InvalidUrlException,
            Exceptions.InvalidHttpMethodException, Exceptions.DataIntelSignatureException {
        APIConstants.Service serviceType = getServiceType(httpRequest.getUrl());

        // The header is put into the map returned by getRequestHeaders() before the builder copies
        // the request.
        httpRequest.getRequestHeaders().put("remote_service_name", APIConstants.ServiceDomain.remote_service_name);

        ZiaTalosHttpRequest.Builder builder = new ZiaTalosHttpRequest.Builder(httpRequest);
        if (serviceType == APIConstants.Service.CRM_INTELLIGENCE) {
            // CRM requests get the domain prefix but no signature header.
            builder.url(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + httpRequest.getUrl());
            return builder.build();
        } else {
            String domain = APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_CPU;
            // A "/gpu" path keeps its prefix in the final URL, and it falls back to the CPU domain
            // when no GPU domain is configured.
            if (httpRequest.getUrl().startsWith("/gpu") && APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU != null) {
                domain = APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU;
            }
            builder.url(domain + httpRequest.getUrl());
            // The signature header is added in every environment except DEV.
            if (DataIntelligenceConstants.getEnv() != APIConstants.Environment.DEV) {
                builder.addHeader(DataIntelligenceConstants.SIGNATURE, DataIntelAuthProvider.getSignature());
            }
            return builder.build();
        }
    }
}
