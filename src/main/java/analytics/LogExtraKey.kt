package analytics

/**
 * Keys of the link and error extras that app events carry.
 */
enum class LogExtraKey(val key: String) {
    ERROR_CODE("error_code"),
    ERROR_DESC("error_desc"),
    PSEC("psec"),
    PSTAID("pstaid"),
    PSUBSEC("psubsec"),
    SEC("sec"),
    SLK("slk"),
}
