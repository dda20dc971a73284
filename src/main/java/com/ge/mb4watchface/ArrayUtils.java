package com.ge.mb4watchface;

public class ArrayUtils {

    /**
     * True when data begins with every byte of prefix.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i])
                return false;
        }
        return true;
    }
}
