package app.network.parser

/**
 * Names a request for JsonSupport, which reads it where the result type alone does not pick the
 * parser, e.g. "passby".
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestName(val value: String)
