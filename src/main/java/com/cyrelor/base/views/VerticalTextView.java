/*
 * Text view laid out and drawn sideways: onMeasure swaps width and height around the normal
 * measurement, and onDraw turns the canvas before drawing the text's Layout.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text runs from bottom to top: it is measured and drawn turned by 90 degrees.
 */
public class VerticalTextView extends AppCompatTextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure as a horizontal text with the sides swapped, then swap the result back
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // Colour and state are set by hand because the text is drawn here from getLayout, not by
        // the superclass's onDraw.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        // Moving the origin to the bottom edge and turning by -90 degrees makes the text's x axis
        // point up the view.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
