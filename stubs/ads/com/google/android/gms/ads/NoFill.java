// Stand-in for Google Mobile Ads (an ad service, not served here): it serves no ad, so every load
// answers the listener set by then with "no fill", posted to the main thread as the real one would.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {

    AdListener listener;

    void answer() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
