/*
 * Builds and shows a Material Snackbar from an Options bundle, and can hide it or toggle the
 * activity's snackbar container. showSnackbar creates the bar and applies text, action, colors and
 * icon from Options. It then applies any explicit duration and an optional dismissal callback, and
 * finally shows the bar. Every int field in Options uses Integer.MIN_VALUE as its "not set"
 * marker, so only values the caller set override the Snackbar defaults. The single shared instance
 * keeps the most recent bar in one field, which hideSnackbar later dismisses.
 */
package com.Renrivo.android.slitte.manager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.BaseTransientBottomBar.BaseCallback;
import com.renrivo.utilities.logger.Log;

public class SnackbarManager {

    private final static String TAG = SnackbarManager.class.getName();

    private static SnackbarManager INSTANCE;

    /**
     * Most recently built bar. Each showSnackbar call replaces it, so hideSnackbar only reaches
     * the latest one.
     */
    private Snackbar snackbar;

    private SnackbarManager() {
    }

    public static SnackbarManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SnackbarManager();
        }
        return INSTANCE;
    }

    public void showSnackbar(View view, Options options, View.OnClickListener onActionClickListener) {
        showSnackbar(view, options, onActionClickListener, null);
    }

    /**
     * Any exception while building or showing is logged and swallowed, so callers get no signal
     * that the bar did not appear. This includes Snackbar.make rejecting a view with no suitable
     * parent.
     */
    public void showSnackbar(View view, Options options, View.OnClickListener onActionClickListener, final ICallback cancelListener) {
        try {
            // Starts with empty text that setText fills in. Permanent bars use LENGTH_INDEFINITE
            // and others LENGTH_LONG; a positive duration below overrides either.
            snackbar = Snackbar.make(view, "", options.isPermanent() ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

            setText(options);
            setAction(options, onActionClickListener);
            setColors(options);
            setIcon(options);

            // Duration is given in seconds, so a value of 5 becomes 5000 ms. Zero or negative
            // keeps the length chosen at make.
            if (options.getDuration() > 0) {
                snackbar.setDuration(options.getDuration() * 1000);
            }

            setCancelListener(cancelListener);

            snackbar.show();
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to show Snackbar");
        }
    }

    /**
     * Runs the callback only when the bar goes away on its own, such as by timeout, swipe or being
     * replaced by another bar. A tap on the action or an explicit dismiss(), as from hideSnackbar,
     * does not count as a cancel.
     */
    private void setCancelListener(final ICallback cancelListener) {
        if (cancelListener == null) {
            return;
        }

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (event != BaseCallback.DISMISS_EVENT_ACTION && event != BaseCallback.DISMISS_EVENT_MANUAL) {
                    cancelListener.callback();
                }
            }
        });
    }

    /**
     * Shows the icon only when the name resolves through FAIconManager and the bar's view contains
     * a view with id snackbar_icon. Otherwise it returns and leaves that view untouched.
     */
    private void setIcon(Options options) {
        if (options.getIcon() == null) {
            return;
        }

        final String iconFormatted = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFormattedName(options.getIcon());
        if (iconFormatted == null) {
            return;
        }

        final IconTextView iconTextView = snackbar.getView().findViewById(R.id.snackbar_icon);
        if (iconTextView == null) {
            return;
        }

        // The style is applied before the text is set, and only if one was given. The color is
        // applied only when it is not MIN_VALUE.
        if (options.getIconStyle() != null) {
            iconTextView.setStyle(Iconify.FAIconStyle.fromInt(options.getIconStyle()));
        }
        iconTextView.setText(iconFormatted);

        if (options.getIconColor() != Integer.MIN_VALUE) {
            iconTextView.setTextColor(options.getIconColor());
        }

        iconTextView.setVisibility(View.VISIBLE);
    }

    private void setColors(final Options options) {
        if (options.getActionColor() != Integer.MIN_VALUE) {
            snackbar.setActionTextColor(options.getActionColor());
        }

        if (options.getBackgroundColor() != Integer.MIN_VALUE) {
            snackbar.getView().setBackgroundColor(options.getBackgroundColor());
        }

        // The message view is looked up inside the bar's own view; any exception here is caught by
        // showSnackbar.
        if (options.getMessageColor() != Integer.MIN_VALUE) {
            final TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(options.getMessageColor());
        }
    }

    /**
     * A string resource id takes precedence over literal action text. With neither set, the bar
     * gets no action button and the click listener goes unused.
     */
    private void setAction(final Options options, final View.OnClickListener onActionClickListener) {
        if (options.getActionId() != Integer.MIN_VALUE) {
            snackbar.setAction(options.getActionId(), onActionClickListener);
        } else if (options.getAction() != null) {
            snackbar.setAction(options.getAction(), onActionClickListener);
        }
    }

    /**
     * The resource id wins over the literal message. If no id was set, the literal is used even
     * when it is null.
     */
    private void setText(final Options options) {
        if (options.getMessageId() != Integer.MIN_VALUE) {
            snackbar.setText(options.getMessageId());
        } else {
            snackbar.setText(options.getMessage());
        }
    }

    /**
     * Dismisses only the last bar built, and only while it is on screen. The dismissal counts as
     * manual, so a cancel listener added by showSnackbar is not invoked.
     */
    public void hideSnackbar() {
        if (snackbar == null || !snackbar.isShown()) {
            return;
        }

        snackbar.dismiss();
    }

    /**
     * Hides the activity's snackbar container by posting to the main looper, so it may be called
     * from a background thread. enableSnackbar instead sets visibility directly on the calling
     * thread.
     */
    public void disableSnackbar() {
        final View snackbarContainer = SlitteActivity.getInstance().getSnackbarContainer();
        if (snackbarContainer == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> snackbarContainer.setVisibility(View.GONE));
    }

    public void enableSnackbar() {
        final View snackbarContainer = SlitteActivity.getInstance().getSnackbarContainer();
        if (snackbarContainer == null) {
            return;
        }

        snackbarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fluent settings for one bar. Int fields start at Integer.MIN_VALUE to mean "unset", so that
     * exact value cannot serve as a real color or id.
     */
    public static class Options {

        private int messageId = Integer.MIN_VALUE;
        private String message;

        private int messageColor = Integer.MIN_VALUE;
        private int iconColor = Integer.MIN_VALUE;
        private int backgroundColor = Integer.MIN_VALUE;
        private int actionId = Integer.MIN_VALUE;
        private int actionColor = Integer.MIN_VALUE;
        private String action;

        private String icon;
        private Integer iconStyle;

        /**
         * Length in seconds. Zero means the length picked from permanent is used.
         */
        private int duration;
        /**
         * True by default, so a bar stays until it is dismissed unless setPermanent(false) is
         * called or a positive duration is set.
         */
        private boolean permanent = true;

        int getMessageId() {
            return messageId;
        }

        int getActionId() {
            return actionId;
        }

        public String getMessage() {
            return message;
        }

        int getMessageColor() {
            return messageColor;
        }

        public String getIcon() {
            return icon;
        }

        public Integer getIconStyle() {
            return iconStyle;
        }

        int getIconColor() {
            return iconColor;
        }

        int getBackgroundColor() {
            return backgroundColor;
        }

        int getActionColor() {
            return actionColor;
        }

        public String getAction() {
            return action;
        }

        public int getDuration() {
            return duration;
        }

        boolean isPermanent() {
            return permanent;
        }

        public Options setMessage(String message) {
            this.message = message;
            return this;
        }

        public Options setMessageColor(int messageColor) {
            this.messageColor = messageColor;
            return this;
        }

        public Options setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Options setIconStyle(Integer iconStyle) {
            this.iconStyle = iconStyle;
            return this;
        }

        public Options setIconColor(int iconColor) {
            this.iconColor = iconColor;
            return this;
        }

        public Options setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Options setAction(String action) {
            this.action = action;
            return this;
        }

        public Options setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Options setPermanent(boolean permanent) {
            this.permanent = permanent;
            return this;
        }

        public Options setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Options setActionId(int actionId) {
            this.actionId = actionId;
            return this;
        }

        public Options setActionColor(int actionColor) {
            this.actionColor = actionColor;
            return this;
        }
    }
}
