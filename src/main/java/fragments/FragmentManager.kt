/*
 * Keeps launched intent senders in a deque and fragments in a map keyed by who, so a delivered
 * result can be paired with the oldest sender and then with that sender's fragment. HostCallbacks
 * only wraps the host's controller.
 */
package fragments

import fragmenthost.HostedFragment
import java.util.ArrayDeque

class FragmentManager {
    class LaunchedSender(val who: String, val requestCode: Int)

    class FragmentStore : HashMap<String, HostedFragment>() {
        fun findByWho(who: String): HostedFragment? = get(who)
    }

    val pendingIntentSenders = ArrayDeque<LaunchedSender>()
    val store = FragmentStore()
}

/** The host's controller; the caller hands it in. */
interface HostController {
    fun refresh()
}

class HostCallbacks(val controller: HostController)
