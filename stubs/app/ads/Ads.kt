/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve in
 * the form this app uses; an ad service is not rebuilt here. Every load succeeds and reports on
 * the main looper, and show() plays there as a completed view, as a full-screen ad shown over the
 * app would. Tests may set AdRequest.failLoads.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        /** Set by tests only: every load then fails, for the branches without an ad. */
        @JvmField
        var failLoads = false

        internal fun post(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}

open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

internal fun noFill() = LoadAdError(3, "No fill")

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        AdRequest.post { visibility = if (AdRequest.failLoads) GONE else VISIBLE }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        val fail = AdRequest.failLoads
        AdRequest.post {
            isLoaded = !fail
            if (fail) adListener?.onAdFailedToLoad(3) else adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        AdRequest.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
