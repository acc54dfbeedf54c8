/*
 * Tests the server list in MainData.serverList and ConfigManager's vmess link parsing. It also
 * tests Utils.tcping, the server spinner on the main screen and ServerItemAdapter in a bare
 * RecyclerView. Each test instance opens a loopback ServerSocket, giving tcping and the delay
 * columns a port that accepts connections. firstServerHere() points the first server at that
 * socket, and restore() closes the socket and puts the original first server back. Delay texts
 * appear only after a later update, so those checks poll with waitFor.
 */
package com.rallevik.vpn

import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallevik.vpn.adapters.ServerItemAdapter
import com.rallevik.vpn.database.MainData
import com.rallevik.vpn.manager.ConfigManager
import com.rallevik.vpn.manager.DataStoreUtils
import com.rallevik.vpn.manager.Utils
import com.rallevik.vpn.model.EConfigType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServerListTest : AppHost() {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Port 0 asks for any free port, which is read later from localPort. Binding to loopback keeps
     * the listener on this machine.
     */
    private val listener = ServerSocket(0, 50, loopback)
    /**
     * The tests overwrite index 0 of the shared list, so a copy is kept for restore() to write
     * back for later tests.
     */
    private val first = MainData.serverList[0].copy()

    @After
    fun restore() {
        listener.close()
        MainData.serverList[0] = first
    }

    /** Points the first server at a listening socket on this machine. */
    private fun firstServerHere() {
        MainData.serverList[0] = first.copy(address = loopback.hostAddress!!, port = listener.localPort)
    }

    /**
     * Builds a vmess link from the base64 of the given JSON, with no line breaks, which is the
     * form loadServerConfig parses.
     */
    private fun link(json: String) = "vmess://" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

    /**
     * Drawables loaded from the same resource share a ConstantState, so comparing the two shows
     * whether the view displays that resource.
     */
    private fun sameImage(view: ImageView, res: Int) =
        view.drawable.constantState == ContextCompat.getDrawable(app, res)!!.constantState

    @Test
    fun theSixLinksGiveSixServersAndBrokenLinksGiveNull() {
        val servers = MainData.serverList
        assertEquals(listOf("HongKong-1", "HongKong-2", "HongKong-3", "Singapore", "America", "Japan"), servers.map { it.remarks })
        // Addresses do not follow name order: HongKong-1 maps to v2hk2. This line checks both the
        // pairing and the order.
        assertEquals(listOf("v2hk2", "v2hk3", "v2hk1", "v2sg", "v2us", "v2jp").map { "$it.l1.ssnss.live" }, servers.map { it.address })
        servers.forEach {
            assertEquals(443, it.port)
            assertEquals("542c8d0c-eb5f-4eff-905f-ad1087d37ded", it.id)
            assertEquals(10, it.alterId)
            assertEquals(EConfigType.VMESS, it.configType)
        }
        // A port given as the string "8443" is still read as the number 8443.
        assertEquals(8443, ConfigManager.loadServerConfig(link("""{"add":"a.b","port":"8443","id":"x"}"""))!!.port)
        // Without an "add" field the link parses to null.
        assertNull(ConfigManager.loadServerConfig(link("""{"port":443,"id":"x"}""")))
        // A payload that is not valid base64 gives null.
        assertNull(ConfigManager.loadServerConfig("vmess://%%%"))
        assertNull(ConfigManager.loadServerConfig("ss://" + link("{}").substring(8)))
    }

    @Test
    fun tcpingTimesAnOpenPortAndFailsOnAClosedOne() {
        assertTrue(Utils.tcping(loopback.hostAddress!!, listener.localPort).matches(Regex("\\d+ ms")))
        // use closes the socket once its port is read, so nothing listens there, and tcping must
        // report "timeout" instead of a delay.
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        assertEquals("timeout", Utils.tcping(loopback.hostAddress!!, closed))
    }

    @Test
    fun spinnerRowsShowFlagNameAndMeasuredDelay() {
        firstServerHere()
        launch()
        val spinner = binding.serverSpinner
        // Position 3 is Singapore in the list order checked above.
        val row = spinner.adapter.getDropDownView(3, null, spinner)
        assertEquals("Singapore", row.findViewById<TextView>(R.id.tv_server).text)
        assertTrue(sameImage(row.findViewById(R.id.im_flag), R.drawable.country_sg))
        // firstServerHere() made the first server answer on loopback. The selected row's delay
        // appears later, so the test polls until the text ends with " ms".
        waitFor { spinner.selectedView?.findViewById<TextView>(R.id.tv_delay)?.text?.endsWith(" ms") == true }
    }

    @Test
    fun aChosenServerIsStoredAndSelectedAtTheNextStart() {
        launch()
        binding.serverSpinner.setSelection(2)
        // The choice is polled under the DataStore key pref_last_server, so the value is stored
        // before the activity is torn down.
        waitFor { stored { DataStoreUtils.readIntValue(app, "pref_last_server") } == 2 }
        controller.pause().stop().destroy()
        launch()
        // After a fresh launch, both the spinner and the view-model state come back at index 2.
        assertEquals(2, binding.serverSpinner.selectedItemPosition)
        assertEquals(2, state()!!.index)
    }

    @Test
    fun serverRowsShowIndexFlagNameTestResultClickAndSelection() {
        firstServerHere()
        val clicks = mutableListOf<Int>()
        val adapter = ServerItemAdapter(object : ServerItemAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, position: Int) {
                clicks += position
            }
        })
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        list.adapter = adapter
        adapter.values = MainData.serverList
        // Each call measures and lays out the list at 1080x4000. This binds view holders for the
        // requested positions and picks up changes made by clicks or selection.
        val row = { position: Int ->
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (list.findViewHolderForAdapterPosition(position) as ServerItemAdapter.ViewHolder).binding
        }
        // The index text is 1-based, so position 0 shows "1".
        assertEquals("1", row(0).tvIndex.text)
        assertEquals("America", row(4).tvName.text)
        assertTrue(sameImage(row(4).imFlag, R.drawable.country_us))
        row(0).btnTest.performClick()
        waitFor { row(0).tvDelayTest.text.endsWith(" ms") }
        row(5).root.performClick()
        // The listener gets the adapter position of the clicked row, and only one click was made.
        assertEquals(listOf(5), clicks)
        // setSelected(2) marks row 2, and row 0 must then be unselected.
        adapter.setSelected(2)
        assertTrue(row(2).root.isSelected)
        assertFalse(row(0).root.isSelected)
    }
}
