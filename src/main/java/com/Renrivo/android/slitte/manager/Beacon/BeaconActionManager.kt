/*
 * Routes a beacon's JSON action to one of four handlers chosen by its type string, parsing it into
 * the matching model and calling that model's own method. Unknown types are only logged at debug
 * level. Each handler ignores a null parsed action. Local pushes run under a shared lock, so the
 * lost-duration check, the duplicate lookup and the registration with LocalPushManager happen as
 * one step.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush
import com.Renrivo.android.slitte.data.model.BeaconAction.RequestUrl
import com.google.gson.JsonElement
import com.renrivo.utilities.logger.Log

object BeaconActionManager {
    private val TAG = BeaconActionManager::class.java.simpleName
    /**
     * Lock object guarding the local push check-and-register sequence across threads.
     */
    private val syncBeaconPush = Any()

    fun handleAction(action: JsonElement?, beaconId: String) {
        // The type string is compared against each Type's value; getActionType is called again in
        // the else branch only to log it.
        when (BeaconAction.getActionType(action)) {
            BeaconAction.Type.OPEN_CHAYNS_LOCATION.value -> {
                openChaynsLocation(BeaconAction.parseAction(action, ChaynsLocation::class.java))
            }
            BeaconAction.Type.REQUEST_URL.value -> {
                requestUrl(BeaconAction.parseAction(action, RequestUrl::class.java), beaconId)
            }
            BeaconAction.Type.LOCAL_PUSH.value -> {
                showLocalPush(BeaconAction.parseAction(action, LocalPush::class.java), beaconId)
            }
            BeaconAction.Type.CC_ACTION.value -> {
                executeCCAction(BeaconAction.parseAction(action, CCAction::class.java))
            }
            else -> {
                Log.d(
                    TAG,
                    "Invalid BeaconAction(" + BeaconAction.getActionType(action) + ") returned for beacon: " + beaconId
                )
            }
        }
    }

    fun openChaynsLocation(chaynsLocation: ChaynsLocation?) {
        chaynsLocation?.openIfPossible()
    }

    fun requestUrl(request: RequestUrl?, beaconId: String) {
        request?.execute(beaconId)
    }

    fun showLocalPush(localPush: LocalPush?, beaconId: String) {
        if (localPush == null) {
            return
        }

        // Holding the lock keeps two concurrent sightings from both passing the duplicate check
        // and showing the same push twice.
        synchronized(syncBeaconPush) {
            // Tags the push with the beacon id before it is looked up or stored.
            localPush.mapBeaconId(beaconId)
            // Only show again once the beacon has been out of range long enough
            if (!LocalPushManager.getInstance().beaconWasLostForMinDuration(beaconId)) {
                return
            }

            // If a matching push is already shown, it is overridden by its pushId instead of
            // showing a second one; either way the push is then recorded.
            val alreadyDisplayedPush = LocalPushManager.getInstance().isAlreadyDisplayed(localPush)
            if (alreadyDisplayedPush == null) {
                localPush.show()
            } else {
                localPush.overrideDisplayedPush(alreadyDisplayedPush.pushId)
            }
            LocalPushManager.getInstance().addLocalPush(localPush)
        }
    }

    fun executeCCAction(ccAction: CCAction?) {
        ccAction?.executeCC()
    }
}
