/*
 * Collects string event parameters in a builder and hands them to one process-wide EventSink. init
 * stores that sink once, and newBuilder returns an EventBuilder whose with-methods fill a single
 * map and return the same builder for chaining. send merges base identifiers and the device locale
 * into that map before calling onEvent. sendSecondary passes the map exactly as built. Both send
 * calls do nothing while no sink is set.
 */
package privacy

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting

/**
 * No instance can be made: the init block throws on every construction, so all use goes through
 * the companion.
 */
class PrivacyLogger @VisibleForTesting constructor() {
    init {
        throw UnsupportedOperationException()
    }

    interface EventSink {
        fun onEvent(name: String?, parameters: Map<String, String?>)
        fun onSecondaryEvent(name: String?, parameters: Map<String, String?>)
    }

    companion object {
        @JvmStatic
        var sink: PrivacyLogger.EventSink? = null

        private fun hasSink(): Boolean = sink != null

        /**
         * Only the first non-null sink is kept; passing null leaves it unset for a later call.
         * After that, calls are ignored, but throw while PrivacyUtils.isBlocked is true.
         */
        @JvmStatic
        @Synchronized
        fun init(eventSink: PrivacyLogger.EventSink?) {
            if (!hasSink()) {
                sink = eventSink
            } else if (hasSink() && PrivacyUtils.isBlocked) {
                throw IllegalStateException("You can init logger only once!")
            }
        }

        /**
         * Each call returns a fresh builder with an empty map.
         */
        fun newBuilder(): PrivacyLogger.EventBuilder = EventBuilder()
    }

    class EventBuilder {
        companion object

        /**
         * A repeated key overwrites its earlier value, and the map is never cleared after sending,
         * so a reused builder sends its earlier parameters again.
         */
        private val params: MutableMap<String, String?> = java.util.HashMap()

        fun send(
            context: Context?,
            eventName: String?
        ) {
            if (context == null || !PrivacyLogger.hasSink()) {
                return;
            }
            // Base params are merged after the with-values, so a base key with the same name
            // replaces the value the builder set.
            params.putAll(Identifiers.getBaseParams(context));
            params[RequestParams.deviceLocaleKey] =
                Identifiers.getLocaleString();
            PrivacyLogger.sink?.onEvent(eventName, params);
        }

        fun sendSecondary(eventName: String?) {
            if (PrivacyLogger.hasSink()) {
                // Unlike send, this adds no base identifiers or locale and needs no context.
                PrivacyLogger.sink?.onSecondaryEvent(eventName, params);
            }
        }

        fun withDashboardUri(dashboardUri: Uri): EventBuilder {
            params["dashboard_uri"] = dashboardUri.toString()
            return this;
        }

        fun withDoNotSellUri(doNotSellUri: Uri): EventBuilder {
            params["do_not_sell_uri"] = doNotSellUri.toString()
            return this;
        }

        fun withDuration(duration: Long): EventBuilder {
            // Stored as decimal text, e.g. 1500L becomes "1500".
            params["duration"] = duration.toString()
            return this;
        }

        fun withEcode(ecode: Int): EventBuilder {
            params["ecode"] = ecode.toString()
            return this;
        }

        fun withErrorMessage(errorMessage: String?): EventBuilder {
            // The same text is stored under two keys; a null message stores null in both.
            params["error_message"] = errorMessage
            params["error_desc"] = errorMessage
            return this;
        }

        fun withGucCookie(gucCookie: String): EventBuilder {
            params["guc_cookie"] = gucCookie
            return this;
        }

        // Only "device" (any case) is kept as given; every other value is reported as "user".
        fun withGuid(guid: String?): EventBuilder {
            params["guid"] =
                if (!"device".equals(guid, ignoreCase = true)) "user" else guid
            return this;
        }

        fun withPartnerConsentUri(partnerConsentUri: Uri): EventBuilder {
            params["partner_consent_page_uri"] = partnerConsentUri.toString()
            return this;
        }

        fun withPrivacyNoticeUri(caPrivacyNoticeUri: Uri): EventBuilder {
            params["ca_privacy_notice_uri"] = caPrivacyNoticeUri.toString()
            return this;
        }

        fun withResponse(response: String): EventBuilder {
            params["response"] = response
            return this;
        }

        fun withResponseCode(responseCode: Int): EventBuilder {
            params["response_code"] = responseCode.toString()
            return this;
        }

        fun withTrapUri(trapUri: Uri): EventBuilder {
            params["trap_uri"] = trapUri.toString()
            return this;
        }

        fun withUri(uri: String): EventBuilder {
            params["uri"] = uri
            return this;
        }

        fun withYourPrivacyChoicesUri(yourPrivacyChoicesUri: Uri): EventBuilder {
            params["your_privacy_choices_uri"] = yourPrivacyChoicesUri.toString()
            return this;
        }
    }
}
