/*
 * Draws a title string on top of a standard Button after the button's own drawing, centred across
 * the width with its baseline a fixed distance from the top. Every constructor sets that distance
 * and the text size from 25 and 16 through QikUtil.getPixels, and setTitle only swaps the string.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.obnetra.android.utilities.QikUtil;

public class TabButton extends Button {

	private final int TITLE_COLOR_NORMAL = Color.WHITE;
	private final int TITLE_COLOR_FOCUSED = Color.WHITE;
	private float TITLE_PADDING_TOP = 0;
	private float TITLE_TEXT_SIZE = 0;
	private String title = "Button";

	public TabButton(Context context) {
		super(context);
		initPadding(context);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPadding(context);
	}

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPadding(context);
	}

	private void initPadding(Context context) {
		TITLE_PADDING_TOP = QikUtil.getPixels(25, context);
		TITLE_TEXT_SIZE = QikUtil.getPixels(16, context);
	}

	/**
	 * Nothing here triggers a redraw, so a new title appears only at the next draw. The title must
	 * not be null, or onDraw fails when it reads the length.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw text
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		if (isFocused() || isPressed()) {
			paint.setColor(TITLE_COLOR_FOCUSED);
		} else {
			paint.setColor(TITLE_COLOR_NORMAL);
		}
		paint.setTextSize(TITLE_TEXT_SIZE);

		Rect bounds = new Rect();
		paint.getTextBounds(title, 0, title.length(), bounds);
		// Centres on the measured text width: a 200-pixel-wide button with 80-pixel text gives x =
		// 60.
		int x = (getWidth() - bounds.width()) / 2;

		canvas.drawText(title, x, TITLE_PADDING_TOP, paint);
	}

}
