/*
 * Draws a centred two-line credit tile: a cost line above a "buy" line with a right arrow, built
 * from custom XML attributes. Clicks are forwarded to the hosting context when that context is a
 * View.OnClickListener. Each line's text is upper-cased, coloured from an optional colour string
 * and sized from a "NNsp" string. Static helpers apply typefaces from the app's font assets to
 * single views or to a whole view tree. The tree walker caches the last loaded typeface in shared
 * static fields.
 */
package com.selnevex.screens;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevex.R;

public class CreditItem extends RelativeLayout {

	public static final String PROXIMANOVA_LIGHT = "fonts/proximanova-light-webfont.ttf";
	public static final String PROXIMANOVA_REGULAR = "fonts/proximanova-regular-webfont.ttf";
	public static final String PROXIMANOVA_SEMIBOLD = "fonts/proximanova-semibold-webfont.ttf";

	public CreditItem(Context context) {
		super(context);
		// Clicks reach the host only if its context implements View.OnClickListener; otherwise
		// they are ignored. This constructor builds no child views.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof View.OnClickListener)
					((View.OnClickListener) getContext()).onClick(v);
			}
		});
	}

	public CreditItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof View.OnClickListener)
					((View.OnClickListener) getContext()).onClick(v);
			}
		});
		CreateView(context, attrs);
	}

	public CreditItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CreateView(context, attrs);
	}

	private void CreateView(Context context, AttributeSet attrs) {
		// Must be recycled after use, which happens at the end of this method once every attribute
		// has been read.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CreditItem);

		TextView text_cost = new TextView(context);
		CustomText(text_cost, context, ta.getString(R.styleable.CreditItem_ci_b_costText),
				ta.getString(R.styleable.CreditItem_ci_a_costColor), ta.getString(R.styleable.CreditItem_ci_c_costSize));

		TextView text_buy = new TextView(context);

		CustomText(text_buy, context, ta.getString(R.styleable.CreditItem_ci_d_buyText),
				ta.getString(R.styleable.CreditItem_ci_e_buyColor),
				ta.getString(R.styleable.CreditItem_ci_f_buySize));

		Drawable img = getContext().getResources().getDrawable(R.drawable.arrow_right_selector);
		// Runs after CustomText so getTextSize reflects the styled size; a 24px buy text gets a 12
		// by 12 pixel arrow.
		img.setBounds(0, 0, (int) text_buy.getTextSize() / 2, (int) text_buy.getTextSize() / 2);
		text_buy.setCompoundDrawables(null, null, img, null);

		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) holder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

		holder.addView(text_cost);
		holder.addView(text_buy);
		this.addView(holder);
		ta.recycle();
	}

	// Converts an "NNsp" value to half its dip size in pixels; falls back to 20.
	private int sptopx(String sp, Context context) {
		int ret_size = 20;
		try {
			// With display density 2.0, "16sp" becomes 16 × 2 / 2 = 16 px, while a null or
			// unparsable string keeps 20. Display density is applied, but the user's font scale is
			// not.
			ret_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(sp.replace("sp", "")),
					context.getResources().getDisplayMetrics())/2;
		} catch (Exception e) {
		}
		return ret_size;
	}

	private void CustomText(TextView v, Context context, String value, String color, String size) {
		RelativeLayout.LayoutParams t_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(t_lp);
		// value must not be null, so the cost and buy text attributes are required; a missing one
		// throws here.
		v.setText(value.toUpperCase());
		if (color != null)
			v.setTextColor(Color.parseColor(color));
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sptopx(size, context));
	}

	public static void setFontFace(AssetManager am, String name, TextView... tvs) {
		int i = 0;
		for (i = 0; i < tvs.length; i++)
			try {
				// A new Typeface is created for each view, and a failure on one view is swallowed
				// so the rest still get the font.
				tvs[i].setTypeface(Typeface.createFromAsset(am, name));
			} catch (Exception e) {
			}
	}

	public static void setFontFace(AssetManager am, TextView... tvs) {
		setFontFace(am, PROXIMANOVA_REGULAR, tvs);
	}

	public static void setFontFace(AssetManager am, String name, EditText... ets) {
		int i = 0;
		for (i = 0; i < ets.length; i++)
			try {
				ets[i].setTypeface(Typeface.createFromAsset(am, name));
			} catch (Exception e) {
			}
	}

	public static void setFontFace(AssetManager am, EditText... ets) {
		setFontFace(am, PROXIMANOVA_REGULAR, ets);
	}

	/**
	 * Shared cache for setAllFontFace: it holds the asset name of current_tf, so repeated calls
	 * with the same name reuse one Typeface.
	 */
	public static String current_res = null;
	public static Typeface current_tf = null;

	public static void setAllFontFace(final AssetManager am, View v, String name) {
		if (current_res==null || (current_res != null && !current_res.equals(name))) {
			current_res = name;
			// This sits outside the try below, so a missing asset throws to the caller. For
			// example, two calls with PROXIMANOVA_REGULAR load the font once; a later call with
			// PROXIMANOVA_LIGHT reloads and replaces the cache.
			current_tf = Typeface.createFromAsset(am, name);
		}
		try {
			// Recursion reaches every descendant. EditText and Button are TextView subclasses, so
			// they get the font too.
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					setAllFontFace(am, child, name);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(current_tf);
			}
		} catch (Exception e) {
		}
	}

	public static void setAllFontFace(AssetManager am, View v) {
		setAllFontFace(am, v, PROXIMANOVA_REGULAR);
	}

}
