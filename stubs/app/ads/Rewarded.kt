/*
 * Stand-in for the rewarded ads of Google Mobile Ads (see Ads.kt): a load succeeds unless
 * AdRequest.failLoads is set, and show() plays a whole video that earns its reward. As in the SDK,
 * a RewardedAd is used up once shown: it loads no other ad.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.noFill

class RewardItem(val type: String, val amount: Int) {
    override fun toString() = "RewardItem(type=$type, amount=$amount)"
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(adError: AdError) {}
}

class RewardedAd(context: Context, val adUnitId: String) {
    /** The outcome of a load is known at once; only its callback waits for the main looper. */
    var isLoaded = false
        private set
    private var shown = false

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        isLoaded = !AdRequest.failLoads && !shown
        val loaded = isLoaded
        AdRequest.post { if (loaded) callback.onRewardedAdLoaded() else callback.onRewardedAdFailedToLoad(noFill()) }
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        if (!isLoaded) {
            callback.onRewardedAdFailedToShow(AdError(4, "Ad not loaded"))
            return
        }
        isLoaded = false
        shown = true
        AdRequest.post {
            callback.onRewardedAdOpened()
            callback.onUserEarnedReward(RewardItem("minutes", 45))
            callback.onRewardedAdClosed()
        }
    }
}
