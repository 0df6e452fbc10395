/*
 * Builds a small drawer handle: a 30×30 image button, skinned from the asset slidingdrawer.png,
 * with a text label to its right that starts hidden. expand() and collapse() show or hide the
 * label and keep the expanded flag in step, each acting only when the state actually changes.
 * Click listeners set on the handle go to the button rather than the container.
 */
package net.talveto.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 抽屉句柄
 */
public final class DrawerHandle extends RelativeLayout {

	private Context context;
	
	/**
	 * 句柄子视图
	 */
	private ImageButton button;

	private TextView label;

	/**
	 * Mirrors the label's visibility: true only while it is VISIBLE, false from construction
	 * onward.
	 */
	private boolean expanded;

	/**
	 * 创建一个 DrawerHandle 对象
	 * 
	 * @param context 执行上下文
	 */
	public DrawerHandle(Context context) {
		this(context, null, 0);
	}

	private DrawerHandle(Context context, AttributeSet attrs, int defStyle) { // 创建句柄
		
		super(context, attrs, 0);
		this.expanded = false;
		this.context = context;
		
		// 添加按钮
		this.button = new ImageButton(this.context);
		// The label's RIGHT_OF rule refers to this id (1000), so the two values must stay equal or
		// the label loses its position.
		this.button.setId(1000);
		this.button.setBackgroundDrawable(loadDrawable("slidingdrawer.png"));

		// 设置参数[图片宽度30px;高度30px]
		LayoutParams buttonParams = new LayoutParams(30, 30);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);// 位于父元素顶部

		// 添加文本
		this.label = new TextView(this.context);
		this.label.setId(2000);
		this.label.setText(" ExampleVendor ");
		this.label.setTextColor(Color.BLACK); // 黑色字体

		// 设置参数 高度30px，位于按钮右侧
		LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 30);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		labelParams.addRule(RelativeLayout.RIGHT_OF, 1000);
		// Starts GONE to match expanded being false; GONE takes no layout space, so the collapsed
		// handle is only as wide as the button.
		this.label.setVisibility(View.GONE);

		// 将两个控件添加进句柄容器
		this.addView(this.button, buttonParams);
		this.addView(this.label, labelParams);
	}

	public final boolean isExpanded() {
		return this.expanded;
	}

	public final void expand() {
		if (!this.expanded) {
			this.label.setVisibility(View.VISIBLE);
			this.expanded = true;
		}
	}

	public final void collapse() {
		if (this.expanded) {
			this.label.setVisibility(View.GONE);
			this.expanded = false;
		}
	}

	/**
	 * 为句柄按钮设置单击事件监听器
	 * 
	 * @param listener 单击事件监听器对象
	 */
	@Override
	public final void setOnClickListener(OnClickListener listener) { // 为句柄添加监听事件
		// Only the button gets this listener, so taps on the label or on empty space in the handle
		// do not reach it.
		this.button.setOnClickListener(listener);
	}

	/**
	 * Opens the named asset and wraps it as a bitmap drawable; on IOException it logs and returns
	 * null, leaving the button with no background.
	 */
	private Drawable loadDrawable(String path) {

		Drawable icon = null;
		try {
			InputStream stream = getResources().getAssets().open(path);
			icon = new BitmapDrawable(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			icon = null;
		}

		return icon;
	}

}
