package privacy

/**
 * FNV-1a hash (64-bit).
 * <p>
 * The 64-bit parameters are offset basis = 14695981039346656037 and FNV prime = 1099511628211.
 */
object Fnv1aHash {
    /**
     * Long is signed, so this negative literal has the same 64-bit pattern as the unsigned offset
     * basis.
     */
    private const val kOffsetBasis = -0x340d631b7bdddcdb /* 14695981039346656037 */
    private const val Prime = 0x100000001b3 /* 1099511628211 */
    /**
     * Hashes the UTF-16 code units of a string into an FNV-1a 64-bit hash.
     *
     * @param text The string to hash.
     * @return A string containing the hexadecimal representation of the 64-bit hash.
     */
    @JvmStatic
    fun hashString(text: String): String {
        val count = text.length
        var hashValue = kOffsetBasis
        for (i in 0 until count) {
            // Each UTF-16 code unit is xored in whole, one step per char. The multiply wraps
            // modulo 2^64.
            val b = text[i].code
            hashValue = hashValue xor b.toLong()
            hashValue *= Prime.toLong()
        }
        // %x prints a negative Long as unsigned, so the result is always 16 hex digits. An empty
        // string yields the offset basis.
        return String.format("%016x", hashValue)
    }
}
