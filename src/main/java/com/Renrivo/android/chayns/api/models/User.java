package com.Renrivo.android.chayns.api.models;

import java.util.List;

/**
 * Plain data holder with no setters or constructor, so every field keeps its default (null or
 * false) unless filled reflectively, such as by JSON mapping.
 */
public class User {

    private List<PushSetting> pushSettings;

    private List<UacGroup> uacGroups;

    private Image image;

    private boolean requestDavidWebAccess;

    public List<PushSetting> getPushSettings() {
        return pushSettings;
    }

    public List<UacGroup> getUacGroups() {
        return uacGroups;
    }

    public Image getImage() {
        return image;
    }

    public boolean isRequestDavidWebAccess() {
        return requestDavidWebAccess;
    }

    public static class UacGroup {

        private int id;

        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
