package analytics

import java.io.Serializable

/**
 * The session trigger options an app puts in its launch intent under
 * "com.quatador.mobile.analytics.session_options"; SessionTrigger.fromActivity reads them.
 */
class SessionOptions(
    val sessionName: String,
    val sessionId: String?,
    val referrer: String?,
) : Serializable
