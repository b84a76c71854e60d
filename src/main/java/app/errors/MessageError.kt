/*
 * An Error carrying a message and an optional cause, which defaults to null.
 */
package app.errors

class MessageError(
    msg: String,
    e: Throwable? = null
) : Error(msg, e)
