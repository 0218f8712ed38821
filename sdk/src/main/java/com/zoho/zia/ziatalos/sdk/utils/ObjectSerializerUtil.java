/*
 * Converts between objects and Java serialization bytes, and reads text streams into strings.
 * serialize writes an object with ObjectOutputStream and returns an empty array on failure.
 * deserialize reads one object through a CrmZiaObjectDeserializer and rethrows failures after
 * logging them. convertStreamToString reads UTF-8 lines and joins them with '\n'.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectSerializerUtil {
    private static final Logger LOGGER = Logger.getLogger(ObjectSerializerUtil.class.getName());

    private ObjectSerializerUtil() {
        // Utility class, not meant to be instantiated
    }

    public static byte[] serialize(Object dataObj) {
        byte[] bArr;

        try (ByteArrayOutputStream bArrOpStream = new ByteArrayOutputStream()) {
            try (ObjectOutputStream objOpStream = new ObjectOutputStream(bArrOpStream)) {
                objOpStream.writeObject(dataObj);
                bArr = bArrOpStream.toByteArray();
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "ObjectSerializerUtil :: serialize :: " + exception.getMessage(), exception);
            // A failure gives a zero-length array rather than an exception, so callers must check
            // the length to detect it.
            bArr = new byte[0];
        }

        return bArr;
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        Object obj;

        try (ByteArrayInputStream ipStream = new ByteArrayInputStream(bytes)) {
            // Only the first object in the bytes is read, and any trailing bytes are ignored.
            ObjectInputStream objDeserializer = new CrmZiaObjectDeserializer(ipStream);
            obj = objDeserializer.readObject();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "ObjectSerializerUtil :: deserialize :: " + exception.getMessage(), exception);
            // Java's precise rethrow lets this catch-all rethrow while the method declares only
            // IOException and ClassNotFoundException.
            throw exception;
        }

        return obj;
    }

    /**
     * readLine splits on \n, \r or \r\n, and lines are rejoined with '\n' and no trailing newline:
     * "a\r\nb\n" becomes "a\nb". A null stream raises DataDeserializationException.
     */
    public static String convertStreamToString(InputStream inputStream) throws Exception {
        if (inputStream != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            boolean isFirstLine = true;
            while ((line = reader.readLine()) != null) {
                if (isFirstLine) {
                    sb.append(line);
                    isFirstLine = false;
                } else {
                    sb.append('\n').append(line);
                }
            }
            inputStream.close();
            reader.close();

            return sb.toString();
        } else {
            throw new Exceptions.DataDeserializationException("Input Stream is empty or null, unable to convert stream to string");
        }
    }
}
