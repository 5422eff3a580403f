/*
 * Declares feeding an event's bytes and a value into a MessageDigest supplied by the caller.
 */
package load

import java.security.MessageDigest

interface KeyUpdater {
    fun updateDigest(event: ByteArray, value: Any, digest: MessageDigest)
}
