/*
 * One action entry of a push payload, filled by Gson from the short keys "a", "id" and "u" into an
 * action type, a button id and a URL; PushAction turns each constant into a bit-flag value.
 */
package com.Renrivo.android.slitte.json.push;

import com.google.gson.annotations.SerializedName;

public class JsonPushAModel {

    @SerializedName(value = "a")
    private int actionType;

    @SerializedName(value = "id")
    private int buttonId;

    @SerializedName(value = "u")
    private String url;

    public enum PushAction {
        PUSH_ACTION_SELECT_TAPP,
        PUSH_ACTION_URL;

        public long getActionValue() {
            // Each constant gets its own bit from its position: PUSH_ACTION_SELECT_TAPP gives 1 <<
            // 0 = 1 and PUSH_ACTION_URL gives 1 << 1 = 2, so reordering the constants changes the
            // values.
            return 1 << ordinal();
        }
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }

    public int getButtonId() {
        return buttonId;
    }

    public int getActionType() {
        return actionType;
    }

    public String getUrl() {
        return url;
    }
}
