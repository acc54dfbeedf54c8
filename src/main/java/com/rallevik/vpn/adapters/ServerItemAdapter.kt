/*
 * Shows a list of VmessBean servers in a RecyclerView, one row per entry, with a country flag, a
 * one-based index, the stored ping result and a test button. Assigning values or calling
 * setSelected redraws every row. A row click is passed to the listener with the row's position.
 * The test button runs tcping on the IO dispatcher, then on the main thread stores the result in
 * the bean and redraws all rows, so the text lands on whichever row shows that bean by then.
 */
package com.rallevik.vpn.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rallevik.vpn.R
import com.rallevik.vpn.databinding.FragmentItemBinding
import com.rallevik.vpn.manager.Utils
import com.rallevik.vpn.model.AngConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ServerItemAdapter(val clickListener: OnItemClickListener) : RecyclerView.Adapter<ServerItemAdapter.ViewHolder>() {

    /**
     * Assigning a list replaces it whole and refreshes every row, with no diffing.
     */
    var values: List<AngConfig.VmessBean> = listOf()
        @SuppressLint("NotifyDataSetChanged")
        set(v) {
            field = v
            notifyDataSetChanged()
        }

    /**
     * Position of the highlighted row; -1 highlights nothing because no position equals it.
     */
    var select: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = FragmentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.binding.root.setOnClickListener {
            // The position is captured at bind time and is reported as it was then.
            clickListener.onItemClick(it, position)
        }

        // Any subid other than these four codes falls back to the app icon.
        holder.binding.imFlag.setImageResource(when (item.subid) {
            "us" -> R.drawable.country_us
            "sg" -> R.drawable.country_sg
            "jp" -> R.drawable.country_jp
            "hk" -> R.drawable.country_hk
            else -> R.mipmap.app_icon
        })

        // Position 0 is shown as "1".
        holder.binding.tvIndex.text = (position + 1).toString()
        holder.binding.tvDelayTest.text = item.testResult
        holder.binding.btnTest.setOnClickListener {
            GlobalScope.launch(Dispatchers.IO) {
                val result = Utils.tcping(item.address, item.port)
                launch(Dispatchers.Main) {
                    // The result is kept on the bean, so later binds read it back through
                    // testResult above.
                    item.testResult = result
                    notifyDataSetChanged()
                }
            }
        }

        // With select = 2, only the third row is marked selected.
        holder.binding.root.isSelected = position == select
        holder.bindData(item)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelected(position: Int) {
        select = position
        notifyDataSetChanged()
    }

    class ViewHolder(var binding: FragmentItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bindData(item: AngConfig.VmessBean) {
            binding.item = item
        }
    }

    interface OnItemClickListener {
        fun onItemClick(itemView: View, position: Int)
    }
}
