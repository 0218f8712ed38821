/*
 * Checks that a failed signing-key fetch reaches callers of DataIntelAuthProvider.getSignature as
 * DataIntelSignatureException.
 */
package com.zoho.zia.ziatalos.sdk.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own (see the Surefire settings), so that no signing keys are held yet.
 */
class DataIntelAuthProviderTest {

    @Test
    void failedKeyFetchReachesTheCallerAsSignatureException() throws Exception {
        int closedPort;
        // The port is freed before use, so nothing listens there and the key fetch fails. The
        // non-localhost domain makes a signature necessary.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ZiaTalosAPIService.init("http://localhost:" + closedPort, "http://dataintel.localzoho.test:" + closedPort);
        assertThrows(Exceptions.DataIntelSignatureException.class, DataIntelAuthProvider::getSignature);
    }
}
