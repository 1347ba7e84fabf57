/*
 * The one RecyclerView adapter of the lists: each Row becomes an R.layout.item_row. OK clicks a row;
 * OK held long-clicks it when onLong is given. The image is Row.img fetched from its URL in the
 * background (kept in a small memory cache), else Row.iconRes. mh is the row's minimum height and
 * mih the image's size, in dp; 0 keeps the layout's own.
 */
package com.midavex.kjmtvfacil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

class RowAdapter(
    private val mh: Int,
    private val mih: Int,
    private val onClick: (Int) -> Unit,
    private val onLong: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<RowAdapter.VH>() {

    var rows: List<Row> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val title: TextView = v.findViewById(R.id.rowTitle)
        val sub: TextView = v.findViewById(R.id.rowSub)
        val progress: ProgressBar = v.findViewById(R.id.rowProgress)
        val badge: TextView = v.findViewById(R.id.badge)
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val h = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))
        val d = parent.resources.displayMetrics.density
        if (mh > 0) h.itemView.minimumHeight = (mh * d).toInt()
        if (mih > 0) h.icon.layoutParams.apply { width = (mih * d).toInt(); height = width }
        h.itemView.setOnClickListener { h.bindingAdapterPosition.let { if (it >= 0) onClick(it) } }
        onLong?.let { l -> h.itemView.setOnLongClickListener { h.bindingAdapterPosition.let { if (it >= 0) l(it) }; true } }
        return h
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val r = rows[pos]
        h.title.text = r.title
        h.sub.text = r.sub
        h.sub.visibility = if (r.sub != null) View.VISIBLE else View.GONE
        h.progress.visibility = if (r.progress >= 0) View.VISIBLE else View.GONE
        h.progress.progress = (r.progress * h.progress.max).toInt()
        h.badge.text = r.badge
        h.badge.visibility = if (r.badge != null) View.VISIBLE else View.GONE
        h.icon.tag = r.img
        val cachedImg = r.img?.let { cache.get(it) }
        if (cachedImg != null) h.icon.setImageBitmap(cachedImg)
        else { h.icon.setImageResource(r.iconRes); r.img?.let { load(h.icon, it) } }
    }

    /** Baixa a imagem fora da thread principal; só aplica se a linha ainda mostra a mesma URL. */
    private fun load(iv: ImageView, url: String) = io.execute {
        val bmp = try { Xtream.open(url).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
        if (bmp != null) main.post { cache.put(url, bmp); if (iv.tag == url) iv.setImageBitmap(bmp) }
    }

    private companion object {
        val cache = LruCache<String, Bitmap>(200)
        val io = Executors.newFixedThreadPool(2)
        val main = Handler(Looper.getMainLooper())
    }
}
