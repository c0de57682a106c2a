/*
 * Draws a gray rule along the bottom padding edge of the text field, one density-independent pixel
 * thick.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat input: an EditText with a line drawn under the text.
 */
public class LineEditText extends EditText {
    private final Paint line = new Paint();

    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        line.setColor(Color.GRAY);
        line.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is drawn in scrolled coordinates, so adding the scroll offsets keeps the line
        // at the visible bottom while the text scrolls.
        float y = getHeight() - getPaddingBottom() + getScrollY();
        canvas.drawLine(getPaddingLeft() + getScrollX(), y, getWidth() - getPaddingRight() + getScrollX(), y, line);
    }
}
