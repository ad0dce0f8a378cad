// Stand-in for the nativetemplates module of Google Mobile Ads (not served here): a row that shows
// the word "Ad" once an ad is set.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setNativeAd(nativeAd: NativeAd) {
        text = "Ad"
    }
}
