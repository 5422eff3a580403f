/*
 * A marker interface for the pool handed to jobs.
 */
package pools

interface Pool
