/*
 * Stand-in for the Android device around the app (not a device): under Robolectric it plays
 * Android's part and no more. An activity started by another is created on top and resumed and the
 * one below stopped; a finished one is destroyed and the one below resumed; singleTask brings its
 * instance back with onNewIntent. Keys go to the resumed activity, and an arrow it leaves unhandled
 * moves focus as Android's input stage does; OK held goes past the long-press timeout. "wait" lets
 * the main looper's clock and the background threads run, in real time. Commands, one a line:
 * type TEXT (replaces the focused field's text; ${server} is the stand-in's URL), UP DOWN LEFT RIGHT
 * OK OK_LONG BACK MENU PLAY_PAUSE CH_UP CH_DOWN, wait MS, launcher, screen.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Host(val xtream: XtreamStub = XtreamStub()) {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    val top: Activity? get() = stack.lastOrNull()?.get()

    init { newProcess() }

    /** Runs one command line; "screen" returns what it shows. */
    fun run(line: String): String? {
        val cmd = line.trim().substringBefore(' '); val arg = line.trim().substringAfter(' ', "")
        when (cmd) {
            "", "#" -> {}
            "type" -> (top?.window?.currentFocus as EditText).apply { setText(arg.replace("\${server}", xtream.url)); setSelection(length()) }
            "wait" -> pass(arg.toLong())
            "launcher" -> { start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!); settle() }
            "screen" -> return screen()
            else -> key(KEYS.getValue(cmd), cmd == "OK_LONG")
        }
        return null
    }

    /** The process dies (activities and the app's objects go) and the disk stays. */
    fun newProcess() {
        stack.lastOrNull()?.pause()?.stop()
        stack.asReversed().forEach { it.destroy() }; stack.clear()
        for (o in listOf(com.midavex.kjmtvfacil.Store, com.midavex.kjmtvfacil.Repo)) for (f in o.javaClass.declaredFields) {
            f.isAccessible = true
            when (val v = f.get(o)) { is HashMap<*, *> -> v.clear(); is SharedPreferences, is File, is List<*> -> f.set(o, null) }
        }
    }

    private fun key(code: Int, long: Boolean) {
        val a = top ?: return
        // Robolectric's Activity.getCurrentFocus answers what it was told: tell it the window's focus.
        shadowOf(a).setCurrentFocus(a.window.currentFocus)
        val t = SystemClock.uptimeMillis()
        val handled = a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        if (long) looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        a.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        val dir = FOCUS[code]
        if (!handled && dir != null) {
            val f = a.window.currentFocus
            (if (f != null) f.focusSearch(dir) else FocusFinder.getInstance().findNextFocus(a.window.decorView as ViewGroup, null, dir))
                ?.requestFocus(dir)
        }
        settle()
    }

    fun pass(ms: Long) {
        var left = ms
        while (left > 0) { val d = minOf(left, 50); Thread.sleep(d); looper.idleFor(Duration.ofMillis(d)); left -= d; settle() }
    }

    private fun start(intent: Intent) {
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        val old = stack.indexOfFirst { it.get().javaClass.name == info.name }
        val below = stack.lastOrNull()
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && old >= 0) {
            below!!.pause()
            if (below !== stack[old]) stack[old].restart().start()
            stack[old].newIntent(intent).resume()
            while (stack.size > old + 1) stack.removeAt(stack.size - 1).let { if (it === below) it.stop(); it.destroy() }
        } else {
            below?.pause()
            stack.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup())
            below?.stop()
        }
    }

    /** Starts what was started and destroys what finished, until nothing is left to do. */
    private fun settle() {
        while (true) {
            looper.idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) { start(next); continue }
            val done = stack.lastOrNull { it.get().isFinishing } ?: return
            if (done === stack.last()) {
                done.pause(); stack.remove(done)
                stack.lastOrNull()?.restart()?.start()?.resume()
                done.stop().destroy()
            } else { stack.remove(done); done.destroy() }
        }
    }

    /** The resumed activity's name, then its visible texts in order; "> " marks the focused one. */
    fun screen(): String {
        val a = top ?: return "(launcher)"
        val out = StringBuilder(a.javaClass.simpleName)
        fun walk(v: View) {
            if (!v.isShown) return
            val text = (v as? TextView)?.text?.ifEmpty { v.hint } ?: ""
            if (text.isNotEmpty()) {
                var p: View? = v
                while (p != null && !p.isFocused) p = p.parent as? View
                out.append(if (p != null) "\n> " else "\n  ").append(text.toString().replace("\n", " / "))
                if (v is CompoundButton) out.append(if (v.isChecked) " [x]" else " [ ]")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out.toString()
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "OK_LONG" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
            "PLAY_PAUSE" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            "CH_UP" to KeyEvent.KEYCODE_CHANNEL_UP, "CH_DOWN" to KeyEvent.KEYCODE_CHANNEL_DOWN)
        val FOCUS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
    }
}
