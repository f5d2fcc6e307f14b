/*
 * ImageButton that starts the R.anim.btn_click animation on the first finger down, in addition to
 * the usual ImageButton touch handling.
 */
package cn.telvilia.certification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import cn.telvilia.certification.R;

public class ImageButtonEx extends ImageButton {

	private Context context;
	/**
	 * Loaded once per instance by whichever constructor runs, then reused on every press.
	 */
	private Animation clickAnimation;

	public ImageButtonEx(Context context) {
		super(context);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles each event first, keeping pressed state and click callbacks
		// intact.
		super.onTouchEvent(event);
		// ACTION_MASK strips the pointer index, so only the first finger's ACTION_DOWN matches and
		// extra fingers do not animate.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startAnimation(clickAnimation);
			break;
		}
		// Always true, so this view keeps every touch event and none pass back to its parent.
		return true;
	}
}
