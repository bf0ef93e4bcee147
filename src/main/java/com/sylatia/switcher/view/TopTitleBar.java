/*
 * A title bar that inflates top_titlebar_layout into itself and offers setters for a left image, a
 * center title and a right button. Every constructor calls init, which finds the three child
 * views. Until setButtonAction replaces its listener, the right button finishes the hosting
 * Activity.
 */
package com.sylatia.switcher.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatia.switcher.R;

/**
 * 顶部Title组件
 */
public class TopTitleBar extends RelativeLayout {

	private ImageView mLeftImage; // 左侧图标
	private TextView mMiddleText; // 中间Title
	private Button mRightButton; // 右侧按钮

	public TopTitleBar(Context context) {
		super(context);
		init();
	}

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing this as the root attaches the layout's views directly under this RelativeLayout,
		// which the findViewById calls below rely on.
		inflater.inflate(R.layout.top_titlebar_layout, this);

		mLeftImage = (ImageView) findViewById(R.id.title_image);
		mMiddleText = (TextView) findViewById(R.id.title_text);
		mRightButton = (Button) findViewById(R.id.title_button);
		// Default action; the context must be an Activity, or the cast throws ClassCastException
		// on click.
		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});
	}

	/**
	 * 设置Title内容
	 */
	public void setTitleText(String text) {
		mMiddleText.setText(text);
	}

	/**
	 * 设置Title内容
	 * 
	 * @param resId
	 *            String的Id
	 */
	public void setTitleText(int resId) {
		mMiddleText.setText(resId);
	}

	/**
	 * 设置按钮的点击
	 */
	public void setButtonAction(OnClickListener clickListener) {
		// Replaces the default listener that finishes the Activity.
		mRightButton.setOnClickListener(clickListener);
	}

	/**
	 * 设置按钮的文字
	 * 
	 * @param text
	 *            文字
	 */
	public void setButtonText(String text) {
		mRightButton.setText(text);
	}

	/**
	 * 设置按钮的文字
	 * 
	 * @param textId
	 *            文字Id
	 */
	public void setButtonText(int textId) {
		mRightButton.setText(textId);
	}

	/**
	 * 显示还是隐藏右侧的按钮
	 * 
	 * @param visible
	 *            visibility
	 */
	public void showButton(boolean visible) {
		// Uses GONE rather than INVISIBLE, so the hidden button takes up no layout space.
		mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置左侧图标
	 * 
	 * @param resId
	 *            drawable的id值
	 */
	public void setLeftImage(int resId) {
		mLeftImage.setImageResource(resId);
	}

	/**
	 * 设置图标的点击
	 */
	public void setImageAction(OnClickListener clickListener) {
		mLeftImage.setOnClickListener(clickListener);
	}
}
