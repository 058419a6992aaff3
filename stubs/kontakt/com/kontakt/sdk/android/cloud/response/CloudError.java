// Stand-in for the Kontakt.io Android SDK (not served by any registry): a failed Kontakt cloud call.
package com.kontakt.sdk.android.cloud.response;

import java.util.ArrayList;
import java.util.List;

public class CloudError {
    private final String message;
    private final String id;
    private final int status;
    private final List<Detail> details = new ArrayList<>();

    public CloudError(String message, String id, int status) {
        this.message = message;
        this.id = id;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    /** HTTP status, 0 when the cloud could not be reached. */
    public int getStatus() {
        return status;
    }

    public List<Detail> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "CloudError(" + status + ", " + message + ")";
    }

    /** What was wrong with one field of the request. */
    public static class Detail {
        private final String field;
        private final String message;
        private final String error;

        public Detail(String field, String message, String error) {
            this.field = field;
            this.message = message;
            this.error = error;
        }

        public String getField() {
            return field;
        }

        public String getMessage() {
            return message;
        }

        public String getError() {
            return error;
        }
    }
}
