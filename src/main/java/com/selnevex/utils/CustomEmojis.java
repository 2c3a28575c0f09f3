/*
 * Adapter over two parallel arrays, smiley codes and pictures, paired by index. SmileyParser reads
 * the same two arrays, so an entry added to one must be added to the other at the same index.
 */
package com.selnevex.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selnevex.R;

/**
 * The emoji grid of the chat: cell i shows icons[i]; tapping it inserts the code emojis[i], which
 * SmileyParser shows as that picture again.
 */
public class CustomEmojis extends BaseAdapter {
	/**
	 * Public and static so that SmileyParser can build its pattern from it. Its order is the order
	 * of the grid.
	 */
	public static String[] emojis = { ":-)", ":-(", ";-)", ":-D", ":-P", ":-O", ":'(", "B-)", ":-*", ":-/", ">:(", "<3" };
	static final int[] icons = { R.drawable.emoji_smile, R.drawable.emoji_sad, R.drawable.emoji_wink,
			R.drawable.emoji_laugh, R.drawable.emoji_tongue, R.drawable.emoji_surprised, R.drawable.emoji_cry,
			R.drawable.emoji_cool, R.drawable.emoji_kiss, R.drawable.emoji_confused, R.drawable.emoji_angry,
			R.drawable.emoji_heart };

	private final Context context;

	public CustomEmojis(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return emojis.length;
	}

	@Override
	public Object getItem(int position) {
		return emojis[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(context);
			// 40 density-independent pixels, e.g. 80 pixels on a screen of density 2. Only a new
			// cell gets this size; a recycled cell already has it.
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			view.setLayoutParams(new AbsListView.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		view.setImageResource(icons[position]);
		view.setContentDescription(emojis[position]);
		return view;
	}
}
