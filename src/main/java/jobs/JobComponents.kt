/*
 * Carries the same executors, listeners and pool that Job's constructor takes, in the same order,
 * but without resourceFactory.
 */
package jobs

import engine.JobListener
import exec.TaskExecutor
import pools.Pool

class JobComponents(
    val diskExecutor: TaskExecutor,
    val sourceExecutor: TaskExecutor,
    val unboundedExecutor: TaskExecutor,
    val animationExecutor: TaskExecutor,
    val jobListener: JobListener,
    val resourceListener: JobListener,
    val pool: Pool
)
