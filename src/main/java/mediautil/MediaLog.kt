/*
 * Sends error logs through android.util.Log. FlagBuilder sets bit number flag in an Int, so add(3)
 * on 0 gives 8; shift counts are taken modulo 32, so add(33) equals add(1).
 */
package mediautil

import android.util.Log

object MediaLog {
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

class FlagBuilder(var flags: Int) {
    fun add(flag: Int) {
        flags = flags or (1 shl flag)
    }
}
