/*
 * Forwards a flush request to Yi13nHolder.instance.
 */
package analytics

object Flusher {

    @JvmStatic
    fun flush2() {
        Yi13nHolder.instance.flush()
    }
}
