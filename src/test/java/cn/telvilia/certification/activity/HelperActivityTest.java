/*
 * Tests the guide opened by the first start. Its adapter holds one page more than the four dots
 * shown. The selected dot follows the page. Tapping a page or dragging past the fourth one closes
 * the guide with result code 1. guide builds the splash screen and takes the activity it starts.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelperActivityTest extends AppTest {

	@Test
	public void fourPagesWithDotsAndTappingTheFourthCloses() {
		HelperActivity helper = guide();
		ViewPager pager = (ViewPager) helper.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) helper.findViewById(R.id.llBottomDot);
		// The adapter has one page more than there are dots, which is what lets a drag past the
		// fourth page happen at all.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertEquals(R.drawable.icon_dot_select, dot(dots, 0));

		// With smoothScroll false, the page change and the dot update happen at once rather than
		// over an animation.
		pager.setCurrentItem(3, false);
		assertEquals(R.drawable.icon_dot_normal, dot(dots, 0));
		assertEquals(R.drawable.icon_dot_select, dot(dots, 3));
		// Clicks every laid-out page view that has a listener; the guide must then be finishing
		// with result code 1.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		assertTrue(helper.isFinishing());
		assertEquals(1, shadowOf(helper).getResultCode());
	}

	@Test
	public void swipingPastTheLastPageCloses() {
		HelperActivity helper = guide();
		ViewPager pager = (ViewPager) helper.findViewById(R.id.viewPager);
		pager.setCurrentItem(3, false);
		// a finger drags the last image a whole page to the left
		float x = pager.getWidth() - 1;
		float y = pager.getHeight() / 2;
		long time = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x - 100 - pager.getWidth(), y, 0));
		assertTrue(helper.isFinishing());
		assertEquals(1, shadowOf(helper).getResultCode());
	}

	/** The guide as the first start opens it. */
	private HelperActivity guide() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return next(HelperActivity.class);
	}

	private static int dot(LinearLayout dots, int i) {
		View dot = dots.getChildAt(i);
		// getCreatedFromResId tells which drawable the dot shows, selected or normal.
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}
}
