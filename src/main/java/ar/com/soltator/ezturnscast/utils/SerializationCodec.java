/*
 * Turns Serializable objects into strings of lowercase letters and back, using Java object
 * serialization and writing each byte as two letters from 'a' to 'p'. Null serializes to an empty
 * string, and null or empty input deserializes to null, so the two directions agree.
 */
package ar.com.soltator.ezturnscast.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationCodec {

    // Each byte is stored as two letters, one per nibble, with 'a' standing for 0
    private static byte[] unpackBytes(String src) {
        byte[] chunk = new byte[src.length() / 2];
        for (int i = 0; i < src.length(); i += 2) {
            // Example: the letters "hm" give ('h' - 'a') = 7 shifted to 0x70, plus ('m' - 'a') =
            // 12, making 0x7C. The input length must be even, since each byte needs both letters.
            chunk[i/2] = (byte)((src.charAt(i) - 'a') << 4);
            chunk[i/2] += (src.charAt(i + 1) - 'a');
        }
        return chunk;
    }

    public static Object deserialize(String src) throws IOException, ClassNotFoundException {
        if (src == null || src.length() == 0)
            return null;

        byte[] data = unpackBytes(src);

        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        ObjectInputStream objectInput = new ObjectInputStream(buffer);
        Object obj = objectInput.readObject();
        return obj;
    }

    private static String packBytes(byte[] src) {
        StringBuilder dst = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xf after the shift drops the sign bits Java keeps for negative bytes.
            // For example, byte 0xAC (-84) gives 'k' then 'm'.
            dst.append((char)('a' + ((src[i] >> 4) & 0xf)));
            dst.append((char)('a' + (src[i] & 0xf)));
        }
        return dst.toString();
    }

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null)
            return "";

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream objectOutput = new ObjectOutputStream(buffer);
        objectOutput.writeObject(obj);
        // Closing flushes the object stream so the buffer holds the complete serialized form
        // before toByteArray.
        objectOutput.close();

        byte[] data = buffer.toByteArray();
        return packBytes(data);
    }
}
