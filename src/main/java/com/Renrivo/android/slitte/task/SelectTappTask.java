/*
 * Resolves which tapp an OnSelectTapEvent refers to, on a background thread, and records it as
 * current in the TabManager singleton. That state is its ID and a selection timestamp. Some tapps
 * are handled right in doInBackground: the login tapp, exclusive views and sub-tapps opened in
 * WebActivity. Those paths return null, except the login one. Other tapps are returned to
 * onPostExecute, which passes them to the navigation manager and TabManager on the UI thread.
 * getResultFromType picks the lookup by event type, and if it finds nothing, the first tapp of the
 * general group is used as a default.
 */
package com.Renrivo.android.slitte.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.lang.ref.WeakReference;

/**
 * Handled auswahl der Tapp's basierend auf OnSelectTapEvent
 */
public class SelectTappTask extends AsyncTask<Void, Void, NLevelAdapter.TappChooseResult> {
    private final String TAG = SelectTappTask.class.getSimpleName();

    private OnSelectTapEvent mEvent;
    /**
     * Held weakly so the running task does not keep the activity alive; every read goes through
     * get() and may yield null.
     */
    private WeakReference<SlitteActivity> activityReference;

    public SelectTappTask(SlitteActivity slitteActivity, OnSelectTapEvent mEvent) {
        this.activityReference = new WeakReference<>(slitteActivity);
        this.mEvent = mEvent;
    }

