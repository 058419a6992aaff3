/*
 * Top-level fields of a push message: an aps part, the strings T and B (whose setters take a title
 * and a body), an index, a tp1 part and a separate title. It has only getters and setters, and
 * JsonPushKeyModel extends it.
 */
package com.Renrivo.android.slitte.json.push;

public class JsonPushBaseModel {

    private JsonPushAPSModel aps;

    // Field names match the JSON keys
    private String T;
    private int index;

    private String B;

    private JsonPushTp1Model tp1;

    /**
     * This is a separate field from T, so setT and setTitle write different values and getTitle
     * does not return what setT stored.
     */
    private String title;

    public String getT() {
        return T;
    }

    public void setT(String title) {
        this.T = title;
    }

    public JsonPushAPSModel getAps() {
        return aps;
    }

    public void setB(String body) {
        this.B = body;
    }

    public String getB() {
        return B;
    }

    public void setAps(JsonPushAPSModel aps) {
        this.aps = aps;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public JsonPushTp1Model getTp1() {
        return tp1;
    }

    public void setTp1(JsonPushTp1Model tp1) {
        this.tp1 = tp1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
