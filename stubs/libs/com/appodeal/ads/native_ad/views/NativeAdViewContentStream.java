// Stand-in for the Appodeal SDK 2.x native ad view (com.appodeal.ads.native_ad.views.NativeAdViewContentStream):
// shows the bound ad's title and, when asked, a "Sponsored" label. The stand-in service loads no native ads.
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

/**
 * Shows only the ad's title and a Sponsored label, where the real view also lays out the icon,
 * description and call to action.
 */
public class NativeAdViewContentStream extends FrameLayout {
    private final TextView title, sponsored;
    private NativeAd nativeAd;

    public NativeAdViewContentStream(Context context) {
        this(context, null);
    }

    public NativeAdViewContentStream(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        sponsored = new TextView(context);
        sponsored.setText("Sponsored");
        sponsored.setVisibility(View.GONE);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(sponsored, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        title.setText(nativeAd == null ? "" : nativeAd.getTitle());
    }

    public void showSponsored(boolean show) {
        sponsored.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
