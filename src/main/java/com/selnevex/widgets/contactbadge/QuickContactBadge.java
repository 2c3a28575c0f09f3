package com.selnevex.widgets.contactbadge;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The avatar beside a chat bubble: a picture, or an initial over it.
 */
public class QuickContactBadge extends FrameLayout {

	public enum ArrowPosition {
		LEFT, RIGHT
	}

	private final ImageView imageView;
	private final TextView letterView;

	public QuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		// CENTER_CROP fills the whole badge without stretching the picture, cutting off what falls
		// outside.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A FrameLayout draws its children in the order they were added, so the initial, added
		// second, is drawn over the picture.
		letterView = new TextView(context);
		letterView.setGravity(Gravity.CENTER);
		letterView.setTextColor(Color.WHITE);
		letterView.setTextSize(18);
		// Hidden until setAvatar gives a non-empty initial.
		letterView.setVisibility(View.GONE);
		addView(letterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getImageView() {
		return imageView;
	}

	/** Shows the initial over the picture; "" shows the picture alone. */
	public void setAvatar(String letter) {
		letterView.setText(letter);
		// Both null and "" hide the initial, so either one shows the picture alone.
		letterView.setVisibility(letter == null || letter.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * LEFT: beside an own bubble, RIGHT: beside a received one. MessageAdapter places the badge and
	 * the bubble; the badge looks the same on both sides.
	 */
	public void setPosition(ArrowPosition position) {
	}
}
