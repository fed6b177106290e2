/*
 * Radio button that draws the drawable given in its android:button attribute centred in the view
 * instead of at the usual start position. The constructor keeps that drawable and blanks the
 * standard button; onDraw copies the current drawable state so checked or pressed variants appear,
 * then shrinks the image to fit while keeping its aspect ratio.
 */
package com.cylalin.segmented;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.outsideinteractive.cylalin.R;

public class CenteredRadioImageButton extends RadioButton {
    Drawable image;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        image = typedArray.getDrawable(R.styleable.CompoundButton_android_button);

        // Replaces the default indicator with a transparent one so the stock button is not drawn
        // alongside the centred image.
        setButtonDrawable(android.R.color.transparent);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            image.setState(getDrawableState());
            int imageH = image.getIntrinsicHeight();
            int imageW = image.getIntrinsicWidth();
            float scale = 1;
            int maxWidth = getWidth();
            int maxHeight = getHeight();

            // Shrink the image to fit, keeping its aspect ratio
            if (imageW > maxWidth || imageH > maxHeight) {
                float scaleX = maxWidth / (float)imageW;
                float scaleY = maxHeight / (float)imageH;
                scale = Math.min(scaleX, scaleY);
            }

            float scaledW = imageW * scale;
            float scaledH = imageH * scale;

            // Adding 0.5 before the cast rounds to nearest; continuing the example, y = (100 - 50)
            // * 0.5 + 0.5 = 25.5, truncated to 25, and x = 0.
            int x = (int) ((maxWidth - scaledW) * .5f + 0.5f);
            int y = (int) ((maxHeight - scaledH) * .5f + 0.5f);

            image.setBounds(x, y, (int) (x + scaledW), (int) (y + scaledH));
            image.draw(canvas);
        }
    }
}
