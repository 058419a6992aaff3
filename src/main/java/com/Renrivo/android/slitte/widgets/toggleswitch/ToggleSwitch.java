package com.Renrivo.android.slitte.widgets.toggleswitch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.Renrivo.android.slitte.databinding.WidgetToggleSwitchBinding;

import java.util.ArrayList;

/**
 * A row of entries of which one is checked at a time. The entries' views come from a layout; the
 * decorators style an entry when it is created, checked and unchecked.
 */
public class ToggleSwitch extends LinearLayout {

    public interface ToggleSwitchButtonDecorator {
        void decorate(ToggleSwitchButton toggleSwitchButton, View view, int position);
    }

    public interface ViewDecorator {
        void decorate(View view, int position);
    }

    private final WidgetToggleSwitchBinding m_binding;
    private final ArrayList<ToggleSwitchButton> m_buttons = new ArrayList<>();
    private ViewDecorator m_checkedDecorator;
    private ViewDecorator m_uncheckedDecorator;
    private int m_checkedBackgroundColor;
    private int m_uncheckedBackgroundColor;
    private float m_borderRadius;
    /**
     * -1 means no entry is checked; setView() resets it to -1.
     */
    private int m_checkedPosition = -1;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this view, so the layout's views become children of this LinearLayout.
        m_binding = WidgetToggleSwitchBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setCheckedBackgroundColor(int color) {
        m_checkedBackgroundColor = color;
        // The new colour applies to the existing entries at once; setView() applies it to new
        // ones.
        updateBackgrounds();
    }

    public void setUncheckedBackgroundColor(int color) {
        m_uncheckedBackgroundColor = color;
        updateBackgrounds();
    }

    public void setBorderRadius(float borderRadius) {
        m_borderRadius = borderRadius;
        updateBackgrounds();
    }

    /**
     * Creates numEntries entries, each showing the layout layoutId. Any previous entries and the
     * checked position are dropped.
     */
    public void setView(int layoutId, int numEntries, ToggleSwitchButtonDecorator decorator,
                        ViewDecorator checkedDecorator, ViewDecorator uncheckedDecorator) {
        m_checkedDecorator = checkedDecorator;
        m_uncheckedDecorator = uncheckedDecorator;
        // Views and buttons are cleared together, so m_buttons index i always matches the i-th
        // entry in the container.
        m_binding.toggleSwitchesContainer.removeAllViews();
        m_buttons.clear();
        m_checkedPosition = -1;
        for (int i = 0; i < numEntries; i++) {
            // The lambda needs an effectively final copy of i.
            final int position = i;
            ToggleSwitchButton button = new ToggleSwitchButton(getContext(), layoutId);
            button.getClickableWrapper().setOnClickListener(v -> setCheckedPosition(position));
            // Width 0 with weight 1 shares the row equally; three entries each get a third.
            m_binding.toggleSwitchesContainer.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            m_buttons.add(button);
            // The checked decorator is not run here, because no entry is checked after setView().
            if (decorator != null) decorator.decorate(button, button.getView(), position);
        }
        updateBackgrounds();
    }

    public int getCheckedPosition() {
        return m_checkedPosition;
    }

    /**
     * Checks the entry at position and unchecks the one checked before; a position outside the
     * entries is ignored.
     */
    public void setCheckedPosition(int position) {
        // Re-checking the checked entry does nothing, so its decorators do not run twice. With no
        // entries, every position is ignored.
        if (position < 0 || position >= m_buttons.size() || position == m_checkedPosition) return;
        // Skipped while nothing is checked (-1).
        if (m_checkedPosition >= 0) {
            ToggleSwitchButton previous = m_buttons.get(m_checkedPosition);
            previous.setChecked(false);
            if (m_uncheckedDecorator != null) m_uncheckedDecorator.decorate(previous.getView(), m_checkedPosition);
        }
        m_checkedPosition = position;
        ToggleSwitchButton button = m_buttons.get(position);
        button.setChecked(true);
        if (m_checkedDecorator != null) m_checkedDecorator.decorate(button.getView(), position);
        // Rebuilds the background of every entry, not only the two that changed.
        updateBackgrounds();
    }

    private void updateBackgrounds() {
        for (int i = 0; i < m_buttons.size(); i++) {
            // A new drawable for each entry, so each entry gets its own colour and corners.
            GradientDrawable background = new GradientDrawable();
            background.setColor(m_buttons.get(i).isChecked() ? m_checkedBackgroundColor : m_uncheckedBackgroundColor);
            // Only the outer corners are rounded: the left ones of the first entry and the right
            // ones of the last. A single entry gets all four.
            float left = i == 0 ? m_borderRadius : 0;
            float right = i == m_buttons.size() - 1 ? m_borderRadius : 0;
            // Radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left. Radius 8 on
            // the first of three entries gives {8,8,0,0,0,0,8,8}.
            background.setCornerRadii(new float[]{left, left, right, right, right, right, left, left});
            m_buttons.get(i).setBackground(background);
        }
    }
}
