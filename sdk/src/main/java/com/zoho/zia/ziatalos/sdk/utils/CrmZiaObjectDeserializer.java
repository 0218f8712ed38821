/*
 * Limits Java deserialization to classes whose names contain java.lang. and refuses any other
 * class in resolveClass before it is loaded.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects of java.lang classes only; any other class is refused before it is
 * loaded.
 */
public class CrmZiaObjectDeserializer extends ObjectInputStream {

    public CrmZiaObjectDeserializer(InputStream inputStream) throws IOException {

        super(inputStream);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

        // The check is on the name only: java.lang.Integer passes, while java.util.ArrayList fails
        // with InvalidClassException.
        if (!desc.getName().contains("java.lang.")) {
            throw new InvalidClassException(desc.getName(), "Only java.lang.* classes can be deserialized");
        }
        return super.resolveClass(desc);
    }
}
