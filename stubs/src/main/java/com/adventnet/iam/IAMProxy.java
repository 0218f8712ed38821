/*
 * Stand-in for IAMProxy of the hosting platform's IAM library, which is not rebuilt here: a plain
 * replacement with the one member that the SDK calls.
 */
package com.adventnet.iam;

/**
 * Tells the SDK which service it runs in.
 */
public class IAMProxy {

    private IAMProxy() {
    }

    /**
     * @return the service name set by the system property {@code iam.service.name}, or
     * "ZiaTalosService" when it is unset
     */
    public static String getServiceName() {

        return System.getProperty("iam.service.name", "ZiaTalosService");
    }
}
