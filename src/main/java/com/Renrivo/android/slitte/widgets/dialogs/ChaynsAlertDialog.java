/*
 * Alert variant of ChaynsDialog that adds no behavior and passes each constructor's arguments
 * straight to the parent. Only the context-only constructor is public; the theme and
 * cancel-listener forms are limited to subclasses and the package.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.content.Context;
import android.content.DialogInterface;

public class ChaynsAlertDialog extends ChaynsDialog {
    public ChaynsAlertDialog(Context context) {
        super(context);
    }

    protected ChaynsAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ChaynsAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
