/*
 * Declares a source whose get may return null.
 */
package provide

interface ValueSource {
    fun get(): Any?
}
