/*
 * Flattens several adapters into one list. Each section gives a header row and then its adapter's
 * rows, in the order the titles were first added. Every lookup goes through locate, which turns a
 * flat position into a section adapter and an index within it. getItem, getItemViewType and
 * getView build on locate, and subclasses draw the headers in getHeaderView. Nothing is cached, so
 * the count follows the section adapters' current sizes.
 */
package com.selnevex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of titled sections, each with its own adapter: a header row (not clickable) and then
 * the section's rows. A title added again keeps its place and takes the new adapter.
 */
public abstract class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	public SeparatedListAdapter(Context context) {
	}

	/**
	 * Neither this method nor addSection calls notifyDataSetChanged, so the list redraws only when
	 * the caller does.
	 */
	public void clearSections() {
		sections.clear();
	}

	public void addSection(String section, Adapter adapter) {
		sections.put(section, adapter);
	}

	protected abstract View getHeaderView(int position, View convertView, ViewGroup parent, Adapter adapter);

	@Override
	public int getCount() {
		// Each section adds one header plus its rows; e.g. sections of 2 and 3 rows give 3 + 4 =
		// 7.
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/** The section adapter of a position and the position in it (-1 for its header). */
	private Object[] locate(int position) {
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			// Example with sections A (2 rows) and B (3 rows): position 4 is past A's 3 positions,
			// so it becomes 1 in B and returns (B, 0). Position 3 returns (B, -1), which is B's
			// header. A position at or past getCount matches no section and gets null.
			if (position < size) {
				return new Object[] { adapter, position - 1 };
			}
			position -= size;
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		Object[] at = locate(position);
		if (at == null) {
			return null;
		}
		int inSection = (Integer) at[1];
		for (Map.Entry<String, Adapter> e : sections.entrySet()) {
			// A header's title is found by the identity of its adapter. If one adapter object was
			// added under two titles, both headers return the first title.
			if (e.getValue() == at[0] && inSection < 0) {
				return e.getKey();
			}
		}
		return ((Adapter) at[0]).getItem(inSection);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Headers and rows are separate view types, so ListView never hands a header view to a
		// section adapter. Rows of all sections share one type, so a recycled convertView may come
		// from another section's adapter.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object[] at = locate(position);
		return at != null && (Integer) at[1] < 0 ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each position, and that is what keeps
		// headers from being clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object[] at = locate(position);
		Adapter adapter = (Adapter) at[0];
		int inSection = (Integer) at[1];
		if (inSection < 0) {
			return getHeaderView(position, convertView, parent, adapter);
		}
		return adapter.getView(inSection, convertView, parent);
	}
}
