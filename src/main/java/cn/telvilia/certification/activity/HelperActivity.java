/*
 * Shows a swipeable guide of four asset images followed by an empty fifth page, with a row of four
 * dot buttons marking the current image. The pager's page-change listener moves the selected dot
 * and closes the guide once the empty page fills the screen; tapping the fourth image does the
 * same. Both exits remove the activity from the App's activity manager and set result code 1
 * before finishing, and the back key also removes it from the manager. viewList and titleList are
 * parallel lists of five entries indexed by page position.
 */
package cn.telvilia.certification.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.telvilia.certification.R;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.util.ArrayList;

public class HelperActivity extends BaseActivity{
	private String TAG = "HelperActivity";
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Dot currently drawn as selected. It is reset to normal before the next one is marked.
	 */
	private Button mPreSelectedBt;
	private LinearLayout mNumLayout;
	/**
	 * view1 to view4 carry the guide images. viewEnter gets no image and serves as the closing
	 * page.
	 */
	private View view1, view2, view3, view4, viewEnter;
	private ArrayList<View> viewList;
	private ArrayList<String> titleList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helper);
		initView();
	}

	private void initView() {
		mNumLayout = (LinearLayout) findViewById(R.id.llBottomDot);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// 设置页面滑动事件的监听
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mPreSelectedBt != null) {
					mPreSelectedBt.setBackgroundResource(R.drawable.icon_dot_normal);
				}
				// Only four dots exist, for positions 0 to 3. Selecting position 4 just clears the
				// previous dot and leaves none marked.
				if (position < 4) {
					Button currentBt = (Button) mNumLayout.getChildAt(position);
					currentBt.setBackgroundResource(R.drawable.icon_dot_select);
					mPreSelectedBt = currentBt;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the leftmost visible page. It reaches 4 only once the empty trailing
				// page fills the screen, that is, after swiping past the last image.
				if (position == 4) {
					App application = (App) getApplication();
					application.getActivityManager().popActivity(HelperActivity.this);
					setResult(1);
					finish();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		view1 = new TextView(this);
		view2 = new TextView(this);
		view3 = new TextView(this);
		view4 = new TextView(this);
		viewEnter = new ImageView(this);

		LayoutParams mParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		view1.setLayoutParams(mParams);
		view2.setLayoutParams(mParams);
		view3.setLayoutParams(mParams);
		view4.setLayoutParams(mParams);
		viewEnter.setLayoutParams(mParams);
		
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		// ARGB_4444 uses 2 bytes per pixel instead of 4, so a bitmap at the 480 by 800 limit takes
		// 768,000 bytes rather than 1,536,000.
		config.setBitmapConfig(Bitmap.Config.ARGB_4444);
		BitmapSize bitmapSize = new BitmapSize(480, 800);
		config.setBitmapMaxSize(bitmapSize);

		bitmapUtils.display(view1, "assets/help1.jpg",config);
		bitmapUtils.display(view2, "assets/help2.jpg",config);
		bitmapUtils.display(view3, "assets/help3.jpg",config);
		bitmapUtils.display(view4, "assets/help4.jpg",config);
		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		viewList.add(viewEnter);

		titleList = new ArrayList<String>();
		titleList.add("注册");
		titleList.add("登陆");
		titleList.add("录制");
		titleList.add("上传");
		titleList.add("进入");

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_dot_normal);
		// One dot per image page: size() - 1 gives 4, so the closing page has no dot. Each dot
		// takes the pixel size of the normal dot icon.
		for (int i = 0; i < viewList.size() - 1; i++) {
			Button bt = new Button(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(bitmap.getWidth(),
					bitmap.getHeight());
			bt.setLayoutParams(layoutParams);
			bt.setPadding(10, 10, 10, 10);
			bt.setBackgroundResource(R.drawable.icon_dot_normal);
			mNumLayout.addView(bt);
		}

		// Page 0 is showing when the pager starts, so its dot is marked here by hand.
		// onPageSelected marks the dots for later pages.
		final Button currentBt = (Button) mNumLayout.getChildAt(0);
		currentBt.setBackgroundResource(R.drawable.icon_dot_select);
		mPreSelectedBt = currentBt;

		// 设置适配器
		pagerAdapter = new PagerAdapter() {
			// 判断页面视图是否与对象对应
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself, so comparing identity is enough.
				return view == object;
			}

			// 实例化父容器中的组件
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewGroup) container).addView(viewList.get(position));
				Log.i(TAG, "当前position:" + position);
				// Position 3 is the fourth image. Its click listener is set each time the page is
				// instantiated and replaces the earlier one.
				if (position == 3) {
					Log.i(TAG, "当前界面是三，点击跳转");
					final View view = viewList.get(position);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							App application = (App) getApplication();
							application.getActivityManager().popActivity(HelperActivity.this);
							setResult(1);
							finish();

						}
					});
				}

				return viewList.get(position);
			}

			// 拿到项目上的页面总数
			@Override
			public int getCount() {
				return viewList.size();
			}

			// 摧毁某一个项
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Views are kept in viewList and added again later, so each must be detached here
				// before instantiateItem adds it again.
				container.removeView(viewList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Titles line up with viewList by index, and both hold five entries.
				return titleList.get(position);
			}
		};
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "点击按钮");

		// The first back press leaves the activity manager and lets the default handling run. No
		// result code is set on this path.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			App application = (App) getApplication();
			application.getActivityManager().popActivity(this);
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}
}
