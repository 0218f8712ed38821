/*
 * Tests ZiaTalosAPIService.execute end to end against StandInServer instances that echo each
 * request as JSON: path, query, method, body, content type, the service-name header and whether a
 * signature was verified. Every test re-runs init, so a test that points the SDK at other domains
 * doesn't affect the next one. One TempDir is shared by both servers and the test files.
 */
package com.zoho.zia.ziatalos.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;
import com.zoho.zia.ziatalos.stubs.StandInServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.util.EntityUtils;
import shaded.org.json.JSONObject;

class ZiaTalosAPIServiceTest {

    private static StandInServer standIn;
    private static StandInServer busyGpu;
    private static String crm;
    private static String dataIntel;

    @TempDir
    static Path store;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandInServer(0, store, false);
        // The third argument true makes this the server that the GPU fallback test treats as busy.
        busyGpu = new StandInServer(0, store, true);
        // Both domains reach the same server, and these hostnames keep the environment outside
        // DEV, so Data Intelligence calls are signed.
        crm = "http://crm.localzoho.test:" + standIn.getPort();
        dataIntel = "http://dataintel.localzoho.test:" + standIn.getPort();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        busyGpu.stop();
    }

    @BeforeEach
    void init() {
        ZiaTalosAPIService.init(crm, dataIntel);
    }

    /**
     * Fails the test unless the status is 200, then parses the echoed request.
     */
    private static JSONObject echo(HttpResponse response) throws Exception {
        assertEquals(200, response.getStatusLine().getStatusCode());
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }

    private static JSONObject post(String path, ContentType contentType, Object data) throws Exception {
        return echo(ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url(path)
                .httpMethod(ZiaTalosHttpRequest.HttpMethod.POST).contentType(contentType).data(data).build()));
    }

    @Test
    void crmPathGoesToTheCrmDomainWithServiceHeaderAndParameters() throws Exception {
        JSONObject echo = echo(ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/crm/intelligence/v1/predict")
                .httpMethod(ZiaTalosHttpRequest.HttpMethod.GET).addParam("module", "Leads").build()));
        assertEquals("/crm/intelligence/v1/predict", echo.getString("path"));
        assertEquals("module=Leads", echo.getString("query"));
        // The name comes from IAMProxy, which gives ZiaTalosService when iam.service.name is
        // unset; CRM Intelligence calls carry no Data Intelligence signature.
        assertEquals("ZiaTalosService", echo.getString("remote_service_name"));
        assertEquals("absent", echo.getString("signature"));
    }

    @Test
    void dataIntelligenceRequestsAreSignedOutsideDev() throws Exception {
        assertEquals("verified", post("/text/api/sentiment", ContentType.APPLICATION_JSON, "{}").getString("signature"));

        // A localhost domain sets the environment to DEV, where no signature is sent.
        ZiaTalosAPIService.init(crm, "http://localhost:" + standIn.getPort());
        assertEquals(APIConstants.Environment.DEV, DataIntelligenceConstants.getEnv());
        assertEquals("absent", post("/text/api/sentiment", ContentType.APPLICATION_JSON, "{}").getString("signature"));

        // Only the environment is checked here: a zoho.test domain gives IDC.
        ZiaTalosAPIService.init(crm, "http://dataintel.zoho.test");
        assertEquals(APIConstants.Environment.IDC, DataIntelligenceConstants.getEnv());
    }

    @Test
    void gpuPathsFallBackToTheCpuDomainWhenTheGpuIsBusy() throws Exception {
        // With no GPU domain set, a /gpu path goes to the CPU domain unchanged.
        JSONObject noGpu = post("/gpu/image/api/detect", ContentType.APPLICATION_JSON, "{}");
        assertEquals("/gpu/image/api/detect", noGpu.getString("path"));

        ZiaTalosAPIService.init(crm, dataIntel, "http://gpu.localzoho.test:" + standIn.getPort());
        assertEquals("/gpu/image/api/detect", post("/gpu/image/api/detect", ContentType.APPLICATION_JSON, "{}").getString("path"));

        // When the GPU server answers busy, the request is sent again to the CPU domain with /gpu
        // removed from its path. It is signed like any other Data Intelligence call.
        ZiaTalosAPIService.init(crm, dataIntel, "http://gpu.localzoho.test:" + busyGpu.getPort());
        JSONObject fallback = post("/gpu/image/api/detect", ContentType.APPLICATION_JSON, "{}");
        assertEquals("/image/api/detect", fallback.getString("path"));
        assertEquals("verified", fallback.getString("signature"));
        // More fallbacks than the shared client's 25 pooled connections: each busy answer must be released.
        for (int i = 0; i < 25; i++) {
            post("/gpu/image/api/detect", ContentType.APPLICATION_JSON, "{}");
        }
    }

    @Test
    void bodiesAreSentByContentType() throws Exception {
        // A text/plain body is sent in Java serialized form. Reading the echoed body as ISO-8859-1
        // gives back one byte per character for deserialize.
        JSONObject text = post("/numeric/api/forecast", ContentType.TEXT_PLAIN, "serialized");
        assertEquals("serialized", ObjectSerializerUtil.deserialize(text.getString("body").getBytes(StandardCharsets.ISO_8859_1)));

        File file = store.resolve("upload.bin").toFile();
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // An octet-stream File is sent as its raw bytes.
        assertEquals("file content", post("/image/api/ocr", ContentType.APPLICATION_OCTET_STREAM, file).getString("body"));

        // A multipart File becomes one part carrying the file's name.
        String multipartFile = post("/image/api/ocr", ContentType.MULTIPART_FORM_DATA, file).getString("body");
        assertTrue(multipartFile.contains("filename=\"upload.bin\"") && multipartFile.contains("file content"), multipartFile);

        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("image", file);
        parts.put("lang", "en");
        // A multipart Map becomes one part per entry: a File as file content, a String as a text
        // field.
        String multipartMap = post("/image/api/ocr", ContentType.MULTIPART_FORM_DATA, parts).getString("body");
        assertTrue(multipartMap.contains("name=\"image\"") && multipartMap.contains("file content")
                && multipartMap.contains("name=\"lang\"") && multipartMap.contains("en"), multipartMap);

        // A form-encoded body is given as JSON and sent as key=value pairs, with the space encoded
        // as +.
        JSONObject form = post("/text/api/keywords", ContentType.APPLICATION_FORM_URLENCODED, "{\"q\":\"a b\"}");
        assertEquals("q=a+b", form.getString("body"));
        assertEquals("application/x-www-form-urlencoded", form.getString("content_type"));

        // JSON is sent as UTF-8 and its content type names that charset. The é comes back as two
        // ISO-8859-1 characters, which are decoded again as UTF-8 here.
        JSONObject other = post("/text/api/keywords", ContentType.APPLICATION_JSON, "{\"q\":\"\u00e9\"}");
        assertEquals("{\"q\":\"\u00e9\"}", new String(other.getString("body").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        assertEquals("application/json; charset=UTF-8", other.getString("content_type"));

        JSONObject delete = echo(ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/text/api/keywords")
                .httpMethod(ZiaTalosHttpRequest.HttpMethod.DELETE_W_BODY).contentType(ContentType.APPLICATION_JSON).data("{\"id\":\"1\"}").build()));
        assertEquals("DELETE", delete.getString("method"));
        assertEquals("{\"id\":\"1\"}", delete.getString("body"));
    }

    @Test
    void unreadableFilesFailTheRequest() {
        File missing = store.resolve("missing.bin").toFile();
        // A missing file fails the call with FileNotFoundException for both octet-stream and
        // multipart; no empty body is sent.
        assertThrows(FileNotFoundException.class, () -> post("/image/api/ocr", ContentType.APPLICATION_OCTET_STREAM, missing));
        assertThrows(FileNotFoundException.class, () -> post("/image/api/ocr", ContentType.MULTIPART_FORM_DATA, missing));
    }

    @Test
    void requestConfigurationTimeoutsApply() throws Exception {
        // The OS backlog accepts the connection but nothing ever answers, so only the socket
        // timeout can end the call.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A localhost domain is DEV, so no signature is made before the request.
            ZiaTalosAPIService.init(crm, "http://localhost:" + silent.getLocalPort());
            RequestConfiguration configuration = new RequestConfiguration();
            configuration.setSocketTimeout(300);
            ZiaTalosHttpRequest request = new ZiaTalosHttpRequest.Builder().url("/numeric/api/forecast")
                    .httpMethod(ZiaTalosHttpRequest.HttpMethod.GET).build();
            assertThrows(SocketTimeoutException.class, () -> ZiaTalosAPIService.execute(request, configuration));
        }
    }

    @Test
    void pathsOutsideTheServiceAreRefusedBeforeAnyConnection() throws Exception {
        // Port 1 has no listener. Getting InvalidUrlException instead of a connection error shows
        // the path is checked first.
        ZiaTalosAPIService.init("http://localhost:1", "http://localhost:1");
        ZiaTalosHttpRequest request = new ZiaTalosHttpRequest.Builder().url("/other/api")
                .httpMethod(ZiaTalosHttpRequest.HttpMethod.GET).build();
        assertThrows(Exceptions.InvalidUrlException.class, () -> ZiaTalosAPIService.execute(request));
    }
}
