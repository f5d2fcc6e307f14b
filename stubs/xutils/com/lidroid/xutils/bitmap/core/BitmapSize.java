// Stand-in for the xUtils 2 library's BitmapSize, written for this project.
package com.lidroid.xutils.bitmap.core;

/** A width and height in pixels. */
public class BitmapSize {

	private final int width;
	private final int height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
