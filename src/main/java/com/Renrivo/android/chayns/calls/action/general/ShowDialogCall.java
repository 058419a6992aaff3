package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import android.graphics.Color;

import java.util.ArrayList;

public class ShowDialogCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private Dialog dialog;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showDialog(dialog, new Callback<ButtonTypes>() {
            @Override
            public void callback(ButtonTypes buttonType) {
                // A null button type is reported as CANCEL, so the page always receives 1, 0 or
                // -1.
                injectJavascript(bci, ShowDialogCall.this.callback, buttonType != null ? buttonType.getValue() : ButtonTypes.CANCEL.getValue());
            }
        });
    }

    /**
     * These values, not the ordinals, are sent to the page and compared with Button.buttonType:
     * POSITIVE is 1, NEGATIVE 0 and CANCEL -1.
     */
    public enum ButtonTypes {
        POSITIVE(1),
        NEGATIVE(0),
        CANCEL(-1);

        private int value;

        ButtonTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Selected by ordinal in getInputType, so the order is part of what pages send.
     */
    public enum InputType {
        TEXT,
        PASSWORD,
        NUMBER
    }

    /**
     * Also used by ShowFBFriendsSelectDialogCall and ShowInputDialogCall. cancelable starts as
     * true, while the other flags start false.
     */
    public static class Dialog {
        private String title;
        private String message;
        private String text;
        private String placeholderText;
        private String placeholderColor;
        private String textColor;
        private boolean cancelable = true;
        private boolean multiselect;
        private boolean quickfind;
        private boolean displayMe;
        private int inputType;
        private ArrayList<Button> buttons;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getText() {
            return text;
        }

        public String getPlaceholderText() {
            return placeholderText;
        }

        public String getPlaceholderColor() {
            return placeholderColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public boolean isMultiselect() {
            return multiselect;
        }

        public boolean isQuickfind() {
            return quickfind;
        }

        public boolean isDisplayMe() {
            return displayMe;
        }

        public InputType getInputType() {
            // Out-of-range values such as -1 or 3 fall back to TEXT, as does the default 0.
            return inputType >= 0 && inputType < InputType.values().length ? InputType.values()[inputType] : InputType.TEXT;
        }

        /**
         * Returns the first button whose buttonType equals the type's value. Null entries are
         * skipped, later duplicates are ignored, and null is returned when nothing matches.
         */
        public Button getButton(ButtonTypes type) {
            if (buttons != null) {
                for (Button button : buttons) {
                    if (button != null && button.buttonType == type.getValue()) {
                        return button;
                    }
                }
            }
            return null;
        }

        public String getButtonText(ButtonTypes type) {
            Button button = getButton(type);
            return button != null ? button.text : null;
        }

        public String getButtonIcon(ButtonTypes type) {
            Button button = getButton(type);
            return button != null ? button.icon : null;
        }

        public int getButtonCloseTime(ButtonTypes type) {
            Button button = getButton(type);
            // Returns 0 when the dialog has no button of that type.
            return button != null ? button.collapseTime : 0;
        }
    }

    /**
     * Colors stay strings until read, and each getter call parses them again.
     */
    public static class Button {
        private String text;
        private int buttonType;
        private String icon;
        private int collapseTime;
        private String textColor;
        private String backgroundColor;

        public int getTextColor() {
            return parse(textColor);
        }

        public int getBackgroundColor() {
            return parse(backgroundColor);
        }

        /**
         * Returns Integer.MIN_VALUE both for null and for strings Color.parseColor rejects, such
         * as "#12".
         */
        private static int parse(String color) {
            try {
                return color != null ? Color.parseColor(color) : Integer.MIN_VALUE;
            } catch (IllegalArgumentException e) {
                return Integer.MIN_VALUE;
            }
        }
    }
}
