/*
 * Turns a Serializable object into a string of lowercase letters and back, using Java object
 * streams with two letters per byte. The object-level methods do not throw on stream or cast
 * failures and return null instead.
 */
package com.solderia.rippleeffectmaker.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectHexCodec {

    public static String serializeToHex(Serializable object) {
        if (object == null) {
            // Null becomes an empty string, which deserializeFromHex maps back to null.
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(object);
            stream.close();
            return bytesToHex(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static Object deserializeFromHex(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(hexToBytes(hex));
            ObjectInputStream stream = new ObjectInputStream(in);
            return stream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Each nibble is written as a letter from 'a' to 'p'.
    public static String bytesToHex(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xf after the shift drops the sign-extended bits. Byte -1 (0xFF)
            // therefore becomes "pp", and 0x3F becomes "dp".
            buffer.append((char) (((data[i] >> 4) & 0xf) + 'a'));
            buffer.append((char) ((data[i] & 0xf) + 'a'));
        }
        return buffer.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Expects two letters per byte, each from 'a' to 'p'. "pp" decodes as 240 cast to byte,
        // which is -16, plus 15, giving -1.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            data[i / 2] = (byte) ((hex.charAt(i) - 'a') << 4);
            data[i / 2] += (hex.charAt(i + 1) - 'a');
        }
        return data;
    }
}
