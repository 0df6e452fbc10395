/*
 * A mutable width and height, both 0 until set. SdkInitializer adds them to the parameters of
 * every request.
 */
package net.talveto.entity;

/**
 * 屏幕尺寸(像素).
 */
public final class ScreenSize {
	private int width;
	private int height;

	public final int getWidth() {
		return width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}
}
