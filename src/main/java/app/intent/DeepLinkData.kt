/*
 * Sealed base for deep-link payloads such as UrlData and GPIntentData.
 */
package app.intent

sealed class DeepLinkData
