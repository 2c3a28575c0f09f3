package com.selnevex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * A list of titled sections, each with its own adapter. FILL (area C)
 */
public abstract class SeparatedListAdapter extends BaseAdapter {

	public SeparatedListAdapter(Context context) {
	}

	public void clearSections() {
	}

	public void addSection(String section, Adapter adapter) {
	}

	protected abstract View getHeaderView(int position, View convertView, ViewGroup parent, Adapter adapter);

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
