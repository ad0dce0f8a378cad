// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service that no
// registry here serves: the members Light Chat calls. Every ad loads at once, nothing is fetched.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAd

internal val mainHandler = Handler(Looper.getMainLooper())

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?) {
    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        // Unlike the real loader, no fetch happens: each requested ad arrives empty on the main
        // thread.
        repeat(maxNumberOfAds) { mainHandler.post { listener?.onNativeAdLoaded(NativeAd()) } }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        /**
         * Listener dropped; no failure is ever reported.
         */
        fun withAdListener(adListener: AdListener) = this
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(listener)
    }
}
