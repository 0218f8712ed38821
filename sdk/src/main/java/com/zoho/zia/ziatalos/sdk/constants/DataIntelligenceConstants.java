/*
 * Derives the deployment environment from the configured data intelligence CPU domain. It also
 * lazily fetches the signing private key and its pass key from the CRM intelligence service and
 * caches both in static fields. init must follow APIConstants.ServiceDomain.setDomains.
 * setDataIntelCredentials must run before the key getters return anything but null.
 */
package com.zoho.zia.ziatalos.sdk.constants;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;
import shaded.org.json.JSONObject;

/**
 * Name Constants holds the name constants
 */
public class DataIntelligenceConstants {

    private DataIntelligenceConstants() {
    }

    public static final String SIGNATURE = "signature";
    public static final String DATAINTEL_ALGORITHM = "RSA";

    private static final Logger LOGGER = Logger.getLogger(DataIntelligenceConstants.class.getName());

    private static APIConstants.Environment env;
    /**
     * Both stay null until a successful fetch, and isPrivateKeySet treats them as a pair.
     */
    private static String passKey, privateKey;

    public static APIConstants.Environment getEnv() {

        return env;
    }

    public static void setEnv(APIConstants.Environment environment) {

        DataIntelligenceConstants.env = environment;
    }

    public static String getPassKey() {

        return passKey;
    }

    private static void setPassKey(String passKey) {

        DataIntelligenceConstants.passKey = passKey;
    }

    public static String getPrivateKey() {

        return privateKey;
    }

    private static void setPrivateKey(String privateKey) {

        DataIntelligenceConstants.privateKey = privateKey;
    }

    public static void init() {

        // The "localzoho" test must come first, because any domain containing "localzoho" also
        // contains "zoho" and would otherwise be classed as IDC. A domain with neither substring
        // is DEV.
        if (APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_CPU.contains("localzoho")) {

            setEnv(APIConstants.Environment.LOCAL);

        } else if (APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_CPU.contains("zoho")) {

            setEnv(APIConstants.Environment.IDC);

        } else {

            setEnv(APIConstants.Environment.DEV);
        }
    }

    public static void setDataIntelCredentials() throws Exceptions.DataIntelSignatureKeysException {

        // Keys are fetched only while unset and never in DEV, so in DEV the key getters keep
        // returning null.
        if (!isPrivateKeySet() && getEnv() != APIConstants.Environment.DEV) {

            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

                // The request is authenticated by passing the output of SecurityUtil.sign() as the
                // iscsignature query parameter.
                URI uri = new URIBuilder(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + APIConstants.URL.ZIATALOSDK_ACTION_URL)
                        .addParameter("iscsignature", SecurityUtil.sign())
                        .build();

                HttpGet httpget = new HttpGet(uri);
                LOGGER.log(Level.INFO, "Making HTTP GET call to {0}", httpget.getURI().getRawPath());

                CloseableHttpResponse httpResponse = httpclient.execute(httpget);

                LOGGER.log(Level.INFO, "HTTP response status is {0}", httpResponse.getStatusLine().getStatusCode());

                // A non-200 status or an absent entity leaves the keys unset without throwing, so
                // the next call tries the fetch again.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {

                    HttpEntity entity = httpResponse.getEntity();

                    if (entity != null) {

                        String response = EntityUtils.toString(entity);
                        JSONObject entityDetails = new JSONObject(response);

                        // getString throws if a field is missing. If only "passkey" is absent,
                        // privateKey is already stored, but isPrivateKeySet still reports false.
                        setPrivateKey(entityDetails.getString("privatekey"));
                        setPassKey(entityDetails.getString("passkey"));
                    }
                }

            } catch (Exception e) {

                throw new Exceptions.DataIntelSignatureKeysException(e.getMessage(), e);
            }
        }
    }

    public static boolean isPrivateKeySet() {

        return privateKey != null && passKey != null;
    }
}
