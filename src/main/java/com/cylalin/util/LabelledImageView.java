/*
 * Lets ImageView measure first and then widens the measured width so the content description fits,
 * with padding on both sides. onDraw paints that text centred over the stretched image, and
 * setEnabled turns the enabled state into an opacity.
 */
package com.cylalin.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button whose placeholder shape carries its word: it writes its
 * content description over the shape, widens to fit it and fades while disabled.
 */
public class LabelledImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int padding;

	public LabelledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size of 12sp and the padding of 6dp are converted to pixels once, using the
		// display metrics at construction.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				getResources().getDisplayMetrics());
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// At density 2, a label 40px wide plus 2×12px padding needs 64px. The larger of this and
		// the image's own width is then capped by the parent's width spec.
		int width = (int) paint.measureText(String.valueOf(getContentDescription())) + 2 * padding;
		setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), width), widthMeasureSpec),
				getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ascent is negative, so this baseline centres the text vertically. With height 100,
		// ascent -11 and descent 3, the baseline is (100+11-3)/2 = 54.
		canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f,
				(getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled view draws at 40% opacity, and an enabled one at full opacity.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
