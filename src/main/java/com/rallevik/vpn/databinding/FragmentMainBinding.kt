/*
 * Holds the main screen's views, each looked up once from fragment_main, and renders a ServerState
 * into the status and usage texts every time state is assigned. The setter reads the new value
 * once and keeps no link to later changes, so the caller must assign state again for each new
 * report. Only tvState and tvUsage follow state; the other views are left to the caller.
 */
package com.rallevik.vpn.databinding

import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import com.rallevik.vpn.R
import com.rallevik.vpn.model.ServerState

/**
 * Written by hand as the data-binding compiler would generate it for fragment_main.xml, which
 * binds the variable state.
 */
class FragmentMainBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val imLogo: ImageView,
    val imLogoWave1: ImageView,
    val imLogoWave2: ImageView,
    val serverSpinner: Spinner,
    val adView: AdView,
    val tvState: TextView,
    val tvUsage: TextView
) {
    var state: ServerState? = null
        set(value) {
            field = value
            // A null value is stored, but the texts shown last stay on screen.
            if (value == null) return
            // runState 1 shows connected and 0 shows connecting; any other value, such as -1 for
            // stopped, falls back to the connect label.
            tvState.setText(when (value.runState) {
                1 -> R.string.main_state_connected
                0 -> R.string.main_state_connecting
                else -> R.string.main_btn_connect
            })
            // time is in milliseconds while formatElapsedTime takes seconds, so 65000 ms becomes
            // 65 s and is shown as 01:05; traffic is in bytes and becomes a size string.
            tvUsage.text = root.context.getString(R.string.main_usage,
                DateUtils.formatElapsedTime(value.time / 1000), Formatter.formatFileSize(root.context, value.traffic))
        }

    companion object {
        fun inflate(inflater: LayoutInflater): FragmentMainBinding {
            // With no parent, the root's layout_ attributes from the XML are not applied until it
            // is added somewhere.
            val root = inflater.inflate(R.layout.fragment_main, null, false)
            return FragmentMainBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.im_logo),
                root.findViewById(R.id.im_logo_wave1),
                root.findViewById(R.id.im_logo_wave2),
                root.findViewById(R.id.server_spinner),
                root.findViewById(R.id.ad_view),
                root.findViewById(R.id.tv_state),
                root.findViewById(R.id.tv_usage)
            )
        }
    }
}
