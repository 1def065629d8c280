package com.lanbemex.duosim3;

import android.util.Log;

public class SmartCardUtils {
    private static final String TAG = "DuoSIM";

    /** The default AID of the card's applet. */
    private static final String SE_AID = "F04475AF53494D33";

    public static String getSEAIDWithString() {
        return SE_AID;
    }

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void logv(String msg) {
        Log.v(TAG, msg);
    }

    public static void printStackElement(StackTraceElement[] elements) {
        for (StackTraceElement element : elements)
            Log.e(TAG, element.toString());
    }

    /** Upper case, no separators; null gives an empty string. */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null)
            for (byte b : bytes)
                sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static byte[] HexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Ends in the status word 90 00. */
    public static boolean isOKSW(byte[] response) {
        return response != null && response.length >= 2
                && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    /** Ends in the text "9000", as channels that carry the reply as text give it. */
    public static boolean isOKSWWithString(byte[] response) {
        return response != null && response.length >= 4
                && new String(response, response.length - 4, 4).equals("9000");
    }

    /** Drops the trailing F padding of a hex string. */
    public static String filterFF(String hex) {
        return hex.replaceAll("F+$", "");
    }

    /** Drops the F nibbles that pad BCD digits. */
    public static String filterF(String hex) {
        return hex.replace("F", "");
    }

    /** Swaps the two digits of each byte, as SIM files store numbers. */
    public static byte[] reBytes(byte[] bytes) {
        byte[] swapped = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            swapped[i] = (byte) (((bytes[i] & 0x0F) << 4) | ((bytes[i] & 0xF0) >> 4));
        return swapped;
    }
}
