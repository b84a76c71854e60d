/*
 * Maps reasons to integer codes; three constants share code 2.
 */
package analytics

enum class ReasonCode(val code: Int) {
    PERSONALIZATION(2),

    PUSH_NOTIFICATION(2),

    TELEMETRY(8),

    ALWAYS_YI13N(2),

    USER_ANALYTICS(3);
}
