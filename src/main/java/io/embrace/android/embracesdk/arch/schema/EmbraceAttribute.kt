package io.embrace.android.embracesdk.arch.schema

import io.embrace.android.embracesdk.internal.spans.toEmbraceAttributeName

/**
 * Interface for defining a strongly-typed Embrace OTel attribute.
 */
public interface EmbraceAttribute {
    /**
     * The name of the attribute
     */
    public val attributeName: String

    /**
     * The value of the attribute
     */
    public val attributeValue: String

    /**
     * Name of the attribute converted to its Embrace form
     */
    public fun otelAttributeName(): String = attributeName.toEmbraceAttributeName()

    /**
     * Retrieves the Pair<name,value> representation of this Embrace attribute.
     */
    public fun toOTelKeyValuePair(): Pair<String, String> = Pair(otelAttributeName(), attributeValue)
}
