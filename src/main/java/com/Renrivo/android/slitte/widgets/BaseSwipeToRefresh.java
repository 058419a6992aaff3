package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Pull-to-refresh around a view that the subclass creates (T), from its placeholder (P), progress
 * bar (B), floating action button (F) and call bridge (C).
 */
public abstract class BaseSwipeToRefresh<T extends View, P, B, F, C> extends SwipeRefreshLayout {

    private final T m_refreshView;

    public BaseSwipeToRefresh(Context context, P placeholder, B progressBar, F fab, C callBridge, Tab tab) {
        super(context);
        // Called from the constructor before subclass fields are initialised, so implementations
        // must not rely on their own fields.
        m_refreshView = createRefreshableView(context, placeholder, progressBar, fab, callBridge, tab);
        // The created view fills this layout.
        addView(m_refreshView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public BaseSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from XML, P, B, F and C are not available, only the attributes.
        m_refreshView = createRefreshableView(context, attrs);
        addView(m_refreshView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public T getRefreshView() {
        return m_refreshView;
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract T createRefreshableView(Context context, P placeholder, Tab tab);

    protected abstract T createRefreshableView(Context context, P placeholder, B progressBar, F fab, C callBridge, Tab tab);

    protected abstract T createRefreshableView(Context context, AttributeSet attributeSet);
}
