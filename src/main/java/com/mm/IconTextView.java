/*
 * A vertical linear layout that stacks one icon above one caption, both stretched to full width
 * and centred, with setters that swap the image or the text after construction.
 */
package com.mm;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextView extends LinearLayout {

	private ImageView mIcon;
	private TextView mText;

	public IconTextView(Context context, int iconRes, String text) {
		super(context);
		// 垂直排列
		this.setOrientation(LinearLayout.VERTICAL);
		// Children are centred vertically; the caption below gets size 17 text and 8 pixels of top
		// padding to separate it from the icon.
		this.setGravity(Gravity.CENTER_VERTICAL); // 垂直居中
		mIcon = new ImageView(context); // 初始化一个ImageView控件
		mIcon.setImageResource(iconRes); // 设置图片资源
		mIcon.setPadding(0, 0, 0, 0);
		// 将ImageView控件添加到TextIconView布局中，并设置其宽度为FILL_PARENT，高度为WRAP_CONTENT
		addView(mIcon, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mText = new TextView(context); // 初始化一个TextView控件
		mText.setText(text); // 设置文本
		mText.setTextSize(17);
		mText.setPadding(0, 8, 0, 0);
		mText.setGravity(Gravity.CENTER); // 设置显示位置
		// 将TextView控件添加到TextIconView布局中，并设置其宽度为FILL_PARENT，高度为WRAP_CONTENT
		addView(mText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	public void setText(String t) {
		mText.setText(t);
	}

	public void setIcon(int res) {
		mIcon.setImageResource(res);
	}

}
