/*
 * Sends one request of each kind through the SDK to the domains given on the command line, then
 * prints each status and body. Requests are built with ZiaTalosHttpRequest.Builder and sent by
 * ZiaTalosAPIService.execute, so init must run first. The Stratus part writes objects straight
 * into the store folder and reads them back through StratusUtil.getObject.
 */
package com.zoho.zia.ziatalos.example;

import com.adventnet.iam.IAMProxy;
import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest.HttpMethod;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.util.EntityUtils;

/**
 * A service's use of the SDK. Arguments: CRM Intelligence domain, Data Intelligence CPU domain,
 * optionally the GPU domain, and the stand-in's Stratus folder.
 */
public class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {

        // The GPU domain is taken only when four arguments are given. With three arguments,
        // args[2] is the store folder, the GPU domain is null, and GPU paths go to the CPU domain.
        ZiaTalosAPIService.init(args[0], args[1], args.length > 3 ? args[2] : null);
        // The store is always the last argument: args[2] with three arguments, args[3] with four.
        Path store = Paths.get(args[args.length - 1]);

        print("CRM Intelligence GET", ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder()
                .url("/crm/intelligence/v1/predict").httpMethod(HttpMethod.GET).addParam("module", "Leads").build()));
        print("Text POST", ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/text/api/sentiment")
                .httpMethod(HttpMethod.POST).contentType(ContentType.APPLICATION_JSON).data("{\"text\":\"Great service\"}").build()));

        // A three-byte file serves as the image, and it is deleted when the JVM exits.
        File image = Files.write(Files.createTempFile("image", ".png"), new byte[]{1, 2, 3}).toFile();
        image.deleteOnExit();
        // A File sent with the multipart content type goes out as a file part.
        print("Image upload", ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/image/api/ocr")
                .httpMethod(HttpMethod.POST).contentType(ContentType.MULTIPART_FORM_DATA).data(image).build()));
        print("GPU POST", ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/gpu/text/api/summary")
                .httpMethod(HttpMethod.POST).contentType(ContentType.APPLICATION_JSON).data("{\"text\":\"Long text\"}").build()));

        // Only the socket timeout changes; the connection and connection-request timeouts keep
        // their APIConstants defaults.
        RequestConfiguration configuration = new RequestConfiguration();
        configuration.setSocketTimeout(5000);
        print("GET with a 5 s socket timeout", ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder()
                .url("/numeric/api/forecast").httpMethod(HttpMethod.GET).build(), configuration));

        try {
            // A path outside the service is refused with InvalidUrlException before any connection
            // is made, so nothing is printed for it.
            ZiaTalosAPIService.execute(new ZiaTalosHttpRequest.Builder().url("/other/api").httpMethod(HttpMethod.GET).build());
        } catch (Exceptions.InvalidUrlException e) {
            System.out.println("Path outside the service: " + e);
        }

        // The stand-in's store holds bucket "examples" of this service as a folder.
        Path bucket = Files.createDirectories(store.resolve("examples-" + IAMProxy.getServiceName().toLowerCase()));
        Files.write(bucket.resolve("greeting.txt"), "Hello\nfrom Stratus".getBytes(StandardCharsets.UTF_8));
        // The Integer 42 is stored in the Java serialized form that DataObject reads back, and the
        // default 0 passed below has the same java.lang type.
        Files.write(bucket.resolve("answer"), ObjectSerializerUtil.serialize(42));
        System.out.println("StringObject: " + StratusUtil.getObject("examples", "greeting.txt", null, StratusUtil.ObjectType.StringObject, true, ""));
        System.out.println("DataObject: " + StratusUtil.getObject("examples", "answer", null, StratusUtil.ObjectType.DataObject, true, 0));
        // No file has this key, so the given default is printed.
        System.out.println("Missing key: " + StratusUtil.getObject("examples", "missing", null, StratusUtil.ObjectType.StringObject, true, "default value"));
    }

    private static void print(String call, HttpResponse response) throws Exception {

        // Reads the whole body into a string, which consumes the entity.
        System.out.println(call + ": " + response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
    }
}
