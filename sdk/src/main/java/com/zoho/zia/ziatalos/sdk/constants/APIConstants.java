/*
 * Holds shared constant names and the mutable service domains. setDomains, called from
 * ZiaTalosAPIService.init, fills the static domain fields that DataIntelligenceConstants later
 * reads.
 */
package com.zoho.zia.ziatalos.sdk.constants;

/**
 * APIConstants Class is responsible for static values used in Service
 */
public class APIConstants {

    private APIConstants() {
    }

    /**
     * Service Enum
     */
    public enum Service {
        CRM_INTELLIGENCE, DATA_INTELLIGENCE
    }

    /**
     * Environment Enum
     */
    public enum Environment {
        DEV, LOCAL, IDC
    }

    public static final class Http {

        /**
         * All three timeouts are 30 * 1000 = 30000, and the total, pool and per-route connection
         * limits are all 25.
         */
        public static final int MAX_CONNECTIONS = 25, CONNECTION_POOL_SIZE = 25, CONNECTION_PER_ROUTE = 25,
                CONNECTION_TIMEOUT = 30 * 1000, CONNECTION_SOCKET_TIMEOUT = 30 * 1000, CONNECTION_REQUEST_TIMEOUT = 30 * 1000;

        private Http() {
        }
    }

    public static final class Auth {

        public static final String CLIENT_ID = "client_id";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String REFRESH_TOKEN = "refresh_token";

        private Auth() {
        }
    }

    /**
     * URL Paths
     */
    public static final class URL {

        /**
         * Appended to domain_CRM_INTELLIGENCE when fetching the data intelligence signing keys.
         */
        public static final String ZIATALOSDK_ACTION_URL = "/crm/zia/ziaTalosSDKAction";

        public static final String ZIATALOS_STRATUS_URL = "/crm/zia/ziaTalosStratusAction";

        private URL() {
        }
    }

    /**
     * Service Domain Details
     */
    public static final class ServiceDomain {

        /**
         * These fields stay null until setDomains runs, and DataIntelligenceConstants.init
         * dereferences the CPU domain without a null check.
         */
        public static String domain_CRM_INTELLIGENCE;
        public static String domain_DATA_INTELLIGENCE_CPU;
        public static String domain_DATA_INTELLIGENCE_GPU;
        public static String remote_service_name;

        private ServiceDomain() {
        }

        /**
         * Each call overwrites all four fields, and the two-argument init passes null for the GPU
         * domain.
         */
        public static void setDomains(String domain_CI, String domain_DI_CPU, String domain_DI_GPU, String remoteServiceName) {

            domain_CRM_INTELLIGENCE = domain_CI;
            domain_DATA_INTELLIGENCE_CPU = domain_DI_CPU;
            domain_DATA_INTELLIGENCE_GPU = domain_DI_GPU;
            remote_service_name = remoteServiceName;
        }
    }
}
