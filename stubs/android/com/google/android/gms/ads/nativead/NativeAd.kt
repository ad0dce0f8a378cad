// Stand-in for Google Mobile Ads' native ad (not served here): an ad with no content.
package com.google.android.gms.ads.nativead

class NativeAd {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
