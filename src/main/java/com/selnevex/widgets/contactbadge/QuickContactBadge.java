package com.selnevex.widgets.contactbadge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The avatar beside a chat bubble. FILL (area D)
 */
public class QuickContactBadge extends FrameLayout {

	public enum ArrowPosition {
		LEFT, RIGHT
	}

	private final ImageView imageView;

	public QuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		addView(imageView);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setAvatar(String letter) {
	}

	public void setPosition(ArrowPosition position) {
	}
}
