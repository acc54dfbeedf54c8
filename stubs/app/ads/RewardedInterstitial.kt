/*
 * Stand-in for the rewarded interstitial ads of Google Mobile Ads (see Ads.kt): load() hands over
 * an ad on the main looper unless AdRequest.failLoads is set; show() plays it to its reward.
 */
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.noFill
import com.google.android.gms.ads.rewarded.RewardItem

abstract class RewardedInterstitialAdLoadCallback {
    open fun onRewardedInterstitialAdLoaded(ad: RewardedInterstitialAd) {}
    open fun onRewardedInterstitialAdFailedToLoad(adError: LoadAdError?) {}
}

class RewardedInterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        AdRequest.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(RewardItem("minutes", 45))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            val fail = AdRequest.failLoads
            AdRequest.post {
                if (fail) callback.onRewardedInterstitialAdFailedToLoad(noFill())
                else callback.onRewardedInterstitialAdLoaded(RewardedInterstitialAd(adUnitId))
            }
        }
    }
}
