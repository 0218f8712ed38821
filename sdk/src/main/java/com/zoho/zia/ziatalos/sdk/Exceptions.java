/*
 * Groups the SDK's checked exceptions as nested classes, so callers must catch or declare each
 * failure by its kind. Each carries only a message, except the two signature exceptions, which
 * also keep the underlying cause.
 */
package com.zoho.zia.ziatalos.sdk;

/**
 * Holds the checked exceptions thrown by the SDK
 */
public class Exceptions {

    /**
     * Never instantiated; only the nested classes are used.
     */
    private Exceptions() {
    }

    /**
     * Thrown when a request has no valid HTTP method
     */
    public static class InvalidHttpMethodException extends Exception {

        public InvalidHttpMethodException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a path is not part of the ZiaTalos service
     */
    public static class InvalidUrlException extends Exception {

        public InvalidUrlException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a caller passes an argument that can't be used
     */
    public static class InvalidArgumentException extends Exception {

        public InvalidArgumentException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a part of the SDK is used before it was initialized
     */
    public static class InitializationException extends Exception {

        public InitializationException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when data can't be read back
     */
    public static class DataDeserializationException extends Exception {

        public DataDeserializationException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the Data Intelligence signature can't be made
     */
    public static class DataIntelSignatureException extends Exception {

        /**
         * The cause keeps the original failure in the stack trace, for example a failed
         * signing-key fetch.
         */
        public DataIntelSignatureException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when the Data Intelligence signing keys can't be fetched
     */
    public static class DataIntelSignatureKeysException extends Exception {

        /**
         * Wraps the failure of the key fetch as its cause.
         */
        public DataIntelSignatureKeysException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
