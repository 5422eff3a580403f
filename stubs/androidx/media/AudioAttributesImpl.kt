// Stand-in for androidx.media's audio attributes, which no registry here serves.
package androidx.media

import android.media.AudioAttributes

interface AudioAttributesImpl

class AudioAttributesImplApi21(val audioAttributes: AudioAttributes) : AudioAttributesImpl
