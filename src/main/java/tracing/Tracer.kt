/*
 * Counts started tasks in one atomic counter shared by every thread.
 */
package tracing

import java.util.concurrent.atomic.AtomicInteger

object Tracer {
    val started = AtomicInteger()

    fun startTask() {
        started.incrementAndGet()
    }
}
