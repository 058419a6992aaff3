package com.Renrivo.android.sdk.login.tobit.models;

/**
 * A user access group of the logged in user (stored as JSON list under UAC_GROUPS).
 */
public class UACGroup {
    private int groupID;
    private String groupName;
    private boolean active;

    public UACGroup(int groupID, String groupName, boolean active) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.active = active;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only active can change after construction; ID and name stay as created.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
