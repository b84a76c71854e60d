/*
 * Singleton DeepLinkData subtype with no fields, compared by identity.
 */
package app.intent

object EmptyDeepLinkData : DeepLinkData()
