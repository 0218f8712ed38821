/*
 * Stand-in for the three back ends that the SDK calls and that can't be had here: the CRM
 * Intelligence service, the Data Intelligence service (CPU and GPU domains) and Stratus object
 * storage. It listens on loopback only and answers from what it is sent.
 */
package com.zoho.zia.ziatalos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import shaded.org.apache.commons.io.IOUtils;
import shaded.org.json.JSONObject;

/**
 * Serves the CRM Intelligence actions, echoes the SDK's requests, checks Data Intelligence
 * signatures and serves Stratus objects from a folder.
 */
public class StandInServer {

    private static final String PBE_ALGORITHM = "PBEWithSHA1AndDESede";
    private static final long TOKEN_SECONDS = 3600;
    /**
     * One key pair and passkey per process.
     */
    private static final KeyPair KEYS;
    private static final String PASSKEY = UUID.randomUUID().toString();

    static {
        try {
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final HttpServer server;
    private final Path store;
    private final boolean gpuBusy;
    /**
     * Issued access tokens and the time in milliseconds when each expires.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in.
     *
     * @param port    port on loopback, 0 for a free one
     * @param store   folder of the Stratus objects, as store/bucket/key
     * @param gpuBusy when true, every /gpu path answers 503
     */
    public StandInServer(int port, Path store, boolean gpuBusy) throws IOException {

        this.store = store;
        this.gpuBusy = gpuBusy;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {

        return server.getAddress().getPort();
    }

    public void stop() {

        server.stop(0);
    }

    /**
     * Usage: port store-folder [gpu-busy]
     */
    public static void main(String[] args) throws IOException {

        StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 && "gpu-busy".equals(args[2]));
        System.out.println("Stand-in listening on port " + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {

        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            if (path.startsWith("/crm/zia/ziaTalosSDKAction") || path.startsWith("/crm/zia/ziaTalosStratusAction")) {
                crmAction(exchange, path, query);
            } else if (path.startsWith("/crm/intelligence") || path.startsWith("/crm/zia")) {
                echo(exchange, "absent");
            } else if (path.startsWith("/numeric/api") || path.startsWith("/text/api") || path.startsWith("/image/api") || path.startsWith("/gpu")) {
                dataIntelligence(exchange, path);
            } else if (path.startsWith("/stratus/")) {
                stratus(exchange, path.substring("/stratus/".length()), query);
            } else {
                send(exchange, 404, "no such service");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void crmAction(HttpExchange exchange, String path, String query) throws Exception {

        if (!query.contains("iscsignature=")) {
            send(exchange, 401, "iscsignature missing");
        } else if (path.startsWith("/crm/zia/ziaTalosSDKAction")) {
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(new PBEKeySpec(PASSKEY.toCharArray())),
                    new PBEParameterSpec(salt, 1000));
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(KEYS.getPrivate().getEncoded()));
            send(exchange, 200, new JSONObject().put("privatekey", Base64.getEncoder().encodeToString(info.getEncoded()))
                    .put("passkey", PASSKEY).toString());
        } else if (query.contains("action=stratus_domains")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, new JSONObject().put("stratus_resource_domain", "http://" + host + "/stratus/bucket_name").toString());
        } else if (query.contains("action=access_token")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
            send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", TOKEN_SECONDS).toString());
        } else {
            send(exchange, 400, "unknown action");
        }
    }

    private void dataIntelligence(HttpExchange exchange, String path) throws Exception {

        if (gpuBusy && path.startsWith("/gpu")) {
            send(exchange, 503, "no free GPU capacity");
            return;
        }
        String signature = exchange.getRequestHeaders().getFirst("signature");
        if (signature != null) {
            // The signature is Base64 of SHA256withRSA over the timestamp, then "-" and the timestamp.
            int dash = signature.lastIndexOf('-');
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KEYS.getPublic());
            verifier.update(signature.substring(dash + 1).getBytes(StandardCharsets.UTF_8));
            if (dash < 0 || !verifier.verify(Base64.getDecoder().decode(signature.substring(0, dash)))) {
                send(exchange, 401, "signature does not verify");
                return;
            }
        }
        echo(exchange, signature == null ? "absent" : "verified");
    }

    private void echo(HttpExchange exchange, String signature) throws IOException {

        JSONObject echo = new JSONObject()
                .put("method", exchange.getRequestMethod())
                .put("path", exchange.getRequestURI().getPath())
                .put("query", exchange.getRequestURI().getQuery())
                .put("remote_service_name", exchange.getRequestHeaders().getFirst("remote_service_name"))
                .put("signature", signature)
                .put("content_type", exchange.getRequestHeaders().getFirst("Content-Type"))
                .put("body", new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
        send(exchange, 200, echo.toString());
    }

    private void stratus(HttpExchange exchange, String bucketAndKey, String query) throws IOException {

        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = authorization.startsWith("Zoho-oauthtoken ") ? tokens.get(authorization.substring("Zoho-oauthtoken ".length())) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 401, "invalid oauth token");
            return;
        }
        String versionId = query.startsWith("versionId=") ? query.substring("versionId=".length()) : null;
        Path file = store.resolve(versionId == null ? bucketAndKey : bucketAndKey + "@" + versionId);
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "no such object");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {

        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {

        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
