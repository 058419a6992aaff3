package com.Renrivo.android.slitte.widgets.toggleswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.Renrivo.android.slitte.databinding.ToggleSwitchButtonBinding;
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;

/**
 * One entry of a ToggleSwitch: the entry's own view inside a container with a separator.
 */
public class ToggleSwitchButton extends LinearLayout {

    public QRScannerSlidingDialog.ScannerMode mode;

    private final ToggleSwitchButtonBinding m_binding;
    private final View m_view;
    private boolean m_checked;

    public ToggleSwitchButton(Context context, int layoutId) {
        super(context);
        m_binding = ToggleSwitchButtonBinding.inflate(LayoutInflater.from(context), this);
        // Inflated against the container so its layout params apply. It is added by hand at index
        // 0 so it comes before the container's other children.
        m_view = LayoutInflater.from(context).inflate(layoutId, m_binding.relativeLayoutContainer, false);
        m_binding.relativeLayoutContainer.addView(m_view, 0);
    }

    public View getView() {
        return m_view;
    }

    /**
     * ToggleSwitch puts its click listener on this wrapper, not on the entry's view.
     */
    public View getClickableWrapper() {
        return m_binding.clickableWrapper;
    }

    public boolean isChecked() {
        return m_checked;
    }

    /**
     * Package-private, so only ToggleSwitch changes the state and it stays in step with its
     * checked position.
     */
    void setChecked(boolean checked) {
        m_checked = checked;
    }
}
