/*
 * Creation extras that answer requests for SavedStateHandle with the handle they hold and pass
 * every other type to the parent's parameter lookup. The factory copies the values of existing
 * extras and pairs them with a handle.
 */
package app.savedstate

import androidx.lifecycle.SavedStateHandle
import app.di.CreationExtras2
import app.exceptions.DefinitionException
import kotlin.reflect.KClass

/**
 * [SavedStateHandle] creation params
 */
class SavedStateParams(
    private val savedStateHandle: SavedStateHandle,
    params: List<Any> = emptyList(),
) : CreationExtras2(params) {
    @Suppress("UNCHECKED_CAST")
    @Throws(DefinitionException::class)
    override fun <T : Any> get(clazz: KClass<T>): T {
        // This is an exact class match, so a request for any other type goes to the parent lookup.
        return if (clazz == SavedStateHandle::class)
            this.savedStateHandle as T
        else
            super.get(clazz)
    }

    companion object Factory {
        fun create(
            savedStateHandle: SavedStateHandle,
            params: CreationExtras2,
        ): SavedStateParams {
            return SavedStateParams(savedStateHandle, params.values)
        }
    }
}
