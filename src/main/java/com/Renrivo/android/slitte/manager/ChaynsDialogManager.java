package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsDialog;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsSelectDialog;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.facebook.CallbackManager;

import java.util.ArrayList;

/**
 * Shows the native dialogs the pages ask for and answers with the button the user chose
 * (ChaynsDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_CANCEL when cancelled) and what was
 * selected or typed.
 */
public class ChaynsDialogManager {

    public static Dialog showDialog(Activity activity, String title, String message, boolean cancelable,
                                    String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                    String negativeText, int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                                    long positiveCloseTime, long negativeCloseTime, final IValueCallback<Integer> callback) {
        ChaynsDialog dialog = new ChaynsDialog(activity);
        setUp(dialog, title, message, cancelable, positiveTextColor, positiveBackgroundColor, positiveIcon,
                negativeTextColor, negativeBackgroundColor, negativeIcon, positiveCloseTime, negativeCloseTime);
        dialog.setPositiveButton(positiveText, v -> answer(callback, ChaynsDialog.BUTTON_POSITIVE));
        dialog.setNegativeButton(negativeText, v -> answer(callback, ChaynsDialog.BUTTON_NEGATIVE));
        dialog.setOnCancelListener(d -> answer(callback, ChaynsDialog.BUTTON_CANCEL));
        dialog.show();
        return dialog;
    }

    public static Dialog showSelectDialog(Activity activity, String title, String message, boolean cancelable,
                                          String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                          String negativeText, int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                                          boolean multiSelect, boolean quickFind, ArrayList<ChaynsSelectDialogListItem> items,
                                          long positiveCloseTime, long negativeCloseTime, final IValueCallback<SelectDialogCallback> callback) {
        ChaynsSelectDialog dialog = new ChaynsSelectDialog(activity);
        setUp(dialog, title, message, cancelable, positiveTextColor, positiveBackgroundColor, positiveIcon,
                negativeTextColor, negativeBackgroundColor, negativeIcon, positiveCloseTime, negativeCloseTime);
        dialog.setPositiveButton(positiveText);
        dialog.setNegativeButton(negativeText);
        dialog.setMultiSelect(multiSelect);
        dialog.setQuickfinder(quickFind);
        dialog.setListItems(items);
        dialog.setCallback(value -> {
            if (callback != null) callback.callback(value);
        });
        dialog.show();
        return dialog;
    }

    /**
     * Select dialog over the Facebook friends the page passed (their ids); displayMe adds the user.
     */
    public static Dialog showFBFriendsDialog(Activity activity, CallbackManager callbackManager, String title, String message, boolean cancelable,
                                             String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                             String negativeText, int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                                             boolean multiSelect, ArrayList<String> friendIds, boolean displayMe,
                                             long positiveCloseTime, long negativeCloseTime, IValueCallback<SelectDialogCallback> callback) {
        ArrayList<ChaynsSelectDialogListItem> items = new ArrayList<>();
        if (displayMe && LoginManager.getInstance() != null && LoginManager.getInstance().getPersonID() != null) {
            items.add(new ChaynsSelectDialogListItem(LoginManager.getInstance().getPersonID(), LoginManager.getInstance().getPersonID(), false));
        }
        if (friendIds != null) {
            for (String friendId : friendIds) {
                items.add(new ChaynsSelectDialogListItem(friendId, friendId, false));
            }
        }
        return showSelectDialog(activity, title, message, cancelable, positiveText, positiveTextColor, positiveBackgroundColor, positiveIcon,
                negativeText, negativeTextColor, negativeBackgroundColor, negativeIcon, multiSelect, items.size() > 10, items,
                positiveCloseTime, negativeCloseTime, callback);
    }

