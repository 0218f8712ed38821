/*
 * Stand-in for SecurityUtil of the hosting platform's IAM library, which is not rebuilt here: a
 * plain replacement with the one member that the SDK calls.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.IAMProxy;

/**
 * Signs the SDK's calls between services.
 */
public class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * @return a signature string made from the service name and the current time
     */
    public static String sign() {

        return IAMProxy.getServiceName() + "-" + System.currentTimeMillis();
    }
}
