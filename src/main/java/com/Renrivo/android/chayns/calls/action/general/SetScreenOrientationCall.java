/*
 * Locks the screen to one of six Android orientations chosen by a code from 1 to 6, or undoes the
 * lock for any other code. Before locking, it saves the current orientation if none is saved, with
 * -2 as the nothing-saved marker. The restore branch puts the saved orientation back and resets
 * the marker.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.content.pm.ActivityInfo;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class SetScreenOrientationCall extends BaseChaynsCall {

    @JSONRequired
    private int orientation;

    @Override
    public void call(final BaseCallsInterface bci) {

        // -2 marks that no orientation has been saved yet
        if (bci.getCallInterface().getSavedScreenOrientation() == -2) {
            // Saving only while the marker is -2 keeps the first orientation across repeated
            // locks. For example, codes 1 then 2 still restore the original.
            bci.getCallInterface().saveScreenOrientation(bci.getCallInterface().getScreenOrientation());
        }

        switch (orientation) {
            case 1:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 4:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 5:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 6:
                bci.getCallInterface().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                // Any other code, e.g. 0, restores the saved orientation and resets the marker to
                // -2. If nothing is saved, it changes nothing.
                if (bci.getCallInterface().getSavedScreenOrientation() != -2) {
                    bci.getCallInterface().setScreenOrientation(bci.getCallInterface().getSavedScreenOrientation());
                    bci.getCallInterface().saveScreenOrientation(-2);
                }
        }
    }
}
