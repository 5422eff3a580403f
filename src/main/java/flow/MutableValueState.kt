/*
 * Holds one value that is swapped atomically and streamed to collectors that suspend between
 * changes. updateRaw compare-and-sets the volatile field through STATE and, only on success,
 * resumes every continuation parked in waiting. runSuspend emits, then parks itself in waiting
 * until the value object changes. Both sides touch waiting only under its own lock, and that is
 * what keeps a change from slipping between a collector's check and its park. Null is stored as
 * Symbols.NULL because the field is non-null, and emit turns it back into null.
 */
package flow

import flowinternal.Symbols
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface StreamCollector {
    suspend fun emit(value: Any?)
}

interface ValueStream {
    suspend fun runSuspend(collector: StreamCollector)
}

class MutableValueState(initial: Any?) : ValueStream {
    /**
     * A null initial value becomes the sentinel, so a holder built from null reads back as null
     * and not as a missing value.
     */
    @Volatile private var value: Any = initial ?: Symbols.NULL
    private val waiting = ArrayList<Continuation<Unit>>()

    fun updateRaw(expect: Any?, update: Any?): Boolean {
        // compareAndSet compares references, not equals, so expect must be the exact stored
        // object, including Symbols.NULL rather than null when the held value is null.
        if (!STATE.compareAndSet(this, expect, update)) return false
        // The waiters are copied and cleared under the lock and resumed outside it. A collector
        // that resumes inline and registers again then lands in the now-empty list, not in the
        // copy being iterated.
        val woken = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        woken.forEach { it.resume(Unit) }
        return true
    }

    /** Emits the current value, then each new one, for as long as the collector goes on. */
    override suspend fun runSuspend(collector: StreamCollector) {
        var emitted: Any? = null
        // The loop never ends on its own; collection stops only when emit throws or the coroutine
        // is never resumed.
        while (true) {
            val current = value
            // This is an identity check. Storing an equal but distinct object emits again, while
            // re-storing the same instance emits nothing.
            if (current !== emitted) {
                collector.emit(if (current === Symbols.NULL) null else current)
                emitted = current
            }
            // The change check and the registration share the lock that updateRaw takes after its
            // swap. So an update is either seen here and resumes at once, or it finds this
            // continuation in waiting.
            suspendCoroutine { c ->
                val changed = synchronized(waiting) { (value !== current).also { if (!it) waiting.add(c) } }
                if (changed) c.resume(Unit)
            }
        }
    }

    companion object {
        /**
         * The updater binds to the field named value when the companion is first initialised, so
         * renaming that field fails at run time.
         */
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<MutableValueState, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(MutableValueState::class.java, Any::class.java, "value")
    }
}
