package com.zoho.zia.ziatalos.sdk;

import com.adventnet.iam.IAMProxy;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosAPIServiceUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpClient;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.io.IOException;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.client.HttpClient;

/**
 * Responsible for receiving requests and forwarding it to {@link ZiaTalosAPIServiceUtil} to process
 */
public class ZiaTalosAPIService {

    /**
     * Shared client, built by init; execute without a configuration passes this field as is, so
     * init must run first or the call gets null.
     */
    private static HttpClient httpClient;

    private ZiaTalosAPIService() {
    }

    /**
     * Method is responsible for setting the CRM Intelligence and Data Intelligence
     *
     * @param crmDomain CRMIntelligence domain
     * @param domain    DataIntelligence Common domain
     */
    public static void init(String crmDomain, String domain) {
        // Only one Data Intelligence domain is given, so the GPU domain is stored as null.
        init(crmDomain, domain, null);
    }

    /**
     * Method is responsible for setting the CRM Intelligence and Data Intelligence
     *
     * @param crmDomain   CRMIntelligence domain
     * @param domainDICPU DataIntelligence CPU domain
     * @param domainDIGPU DataIntelligence GPU domain
     */
    public static void init(String crmDomain, String domainDICPU, String domainDIGPU) {

        // Domains must be stored before DataIntelligenceConstants.init, which reads the CPU domain
        // to pick the environment; a null CPU domain makes that call throw NullPointerException.
        APIConstants.ServiceDomain.setDomains(crmDomain, domainDICPU, domainDIGPU, IAMProxy.getServiceName());

        DataIntelligenceConstants.init();

        StratusUtil.init();

        httpClient = ZiaTalosHttpClient.getHttpClient();
    }

    /**
     * Method used to execute requests forwarded by the service
     *
     * @param request HttpRequest object to be executed
     */
    public static HttpResponse execute(ZiaTalosHttpRequest request) throws IOException, Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {

        return ZiaTalosAPIServiceUtil.processRequest(request, httpClient);
    }

    /**
     * Method used to execute requests forwarded by the service
     *
     * @param request HttpRequest object to be executed
     * @param configuration Defining time out values
     */
    public static HttpResponse execute(ZiaTalosHttpRequest request, RequestConfiguration configuration) throws Exceptions.InvalidUrlException, IOException, Exceptions.InvalidHttpMethodException, Exceptions.DataIntelSignatureException {

        // Builds a new client from the configuration on every call instead of reusing the shared
        // one.
        return ZiaTalosAPIServiceUtil.processRequest(request, ZiaTalosHttpClient.getHttpClient(configuration));
    }
}
