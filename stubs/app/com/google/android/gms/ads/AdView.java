/*
 * Stand-in for the Google Mobile Ads SDK's AdView: that ad service is served by no registry here.
 * It loads no ad and shows a plain grey box where the ad would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * The SDK's loadAd fetches an ad and reports to any AdListener; here no listener callback ever
     * fires.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * pause, resume and destroy are empty, where the SDK's AdView stops and restarts ad refreshing
     * and releases the ad.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
