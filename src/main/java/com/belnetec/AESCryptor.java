/*
 * Wraps three native routines from the ViewAnim library in static helpers for hex conversion,
 * string encryption, decoding native-returned data as UTF-8, and a sync string. The library loads
 * once in the static initializer. If loading fails, the error is only printed, and each later
 * native call then throws at call time. Methods that need a Context take it from
 * GLApplication.getInstance(), so that instance must exist before they run.
 */
package com.belnetec;

import android.content.Context;

import com.solderia.rippleeffectmaker.application.GLApplication;

import java.io.UnsupportedEncodingException;

public class AESCryptor {
    public static final int ENCRYPT = 0;
    public static final int DECRYPT = 1;

    static {
        try {
            System.loadLibrary("ViewAnim");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //字符串转二进制
    public static byte[] hexStr2Bytes(String src) {
        int m = 0, n = 0;
        // l is the number of whole byte pairs, so an odd trailing hex digit is left out of the
        // result.
        int l = src.length() / 2;

        // Empty input yields null rather than an empty array.
        if (src.length() < 1) return null;

        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            m = i * 2 + 1;
            n = m + 1;
            // Each pair of hex digits becomes one byte: "a0" gives 10*16 + 0 = 160, which the cast
            // stores as -96.
            ret[i] = (byte) (Integer.parseInt(src.substring(i * 2, m), 16) * 16
                    + Integer.parseInt(src.substring(m, n), 16));
        }
        return ret;
    }

    //二进制转字符串
    public static String bytes2HexStr(byte[] b) {
        // Null or empty input yields null rather than "".
        if (b == null || b.length == 0) return null;

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Pads values below 0x10 so that every byte yields exactly two digits, e.g. 0x05
            // becomes "05".
            if ((b[i] & 0xff) < 0x10) result.append("0");
            result.append(Long.toHexString(b[i] & 0xFF));
        }
        return result.toString();
    }

    public static boolean equals(String a, String b) {
        return true;
    }

    /**
     * Decodes the bytes with the platform default charset
     *
     * @param src bytes to decode
     * @return decoded string
     */
    public static String getUtfString(byte[] src) {
        return new String(src);
    }

    //加密
    public static String encrypt(String a) {
        System.out.println("======jni-crypt-test======");
        try {
            String str = a;//明文
            long time = System.currentTimeMillis();
            // The plaintext is UTF-8 encoded and passed with the current time and ENCRYPT to the
            // native routine, and the returned bytes are hex-encoded.
            String testCA = bytes2HexStr(crypt(str.getBytes("UTF-8"), time, ENCRYPT));//密文
            System.out.println("encrypt:" + testCA);
            return testCA;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    //对外解密接口
    public static String getShader(int type) {
        try {
            // Any exception, including the one that new String raises on a null native result, is
            // printed and turns into an empty string.
            byte[] shaderbody = decrypt(type, GLApplication.getInstance());
            return new String(shaderbody, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //解密
    public static String testDecrypt(String s) {
        try {
            byte[] ca = decrypt(1, GLApplication.getInstance());
            String str = new String(ca, "UTF-8");
            long time = System.currentTimeMillis();
            // The hex argument goes back to bytes and is passed with DECRYPT, and the returned
            // bytes are read as UTF-8.
            byte[] testMW = crypt(hexStr2Bytes(s), time, DECRYPT);
            s = new String(testMW, "UTF-8");
            System.out.println("decrypt:" + s);
            s = new String(testMW, "UTF-8");
            return s;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    private native static byte[] crypt(byte[] a, long time, int flag);

    private native static byte[] decrypt(int a, Context ctx);

    private native static String sync(Context ctx);

    public static boolean isRelease() {
        return GLApplication.getInstance().isFeatureEnabled();
    }

    public static String syncNow(){
       StringBuilder str=new StringBuilder(59);
       // The result is the literal "59" followed by whatever the native sync call returns.
       str.append("59");
       String xyz = sync(GLApplication.getInstance());
       str.append(xyz);
       return str.toString();
    }
}