    public static Dialog showInputDialog(Activity activity, final Options options) {
        ChaynsDialog dialog = new ChaynsDialog(activity);
        setUp(dialog, options.title, options.message, options.cancelable, options.positiveButtonTextColor,
                options.positiveButtonBackgroundColor, options.positiveIcon, options.negativeButtonTextColor,
                options.negativeButtonBackgroundColor, options.negativeIcon, options.positiveCollapseTime, options.negativeCollapseTime);
        final EditText input = new EditText(activity);
        input.setText(options.text);
        input.setHint(options.hintText);
        if (options.hintTextColor != null) input.setHintTextColor(options.hintTextColor);
        if (options.inputTextColor != null) input.setTextColor(options.inputTextColor);
        if (options.inputType == ShowDialogCall.InputType.PASSWORD) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (options.inputType == ShowDialogCall.InputType.NUMBER) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // the dialog's content area adds the field as it is: without these it is only as wide as its text
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(input);
        dialog.setPositiveButton(options.positiveButtonText, v -> answer(options.callback, new DialogResponse(ChaynsDialog.BUTTON_POSITIVE, input.getText().toString())));
        dialog.setNegativeButton(options.negativeButtonText, v -> answer(options.callback, new DialogResponse(ChaynsDialog.BUTTON_NEGATIVE, input.getText().toString())));
        dialog.setOnCancelListener(d -> answer(options.callback, new DialogResponse(ChaynsDialog.BUTTON_CANCEL, null)));
        dialog.show();
        return dialog;
    }

    private static void setUp(ChaynsDialog dialog, String title, String message, boolean cancelable,
                              int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                              int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                              long positiveCloseTime, long negativeCloseTime) {
        dialog.setColorManager(ColorManager.getINSTANCE());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setPositiveIcon(positiveIcon);
        dialog.setNegativeIcon(negativeIcon);
        dialog.setPositiveTextColor(positiveTextColor);
        dialog.setNegativeTextColor(negativeTextColor);
        dialog.setPositiveBackgroundColor(positiveBackgroundColor);
        dialog.setNegativeBackgroundColor(negativeBackgroundColor);
        dialog.setPositiveCloseTime((int) positiveCloseTime);
        dialog.setNegativeCloseTime((int) negativeCloseTime);
    }

    private static <T> void answer(IValueCallback<T> callback, T value) {
        if (callback != null) callback.callback(value);
    }

    /**
     * The button and the text of a closed input dialog.
     */
    public static class DialogResponse {
        private final int buttonType;
        private final String text;

        public DialogResponse(int buttonType, String text) {
            this.buttonType = buttonType;
            this.text = text;
        }

        public int getButtonType() {
            return buttonType;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * What an input dialog shows.
     */
    public static class Options {
        private IValueCallback<DialogResponse> callback;
        private String title;
        private String text;
        private boolean cancelable = true;
        private String message;
        private String hintText;
        private Integer hintTextColor;
        private Integer inputTextColor;
        private ShowDialogCall.InputType inputType;
        private String negativeIcon;
        private String positiveIcon;
        private long positiveCollapseTime;
        private long negativeCollapseTime;
        private String positiveButtonText;
        private String negativeButtonText;
        private int positiveButtonTextColor = Integer.MIN_VALUE;
        private int negativeButtonTextColor = Integer.MIN_VALUE;
        private int positiveButtonBackgroundColor = Integer.MIN_VALUE;
        private int negativeButtonBackgroundColor = Integer.MIN_VALUE;

        public void setCallback(IValueCallback<DialogResponse> callback) {
            this.callback = callback;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setHintText(String hintText) {
            this.hintText = hintText;
        }

        public void setHintTextColor(int hintTextColor) {
            this.hintTextColor = hintTextColor;
        }

        public void setInputTextColor(int inputTextColor) {
            this.inputTextColor = inputTextColor;
        }

        public void setInputType(ShowDialogCall.InputType inputType) {
            this.inputType = inputType;
        }

        public void setNegativeIcon(String negativeIcon) {
            this.negativeIcon = negativeIcon;
        }

        public void setPositiveIcon(String positiveIcon) {
            this.positiveIcon = positiveIcon;
        }

        public void setPositiveCollapseTime(long positiveCollapseTime) {
            this.positiveCollapseTime = positiveCollapseTime;
        }

        public void setNegativeCollapseTime(long negativeCollapseTime) {
            this.negativeCollapseTime = negativeCollapseTime;
        }

        public void setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
        }

        public void setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
        }

        public void setPositiveButtonTextColor(int positiveButtonTextColor) {
            this.positiveButtonTextColor = positiveButtonTextColor;
        }

        public void setNegativeButtonTextColor(int negativeButtonTextColor) {
            this.negativeButtonTextColor = negativeButtonTextColor;
        }

        public void setPositiveButtonBackgroundColor(int positiveButtonBackgroundColor) {
            this.positiveButtonBackgroundColor = positiveButtonBackgroundColor;
        }

        public void setNegativeButtonBackgroundColor(int negativeButtonBackgroundColor) {
            this.negativeButtonBackgroundColor = negativeButtonBackgroundColor;
        }
    }
}
