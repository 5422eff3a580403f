/*
 * Declares the success and error replies that end a platform channel method call.
 */
package channel

/** The platform channel's result; the caller hands it in. */
interface MethodResult {
    fun success(result: Any?)
    fun error(code: String?, message: String?, details: Any?)
}
