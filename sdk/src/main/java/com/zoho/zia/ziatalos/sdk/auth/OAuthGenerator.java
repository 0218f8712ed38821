/*
 * Gets a Stratus access token through a signed GET to the CRM Intelligence service, passes it to
 * StratusUtil and records when it expires. setStratusAccessToken writes both the token and the
 * expiry time. isValidToken reads only that time, so a token counts as valid until its lifetime
 * has passed, whatever else happens to it.
 */
package com.zoho.zia.ziatalos.sdk.auth;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosUtils;

import java.net.URI;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.json.JSONObject;

/**
 * Fetches the Stratus access token from the CRM Intelligence service
 */
public class OAuthGenerator {

    private static final Logger LOGGER = Logger.getLogger(OAuthGenerator.class.getName());

    /**
     * Time in milliseconds after which the last fetched token has expired; 0 until a fetch
     * succeeds.
     */
    private static long expiryTime;

    private OAuthGenerator() {
    }

    /**
     * Fetches a new access token and hands it to {@link StratusUtil}. Never throws.
     *
     * @return true when a token was fetched
     */
    public static boolean setStratusAccessToken() {

        try {
            // The call is signed with SecurityUtil.sign() as the iscsignature parameter and asks
            // for action=access_token.
            URI uri = new URIBuilder(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + APIConstants.URL.ZIATALOS_STRATUS_URL)
                    .setParameter("iscsignature", SecurityUtil.sign())
                    .setParameter("action", "access_token")
                    .build();

            // Empty unless the service answered 200 with a body; a network failure throws instead
            // and is caught below.
            Optional<String> response = ZiaTalosUtils.HttpGet(uri, null);

            if (response.isPresent()) {
                JSONObject jsonObject = new JSONObject(response.get());
                StratusUtil.setAccessToken(jsonObject.getString(APIConstants.Auth.ACCESS_TOKEN));
                // expires_in is read as seconds: 3600 puts the expiry 3,600,000 ms after now.
                expiryTime = System.currentTimeMillis() + jsonObject.getLong("expires_in") * 1000;
                return true;
            }
            LOGGER.info("Unable to get stratus access token from crmintelligence service");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching stratus access token :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * @return true when a token was fetched and has not expired
     */
    public static boolean isValidToken() {

        // A strict comparison, so while expiryTime is still 0 this returns false.
        return System.currentTimeMillis() < expiryTime;
    }
}
