/*
 * Declares one method, buildState, which returns a non-null untyped object.
 */
package factories

interface Factory {
    fun buildState(): Any
}
