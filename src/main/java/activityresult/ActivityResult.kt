/*
 * Carries an activity's result code with optional Intent data, plus a callback that takes results
 * untyped.
 */
package activityresult

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

interface ResultCallback {
    fun deliverIntentSenderResult(result: Any?)
}
