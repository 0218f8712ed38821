/*
 * Fetches objects from the Stratus storage service over HTTP. init must run first: it asks the CRM
 * intelligence service for the Stratus resource domain and then obtains an access token, and only
 * if both succeed does getObject stop throwing InitializationException. getObject fills the bucket
 * and key into the stored domain template and sends a GET with the OAuth token. On a 401 it
 * refreshes the token and retries once. It converts a 200 body to a String, a deserialized object
 * or a byte array according to ObjectType, and otherwise returns the caller's default value. The
 * three static fields are shared by every caller in the JVM.
 */
package com.zoho.zia.ziatalos.sdk.storage;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.auth.OAuthGenerator;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

import shaded.com.google.common.io.ByteStreams;
import shaded.org.apache.commons.io.IOUtils;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.json.JSONObject;

public class StratusUtil {

    public enum ObjectType {
        StringObject,
        DataObject,
        FileObject
    }

    private static final Logger LOGGER = Logger.getLogger(ObjectSerializerUtil.class.getName());

    /**
     * Token value sent in the Authorization header; it is read each time a request is built, so
     * whatever was last set is what gets sent.
     */
    private static String accessToken = "";

    /**
     * URL template holding the placeholders that getObject replaces: "bucket_name" has to come
     * from the domain returned by the service, while "/key_name" is appended in setStratusDomains.
     */
    private static String stratusResourceDomain = "";

    /**
     * Stays false until init succeeds, and getObject refuses to run while it is false.
     */
    private static Boolean isStratusEnabled = false;

