/*
 * Adapts a model list to an adapter view: getView reuses a recycled row or inflates the layout,
 * then wraps the row in a UiQuery and passes both to the subclass's fillView.
 */
package com.veldatro.android.lib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a model list: each row is inflated from one layout and filled by fillView.
 */
public abstract class ModelAdapter<T> extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int layout;
	/**
	 * Not final because changeModelList swaps it and tells the view to redraw.
	 */
	private List<T> models;

	public ModelAdapter(Context context, int layout, List<T> models) {

		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.models = models;
	}

	protected abstract void fillView(int position, T model, View view, UiQuery row);

	public void changeModelList(List<T> models) {

		this.models = models;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return models.size();
	}

	@Override
	public T getItem(int position) {

		return models.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is the position, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflating against the parent without attaching lets the row's layout params apply.
		View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		fillView(position, getItem(position), view, new UiQuery(view));
		return view;
	}
}
