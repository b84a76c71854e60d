package analytics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.Serializable

/**
 * Starts as UNKNOWN with name "unknown"; fromActivity overwrites fields from intent extras or,
 * failing those, from the activity referrer.
 */
class SessionTrigger {
    /**
     * The trigger type for the app session from the perspective of the analytics SDK.
     * Use [SessionTrigger.getTriggerTypeName] for logging purpose.
     */
    private var triggerType: LaunchSource
    /**
     * The name of the app session from the perspective of the analytics SDK.
     */
    var sessionName: String
        private set

    /**
     * The internal ID of this current session from the perspective of the analytics SDK.
     */
    var sessionId: String?
        private set

    /**
     * The related referrer for this session start trigger.
     */
    var referrer: String?
        private set

    init {
        this.triggerType = LaunchSource.UNKNOWN
        this.sessionName = "unknown"
        this.sessionId = null
        this.referrer = null
    }

    /**
     * Get the trigger type as a string.
     *
     * @return The .toString() version of [LaunchSource] type.
     */
    fun getTriggerTypeName(): String {
        return triggerType.toString()
    }

    /**
     * Returns true whenever a referrer exists, even an "android-app" one that sets nothing because
     * it is neither launcher authority nor launcher category; fromActivity ignores the result.
     */
    private fun parseReferrer(activity: Activity): Boolean {
        val referrerUri: Uri? = ReferrerUtils.getActivityReferrer(activity)
        val intent: Intent? = activity.getIntent()
        val intentCategories: Set<String>? = intent?.getCategories()
        if (referrerUri != null) {
            // The scheme check ignores case. Any non-"android-app" referrer, such as an https one,
            // counts as a deep link.
            if ("android-app".equals(referrerUri.getScheme(), ignoreCase = true)) {
                if (referrerUri.getAuthority()?.contains("launcher") ?: false || intentCategories?.contains(Intent.CATEGORY_LAUNCHER) ?: false) {
                    triggerType = LaunchSource.LAUNCHER
                    sessionName = referrerUri.toString()
                    referrer = referrerUri.toString()
                }
            } else {
                triggerType = LaunchSource.DEEP_LINK
                sessionName = referrerUri.toString()
                referrer = referrerUri.toString()
            }
            return true
        }
        return false
    }

    companion object {
        /**
         * Builds a [SessionTrigger] from the session extras of the activity's intent,
         * or from the activity's referrer when no trigger type was passed.
         *
         * @param activity The current activity which to extract trigger type and other info.
         */
        fun fromActivity(activity: Activity): SessionTrigger {
            val sessionTrigger: SessionTrigger = SessionTrigger()
            // Set as soon as the type extra exists, even when its value fails to parse. In that
            // case the type stays UNKNOWN and the referrer is never consulted.
            var hasExplicitSessionTrigger = false
            val intent: Intent? = activity.getIntent()
            val sessionTriggerType: String? = if (intent != null) {
                intent.getStringExtra("com.quatador.mobile.analytics.session_type")
            } else {
                null
            }

            if (sessionTriggerType != null) {
                hasExplicitSessionTrigger = true
                try {
                    sessionTrigger.triggerType = LaunchSource.fromString(sessionTriggerType)
                } catch (e: IllegalArgumentException) {
                    Log.e("SessionTriggerInternal",
                        "Error: Invalid session trigger type: " + sessionTriggerType
                    )
                }

                // A non-null type extra implies the intent was non-null, so the assertion cannot
                // fail here.
                val sessionName: String? = intent!!.getStringExtra("com.quatador.mobile.analytics.session_name")
                // An empty name extra keeps the default "unknown".
                if (sessionName != null && sessionName.length != 0) {
                    sessionTrigger.sessionName = sessionName
                }
                val options: Serializable? = intent.getSerializableExtra("com.quatador.mobile.analytics.session_options")
                if (options != null) {
                    try {
                        val sessionOptions: SessionOptions = options as SessionOptions
                        // A non-empty name in the options overrides the name extra read above.
                        if (sessionOptions.sessionName.length > 0) {
                            sessionTrigger.sessionName = sessionOptions.sessionName
                        }
                        // The id and referrer come only from the options extra, never from the
                        // referrer path, when an explicit type is given.
                        sessionTrigger.sessionId = sessionOptions.sessionId
                        sessionTrigger.referrer = sessionOptions.referrer
                    } catch (cce: ClassCastException) {
                        Log.e("SessionTriggerInternal",
                            "Error: Invalid serializable added to Intent with key `EXTRA_SESSION_TRIGGER_OPTIONS`." +
                                " Serializable needs to be an instance of `SessionTriggerOptions`: " +
                                options
                        )
                    }
                }
            }
            if (!hasExplicitSessionTrigger) {
                sessionTrigger.parseReferrer(activity)
            }
            return sessionTrigger
        }
    }
}
