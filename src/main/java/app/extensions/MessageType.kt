/*
 * Three message kinds, declared in the order Success, Attention, Info.
 */
package app.extensions

enum class MessageType {
  Success, Attention, Info
}
