/*
 * Gives list screens a typed link to their host activity, held only while they are attached, and a
 * log tag for each class.
 */
package com.zallanex.fuzo.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import com.zallanex.fuzo.Futurezone;
import com.veldatro.android.lib.utils.Log;

/**
 * Base of the list screens: its listener is the hosting Futurezone.
 */
public abstract class BaseListFragment extends ListFragment implements Log.LogSource {

    protected Futurezone listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a Futurezone.
        listener = (Futurezone) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener is null outside the span from onAttach to onDetach.
        listener = null;
    }

    @Override
    public String getLogSourceName() {
        // The concrete subclass's simple name, not BaseListFragment.
        return getClass().getSimpleName();
    }
}
