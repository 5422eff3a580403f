/*
 * Gives a future one volatile value slot. A caller that passes null as expect through
 * compareAndSetValue can set the slot at most once. complete wakes threads waiting on the future's
 * monitor, taking that monitor first because notifyAll requires it. Failure wraps an exception so
 * it can be stored as the value.
 */
package futures

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class Failure(val exception: Throwable)

abstract class FutureBase {
    @JvmField @Volatile var value: Any? = null

    object ATOMIC {
        private val VALUE = AtomicReferenceFieldUpdater.newUpdater(FutureBase::class.java, Any::class.java, "value")

        fun compareAndSetValue(future: FutureBase, expect: Any?, update: Any?): Boolean =
            VALUE.compareAndSet(future, expect, update)
    }

    companion object {
        fun complete(future: FutureBase) = synchronized(future) { (future as Object).notifyAll() }
    }
}
