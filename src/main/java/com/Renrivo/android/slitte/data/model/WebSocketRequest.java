/*
 * Socket request defaulting to topic inbox, action register, selection unreadCount; only action
 * can change.
 */
package com.Renrivo.android.slitte.data.model;

public class WebSocketRequest {

    private String topic = "inbox";

    private String action = "register";

    private String select = "unreadCount";

    public void setAction(String action) {
        this.action = action;
    }
}
