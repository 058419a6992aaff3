package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The tapp's floating action button (inside a FABProgressCircle): an icon and a small count badge
 * of up to 3 characters in its top right corner.
 */
public class CounterFab extends FloatingActionButton {

    private final Paint m_badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect m_textBounds = new Rect();
    private String m_count;

    public CounterFab(Context context) {
        this(context, null);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_badgePaint.setColor(ContextCompat.getColor(context, R.color.badge_red));
        m_textPaint.setColor(Color.WHITE);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        // 11 sp in pixels, e.g. 33 px at a scaled density of 3.
        m_textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Shows count in the badge; null or an empty text hides the badge.
     */
    public void setCount(String count) {
        // Empty text is stored as null so onDraw has a single test for hiding the badge.
        m_count = count == null || count.isEmpty() ? null : count;
        invalidate();
    }

    /**
     * Takes the icon of the given image view as the button's icon.
     */
    public void setImageView(ImageView imageView) {
        setImageDrawable(imageView.getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_count == null) return;
        m_textPaint.getTextBounds(m_count, 0, m_count.length(), m_textBounds);
        // Half the larger text side plus 4 dp padding: text 12x9 px at density 2 gives 6 + 8 = 14
        // px.
        float radius = Math.max(m_textBounds.width(), m_textBounds.height()) / 2f + 4 * getResources().getDisplayMetrics().density;
        // The centre sits one radius in from the right and top edges, so the badge touches the top
        // right corner.
        float cx = getWidth() - radius;
        float cy = radius;
        canvas.drawCircle(cx, cy, radius, m_badgePaint);
        // Text is drawn from its baseline; adding half its height centres it roughly on cy.
        canvas.drawText(m_count, cx, cy + m_textBounds.height() / 2f, m_textPaint);
    }
}
