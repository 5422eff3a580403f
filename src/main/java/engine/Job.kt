/*
 * Gathers the four executors, two listeners and pool that a job needs into one object.
 * resourceFactory defaults to a shared identity function that returns its argument unchanged.
 */
package engine

import exec.TaskExecutor
import pools.Pool

interface JobListener

class Job(
    val diskExecutor: TaskExecutor,
    val sourceExecutor: TaskExecutor,
    val unboundedExecutor: TaskExecutor,
    val animationExecutor: TaskExecutor,
    val jobListener: JobListener,
    val resourceListener: JobListener,
    val pool: Pool,
    val resourceFactory: (Any) -> Any = defaults
) {
    companion object {
        val defaults: (Any) -> Any = { it }
    }
}
