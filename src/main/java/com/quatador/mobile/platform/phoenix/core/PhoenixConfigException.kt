/*
 * Unchecked exception thrown when the host app's Phoenix setup is wrong. Its message is the
 * ConfigErrorType name followed by a fixed documentation base and the anchor of the matching
 * ReadMeSection. Callers pick one value from each enum, and the pair is fixed at construction.
 */
package com.quatador.mobile.platform.phoenix.core

internal open class PhoenixConfigException constructor(exceptionType: ConfigErrorType,
                                                       readMeDocSection: ReadMeSection)
    : RuntimeException("$exceptionType https://git.example/mobile-platforms/phoenix-android$readMeDocSection") {

    internal enum class ReadMeSection {
        ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION, AUTH_CONFIG_XML_SECTION,
        ANDROID_MANIFEST_SECTION, PHOENIX_INIT_SECTION, ATTESTATION_KEY_SECTION, YAK_MODULE_SECTION,
        QR_MODULE_SECTION, APP_LINKS_MODULE_SECTION, ACCOUNT_KEY_NOTIFICATION_ICON_SECTION, DCR_SECTION;


        /**
         * Maps each section to its readme anchor. The message is built from this toString, so
         * changing an anchor changes the thrown message. The when is exhaustive, so a new constant
         * needs its own branch here.
         */
        override fun toString(): String {
            return when (this) {
                ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION -> "#3-account-type-for-your-namespace"
                AUTH_CONFIG_XML_SECTION -> "#4-auth_configxml"
                ANDROID_MANIFEST_SECTION -> "#5-androidmanifestxml"
                PHOENIX_INIT_SECTION -> "#7-initialize-phoenixversion-700-and-above"
                ATTESTATION_KEY_SECTION -> "#device-attestation-service"
                YAK_MODULE_SECTION -> "#account-key-integration"
                QR_MODULE_SECTION -> "#qr-account-recovery"
                APP_LINKS_MODULE_SECTION -> "#use-https-scheme-redirect-uri-version-8120-and-above"
                ACCOUNT_KEY_NOTIFICATION_ICON_SECTION -> "#account-key-notification-icon"
                DCR_SECTION -> "#dynamic-client-registration"
            }
        }
    }

    /**
     * These use the default enum toString, so a message starts with the constant name, for example
     * CLIENT_ID_SHOULD_NOT_BE_EMPTY.
     */
    internal enum class ConfigErrorType {
        ACCOUNT_TYPE_SHOULD_NOT_BE_EMPTY,
        ACCOUNT_TYPE_MISMATCH,
        ACCOUNT_AUTHENTICATOR_LABEL_SHOULD_NOT_BE_EMPTY,
        CLIENT_ID_SHOULD_NOT_BE_EMPTY,
        OATH_IDP_TOP_LEVEL_DOMAIN_SHOULD_NOT_BE_EMPTY,
        REDIRECT_URI_SHOULD_NOT_BE_EMPTY,
        NON_YAHOO_APP_SHOULD_REMOVE_YAHOO_INTER_APP_PERMISSION,
        PHOENIX_INIT_SHOULD_BE_CALLED_FIRST,
        ATTESTATION_KEY_SHOULD_NOT_BE_EMPTY,
        YAK_MODULE_MISSING,
        QR_CORE_MODULE_MISSING,
        DCR_MODULE_MISSING,
        APP_LINKS_MODULE_MISSING,
        YAK_MISUSING,
        ACCOUNT_KEY_NOTIFICATION_ICON_MISSING
    }
}
