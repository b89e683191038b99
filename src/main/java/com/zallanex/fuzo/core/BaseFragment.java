/*
 * Base for fragments that log every lifecycle callback at verbose level, require the host activity
 * to implement OnNewFragmentListener, and inflate a layout chosen by the subclass. onAttach stores
 * the activity as the listener, and onDetach clears it. onCreateView inflates the id from
 * onCreateViewWithId and wraps the result in a UiQuery for subclasses to use.
 */
package com.zallanex.fuzo.core;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.lib.utils.Log;
import com.veldatro.android.lib.utils.UiQuery;

/**
 * Base fragment class.
 *
 */
public abstract class BaseFragment extends Fragment implements Log.LogSource {
    /**
     * Set in onCreateView, so it is null before the view is created.
     */
    protected UiQuery ui;

    protected OnNewFragmentListener onNewFragmentListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.verbose(this, "onAttach");

        try {
            // A host that does not implement the interface fails here at attach time, with a
            // ClassCastException naming the activity, rather than later when the listener is first
            // used.
            onNewFragmentListener = (OnNewFragmentListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNewFragmentListener and OnFactFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.verbose(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View layout = inflater.inflate(onCreateViewWithId(), container, false);

        ui = new UiQuery(layout);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.verbose(this, "onActivityCreated");
    }

    /**
     * Returns the layout resource id inflated in onCreateView.
     */
    protected abstract int onCreateViewWithId();

    @Override
    public void onStart() {
        super.onStart();
        Log.verbose(this, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.verbose(this, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.verbose(this, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.verbose(this, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.verbose(this, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.verbose(this, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.verbose(this, "onDetach");

        // Cleared so the fragment keeps no reference to the activity it was detached from.
        onNewFragmentListener = null;


    }

    @Override
    public String getLogSourceName() {
        // getClass gives the runtime subclass, so each subclass reports its own name rather than
        // BaseFragment.
        return this.getClass().getSimpleName();
    }
}
