/*
 * Runs the VPN home screen. It binds to V2RayVpnService, trades Messenger messages with it, and
 * turns taps on the logo and the server spinner into starting or stopping the tunnel. A single
 * ServerState, shared with MainViewModel, holds the run state, the selected index, traffic,
 * elapsed time and a time threshold. The handlers treat the run state as -1 stopped, 0 starting
 * and 1 running. The fragment changes that object in place and publishes it with setState, so the
 * observer refreshes the layout and the animation. Connecting goes through an ad, which raises the
 * threshold, and a service report past the threshold stops the tunnel.
 */
package com.rallevik.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.rallevik.vpn.adapters.SpinnerItemAdapter
import com.rallevik.vpn.database.MainData
import com.rallevik.vpn.databinding.FragmentMainBinding
import com.rallevik.vpn.manager.DataStoreUtils
import com.rallevik.vpn.manager.V2rayConfigUtil
import com.rallevik.vpn.model.ServerConfig
import com.rallevik.vpn.model.ServerState
import com.rallevik.vpn.service.V2RayVpnService
import com.rallevik.vpn.viewmodel.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainFragment : Fragment() {
    companion object {
        /**
         * Request code for the system VPN consent screen. onActivityResult restarts the connection
         * only for this code with RESULT_OK.
         */
        private const val REQUEST_CODE_VPN_PREPARE = 0
    }

    /**
     * Receives the service stop action and screen broadcasts. It is registered in onCreate and
     * unregistered in onDestroy, so those two calls must stay paired.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    private var _binding: FragmentMainBinding? = null

    /**
     * Throws if read before onCreateView inflates the layout. The binding is inflated once and
     * kept, so a recreated view reuses it.
     */
    private val binding get() = _binding!!
    private lateinit var viewModel: MainViewModel
    /**
     * Assigned only in onServiceConnected. A send made before the service binds reads an
     * uninitialized lateinit, and each sender's try block catches the exception.
     */
    private lateinit var serviceMessenger: Messenger
    private val mConnection = VpnServiceConnection()
    /**
     * Passed to the service as replyTo when registering, so the service's state and stop messages
     * arrive in ClientHandler.
     */
    private var clientMessenger: Messenger = Messenger(ClientHandler())
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var crashlytics: FirebaseCrashlytics
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Null until onViewCreated calls addRewardedAd. It is replaced by a fresh instance after the
     * ad closes or fails to show.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Holds a loaded rewarded interstitial, or null while none is ready.
     * showRewardedInterstitialAd treats null as the not-ready signal.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private lateinit var spinnerAdapter: SpinnerItemAdapter
    /**
     * Taken from viewModel.state's value and then reassigned by the observer. Field changes made
     * through it change the ViewModel's current value before setState publishes them.
     */
    private var serverState: ServerState? = null
    /**
     * Set from the activity intent's "popup" extra on every resume.
     */
    private var popup: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setHasOptionsMenu(true)


        try {
            // The custom stop action lets the service make the fragment reset its state. Screen
            // off and on toggle the speed notification in ReceiveMessageHandler.
            val mFilter = IntentFilter("com.v2ray.ang.action.service.stop")
            mFilter.addAction(Intent.ACTION_SCREEN_ON)
            mFilter.addAction(Intent.ACTION_SCREEN_OFF)
            mFilter.addAction(Intent.ACTION_USER_PRESENT)
            // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver,
            // while system broadcasts such as screen on and off still arrive.
            ContextCompat.registerReceiver(
                requireActivity(),
                mMsgReceive,
                mFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Binding here ties the service connection to the fragment's lifetime rather than to its
        // view. BIND_AUTO_CREATE creates the service if it is not running.
        bindRemoteService()

        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The callback is tied to this fragment's lifecycle, so it is removed
                // automatically when the fragment is destroyed.
                override fun handleOnBackPressed() {
                    // Back moves the task behind others instead of finishing it, so the binding,
                    // receiver and state survive until the fragment is destroyed.
                    requireActivity().moveTaskToBack(true)
                }

            }
        )
        firebaseAnalytics = Firebase.analytics
        crashlytics = FirebaseCrashlytics.getInstance()
        logDebug("onCreate()")
    }

    private fun bindRemoteService() {
        Intent(requireContext(), V2RayVpnService::class.java).also { intent ->
            requireContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindRemoteService() {
        // Must match the bindService call made with the same connection object. onDestroy is its
        // only caller.
        requireContext().unbindService(mConnection)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logDebug("onCreateView()")
        // Scoped to the activity, so the ViewModel and its state outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        // Read here so the click and spinner handlers have a state before the observer first
        // delivers one.
        serverState = viewModel.state.value

        // The guard keeps the first inflated binding, so listeners and ads are set up again on the
        // same views when onViewCreated runs again.
        if (_binding == null) {
            _binding = FragmentMainBinding.inflate(layoutInflater)
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logDebug("onViewCreated()")
        logError(serverState.toString())

        // Acts on the run state. Stopped (-1) starts the ad-gated connect flow, running (1)
        // disconnects, and any other value, such as starting, only logs.
        binding.imLogo.setOnClickListener {
            serverState?.also {
                if (it.runState == -1) {
                    // A loaded rewarded interstitial is preferred, and its reward callback starts
                    // the tunnel. Without one, a dialog offers the rewarded ad; if that is not
                    // loaded either, an interstitial is shown directly.
                    if (!showRewardedInterstitialAd()) {
                        if (rewardedAd!!.isLoaded) {
                            AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.dialog_title)
                                .setMessage(R.string.dialog_content)
                                .setPositiveButton(R.string.dialog_positive,
                                    DialogInterface.OnClickListener { _, _ ->
                                        showRewardedAd()
                                        // On this path the tunnel starts only from
                                        // onUserEarnedReward, so closing the ad early leaves it
                                        // stopped.
                                        logEventViewItem("connect", "reward")
                                    })
                                .setNegativeButton(R.string.dialog_negative,
                                    DialogInterface.OnClickListener { di, _ ->
                                        di.dismiss()
                                        // startV2Ray runs from onAdClosed if the interstitial
                                        // shows, or at once if none was loaded.
                                        showInterstitialAd()
                                        logEventViewItem("connect", "interstitial")
                                    })
                                .create()
                                .show()
                        } else {
                            showInterstitialAd()
                            // The rewarded ad was not ready, so a new load starts for the next
                            // tap.
                            addRewardedAd()

                            logEventViewItem("connect", "interstitial2")
                        }

                        // This branch runs only when no rewarded interstitial was available, so a
                        // new one is requested for the next tap.
                        loadRewardedInterstitialAd()
                    }
                } else if (it.runState == 1) {
                    // stopV2Ray resets and publishes the state locally, so the UI shows stopped
                    // before the service sends its stop message.
                    stopV2Ray()

                    logEventViewItem("disconnect", "")
                } else {
                    logEventViewItem("connecting", "")
                }
            }
        }

        binding.toolbar.setNavigationOnClickListener {
            findNavController().navigate(R.id.action_main_fragment_to_feedback_fragment)
        }

        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Sends a plain-text recommendation built from this package name. Returning true
                // marks the menu item as handled.
                R.id.action_share -> {
                    val shareIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "Recommend a vpn app : https://play.google.com/store/apps/details?id=" + requireContext().packageName
                        )
                        type = "text/plain"

                    }
                    startActivity(shareIntent)
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        spinnerAdapter = SpinnerItemAdapter()
        // Spinner positions index MainData.serverList, which startV2Ray and logEventSelectItem
        // read by the same index.
        spinnerAdapter.items = MainData.serverList

        binding.serverSpinner.adapter = spinnerAdapter
        // The listener only shows a tip and returns false, so the spinner still opens normally.
        binding.serverSpinner.setOnTouchListener { view, motionEvent ->
            onTouchServerSpinner(motionEvent)
        }
        binding.serverSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                serverState?.also {
                    // The observer calls setSelection(it.index) on every update. This guard turns
                    // those calls into no-ops, so they never restart the tunnel.
                    if (position != it.index) {
                        // The index changes before the stop, so the restart that
                        // showInterstitialAd triggers uses the new server. For example, moving
                        // from position 0 to 2 while running stops the tunnel, and startV2Ray then
                        // reads index 2.
                        it.index = position
                        if (it.runState != -1) {
                            stopV2Ray()
                            showInterstitialAd()
                        }

                        viewModel.setState(it)
                        // Stores the chosen position separately from publishing the state.
                        viewModel.saveIndex(position)

                        logEventSelectItem(position, spinnerAdapter.items[position].remarks)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Logged with id -1 so it stands apart from every real position.
                logEventSelectItem(-1, "nothing");
            }

        }
        // The view is the lifecycle owner, so a recreated view adds no second observer.
        viewModel.state.observe(viewLifecycleOwner, Observer<ServerState> {
            // Each new state from the ViewModel updates the layout variable, the cached
            // serverState, the spinner and the animation together.
            logDebug("Observer: $it")
            binding.state = it
            serverState = it
            // Selecting the current index is ignored by onItemSelected, so this only moves the
            // spinner when the index changed elsewhere.
            binding.serverSpinner.setSelection(it.index)
            spinnerAdapter.state = it.runState
            // Keeps the wave animation in step with every state change, including ones reported by
            // the service.
            doAnimation(it.runState)
        })

        binding.adView.loadAd(AdRequest.Builder().build())
        // All three ad formats are preloaded so the first logo tap can show one.
        loadRewardedInterstitialAd()
        addRewardedAd()
        // Created anew on each onViewCreated. addInterstitialAd attaches the listener that starts
        // the tunnel on close before it issues the first load.
        interstitialAd = InterstitialAd(requireActivity())
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000001"
        addInterstitialAd()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Undoes the registration and binding from onCreate. Unbinding does not stop a service
        // that was started with startService or startForegroundService.
        requireActivity().unregisterReceiver(mMsgReceive)
        unbindRemoteService()
        super.onDestroy()
    }

    private fun loadRewardedInterstitialAd() {
        logDebug("loadRewardedInterstitialAd()")
        // On success the ad is stored, and on failure it is cleared, so a null field means nothing
        // can be shown yet. Each loaded ad gets a content callback that drops it and loads a
        // replacement after it is dismissed.
        RewardedInterstitialAd.load(requireActivity(),
            "ca-app-pub-0000000000000000/0000000002",
            AdRequest.Builder().build(),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onRewardedInterstitialAdLoaded(ad: RewardedInterstitialAd) {
                    rewardedInterstitialAd = ad
                    logDebug("onRewardedInterstitialAdLoaded()")
                    rewardedInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                        /** Called when the ad failed to show full screen content.  */
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            logDebug("onAdFailedToShowFullScreenContent()")
                            // A failed show drops the ad without reloading it. The next connect
                            // tap that falls back to other ads requests a new one.
                            rewardedInterstitialAd = null
                        }

                        /** Called when ad showed the full screen content.  */
                        override fun onAdShowedFullScreenContent() {
                            logDebug("onAdShowedFullScreenContent()")
                        }

                        /** Called when full screen content is dismissed.  */
                        override fun onAdDismissedFullScreenContent() {
                            logDebug("onAdDismissedFullScreenContent()")
                            // Drop the used ad and load the next one.
                            rewardedInterstitialAd = null
                            loadRewardedInterstitialAd()
                        }
                    }
                }

                override fun onRewardedInterstitialAdFailedToLoad(adError: LoadAdError?) {
                    logDebug("onRewardedInterstitialAdFailedToLoad:$adError")
                    rewardedInterstitialAd = null
                }
            })
    }

    /**
     * Returns whether an ad was shown, so callers can fall back to other ad types. Showing alone
     * does not connect: only the reward callback raises the threshold and starts the tunnel.
     */
    private fun showRewardedInterstitialAd(): Boolean {
        var isShown = false
        logDebug("showRewardedInterstitialAd()")
        if (rewardedInterstitialAd != null) {
            isShown = true
            rewardedInterstitialAd!!.show(requireActivity(), OnUserEarnedRewardListener { reward ->
                logError("onUserEarnedReward: $reward")
                // Example: with time 600000 and threshold 900000, the threshold becomes 3300000
                // and threstate 0. This clears any limit-reached flag before connecting.
                updateThresholdAndState(2700000L, 0)
                startV2Ray()
            })
        }
        return isShown
    }


    /**
     * Loading is asynchronous, so isLoaded stays false until onRewardedAdLoaded fires. The
     * returned instance is the one just stored in rewardedAd.
     */
    private fun createAndLoadRewardedAd(): RewardedAd {
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                logDebug("onRewardedAdLoaded()")
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                logDebug("onRewardedAdFailedToLoad: $adError")
            }
        }

        // A shown RewardedAd can't load again, so each load uses a new instance.
        rewardedAd = RewardedAd(requireActivity(), "ca-app-pub-0000000000000000/0000000003")
        rewardedAd!!.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd!!
    }


    private fun addRewardedAd() {
        rewardedAd = createAndLoadRewardedAd()
    }

    /**
     * A close or a failed show replaces the ad with a fresh load. The tunnel starts only in
     * onUserEarnedReward, with the same 2700000 grant as the rewarded interstitial.
     */
    private fun showRewardedAd() {
        val adCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
                // Ad opened.
            }

            override fun onRewardedAdClosed() {
                // Ad closed.
                addRewardedAd()
            }

            override fun onUserEarnedReward(reward: RewardItem) {
                // User earned reward.
                logDebug("RewardItem: $reward")
                updateThresholdAndState(2700000L, 0)
                startV2Ray()
            }

            override fun onRewardedAdFailedToShow(adError: AdError) {
                // Ad failed to display
                addRewardedAd()
            }
        }
        rewardedAd!!.show(requireActivity(), adCallback)
    }

    /**
     * Only onAdClosed does work. Every close starts the tunnel and loads the next ad, so the
     * interstitial both gates the connection and triggers it.
     */
    private fun addInterstitialAd() {
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                startV2Ray()
                interstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        // First load for this instance; later loads come from onAdClosed or showInterstitialAd.
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Either the tunnel starts now, or it starts when the shown ad closes. Both branches grant the
     * smaller 1200000 bonus.
     */
    private fun showInterstitialAd() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(AdRequest.Builder().build())
            startV2Ray()
        }

        // Runs right after the show call, before the ad closes. Example: time 600000 and threshold
        // 500000 give a threshold of 1800000.
        updateThresholdAndState(1200000L, 0)

    }

    /**
     * Raises the threshold to time + bonus only when that is larger, so a grant never lowers an
     * existing allowance. Example: time 1000000, threshold 4000000 and bonus 1200000 give 2200000,
     * so 4000000 stays. The state argument becomes threstate: grants pass 0, and reaching the
     * limit passes 1.
     */
    private fun updateThresholdAndState(bonus: Long, state: Int) {
        serverState?.also {
            it.threshold =
                if (it.time + bonus > it.threshold) it.time + bonus else it.threshold
            it.threstate = state
            viewModel.setState(it)
            // The two values are written off the main thread, under pref_threshold_traffic and
            // pref_threshold_state.
            GlobalScope.launch(Dispatchers.IO) {
                DataStoreUtils.saveLongValue(
                    requireContext(),
                    "pref_threshold_traffic",
                    it.threshold
                )
                DataStoreUtils.saveIntValue(
                    requireContext(),
                    "pref_threshold_state",
                    it.threstate
                )
            }
        }
    }

    /**
     * Only ACTION_DOWN is checked, so one touch shows at most one toast. A stopped state shows
     * none.
     */
    private fun onTouchServerSpinner(event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            serverState?.also {
                if (it.runState != -1) {
                    Toast.makeText(
                        requireContext().applicationContext,
                        R.string.item_toast_tip,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        return false
    }

    private fun startV2Ray() {
        // The same fixed option set is built on every start and travels with the service intent
        // under "config".
        val config = ServerConfig(
            false,
            false,
            "",
            false,
            true,
            true,
            false,
            false,
            linkedSetOf(),
            "",
            "",
            "",
            "IPIfNonMatch",
            "0",
            "",
            "1.1.1.1",
            false,
            emptySet(),
            false
        )

        // prepare returns null once the user has granted this app VPN permission; otherwise it
        // returns the consent intent. After approval, onActivityResult calls startV2Ray again and
        // takes the null branch.
        val intent = VpnService.prepare(requireActivity())
        if (intent == null) {
            val serviceIntent = Intent(requireActivity(), V2RayVpnService::class.java)
            serviceIntent.putExtra("config", config)
            serverState?.also {
                // The state is marked as starting without setState, so the observer does not fire.
                // That is why the adapter and animation are updated directly here.
                it.runState = 0
                spinnerAdapter.state = it.runState

                doAnimation(it.runState)
                val index = it.index
                val remark = MainData.serverList[index].remarks
                // Builds the service configuration from the selected server. The service is
                // started only when status is true.
                val configResult = V2rayConfigUtil.getV2rayConfigTypeVmess(requireContext(),
                    MainData.serverList[index], config)
                if (configResult.status) {
                    serviceIntent.putExtra("name", remark)
                    serviceIntent.putExtra("content", configResult.content)
                    // The accumulated traffic and time go to the service along with the server
                    // name and content.
                    serviceIntent.putExtra("traffic", it.traffic)
                    serviceIntent.putExtra("time", it.time)
                    // API levels above N_MR1 (26 and up) need startForegroundService for a service
                    // started while the app may be in the background.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        requireActivity().startForegroundService(serviceIntent)
                    } else {
                        requireActivity().startService(serviceIntent)
                    }
                }
            }
        } else {
            startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
        }

    }

    /**
     * Sends message 4, the code ClientHandler also treats as stop. It then clears the speeds and
     * totals locally and publishes the state without waiting for a reply.
     */
    private fun stopV2Ray() {
        logDebug("stopV2Ray()")
        try {
            serviceMessenger.send(Message.obtain(null, 4))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        serverState?.also {
            it.runState = -1
            it.upSpeed = 0.0
            it.downSpeed = 0.0
            it.upTotal = 0
            it.downTotal = 0
            viewModel.setState(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as the user declining consent, leaves the state unchanged.
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == Activity.RESULT_OK) {
            startV2Ray()
        }
    }


    /**
     * ReceiveMessageHandler calls this when the screen turns off; startSpeedNotification is its
     * counterpart for screen on.
     */
    fun stopSpeedNotification() {
        try {
            serviceMessenger.send(Message.obtain(null, 43))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    fun startSpeedNotification() {
        try {
            serviceMessenger.send(Message.obtain(null, 33))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * arg1 carries which warning to show: ClientHandler passes 0 at five minutes left and 1 at two
     * minutes left.
     */
    fun updateTimeNotification(left: Int) {
        try {
            val msg = Message.obtain(null, 6)
            msg.arg1 = left
            serviceMessenger.send(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        logDebug("onPause(): $serverState")
        // Saves the counters under pref_conn_traffic and pref_conn_time each time the fragment
        // pauses.
        serverState?.also {
            lifecycleScope.launch(Dispatchers.IO) {
                DataStoreUtils.saveLongValue(requireContext(), "pref_conn_traffic", it.traffic)
                DataStoreUtils.saveLongValue(requireContext(), "pref_conn_time", it.time)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logDebug("onResume(): $serverState")
        val intent = activity?.intent
        val bundle = intent?.extras
        // Only an explicit true counts; a missing intent, bundle or extra gives false.
        popup = bundle?.getBoolean("popup") == true
        logError("popup : $popup")
        if (popup) {
            showPopupDialog()
            // Clearing the activity's intent keeps the popup from reappearing on later resumes.
            activity?.intent = null
        } else {
            serverState?.also {
                doAnimation(it.runState)
                // The tip appears only when stopped with threstate 1, the state ClientHandler sets
                // when it stops the tunnel at the threshold.
                showTipDialog(it.runState, it.threstate)
            }
        }

    }

    private fun showTipDialog(runState: Int, threstate: Int) {
        logDebug("showTipDialog()")
        if (runState == -1) {
            if (threstate == 1) {
                AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.tip_dialog_content)
                    .setPositiveButton(R.string.tip_dialog_positive,
                        DialogInterface.OnClickListener { di, _ ->
                            if (!showRewardedInterstitialAd()) {
                                if (rewardedAd!!.isLoaded) {
                                    showRewardedAd()
                                } else {
                                    di.dismiss()
                                }
                            } else {
                                di.dismiss()
                            }

                            logEventViewItem("tip", "ok")
                        })
                    .setNegativeButton(R.string.tip_dialog_negative,
                        DialogInterface.OnClickListener { di, _ ->
                            di.dismiss()
                            logEventViewItem("tip", "decline")
                        })
                    .create()
                    .show()
            }
        }
    }

    private fun showPopupDialog() {
        // When neither rewarded format is ready, it only starts loads and shows no dialog. Because
        // onResume then clears the intent, the popup is not tried again.
        if (!rewardedAd!!.isLoaded && rewardedInterstitialAd == null) {
            addRewardedAd()
            loadRewardedInterstitialAd()
            logEventViewItem("connect2", "loadads")
        } else {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.dialog_content)
                .setPositiveButton(R.string.dialog_positive,
                    DialogInterface.OnClickListener { _, _ ->
                        if (!showRewardedInterstitialAd()) {
                            showRewardedAd()
                        }

                        logEventViewItem("connect2", "reward")
                    })
                .setNegativeButton(R.string.dialog_negative,
                    DialogInterface.OnClickListener { di, _ ->
                        di.dismiss()
                        logEventViewItem("connect2", "dismiss")
                    })
                .create()
                .show()
        }
    }

    /**
     * Two rings pulse outward around the logo's center. The first scales from 1.0 to 1.3 while
     * fading from 1 to 0.5; the second continues from 1.3 to 1.6 while fading from 0.5 to 0.1, so
     * together they read as one wave. Both repeat until stopAnimation clears them.
     */
    private fun startAnimation() {
        val animationSet = AnimationSet(true)
        // A duration set on an AnimationSet applies to each child, which is what gives the alpha
        // animations their 1000 ms.
        animationSet.duration = 1000L

        val scaleAnimation =
            ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.duration = 1000L
        scaleAnimation.repeatCount = Animation.INFINITE
        animationSet.addAnimation(scaleAnimation)

        val alphaAnimation = AlphaAnimation(1f, 0.5f)
        alphaAnimation.repeatCount = Animation.INFINITE
        animationSet.addAnimation(alphaAnimation)

        binding.imLogoWave1.startAnimation(animationSet)

        val animationSet2 = AnimationSet(true)
        animationSet2.duration = 1000L
        val scaleAnimation2 =
            ScaleAnimation(1.3f, 1.6f, 1.3f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation2.duration = 1000L
        scaleAnimation2.repeatCount = Animation.INFINITE
        animationSet2.addAnimation(scaleAnimation2)

        val alphaAnimation2 = AlphaAnimation(0.5f, 0.1f)
        alphaAnimation2.repeatCount = Animation.INFINITE
        animationSet2.addAnimation(alphaAnimation2)

        binding.imLogoWave2.startAnimation(animationSet2)
    }

    private fun stopAnimation() {
        binding.imLogoWave1.clearAnimation()
        binding.imLogoWave2.clearAnimation()
    }

    /**
     * Values other than -1, 0 and 1 leave the animation unchanged. State 0 needs no stop first,
     * because startAnimation replaces any running animation.
     */
    private fun doAnimation(state: Int) {
        logDebug("doAnimation : $state")
        when (state) {
            -1 -> {
                stopAnimation()
            }

            0 -> {
                binding.imLogoWave1.setImageResource(R.drawable.logo_wave_shape)
                binding.imLogoWave2.setImageResource(R.drawable.logo_wave_shape)
                startAnimation()
            }

            1 -> {
                // Stops before swapping to the light images, so the restart begins from the first
                // frame.
                stopAnimation()
                binding.imLogoWave1.setImageResource(R.drawable.logo_wave_shape_light)
                binding.imLogoWave2.setImageResource(R.drawable.logo_wave_shape_light)
                startAnimation()
            }
        }
    }

    inner class VpnServiceConnection : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            logError("onServiceDisconnected.")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Wraps the service's binder so commands can be sent to it.
            serviceMessenger = Messenger(service)
            logDebug("onServiceConnected : ${serviceMessenger}")
            // Register this fragment as a client of the service
            val msg = Message.obtain(null, 1)
            msg.replyTo = clientMessenger
            try {
                serviceMessenger.send(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class ReceiveMessageHandler : BroadcastReceiver() {

        /**
         * The stop action runs stopV2Ray, which also messages the service. Screen off pauses the
         * speed notification, and screen on resumes it.
         */
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.v2ray.ang.action.service.stop" -> {
                    stopV2Ray()
                }

                Intent.ACTION_SCREEN_OFF -> {
                    logDebug("SCREEN_OFF, stop querying stats")
                    stopSpeedNotification()
                }

                Intent.ACTION_SCREEN_ON -> {
                    logDebug("SCREEN_ON, start querying stats")
                    startSpeedNotification()
                }
            }
        }
    }

    /**
     * Built while the fragment is constructed, so messages are handled on that thread's looper.
     */
    inner class ClientHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                11 -> {
                    val data = msg.data
                    // Setting the class loader lets getParcelable rebuild ServerState from the
                    // bundle.
                    data.classLoader = this.javaClass.classLoader
                    val state = data.getParcelable<ServerState>("state")
                    logError("MSG_STATE_RUNNING")
                    logDebug("current: $serverState")
                    logError("received: $state")

                    serverState?.also {
                        // A report arriving while the local state is still starting shows the
                        // connected toast; the check runs before runState is overwritten.
                        if (it.runState == 0) {
                            Toast.makeText(requireActivity(), R.string.main_state_connected,
                                Toast.LENGTH_SHORT)
                                .show()
                        }

                        if (state != null) {
                            it.runState = state.runState
                            it.traffic = state.traffic
                            it.time = state.time

                            val traffic = state.traffic
                            val time = state.time
                            val thresholdState = it.threstate
                            val threshold = it.threshold
                            // Limit checks are skipped while threstate is 1, until a grant sets it
                            // back to 0.
                            if (thresholdState != 1) {
                                // With bonus time - threshold, the new threshold is time + (time -
                                // threshold). For example, time 3000000 and threshold 2700000 give
                                // 3300000; then threstate becomes 1 and the tunnel stops.
                                if (time > threshold) {
                                    updateThresholdAndState(time - threshold, 1)

                                    stopV2Ray()
                                    logEventTraffic(time, traffic)
                                } else if (threshold - time == 300000L) { // 5 minutes left
                                    updateTimeNotification(0)
                                } else if (threshold - time == 120000L) { // 2 minutes left
                                    updateTimeNotification(1)
                                }
                            }

                            // Publishes the updated state; the observer then refreshes the layout,
                            // spinner and animation.
                            viewModel.setState(it)
                        }
                    }

                }
                4 -> {
                    // Same reset as stopV2Ray, but without messaging the service back.
                    logError("MSG_STATE_STOP")
                    serverState?.also {
                        it.runState = -1
                        it.upSpeed = 0.0
                        it.downSpeed = 0.0
                        it.upTotal = 0
                        it.downTotal = 0
                        viewModel.setState(it)
                    }
                }
                else -> {

                }
            }

        }
    }

    /**
     * Logs SELECT_ITEM with the position as a string and the server's remarks as the name.
     */
    private fun logEventSelectItem(id: Int, name: String) {
        val b = bundleOf(
            FirebaseAnalytics.Param.ITEM_ID to id.toString(),
            FirebaseAnalytics.Param.ITEM_NAME to name,
        )
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, b)
    }

    /**
     * Logs a SELECT_CONTENT event in which id names the action and name names the ad path or
     * choice.
     */
    private fun logEventViewItem(id: String, name: String) {
        val b = bundleOf(
            FirebaseAnalytics.Param.ITEM_ID to id,
            FirebaseAnalytics.Param.ITEM_NAME to name
        )
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b)
    }

    /**
     * Logged as a custom "traffic" event when ClientHandler stops the tunnel at the threshold.
     */
    private fun logEventTraffic(time: Long, traffic: Long) {
        val b = bundleOf(
            "time" to time.toString(),
            "traffic" to traffic.toString()
        )
        firebaseAnalytics.logEvent("traffic", b)
    }
}
