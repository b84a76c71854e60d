package com.quatador.mobile.platform.phoenix.core;

import androidx.annotation.NonNull;

class HashUtil {

    /**
     * Hashes UTF-16 chars, not UTF-8 bytes, so non-ASCII input differs from byte-based FNV-1a. The
     * multiply wraps mod 2^64.
     */
    static String fnv1aHash(@NonNull String input) {
        //FNV-1A parameters
        final long offsetBasis = 0xCBF29CE484222325L;
        final long prime = 1099511628211L;

        long digest = offsetBasis;
        for (int i = 0; i < input.length(); i++) {
            //Xor the byte with the current hash
            digest ^= input.charAt(i);
            //then multiply by the prime number
            digest *= prime;
        }
        //16 hex digits for the 64-bit hash
        return String.format("%016x", digest);
    }
}
