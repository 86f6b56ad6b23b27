/*
 * Lazily builds a single T on the first getInstance call through double-checked locking on a
 * volatile field, so the arguments of later calls are ignored.
 */
package io.veldetro.software.brilic.utils.localization

open class LocalizationHolder<out T : Any, in A, in B>(creator: (A, B) -> T) {
    private var creator: ((A, B) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A, arg2: B): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg, arg2)
                instance = created
                // Releasing the creator lets anything it captured be garbage collected.
                creator = null
                created
            }
        }
    }
}