    public static void init() {
        // The && short-circuits, so no token is requested when the domain lookup fails.
        isStratusEnabled = setStratusDomains() && OAuthGenerator.setStratusAccessToken();
        LOGGER.info(String.format("Stratus Initialization status :: %b.", isStratusEnabled));
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    private static Boolean setStratusDomains() {
        try {
            // Builds the request signed with SecurityUtil.sign() as the iscsignature parameter,
            // sent to the CRM intelligence domain with action stratus_domains.
            URI uri = new URIBuilder(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + APIConstants.URL.ZIATALOS_STRATUS_URL)
                    .setParameter("iscsignature", SecurityUtil.sign())
                    .setParameter("action", "stratus_domains")
                    .build();

            Optional<String> response = ZiaTalosUtils.HttpGet(uri, null);

            if (response.isPresent()) {
                JSONObject jsonObject = new JSONObject(response.get());
                // If the returned stratus_resource_domain is D, the template becomes "D/key_name".
                // A missing key makes getString throw, which the catch below turns into false.
                stratusResourceDomain = String.format("%s/key_name", jsonObject.getString("stratus_resource_domain"));
            } else {
                LOGGER.info("Unable to get stratus domain details from crmintelligence service, stratus will not be initialized");
                return false;
            }
        } catch (Throwable th) {
            LOGGER.severe(String.format("Exception while initializing stratus domain. Error :: %s :: %s.", th.getMessage(), Arrays.toString(th.getStackTrace())));
            return false;
        }

        return true;
    }

    public static <T> T getObject(String bucketName, String keyName, String versionId, ObjectType objectType, Boolean retry, T defaultValue)
            throws Exceptions.InvalidArgumentException, Exceptions.InitializationException {

        if(!isStratusEnabled)
            throw new Exceptions.InitializationException("Stratus not enabled during ziatalos initialization");

        // versionId may be null, but the bucket, the key and the default value must not be. A null
        // objectType passes these checks, then fails in the switch below and yields defaultValue.
        if(bucketName == null || keyName == null || defaultValue == null) {
            Exceptions.InvalidArgumentException invalidArgumentException = new Exceptions.InvalidArgumentException(String.format("Provide valid input arguments, " +
                    "bucketName :: %s, keyName :: %s, defaultValue :: %s", bucketName, keyName, defaultValue));
            LOGGER.severe(invalidArgumentException.getMessage());
            throw invalidArgumentException;
        }

        // The check is by class name: an Integer default ("java.lang.Integer") passes, while a
        // HashMap ("java.util.HashMap") is rejected.
        if(objectType == ObjectType.DataObject && !defaultValue.getClass().getName().contains("java.lang."))  {
            Exceptions.InvalidArgumentException invalidArgumentException =
                    new Exceptions.InvalidArgumentException(String.format("Only java.lang.* packages are supported under DataObject, %s is not supported.", defaultValue.getClass().getName()));
            LOGGER.severe(invalidArgumentException.getMessage());
            throw invalidArgumentException;
        }

        try {
            // Refreshes the token before the call when it is reported invalid. The refresh result
            // is ignored, so a failed refresh surfaces later as a 401.
            if (!OAuthGenerator.isValidToken()) {
                OAuthGenerator.setStratusAccessToken();
            }

            // Example: bucket "models" with remote_service_name "ABC" replaces "bucket_name" with
            // "models-abc". The key then replaces "key_name" only within the path component.
            try (final CloseableHttpClient httpClient = HttpClients.createDefault()) {
                // Create an http get request
                URIBuilder uriBuilder = new URIBuilder(stratusResourceDomain.replace("bucket_name", String.format("%s-%s", bucketName, APIConstants.ServiceDomain.remote_service_name.toLowerCase())));
                // The key goes into the path through setPath, which escapes spaces and reserved characters.
                uriBuilder.setPath(uriBuilder.getPath().replace("key_name", keyName));

                // The versionId query parameter is added only when a version is given.
                if (versionId != null) {
                    uriBuilder.setParameter("versionId", versionId);
                }

                final HttpGet httpGet = new HttpGet(uriBuilder.build());
                httpGet.setHeader("Authorization", "Zoho-oauthtoken ".concat(accessToken)); // Header for service specific authorization

                LOGGER.info(String.format("Making Stratus HttpGet call for %s", httpGet.getURI()));
                CloseableHttpResponse response = httpClient.execute(httpGet);
                LOGGER.info(String.format("Stratus HttpGet call returned %s response with status code %d", response.getStatusLine(), response.getStatusLine().getStatusCode()));

                // The recursive call passes retry=false, so a second 401 is not retried and falls
                // through to defaultValue.
                if (response.getStatusLine().getStatusCode() == 401 && retry) {
                    LOGGER.info("AccessToken expired, getting new token and retrying same api");
                    OAuthGenerator.setStratusAccessToken();
                    return getObject(bucketName, keyName, versionId, objectType, false, defaultValue);
                }
                // Any other status, or a 401 that was not retried, skips conversion and ends at
                // the final return.
                if (response.getStatusLine().getStatusCode() == 200) {
                    try {
                        switch (objectType) {
                            case StringObject:
                                // The casts to T are unchecked under erasure, so a default value
                                // whose type does not match the ObjectType fails with
                                // ClassCastException at the caller's assignment, not here.
                                return (T) ObjectSerializerUtil.convertStreamToString(response.getEntity().getContent());
                            case DataObject:
                                return (T) ObjectSerializerUtil.deserialize(IOUtils.toByteArray(response.getEntity().getContent()));
                            case FileObject:
                                return (T) ByteStreams.toByteArray(response.getEntity().getContent());
                            default:
                                throw new Exceptions.DataDeserializationException(String.format("ObjectType :: %s not supported", objectType));
                        }
                    } catch (Throwable th) {
                        LOGGER.severe(String.format("Exception during Object deserialization for bucket :: %s, key :: %s. Error :: %s :: %s", bucketName, keyName, th.getMessage(), Arrays.toString(th.getStackTrace())));
                    }
                }
            }
        } catch (Throwable th) {
            LOGGER.severe(String.format("Exception during stratus get call for bucket :: %s, key :: %s. Error :: %s :: %s", bucketName, keyName, th.getMessage(), Arrays.toString(th.getStackTrace())));
        }

        // Reached on non-200 statuses, on conversion failures and on any exception after the
        // argument checks.
        return defaultValue;
    }
}
