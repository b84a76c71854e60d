package cb

/**
 * a(value) is the membership test that the casting extension in d_2 relies on.
 */
public interface c_2<T : Any> : e_2, a_2 {
    public fun d(): String?

    public fun c(): String?

    public fun a(value: Any?): Boolean

    override fun hashCode(): Int
}
