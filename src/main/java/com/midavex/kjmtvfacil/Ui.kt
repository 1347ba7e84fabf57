/*
 * Helpers for keyboard or remote focus in RecyclerView lists and for a short status TextView.
 * focusPos and currentPos together save and restore which row has focus. flash and hide share the
 * Runnable kept in the view's tag, so a newer message cancels the pending hide of an older one.
 */
package com.midavex.kjmtvfacil

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Utilidades pequenas compartilhadas. */
object Ui {

    /** Rola até a linha [pos] e dá foco a ela. */
    fun focusPos(rv: RecyclerView, pos: Int) {
        // An empty adapter is a no-op, and an out-of-range index is clamped. For example, pos 50
        // in 10 rows focuses row 9.
        val count = rv.adapter?.itemCount ?: 0
        if (count == 0) return
        val p = pos.coerceIn(0, count - 1)
        // offset = 1/3 da altura: a linha fica no terço de cima
        (rv.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(p, (rv.height / 3).coerceAtLeast(0))
        // Right after scrolling, the row may not be laid out yet. The code waits one frame,
        // retries once after 80 ms and otherwise leaves focus unchanged.
        rv.post {
            rv.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus()
                ?: rv.postDelayed({
                    rv.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus()
                }, 80)
        }
    }

    /** Posição da linha que está com o foco agora. */
    fun currentPos(a: Activity, rv: RecyclerView): Int {
        // Returns 0 when nothing is focused or the focus is outside this list. A detached row's -1
        // is also clamped to 0.
        val f = a.currentFocus ?: return 0
        val child = rv.findContainingItemView(f) ?: return 0
        return rv.getChildAdapterPosition(child).coerceAtLeast(0)
    }

    // ---- aviso discreto que se apaga sozinho ----
    fun flash(tv: TextView, text: String, ms: Long = 2200) {
        tv.text = text
        tv.visibility = View.VISIBLE
        (tv.tag as? Runnable)?.let { tv.removeCallbacks(it) }
        val r = Runnable { tv.visibility = View.GONE }
        tv.tag = r
        // When ms ≤ 0, the text stays until hide or the next flash.
        if (ms > 0) tv.postDelayed(r, ms)
    }

    fun hide(tv: TextView) {
        (tv.tag as? Runnable)?.let { tv.removeCallbacks(it) }
        tv.visibility = View.GONE
    }
}
