package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;

/**
 * Main content (first child) with the QR scanner panel (second child) sliding up over it. While
 * collapsed only the drag view (the handle) of the panel shows; expanded (and in search) the panel
 * covers the content and the scanner's camera runs; NONINFOCENTER hides the panel entirely.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        SEARCH,
        NONINFOCENTER
    }

    private static final int SETTLE_DURATION = 300;

    private PanelState m_panelState = PanelState.COLLAPSED;
    private float m_slideOffset = 0f; // 0 = collapsed, 1 = expanded, < 0 = hidden
    private View m_dragView;
    private QRScannerSlidingDialog m_qrScannerDialog;
    private QRScanCall.CodeType m_codeType = QRScannerSlidingDialog.codeTypeDefault;
    private int[] m_codeFormats;
    private ValueAnimator m_settleAnimator;
    private float m_downY;
    private float m_downOffset;
    private boolean m_dragging;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (m_qrScannerDialog == null && getContext() instanceof Activity && getChildCount() > 1) {
            // Deferred to the main queue so the dialog is built after attaching ends; the null
            // check repeats because detaching and reattaching can queue this twice.
            post(() -> {
                View panel = getChildAt(1);
                // the panel hosts the scanner when it holds the scanner's content
                if (m_qrScannerDialog == null && panel.findViewById(R.id.mainLayoutQR) != null) {
                    m_qrScannerDialog = new QRScannerSlidingDialog((Activity) getContext(), panel, this, panel.findViewById(R.id.llHandle));
                }
            });
        }
    }

    public QRScannerSlidingDialog getQrScannerDialog() {
        return m_qrScannerDialog;
    }

    public void setDragView(View dragView) {
        m_dragView = dragView;
        requestLayout();
    }

    /**
     * Sets the codes the scanner reads the next time it opens (and while it is open).
     */
    public void setQrCodeType(QRScanCall.CodeType codeType, int[] codeFormats) {
        // A null type falls back to the scanner's default.
        m_codeType = codeType != null ? codeType : QRScannerSlidingDialog.codeTypeDefault;
        m_codeFormats = codeFormats;
        if (m_qrScannerDialog != null) {
            m_qrScannerDialog.setBackgroundIcon(m_codeType, m_codeFormats);
            m_qrScannerDialog.updateCameraSourceCodeType(m_codeType, m_codeFormats);
        }
    }

    public PanelState getPanelState() {
        return m_panelState;
    }

    public void setPanelState(PanelState state) {
        // Null or the same state does nothing, so a drag that ends in the current state must call
        // settleTo itself.
        if (state == null || state == m_panelState) return;
        m_panelState = state;
        settleTo(offsetOf(state));
    }

    /**
     * A tap on the handle opens the closed panel and closes the open one.
     */
    public void handleClick() {
        setPanelState(m_panelState == PanelState.COLLAPSED || m_panelState == PanelState.NONINFOCENTER ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    private float offsetOf(PanelState state) {
        switch (state) {
            case EXPANDED:
            case SEARCH:
                return 1f;
            case NONINFOCENTER:
                // Moves the panel down by the handle's height so nothing of it shows: height 1000,
                // no padding, handle 100 gives collapsedTop 900 and offset -100/900; onLayout then
                // puts the top at 900 * (1 + 0.111) = 1000. Before measuring, -1 is used.
                return getCollapsedTop() > 0 ? -getPanelHeight() / (float) getCollapsedTop() : -1f;
            default:
                return 0f;
        }
    }

    private void settleTo(float offset) {
        if (m_settleAnimator != null) m_settleAnimator.cancel();
        // Starts from the current offset, so a settle after a drag or during another settle moves
        // on without a jump.
        m_settleAnimator = ValueAnimator.ofFloat(m_slideOffset, offset);
        m_settleAnimator.setDuration(SETTLE_DURATION);
        m_settleAnimator.setInterpolator(new DecelerateInterpolator());
        m_settleAnimator.addUpdateListener(animation -> setSlideOffset((float) animation.getAnimatedValue()));
        m_settleAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel; this flag keeps a replaced settle from
            // starting or stopping the camera.
            private boolean m_cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                m_cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!m_cancelled) onPanelSettled();
            }
        });
        m_settleAnimator.start();
    }

    private void onPanelSettled() {
        if (m_qrScannerDialog == null) return;
        // The camera runs only once the panel has settled open.
        if (m_panelState == PanelState.EXPANDED || m_panelState == PanelState.SEARCH) {
            m_qrScannerDialog.startCamera(false, false, m_codeType, m_codeFormats);
        } else {
            m_qrScannerDialog.stopCamera();
        }
    }

    private void setSlideOffset(float offset) {
        m_slideOffset = offset;
        // Hidden offsets are below 0 and are no valid alpha, so the alpha stays where collapsing
        // left it.
        if (m_qrScannerDialog != null && offset >= 0) {
            m_qrScannerDialog.setMainAlpha(offset);
        }
        // onLayout places the panel from the offset, so every change needs a new layout.
        requestLayout();
    }

    private int getPanelHeight() {
        // Without a drag view the height is 0, so when collapsed the panel's top sits at the
        // bottom edge.
        return m_dragView != null ? m_dragView.getMeasuredHeight() : 0;
    }

    private int getCollapsedTop() {
        return getMeasuredHeight() - getPaddingBottom() - getPanelHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is as big as this layout; only the panel's top moves.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Offset 0 puts the panel at collapsedTop, 1 at 0; collapsedTop 900 and offset 0.5
            // give top 450.
            int top = i == 1 ? Math.round(getCollapsedTop() * (1 - m_slideOffset)) : 0;
            child.layout(0, top, width, top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is only recorded, not taken, so taps still reach the children, such as the
        // handle's click.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_dragging = false;
            m_downY = ev.getY();
            m_downOffset = m_slideOffset;
            return false;
        }
        // Only a move of more than 20 px that started on the handle is taken as a drag.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isOnDragView(m_downY) && Math.abs(ev.getY() - m_downY) > 20) {
            m_dragging = true;
        }
        return m_dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int collapsedTop = getCollapsedTop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downY = ev.getY();
                m_downOffset = m_slideOffset;
                return isOnDragView(m_downY);
            case MotionEvent.ACTION_MOVE:
                m_dragging = true;
                if (collapsedTop > 0) {
                    // Moving up by collapsedTop px raises the offset by 1: with collapsedTop 900,
                    // 450 px up from 0 gives 0.5. Clamped to 0..1, so a drag never hides the
                    // panel.
                    setSlideOffset(Math.max(0f, Math.min(1f, m_downOffset + (m_downY - ev.getY()) / collapsedTop)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch without movement is no drag and is not taken.
                if (!m_dragging) return false;
                m_dragging = false;
                // Any upward movement expands; none or downward collapses.
                PanelState target = m_slideOffset > m_downOffset ? PanelState.EXPANDED : PanelState.COLLAPSED;
                if (target == m_panelState) {
                    // setPanelState ignores the same state, so snap back here.
                    settleTo(offsetOf(target));
                } else {
                    setPanelState(target);
                }
                return true;
            default:
                return false;
        }
    }

    private boolean isOnDragView(float y) {
        if (m_dragView == null || getChildCount() < 2) return false;
        int[] dragLocation = new int[2];
        int[] location = new int[2];
        m_dragView.getLocationInWindow(dragLocation);
        getLocationInWindow(location);
        // Both positions are in window coordinates; the difference gives the handle's top in this
        // layout's coordinates, the same space as the event's y.
        float top = dragLocation[1] - location[1];
        return y >= top && y < top + m_dragView.getHeight();
    }
}
