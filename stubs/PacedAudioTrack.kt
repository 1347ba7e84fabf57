/*
 * Stand-in for the device's audio output (not a device): Robolectric's AudioTrack counts every
 * frame written as played at once, so a stream would "play" as fast as it loads. This one lets the
 * playback head follow the clock at the track's sample rate while it plays, never past what was
 * written. Registered in robolectric.properties.
 */
package stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var at = 0L

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1000
        at = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }

    @Implementation
    public override fun play() { at = SystemClock.uptimeMillis(); super.play() }

    @Implementation
    public override fun flush() { super.flush(); played = 0 }
}
