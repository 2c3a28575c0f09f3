/*
 * Draws the 26 letters in equal bands down the view and maps a touch to the band under it. The
 * list passed to setListView is then scrolled to the position that its SectionIndexer adapter
 * gives for that band's index.
 */
package com.selnevex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The A-Z bar beside a contact list: touching a letter scrolls the list to that section.
 */
public class SideSelector extends View {

	public static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView list;

	public SideSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF01567D);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		list = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a height of 520 gives bands of 20. Letter i has its baseline at 20(i+1) - 5, so
		// A sits at 15 and Z at 515.
		float step = getHeight() / (float) ALPHABET.length;
		for (int i = 0; i < ALPHABET.length; i++) {
			canvas.drawText(String.valueOf(ALPHABET[i]), getWidth() / 2f, step * (i + 1) - step / 4, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (list == null || getHeight() == 0) {
			return true;
		}
		// Example: y = 130 of 520 gives 6.5, cut to 6, which is G. A drag above or below the view
		// is clamped to A or Z.
		int section = (int) (event.getY() / getHeight() * ALPHABET.length);
		section = Math.max(0, Math.min(ALPHABET.length - 1, section));
		ListAdapter adapter = list.getAdapter();
		// The adapter's section numbers must run from A to Z for the letter to match. Adapters
		// that don't index sections are ignored.
		if (adapter instanceof SectionIndexer) {
			list.setSelection(((SectionIndexer) adapter).getPositionForSection(section));
		}
		return true;
	}
}
