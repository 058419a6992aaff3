/*
 * Adds a push id to the base push model, using Integer.MIN_VALUE to mean "not set" and filling in
 * a random int on first read.
 */
package com.Renrivo.android.slitte.json.push;

import java.util.Random;

public class JsonPushKeyModel extends JsonPushBaseModel {

    private int pushId = Integer.MIN_VALUE;

    public void setPushId() {
        pushId = new Random().nextInt();
    }

    public int getPushId() {
        // If a random or given id happens to equal Integer.MIN_VALUE, this read replaces it with a
        // new random value.
        if (pushId == Integer.MIN_VALUE)
            pushId = new Random().nextInt();

        return pushId;
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
    }
}
