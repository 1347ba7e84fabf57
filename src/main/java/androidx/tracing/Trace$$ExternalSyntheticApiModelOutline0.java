/*
 * Static one-line helpers that each make a single call into a newer platform API. They read from a
 * media parser input, build audio, codec and surface objects, and set gesture exclusion rects on a
 * time bar. The helpers hold no state and need no call order; overloads differ only by parameter
 * types.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.util.List;

// Outlined calls to newer platform APIs, kept apart so callers only touch them when invoked.
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The buffer, offset i and length i2 pass through unchanged, and the reader's own count is
     * returned.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws IOException {
        return inputReader.read(bArr, i, i2);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static MediaParser.InputReader m(Object obj) {
        // Plain cast, so any other object type throws ClassCastException.
        return (MediaParser.InputReader) obj;
    }

    public static SurfaceControl.Transaction m_2() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static void m_3() {
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        // The list is handed to the time bar as given.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }
}
