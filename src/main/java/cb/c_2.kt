/*
 * Classifier exposing two nullable strings and an instance test a(value).
 */
package cb

public interface c_2<T : Any> : kotlin.reflect.KClassifier, kotlin.reflect.KAnnotatedElement {
    public fun d(): String?

    public fun c(): String?

    public fun a(value: Any?): Boolean

    override fun hashCode(): Int
}
