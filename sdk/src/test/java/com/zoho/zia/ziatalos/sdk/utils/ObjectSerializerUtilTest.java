/*
 * Tests ObjectSerializerUtil's round trip, its java.lang-only deserialization and its conversion
 * of a stream into text.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ObjectSerializerUtilTest {

    @Test
    void deserializeReadsJavaLangValuesOnly() throws Exception {
        assertEquals(42L, ObjectSerializerUtil.deserialize(ObjectSerializerUtil.serialize(42L)));
        byte[] list = ObjectSerializerUtil.serialize(new ArrayList<String>());
        // A java.util class is refused with InvalidClassException.
        assertThrows(InvalidClassException.class, () -> ObjectSerializerUtil.deserialize(list));
    }

    @Test
    void convertStreamToStringJoinsLinesAndRefusesNull() throws Exception {
        String text = ObjectSerializerUtil.convertStreamToString(new ByteArrayInputStream("a\r\nb\n".getBytes(StandardCharsets.UTF_8)));
        // Both CRLF and LF end a line; the lines are joined with \n and the final line break is
        // dropped.
        assertEquals("a\nb", text);
        // A null stream throws DataDeserializationException instead of giving empty text.
        assertThrows(Exceptions.DataDeserializationException.class, () -> ObjectSerializerUtil.convertStreamToString(null));
    }
}
