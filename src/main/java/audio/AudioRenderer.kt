/*
 * Pairs an audio listener with an optional Handler. DispatchTask is a Runnable that passes its
 * stored exception to that listener's onAudioSinkError only when its kind is 6; any other kind
 * does nothing when run.
 */
package audio

import android.os.Handler

/** The listener told of audio events; the caller hands it in. */
interface AudioListener {
    fun onAudioSinkError(e: Exception)
}

class EventDispatcher(val handler: Handler?, val listener: AudioListener)

class AudioRenderer(val eventDispatcher: EventDispatcher)

class DispatchTask(private val dispatcher: EventDispatcher, private val e: Exception, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 6) dispatcher.listener.onAudioSinkError(e)
    }
}
