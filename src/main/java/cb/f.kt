/*
 * Extends the callable description with function modifier flags and the Function interface.
 */
package cb

public interface f<out R> : b_2<R>, Function<R> {

    public val isOperator: Boolean

    public val isInfix: Boolean

    public val isExternal: Boolean

    override val isSuspend: Boolean

    val isInline: Boolean
}
