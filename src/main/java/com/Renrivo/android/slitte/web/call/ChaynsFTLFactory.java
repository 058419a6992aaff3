/*
 * Bridges web-view game calls to the shared FTLManager singleton and the hosting web view. Sound
 * and volume requests go straight to FTLManager. Starting a game registers a response callback on
 * the web view first and then asks for microphone permission before enabling the game, while
 * stopping just disables it again.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.FTL.next.FTLManager;
import com.Renrivo.android.chayns.calls.action.general.FTLPlaySoundCall;
import com.Renrivo.android.chayns.calls.action.general.FTLStartCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.FTLFactory;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsFTLFactory implements FTLFactory {
    private IChaynsWebView chaynsWebView;

    public ChaynsFTLFactory(IChaynsWebView chaynsWebView) {
        this.chaynsWebView = chaynsWebView;
    }

    @Override
    public boolean isFTLRegistered() {
        return chaynsWebView.isFTLRegistered();
    }

    @Override
    public void playSound(FTLPlaySoundCall.FTLSounds ftlSounds) {
        // The switch has no default branch, so any constant other than these three plays nothing.
        switch (ftlSounds) {
            case STANDARD:
                FTLManager.getINSTANCE().playCheeringSound();
                break;
            case JUBEL:
                FTLManager.getINSTANCE().playGoalSound();
                break;
            case ANPFIFF:
                FTLManager.getINSTANCE().playKickoffSound();
                break;
        }
    }

    @Override
    public void startFTLGame(final Callback<FTLStartCall.FTLStartCallResponse> callback) {
        // The response callback is registered before the permission check, so it is in place by
        // the time the game can produce results; null responses are dropped rather than forwarded.
        chaynsWebView.setCallback(ChaynsWebViewCallback.FTL, new IValueCallback<FTLStartCall.FTLStartCallResponse>()
        {

            @Override
            public void callback(FTLStartCall.FTLStartCallResponse response)
            {
                if(response != null)
                {
                    callback.callback(response);
                }
            }
        });

        PermissionManager.checkPermission(chaynsWebView.getActivity(), PermissionManager.PERMISSIONS.MICROPHONE, new IValueCallback<Boolean>()
        {
            @Override
            public void callback(Boolean value)
            {
                // If microphone permission is denied the game is not enabled here, though the
                // response callback stays registered.
                if(value)
                {
                    chaynsWebView.enabledFTLGame(true);
                }
            }
        });
    }

    @Override
    public void stopFTLGame() {
        chaynsWebView.enabledFTLGame(false);
    }

    @Override
    public void setFTLVolume(float volume) {
        FTLManager.getINSTANCE().setVolume(volume);
    }
}
