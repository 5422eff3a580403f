/*
 * A fragment known by its who string, whose activity-result hook does nothing unless overridden.
 */
package fragmenthost

import android.content.Intent

open class HostedFragment(val who: String) {
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}

interface HostListener
