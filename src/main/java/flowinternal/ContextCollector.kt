/*
 * Provides the NULL sentinel used where null cannot be stored. ContextCollector forwards a value
 * only when emit runs in a coroutine context equal to the one it was given; otherwise it throws
 * IllegalStateException.
 */
package flowinternal

import flow.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

object Symbols {
    @JvmField val NULL = Any()
}

/** Passes values on only while they are emitted in the context that it was made with. */
class ContextCollector(private val collector: StreamCollector, private var context: CoroutineContext?) : StreamCollector {
    override suspend fun emit(value: Any?) {
        check(coroutineContext == context) { "Value emitted outside the collecting context" }
        collector.emit(value)
    }

    /**
     * Afterwards every emit throws, since a running coroutine's context is never null.
     */
    fun releaseIntercepted() {
        context = null
    }
}
