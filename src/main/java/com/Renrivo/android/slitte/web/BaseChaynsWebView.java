/*
 * Extends WebView only to forward every standard constructor to the matching WebView constructor
 * and to offer two callback setters. Their bodies are empty, so calls on this class register
 * nothing; a subclass can override them.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/**
 * Base class for the 'ChaynsWebView'.
 */
public class BaseChaynsWebView extends WebView {
    public BaseChaynsWebView(Context context) {
        super(context);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Takes a callback receiving a map of values; nothing is stored, so it is never invoked from
     * here.
     */
    public void setTappActionCallback(Callback<Map<String, Object>> cb) {

    }

    /**
     * Same as the tapp setter but keyed by an action type; both arguments are ignored in this
     * class.
     */
    public void setActionCallback(Callback<Map<String, Object>> cb, SetActionCallbackCall.ActionTypes actionName) {

    }
}
