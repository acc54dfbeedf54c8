/*
 * Drives the main screen under Robolectric. Each test starts the activity with the inherited
 * launch() and then checks it through the view binding, the navigation controller and Robolectric
 * shadows. Share and feedback are checked by reading the intent each one starts, so no other app
 * runs. The last two tests count the receivers and service bindings held by the application
 * object, to see what a back press or a second launch leaves behind.
 */
package com.rallevik.vpn

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.rallevik.vpn.viewmodel.MainViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppHost() {

    @Test
    fun startShowsMainFragmentWithItsViews() {
        launch()
        val b = binding
        // The NavHostFragment is the primary navigation fragment, so its controller's current
        // destination shows which screen the app starts on.
        assertEquals(R.id.main_fragment, (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment)
            .navController.currentDestination!!.id)
        assertNotNull(b.toolbar.navigationIcon)
        assertEquals("Share", b.toolbar.menu.findItem(R.id.action_share).title)
        assertEquals("Connect", b.tvState.text)
        assertNotNull(b.imLogoWave1.drawable)
        assertNotNull(b.imLogoWave2.drawable)
        assertEquals(6, b.serverSpinner.adapter.count)
        assertEquals(View.VISIBLE, b.adView.visibility)
        // state() must be non-null right after launch, and its runState is expected to be -1
        // before any connect action.
        assertEquals(-1, state()!!.runState)
    }

    @Test
    fun shareSendsThePlayStoreLink() {
        launch()
        binding.toolbar.menu.performIdentifierAction(R.id.action_share, 0)
        // nextStartedActivity removes the intent it returns, so each started intent can be read
        // only once.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("https://play.google.com/store/apps/details?id=com.rallevik.vpn"))
    }

    @Test
    fun feedbackRefusesAnEmptyFieldAndSendsText() {
        launch()
        // The toolbar draws its navigation icon as an ImageButton child, and clicking the first
        // such child opens the feedback screen.
        binding.toolbar.children.first { it is ImageButton }.performClick()
        // idle() runs before the destination is read, so the navigation caused by the click has
        // already taken effect.
        idle()
        val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        assertEquals(R.id.feedback_fragment, host.navController.currentDestination!!.id)
        // Once the main fragment is no longer shown, nothing may still observe the shared
        // MainViewModel state.
        assertFalse(ViewModelProvider(activity)[MainViewModel::class.java].state.hasObservers())
        val view = host.childFragmentManager.primaryNavigationFragment!!.requireView()
        view.findViewById<Button>(R.id.btn_send).performClick()
        assertEquals("Write your feedback first", ShadowToast.getTextOfLatestToast())
        // A null intent here means the empty field stopped the send after showing the toast.
        assertNull(shadowOf(activity).nextStartedActivity)
        view.findViewById<EditText>(R.id.et_feedback).setText("Fast servers")
        view.findViewById<Button>(R.id.btn_send).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("Fast servers", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backMovesTheTaskBehindAndKeepsTheConnection() {
        launch()
        // Back goes through the dispatcher. The activity must not finish, and the service binding
        // and the ReceiveMessageHandler must stay registered.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is MainFragment.ReceiveMessageHandler })
    }

    @Test
    fun aNewScreenLeavesOneReceiverAndOneBinding() {
        launch()
        // The first activity is fully destroyed before the second launch. A count of 1 for each
        // shows that the destroyed screen released its receiver and binding, and that the new
        // screen added no second pair.
        controller.pause().stop().destroy()
        launch()
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is MainFragment.ReceiveMessageHandler })
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }
}
