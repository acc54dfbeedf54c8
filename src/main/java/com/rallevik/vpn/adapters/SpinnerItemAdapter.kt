/*
 * Feeds a Spinner with VmessBean servers: getView inflates item_select for the closed spinner and
 * getDropDownView inflates item_dialog for the open list, and both fill the row through bindData.
 * The state field decides what bindData does with a row that has a delay view: at -1 it starts a
 * tcping on the IO dispatcher and writes the result on the main thread, otherwise it shows "- ms".
 * The result goes into the bean and, if the row still shows that bean, into the row.
 */
package com.rallevik.vpn.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.rallevik.vpn.R
import com.rallevik.vpn.manager.Utils
import com.rallevik.vpn.model.AngConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpinnerItemAdapter : BaseAdapter() {
    /**
     * Assigning a list replaces it whole and tells the spinner to redraw.
     */
    var items: List<AngConfig.VmessBean> = listOf()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * At -1, each bind of a row with a delay view launches a fresh ping. Any other value skips
     * pinging and shows "- ms".
     */
    var state = -1

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): AngConfig.VmessBean {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused as it is; a new row is inflated only when none is
        // given.
        val view = convertView ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_select, null)
        bindData(parent!!.context, view, position)
        return view
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_dialog, null)
        bindData(parent!!.context, view, position)
        return view
    }

    private fun bindData(context: Context, holder: View, position: Int) {
        val item = items[position]

        // Views are looked up by id on every bind, since no holder is cached on the row.
        val flag = holder.findViewById<ImageView>(R.id.im_flag)
        val name = holder.findViewById<TextView>(R.id.tv_server)
        val delay = holder.findViewById<TextView>(R.id.tv_delay)
        // Any subid other than these four codes falls back to the app icon.
        val iconResId = when (item.subid) {
            "us" -> R.drawable.country_us
            "sg" -> R.drawable.country_sg
            "jp" -> R.drawable.country_jp
            "hk" -> R.drawable.country_hk
            else -> R.mipmap.app_icon
        }

        flag.setImageResource(iconResId)
        name.text = item.remarks
        // findViewById returns null when the inflated layout has no tv_delay, and then no ping is
        // started and nothing is tagged.
        if (delay != null) {
            // The tag marks the item the row shows now, so a late ping for an earlier item is
            // not written into a recycled row.
            delay.tag = item
            if (state == -1) {
                GlobalScope.launch(Dispatchers.IO) {
                    val result = Utils.tcping(item.address, item.port)
                    launch(Dispatchers.Main) {
                        item.testResult = result
                        // The identity check skips the write if the row has been rebound to
                        // another bean in the meantime; the bean still keeps its result.
                        if (delay.tag === item) delay.text = result
                    }
                }
            } else {
                // This overwrites any earlier ping result stored on the bean.
                item.testResult = "- ms"
                delay.text = item.testResult
            }
        }
    }

    // All rows share a single view type
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    // Override getViewTypeCount to indicate how many unique view types you have
    override fun getViewTypeCount(): Int {
        return 1
    }

    // Item IDs are positions, so they are not stable
    override fun hasStableIds(): Boolean {
        return false
    }
}
