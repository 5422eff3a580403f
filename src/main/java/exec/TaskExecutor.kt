/*
 * An Executor used for job work; it adds no methods of its own.
 */
package exec

import java.util.concurrent.Executor

interface TaskExecutor : Executor
