// Stand-in for Google Mobile Ads' native ad options (not served here): nothing to set.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
