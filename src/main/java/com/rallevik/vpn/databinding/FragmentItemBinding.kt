/*
 * Holds the views of one server row, looked up once at inflate time, and writes the assigned
 * server's remarks into the name view whenever item is set.
 */
package com.rallevik.vpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.rallevik.vpn.R
import com.rallevik.vpn.model.AngConfig

/**
 * Written by hand as the data-binding compiler would generate it for fragment_item.xml, which
 * binds the variable item.
 */
class FragmentItemBinding private constructor(
    val root: View,
    val imFlag: ImageView,
    val tvIndex: TextView,
    val tvName: TextView,
    val tvDelayTest: TextView,
    val btnTest: Button
) {
    /**
     * Setting null stores null and also clears the name text; only the name view follows item, and
     * the other views are left to the caller.
     */
    var item: AngConfig.VmessBean? = null
        set(value) {
            field = value
            tvName.text = value?.remarks
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentItemBinding {
            // The row is inflated unattached and added by hand only when attachToParent is true
            // and a parent exists, so a null parent yields a detached row.
            val root = inflater.inflate(R.layout.fragment_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentItemBinding(
                root,
                root.findViewById(R.id.im_flag),
                root.findViewById(R.id.tv_index),
                root.findViewById(R.id.tv_name),
                root.findViewById(R.id.tv_delay_test),
                root.findViewById(R.id.btn_test)
            )
        }
    }
}
