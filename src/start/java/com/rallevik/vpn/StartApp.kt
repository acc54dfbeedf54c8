package com.rallevik.vpn

import com.rallevik.vpn.model.AngConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, its host here, as the launcher does (ACTION_MAIN,
 * CATEGORY_LAUNCHER), lets the main looper run and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppHost() {
    @Test
    fun start() {
        launch()
        val b = binding
        val spinner = b.serverSpinner
        val servers = (0 until spinner.adapter.count).map {
            spinner.adapter.getDropDownView(it, null, spinner)
            spinner.adapter.getItem(it) as AngConfig.VmessBean
        }
        waitFor { servers.all { it.testResult.isNotEmpty() } }
        val menu = (0 until b.toolbar.menu.size()).joinToString { b.toolbar.menu.getItem(it).title.toString() }
        println("Toolbar: ${b.toolbar.title} | navigation icon: ${b.toolbar.navigationIcon != null} | menu: $menu")
        println("Logo: ${b.tvState.text} | ${b.tvUsage.text}")
        println("Servers:")
        servers.forEachIndexed { i, server ->
            val mark = if (i == spinner.selectedItemPosition) "*" else " "
            println(" $mark ${server.remarks} [${server.subid}] ${server.testResult}")
        }
        println("Selected: ${(spinner.selectedItem as AngConfig.VmessBean).remarks}")
    }
}
