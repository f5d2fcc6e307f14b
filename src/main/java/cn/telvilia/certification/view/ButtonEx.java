/*
 * Button that plays the R.anim.btn_click animation when a finger first touches it, layered on the
 * normal Button touch handling.
 */
package cn.telvilia.certification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import cn.telvilia.certification.R;

public class ButtonEx extends Button {

	private Context context;
	/**
	 * Loaded once in each constructor and reused for every press.
	 */
	private Animation clickAnimation;

	public ButtonEx(Context context) {
		super(context);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	public ButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_click);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass still gets every event first, so pressed state and click listeners keep
		// working.
		super.onTouchEvent(event);
		// Masking drops the pointer-index bits; later fingers arrive as ACTION_POINTER_DOWN and do
		// not animate.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startAnimation(clickAnimation);
			break;
		}
		// Returning true claims every event, including ones the superclass declined, so the parent
		// never handles them.
		return true;
	}
}