    @Override
    protected NLevelAdapter.TappChooseResult doInBackground(Void... params) {
        // Taken before any work so the finally block can log the full duration and the change log
        // can measure time since the previous selection.
        final long startTime = System.currentTimeMillis();
        try {
            SlitteActivity slitteActivity = activityReference.get();
            TabManager manager = TabManager.getINSTANCE();
            // Without an event type nothing can be resolved; a null result makes onPostExecute
            // return at once.
            if (mEvent == null || mEvent.getType() == null)
                return null;
            manager.checkSubTapps();
            NLevelAdapter.TappChooseResult result = getResultFromType(slitteActivity);
            //select default tapp
            if (result == null && !mEvent.isNoDefaultSelect() && slitteActivity != null) {
                //first try to select general tapp group
                int generalTappGroupID = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid);
                // The result wrapper is always created here, even when the group has no tapp,
                // which is why the following checks look at getTapp() rather than the result.
                result = new NLevelAdapter.TappChooseResult(manager.findFirstTappInGroup(generalTappGroupID));
                if (result.getTapp() != null && result.getTapp().getSubTapp() != null) {
                    // The default's selection state is set here and set again further down once
                    // the common path runs.
                    manager.setCurrentTappSelected(System.currentTimeMillis());
                    manager.setCurrentTappId(result.getTapp().getSubTapp().getTappID());
                    result.getTapp().getSubTapp().setSelected(true);
                }
            }
            if (result == null)
                return null;
            if (result.getTapp() == null)
                return null;
            Tab tapp = result.getTapp();
            if (tapp == null)
                return null;

            // Removing before adding makes the event's params replace any earlier params stored
            // for this tapp instead of accumulating.
            if (!TextUtils.isEmpty(mEvent.getParams())) {
                SlitteApp.Companion.removeTappURLParam(tapp.getTappID());
                SlitteApp.Companion.addTappURLParam(tapp.getTappID(), mEvent.getParams());
            }

            int currentTappId = TabManager.getINSTANCE().getCurrentTappId();
            // An ID of 0 is treated as no previous selection; for example startTime 5000 and a
            // previous selection at 2000 logs passedTime 3000.
            if (currentTappId != 0) {
                long passedTime = startTime - TabManager.getINSTANCE().getCurrentTappSelected();
                Log.v(TAG, "Tapp changed",
                        new LogData()
                                .add("passedTime", passedTime)
                                .add("currentTappId", currentTappId)
                                .add("nextTappID", tapp.getTappID()));
            }

            slitteActivity.addToHistory(mEvent);

            manager.setCurrentTappSelected(System.currentTimeMillis());
            // When the tapp wraps a sub-tapp, the sub-tapp's ID becomes the current ID and that
            // sub-tapp is marked selected.
            if (tapp.getSubTapp() != null) {
                manager.setCurrentTappId(tapp.getSubTapp().getTappID());
                tapp.getSubTapp().setSelected(true);
            } else {
                manager.setCurrentTappId(tapp.getTappID());
            }

            // A tapp with ID -500 and non-null text starts the login and is returned, but
            // onPostExecute stops early for that ID, so no navigation follows.
            if (tapp.getText() != null && tapp.getTappID() == -500) {
                LoginManager.Companion.getInstance().login(slitteActivity, false);
                return result;
            } else if (tapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE) {
                if (slitteActivity.getNavigationManager() != null)
                    slitteActivity.getNavigationManager().startExclusiveView(slitteActivity, tapp);
            } else if (tapp instanceof SubTapp) {
                // Sub-tapps first post a TAPPID event for their first parent ID, then open
                // WebActivity with the tapp as an extra; the method returns null afterwards.
                final SubTapp tappToPass = (SubTapp) tapp;

                //populate groups tapp
                EventBus.getInstance().post(new OnSelectTapEvent(tappToPass.getParentTappID().get(0), null, OnSelectTapEvent.TapEventType.TAPPID, false));

                final Intent intent = new Intent(SlitteApp.Companion.getAppContext(), WebActivity.class);
                intent.putExtra("INTENT_EXTRA_TAPP", tappToPass);

                //open browser
                slitteActivity.runOnUiThread(() -> {
                    // The current ID and timestamp are set again after the activity starts, now to
                    // the sub-tapp's own ID.
                    slitteActivity.startActivity(intent);
                    manager.setCurrentTappSelected(System.currentTimeMillis());
                    manager.setCurrentTappId(tappToPass.getTappID());
                });
            } else {
                // Ordinary tapps are the only ones handed on to onPostExecute for selection.
                return result;
            }

            return null;
        } finally {
            // Runs on every exit, including early null returns and exceptions, so each run logs
            // its duration.
            long finished = System.currentTimeMillis();
            Log.v(TAG, "SelectTapp finished", new LogData().add("duration", finished - startTime));
        }
    }


    /**
     * Each branch reads the adapter anew and returns null when the activity or adapter is missing.
     * The TAPPID branch outside the chayns app is the exception, since it uses bottom tabs instead
     * of the adapter.
     */
    private NLevelAdapter.TappChooseResult getResultFromType(SlitteActivity slitteActivity) {
        if (slitteActivity == null)
            return null;

        switch (mEvent.getType()) {
            case POSITION:
            case UNKNOWN:
                // UNKNOWN tries four lookups in order: by ID, by name, by shown text, then by
                // position with the flag true; the first non-null wins. POSITION uses the event's
                // own flag instead.
                if (mEvent.getType() == OnSelectTapEvent.TapEventType.UNKNOWN) {
                    if (slitteActivity.getNListViewAdapter() == null)
                        return null;
                    NLevelAdapter.TappChooseResult resultUnkwon = slitteActivity.getNListViewAdapter().getTappByTappId(mEvent.getTappID());
                    if (resultUnkwon == null)
                        resultUnkwon = slitteActivity.getNListViewAdapter().getTappByName(mEvent.getName());
                    if (resultUnkwon == null)
                        resultUnkwon = slitteActivity.getNListViewAdapter().getTappByShowName(mEvent.getText());
                    if (resultUnkwon == null)
                        resultUnkwon = slitteActivity.getNListViewAdapter().getTappByPosition(mEvent.getPosition(), true);
                    return resultUnkwon;
                } else {
                    if (slitteActivity.getNListViewAdapter() == null)
                        return null;
                    return slitteActivity.getNListViewAdapter().getTappByPosition(mEvent.getPosition(), mEvent.isOnlyNormalTapp());
                }
            case NAME:
                if (slitteActivity.getNListViewAdapter() == null)
                    return null;
                return slitteActivity.getNListViewAdapter().getTappByName(mEvent.getName());
            case TEXT:
                if (slitteActivity.getNListViewAdapter() == null)
                    return null;
                return slitteActivity.getNListViewAdapter().getTappByShowName(mEvent.getText());
            case FIRSTTAPP:
                if (slitteActivity.getNListViewAdapter() == null)
                    return null;
                NLevelAdapter.TappChooseResult resultForFirst = slitteActivity.getNListViewAdapter().getFirstTapp(mEvent.getTappID());
                // Outside the chayns app the first tapp's URL is replaced: a pending push URL is
                // used once and then cleared, otherwise a site URL is built from two resource
                // strings joined by a hyphen.
                if (!SlitteApp.Companion.isChaynsApp()) {
                    // Bei Push Benachrichtigung wird ein Deeplink mitübergeben, welcher über die URL des Tapps realisiert wird
                    if (slitteActivity.getPushUrl() == null) {
                        String siteId = SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id2);
                        resultForFirst.getTapp().setUrl("https://chayns.net/" + siteId);
                    } else {
                        resultForFirst.getTapp().setUrl(slitteActivity.getPushUrl());
                        slitteActivity.setPushUrl(null);
                    }
                }
                return resultForFirst;
            case TAPPID:
                if (!SlitteApp.Companion.isChaynsApp()) {
                    Tab temp = slitteActivity.getBottomTabById(mEvent.getTappID());
                    NLevelAdapter.TappChooseResult resultTemp = new NLevelAdapter.TappChooseResult(temp);
                    // With ID 12 and params "a=1" this yields
                    // javascript:window.chayns.selectTapp({"id":12}, '?a=1'); without params the
                    // second argument becomes the text null.
                    String url = "javascript:window.chayns.selectTapp({\"id\":" + mEvent.getTappID() + "}, " + (mEvent.getParams() != null ? "'?" + mEvent.getParams() + "'" : null) + ")";
                    if (resultTemp.getTapp() != null) {
                        resultTemp.getTapp().setUrl(url);
                    }
                    // The wrapper is returned even when no bottom tab matched, so callers see a
                    // non-null result holding a null tapp.
                    return resultTemp;
                } else {
                    if (slitteActivity.getNListViewAdapter() == null)
                        return null;
                    return slitteActivity.getNListViewAdapter().getTappByTappId(mEvent.getTappID());
                }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final NLevelAdapter.TappChooseResult choosedTappResult) {
        // Covers every case where doInBackground already handled the tapp or found none.
        if (choosedTappResult == null)
            return;

        final SlitteActivity slitteActivity = activityReference.get();
        // The ID is checked before the activity, so the login tapp is skipped even when the
        // activity still exists.
        if (choosedTappResult.getTapp().getTappID() == -500)
            return;
        if (slitteActivity == null)
            return;
        slitteActivity.runOnUiThread(() -> {
            // Posted before the paused check, so after 250 ms the scanner is shown whenever the
            // tapp URL's tappAction parameter equals scan_qr, ignoring case, even if the selection
            // itself is deferred; parse failures are only printed.
            new Handler().postDelayed(() -> {
                try {
                    Uri uri = Uri.parse(choosedTappResult.getTapp().getUrl());
                    String tappAction = uri.getQueryParameter("tappAction");
                    if (tappAction != null && tappAction.equalsIgnoreCase("scan_qr")) {
                        slitteActivity.showSlidingQRScanner();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 250);

            // While paused the event is stored as outstanding and neither manager is told about
            // the selection.
            if (slitteActivity.getActivityPaused()) {
                slitteActivity.setOutStandingTappSelectEvent(mEvent);
                return;
            }

            if (slitteActivity.getNavigationManager() != null)
                slitteActivity.getNavigationManager().selectTapp(choosedTappResult.getTapp(), mEvent.getParams(), mEvent.isUiChoosen());

            // TabManager is updated only after the navigation manager has received the tapp and
            // the event's params.
            TabManager.getINSTANCE().selectTapp(choosedTappResult.getTapp());

            // This check is a plain, case-sensitive substring test on the raw params, unlike the
            // query parameter check above, and opens the scanner by shortcut after 1000 ms.
            if (mEvent.getParams() != null && mEvent.getParams().contains("tappAction=scan_qr")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slitteActivity.setOpenScannerWithShortcut(true);
                        slitteActivity.openSlidingQRScanner();
                    }
                }, 1000);
            }
        });
    }
}
