package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that shrinks its text size until the text fits its width.
 */
public class FontFitTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE = 8f;

    private final Paint m_testPaint = new Paint();
    private float m_maxTextSize;

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taken once from XML, so shrinking never lowers the size the next fit starts from.
        m_maxTextSize = getTextSize();
        setMaxLines(1);
    }

    private void refitText(String text, int textWidth) {
        // Width is 0 before the first layout; the size is kept and onSizeChanged refits later.
        if (textWidth <= 0) return;
        int available = textWidth - getPaddingLeft() - getPaddingRight();
        float size = m_maxTextSize;
        m_testPaint.set(getPaint());
        m_testPaint.setTextSize(size);
        // Steps down 1 px at a time from the start size and stops at 8 px, even if the text still
        // overflows.
        while (size > MIN_TEXT_SIZE && m_testPaint.measureText(text) > available) {
            size -= 1f;
            m_testPaint.setTextSize(size);
        }
        // Pixels, because the sizes were measured with the paint in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width changes refit; height changes do not.
        if (w != oldw) refitText(getText().toString(), w);
    }
}
