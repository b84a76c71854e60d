/*
 * Describes an annotated callable element by its signature and modifier flags, and invokes it
 * either positionally through call or with an argument map through callBy.
 */
package cb

interface b_2<out R> : kotlin.reflect.KAnnotatedElement {
    public val name: String

    public val parameters: List<Any>

    public val returnType: kotlin.reflect.KType

    public val typeParameters: List<Any>

    public val visibility: p_2?

    public val isAbstract: Boolean

    public val isFinal: Boolean

    public val isOpen: Boolean

    public val isSuspend: Boolean

    public fun call(vararg args: Any?): R

    public fun callBy(args: Map<Any, Any?>): R
}
