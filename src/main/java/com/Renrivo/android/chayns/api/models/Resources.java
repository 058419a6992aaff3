package com.Renrivo.android.chayns.api.models;

import java.util.List;

public class Resources {

    private long maxResourceSize;

    private boolean forceDelete;

    private List<Resource> resources;

    public long getMaxResourceSize() {
        return maxResourceSize;
    }

    public boolean isForceDelete() {
        return forceDelete;
    }

    /**
     * Returns the list itself, null until set.
     */
    public List<Resource> getResources() {
        return resources;
    }
}
