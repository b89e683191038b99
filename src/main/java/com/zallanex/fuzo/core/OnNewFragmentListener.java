package com.zallanex.fuzo.core;

import android.support.v4.app.Fragment;

/**
 * Interface for passing a new fragment to the host.
 *
 */
public interface OnNewFragmentListener {
    /**
     * Fragments call this to hand a newly created fragment to the hosting activity.
     */
    public void onNewFragment(Fragment fragment);
}
