package com.bumptech.glide.util;

import com.bumptech.glide.q.g;

/**
 * Packing helpers of the conference wire format (little-endian).
 */
public class AppUtils {
    /** A 64-bit user id from its high and low 32 bits. */
    public static long packLong(int hi, int lo) {
        // lo is masked so its sign bit cannot fill the high half: hi 1 and lo -1 give 0x1FFFFFFFF.
        return (long) hi << 32 | (lo & 0xFFFFFFFFL);
    }

    /** Four little-endian bytes as an int. */
    public static int bytesToInt(byte[] bytes) {
        return g.a(bytes);
    }
}
