/*
 * Turns the accessibility services the system reports as enabled into a map of analytics keys,
 * each set to "1", and wraps it in an AnalyticsEvent2. buildMetrics asks the AccessibilityManager
 * about each capability, feedback type and flag in turn. For each match it builds a key through
 * capabilityKey, feedbackKey or flagKey. These take the framework's constant name, rewrite its
 * prefix to AC and cap it at 32 characters. The manager is looked up once, at construction. If it
 * is missing, every check reports false and buildMetrics returns null.
 */
package analytics

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityManager
import androidx.annotation.VisibleForTesting
import java.util.HashMap

class AccessibilityCapabilities(context: Context) {
    /**
     * The as? cast leaves this null when the service is unavailable or of another type; every has*
     * check below then returns false instead of throwing.
     */
    private val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

    /**
     * Shared by capabilityKey and flagKey: a null or blank name gives an empty key, otherwise
     * every occurrence of prefix is replaced, e.g. CAPABILITY_CAN_PERFORM_GESTURES with prefix
     * CAPABILITY_CAN becomes AC_PERFORM_GESTURES, 19 characters and so not truncated.
     */
    private fun toKeyName(accessibilityType: String?, prefix: String): String {
        var key = ""
        if (!accessibilityType.isNullOrBlank()) {
            // Replace the type prefix with "AC" and cap the key at 32 characters.
            key = accessibilityType.replace(prefix, "AC")
            // Only names longer than 32 characters are cut, keeping their first 32; shorter keys
            // pass through unchanged.
            if (key.length > 32) {
                key = key.substring(0, 32)
            }
        }

        return key
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun capabilityName(capability: Int): String {
        return AccessibilityServiceInfo.capabilityToString(capability)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun feedbackTypeName(feedbackType: Int): String {
        return AccessibilityServiceInfo.feedbackTypeToString(feedbackType)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun flagName(flag: Int): String? {
        return AccessibilityServiceInfo.flagToString(flag)
    }

    fun capabilityKey(capability: Int): String {
        return toKeyName(capabilityName(capability), "CAPABILITY_CAN")
    }

    /**
     * Worked example: feedbackTypeToString(FEEDBACK_SPOKEN) gives the name inside brackets,
     * [FEEDBACK_SPOKEN], so trimming both ends and prefixing AC_ yields AC_FEEDBACK_SPOKEN; a
     * blank name or one under 2 characters gives an empty key.
     */
    fun feedbackKey(feedbackType: Int): String {
        var key = ""
        val fTypeName = feedbackTypeName(feedbackType)
        if (!fTypeName.isBlank() && fTypeName.length >= 2) {
            // Drop the first and last character of the name and cap the key at 32 characters.
            key = "AC_" + fTypeName.substring(1, fTypeName.length - 1)
            if (key.length > 32) key = key.substring(0, 32)
        }

        return key
    }

    /**
     * FLAG_REPORT_VIEW_IDS becomes AC_REPORT_VIEW_IDS here, since the FLAG prefix is swapped for
     * AC.
     */
    fun flagKey(flag: Int): String {
        return toKeyName(flagName(flag), "FLAG")
    }

    /**
     * True only when the framework returns at least one enabled service for the mask; a null
     * manager, a null list or an empty list all give false.
     */
    fun hasEnabledService(feedbackTypeMask: Int): Boolean {
        return accessibilityManager?.getEnabledAccessibilityServiceList(feedbackTypeMask)?.isEmpty() == false
    }

    /**
     * Lists every enabled service regardless of feedback type and tests the capability bit with a
     * bitwise AND; comparing with true turns a null manager or list into false.
     */
    private fun hasEnabledServiceWithCapability(capability: Int): Boolean {
        return accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { (it.capabilities and capability) != 0 } == true
    }

    /**
     * Same pattern as the capability check, but tested against each service's flags bit field.
     */
    private fun hasEnabledServiceWithFlag(flag: Int): Boolean {
        return accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { (it.flags and flag) != 0 } == true
    }

    /**
     * Gets the accessibility metrics in the form of a custom params event or `null` if there are no metrics.
     *
     * @return custom params event with the accessibility metrics, or `null` if no metrics should be sent
     */
    fun buildMetrics(): AnalyticsEvent2? {
        // Starts empty and only ever receives entries whose value is "1"; absent features add no
        // key, so the event carries just the features found.
        var params: MutableMap<String, String>? = HashMap()
        val sdkVersion = Build.VERSION.SDK_INT

        // Capabilities
        if (hasEnabledServiceWithCapability(AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES)) {
            params!![capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES)] = "1"
        }
        if (hasEnabledServiceWithCapability(AccessibilityServiceInfo.CAPABILITY_CAN_CONTROL_MAGNIFICATION)) {
            params!![capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_CONTROL_MAGNIFICATION)] = "1"
        }
        if (hasEnabledServiceWithCapability(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)) {
            params!![capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)] = "1"
        }
        if (hasEnabledServiceWithCapability(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION)) {
            params!![capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION)] = "1"
        }
        if (hasEnabledServiceWithCapability(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)) {
            params!![capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)] = "1"
        }

        // Feedback types
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_AUDIBLE)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_AUDIBLE)] = "1"
        }
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_BRAILLE)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_BRAILLE)] = "1"
        }
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_GENERIC)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_GENERIC)] = "1"
        }
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_HAPTIC)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_HAPTIC)] = "1"
        }
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_SPOKEN)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_SPOKEN)] = "1"
        }
        if (hasEnabledService(AccessibilityServiceInfo.FEEDBACK_VISUAL)) {
            params!![feedbackKey(AccessibilityServiceInfo.FEEDBACK_VISUAL)] = "1"
        }

        // Flags
        if (sdkVersion >= 26 && hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_ENABLE_ACCESSIBILITY_VOLUME)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_ENABLE_ACCESSIBILITY_VOLUME)] = "1"

        }
        if (hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS)] = "1"

        }
        if (hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS)] = "1"

        }
        if (sdkVersion >= 26 && hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON)] = "1"

        }
        if (hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS)] = "1"

        }
        if (hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE)] = "1"

        }
        if (hasEnabledServiceWithFlag(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS)) {
            params!![flagKey(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS)] = "1"
        }

        // If we have no params, then do not return an event for logging.
        if (params!!.size == 0) {
            params = null
        }

        return (params?.let {
            AnalyticsEvent2.create()
                .setCustomParams(it)
        })
    }
}
