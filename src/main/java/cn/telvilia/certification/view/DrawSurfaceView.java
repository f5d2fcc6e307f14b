/*
 * Draws a transparent overlay on its own surface: a framing window with corner marks, gray masks
 * around it, and status text chosen by drawView's arguments. The SurfaceHolder callbacks record
 * the surface size with the longer side as width, and on creation init computes the window bounds
 * and the text once. drawView should come after surfaceCreated, since the window fields stay zero
 * before it; each call locks the surface, clears it, draws for the given RecorderActivity state
 * and posts the result. init also saves the shown question number through SharedPreferencesHelper.
 */
package cn.telvilia.certification.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.activity.RecorderActivity;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

@SuppressLint("ResourceAsColor")
public class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * 上边 （=总高度*TOP_SCALE）
	 */
	public final static float TOP_SCALE = 1 / 6f;
	/**
	 * 下边 （=总高度*BOTTOM_SCALE）
	 */
	public final static float BOTTOM_SCALE = 5 / 6f;
	/**
	 * 左边 （=总宽度*LEFT_SCALE）
	 */
	public static final float LEFT_SCALE = 1 / 3f;
	/**
	 * 右边 （=总宽度*RIGHT_SCALE）
	 */
	public static final float RIGHT_SCALE = 2 / 3f;

	private final String TAG = "DrawFace";
	private Context context;
	protected SurfaceHolder sh;
	private int screenWidth, screenHeight, winHeight, winWidth, winTop,
			winBottom, winLeft, winRight;
	private Canvas canvas;
	private Paint paint;
	private String strHead, strPreparing, strMoreFace, strNoFace,
			strNoticeSmall1, strNoticeSmall2, strNoticeSmall3, strQuestion;
	private Rect frameRect;

	public DrawSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		sh = this.getHolder();
		sh.addCallback(this);
		sh.setFormat(PixelFormat.TRANSPARENT);// 设置背景透明
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "测试：画脸层Changed");
		// The larger side becomes the width, so a portrait-sized surface is treated as landscape;
		// the window edges are not recomputed here and keep the values init set on creation.
		if (width > height) {
			screenWidth = width;
			screenHeight = height;
		} else {
			screenWidth = height;
			screenHeight = width;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The frame rectangle starts at the origin, so right and bottom act as width and height;
		// the same swap as surfaceChanged applies before init uses them.
		frameRect = holder.getSurfaceFrame();
		if (frameRect.right > frameRect.bottom) {
			screenWidth = frameRect.right;
			screenHeight = frameRect.bottom;
		} else {
			screenWidth = frameRect.bottom;
			screenHeight = frameRect.right;
		}
		init();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "测试：画脸层Destroyed");
	}

	/**
	 * 初始化变量
	 */
	private void init() {
		// Window is the middle third of the width and middle two thirds of the height; for
		// 1920x1080: winTop 180, winBottom 900, winLeft 640, winRight 1280, a 640x720 window.
		winTop = (int) (screenHeight * TOP_SCALE);
		winBottom = (int) (screenHeight * BOTTOM_SCALE);
		winLeft = (int) (screenWidth * LEFT_SCALE);
		winRight = (int) (screenWidth * RIGHT_SCALE);
		winWidth = winRight - winLeft;
		winHeight = winBottom - winTop;
		strHead = "脸部对准中心位置";
		strPreparing = "即将进行视频录制";
		// Index 1 - 1 is 0, the first entry of the questions array; the matching "1" is saved next
		// so the stored question number agrees with the text shown.
		strQuestion = getResources().getStringArray(R.array.questions)[1 - 1];
		SharedPreferencesHelper.saveValidToXML(context, "1");
		strNoFace = "请确保人脸在框中";
		strMoreFace = "视频里只能出现一个人";
		strNoticeSmall1 = "1.免冠和光线良好";
		strNoticeSmall2 = "2.注意锁定面部";
		strNoticeSmall3 = "3.录制过程大声说出今天的日期";
	}

	/**
	 * 清除画布
	 */
	void clearDraw() {
		// Fills the whole surface with opaque blue and posts it, replacing the overlay.
		Canvas canvas = sh.lockCanvas();// 得到绘图画布
		canvas.drawColor(Color.BLUE);
		sh.unlockCanvasAndPost(canvas);
	}

	/**
	 * 画脸层
	 * 
	 * @param status
	 * @param recordSecd
	 * @param legalFace
	 */
	public void drawView(int status, int recordSecd, int legalFace) {
		// legalFace is a face count: 0 picks the no-face notice, 1 the question, 2 or more the
		// one-person notice, a negative value the error text. That notice is drawn only in
		// SEARCH_FACE; PREPARED and RECORDING show the question regardless.
		int lineWidth = 3;// 构成取景框的四个角的粗度
		String strNotice;
		if (legalFace == 0)
			strNotice = strNoFace;
		else if (legalFace == 1)
			strNotice = strQuestion;
		else if (legalFace >= 2)
			strNotice = strMoreFace;
		else
			strNotice = "脸数识别出错";

		canvas = sh.lockCanvas();// 得到绘图画布
		// lockCanvas returns null while the surface is unavailable, so such a call draws nothing.
		if (canvas != null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			// CLEAR resets every pixel to transparent, since each call redraws the whole overlay.
			canvas.drawColor(0x00, PorterDuff.Mode.CLEAR);
			// PREPARING covers the whole screen below, so the window and masks are drawn only for
			// the other states.
			if (status != RecorderActivity.PREPARING) {
				// Corners are green while recording or when exactly one face is seen, white
				// otherwise.
				if (status == RecorderActivity.RECORDING)
					paint.setColor(Color.GREEN);
				else if (legalFace == 1)
					paint.setColor(Color.GREEN);
				else
					paint.setColor(Color.WHITE);
				paint.setStyle(Style.FILL_AND_STROKE);
				// Each corner is an L of two 3-pixel bars one tenth of the window width long (64
				// pixels for a 640-wide window); the second bar of each pair is shortened by
				// lineWidth so the two do not overlap.
				int cornerLength = (winRight - winLeft) / 10;
				canvas.drawRect(winLeft, winTop, winLeft + cornerLength, winTop + lineWidth, paint);
				canvas.drawRect(winLeft, winTop + lineWidth, winLeft + lineWidth, winTop + cornerLength, paint);
				canvas.drawRect(winLeft, winBottom - cornerLength, winLeft + lineWidth, winBottom - lineWidth, paint);
				canvas.drawRect(winLeft, winBottom - lineWidth, winLeft + cornerLength, winBottom, paint);
				canvas.drawRect(winRight - cornerLength, winBottom - lineWidth, winRight, winBottom, paint);
				canvas.drawRect(winRight - lineWidth, winBottom - cornerLength, winRight, winBottom - lineWidth, paint);
				canvas.drawRect(winRight - lineWidth, winTop + lineWidth, winRight, winTop + cornerLength, paint);
				canvas.drawRect(winRight - cornerLength, winTop, winRight, winTop + lineWidth, paint);
				// Four gray rectangles mask everything outside the window: full-width top and
				// bottom bands, plus the left and right parts of the middle band.
				paint.setColor(getResources().getColor(R.color.gray));
				paint.setStyle(Style.FILL_AND_STROKE);
				canvas.drawRect(0, 0, screenWidth + 1, winTop, paint);// 上边灰色部分
				canvas.drawRect(0, winTop, winLeft, winBottom, paint);// 中间左边灰色部分
				canvas.drawRect(0, winBottom, screenWidth, screenHeight, paint);// 下边灰色部分
				canvas.drawRect(winRight, winTop, screenWidth, winBottom, paint);// 中间右边灰色部分

				paint.setColor(Color.WHITE);
				// Text size scales with screen height, 54 at 1080; the header's baseline sits one
				// pixel above the window top, inside the top band.
				paint.setTextSize(screenHeight / 20);
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(strHead, screenWidth / 2, winTop - 1, paint);// 取景框上方居中
			}

			Log.i(TAG, "当前状态是：" + status);
			Log.i(TAG, "当前的秒数是: " + recordSecd);
			switch (status) {
			case RecorderActivity.PREPARING:// 即将进行视频录入
				paint.setColor(getResources().getColor(R.color.gray));
				paint.setStyle(Style.FILL_AND_STROKE);
				// Full gray cover, a title at screenHeight/10 size, then three left-aligned notes
				// a third of the way across, one tenth of the height apart; at 1080 high the title
				// baseline is 432 and the notes sit at 648, 756 and 864.
				canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(screenHeight / 10);
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(strPreparing, screenWidth / 2, screenHeight / 2 - screenHeight / 10, paint);
				paint.setTextSize(screenHeight / 15);
				paint.setTextAlign(Align.LEFT);
				canvas.drawText(strNoticeSmall1, screenWidth / 3, screenHeight / 2 + screenHeight / 10, paint);
				canvas.drawText(strNoticeSmall2, screenWidth / 3, screenHeight / 2 + screenHeight * 2 / 10, paint);
				canvas.drawText(strNoticeSmall3, screenWidth / 3, screenHeight / 2 + screenHeight * 3 / 10, paint);
				break;
			case RecorderActivity.SEARCH_FACE: // 等待脸部
				paint.setTextSize(screenHeight / 20);
				paint.setTextAlign(Align.CENTER);
				// Baseline screenHeight - winTop/4 lies in the bottom gray band (1035 for 1080 and
				// winTop 180); paint is still white from the header.
				canvas.drawText(strNotice, screenWidth / 2, screenHeight - winTop / 4, paint);
				break;
			case RecorderActivity.PREPARED:
				paint.setTextSize(screenHeight / 20);
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(strQuestion, screenWidth / 2, screenHeight - winTop / 4, paint);
				break;
			case RecorderActivity.RECORDING:// 显示问题和录制秒数
				paint.setTextSize(screenHeight / 20);
				paint.setTextAlign(Align.CENTER);
				canvas.drawText(strQuestion, screenWidth / 2, screenHeight - winTop / 4, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(screenHeight / 2);
				paint.setTextAlign(Align.CENTER);
				// Seconds are drawn at half the screen height, centered in the right gray band:
				// for 1920x1080 at x 1600, baseline 810.
				canvas.drawText(recordSecd+"", winRight+(screenWidth-winRight)/2, screenHeight*3/4, paint);
				break;
			}
			// Reached only when lockCanvas succeeded, so every locked canvas is posted and
			// released.
			sh.unlockCanvasAndPost(canvas);
		}
	}

}
