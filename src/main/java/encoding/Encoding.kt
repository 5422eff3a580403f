/*
 * Encodes bytes as padded standard Base64 text through java.util.Base64's basic encoder.
 */
package encoding

import java.util.Base64

enum class Encoding {
    BASE64;

    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
