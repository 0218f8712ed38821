/*
 * Tests StratusUtil.getObject against a StandInServer whose store folder, named bucket-service,
 * holds one file per key. The bucket files are written once in @BeforeAll. Init re-runs before
 * each test because the last test points the SDK at a closed port.
 */
package com.zoho.zia.ziatalos.sdk.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil.ObjectType;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.stubs.StandInServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StratusUtilTest {

    private static StandInServer standIn;

    @TempDir
    static Path store;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandInServer(0, store, false);
        // The bucket "models" of the service "ZiaTalosService".
        Path bucket = Files.createDirectories(store.resolve("models-ziatalosservice"));
        // CRLF endings and a trailing newline check that StringObject joins lines with \n and
        // drops the final line break.
        Files.write(bucket.resolve("notes.txt"), "first\r\nsecond\n".getBytes(StandardCharsets.UTF_8));
        // The server keeps version v1 of notes.txt under the key with @v1 appended.
        Files.write(bucket.resolve("notes.txt@v1"), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(bucket.resolve("count"), ObjectSerializerUtil.serialize(7));
        // ArrayList is not a java.lang class, so reading it as DataObject is refused.
        Files.write(bucket.resolve("list"), ObjectSerializerUtil.serialize(new ArrayList<String>()));
        // The values 0, -1, 10 and 13 check that FileObject returns the bytes untouched, with no
        // charset or line handling.
        Files.write(bucket.resolve("model.bin"), new byte[]{0, -1, 10, 13, 127});
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @BeforeEach
    void init() {
        int port = standIn.getPort();
        ZiaTalosAPIService.init("http://crm.localzoho.test:" + port, "http://dataintel.localzoho.test:" + port);
    }

    @Test
    void objectsAreReadByType() throws Exception {
        assertEquals("first\nsecond", StratusUtil.getObject("models", "notes.txt", null, ObjectType.StringObject, true, ""));
        // A non-null version reads that version of the key.
        assertEquals("old", StratusUtil.getObject("models", "notes.txt", "v1", ObjectType.StringObject, true, ""));
        // The default 0 is an Integer, the type that the stored 7 is read back as.
        assertEquals(7, (int) StratusUtil.getObject("models", "count", null, ObjectType.DataObject, true, 0));
        assertArrayEquals(new byte[]{0, -1, 10, 13, 127}, StratusUtil.getObject("models", "model.bin", null, ObjectType.FileObject, true, new byte[0]));
    }

    @Test
    void unreadableObjectsGiveTheDefault() throws Exception {
        assertEquals("none", StratusUtil.getObject("models", "missing", null, ObjectType.StringObject, true, "none"));
        // A refused deserialization gives the default, not an exception.
        assertEquals(-1, (int) StratusUtil.getObject("models", "list", null, ObjectType.DataObject, true, -1));
    }

    @Test
    void rejectedTokenIsRefreshedOnlyWhenRetrying() throws Exception {
        // The server rejects this token. With retry false the default comes back; with retry true
        // a new token is fetched and the read succeeds.
        StratusUtil.setAccessToken("stale");
        assertEquals("none", StratusUtil.getObject("models", "notes.txt", null, ObjectType.StringObject, false, "none"));
        assertEquals("first\nsecond", StratusUtil.getObject("models", "notes.txt", null, ObjectType.StringObject, true, "none"));
    }

    @Test
    void argumentsAndInitializationAreCheckedFirst() throws Exception {
        assertThrows(Exceptions.InvalidArgumentException.class, () -> StratusUtil.getObject(null, "k", null, ObjectType.StringObject, true, ""));
        assertThrows(Exceptions.InvalidArgumentException.class, () -> StratusUtil.getObject("models", null, null, ObjectType.StringObject, true, ""));
        // A null default is refused, just like a null bucket or key.
        assertThrows(Exceptions.InvalidArgumentException.class, () -> StratusUtil.getObject("models", "k", null, ObjectType.StringObject, true, null));
        // A default whose class is outside java.lang is refused before any read.
        assertThrows(Exceptions.InvalidArgumentException.class,
                () -> StratusUtil.getObject("models", "list", null, ObjectType.DataObject, true, new ArrayList<String>()));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // With the token service unreachable, the call fails with InitializationException instead
        // of returning the default.
        ZiaTalosAPIService.init("http://localhost:" + closedPort, "http://localhost:" + closedPort);
        assertThrows(Exceptions.InitializationException.class, () -> StratusUtil.getObject("models", "notes.txt", null, ObjectType.StringObject, true, ""));
    }
}
