/*
 * Connects one web view to native app features. Callbacks that the page registers are stored by
 * kind in `m_callbacks` and fired later by the watchdog timer, GPS, the FTL listener, tapp
 * visibility changes and token-change checks. The class also holds settings the page sets, such as
 * image upload options, NFC values, Facebook permissions and the upload URL, and it delegates BLE
 * searches to an extension object. It draws and animates the floating action button and its
 * progress ring from text or icon bitmaps. `removeCallbacks` stops GPS and the watchdog before it
 * empties the callback store, so neither keeps running after teardown.
 */
package com.Renrivo.android.slitte.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.FTL.FTL_EVENT;
import com.Renrivo.android.FTL.next.FTLManager;
import com.Renrivo.android.FTL.next.OnFTLEventListener;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.FTLStartCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.BaseActivity;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactoryMyChaynsExtension;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.facebook.CallbackManager;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance wraps one `BaseChaynsWebView`. Most view-related calls are forwarded to it, and
 * per-page state lives in the fields below.
 */
public class ChaynsCallsImpl implements IChaynsWebView, IChaynsWebView.AdContainerListener {

    /**
     * The wrapped view. Only `getTag` guards against it being null; every other forwarding method
     * assumes it is set.
     */
    private BaseChaynsWebView chaynsWebView;
    /**
     * Keyed by `ChaynsWebViewCallback.ordinal()`, so each kind holds at most one callback and
     * registering again replaces the previous one.
     */
    private SparseArray<IValueCallback> m_callbacks;
    private Activity mActivity;
    private int backgroundColor;
    private Tab tab;

    private boolean m_isChaynsWebsite;

    /**
     * Stored by `setImageOptions` and read back by other code through `getImageOptions`; this
     * class never interprets the options.
     */
    private UploadImageCall.Options m_fileChooserOptions;
    private boolean m_isChoosePicture;

    /**
     * `setWatchDog` cancels and rebuilds the options, timer and task together, so at most one
     * watchdog timer is active per instance.
     */
    private WatchdogCall.WatchDogOptions mWatchDogOptions;
    private Timer mWatchDogTimer;
    private TimerTask mWatchDogTimerTask;

    /**
     * May be null. In that case `showFabButton` returns at once and `recalculateFABMargin` does
     * nothing.
     */
    CounterFab m_fabButton;
    /**
     * Replaced each time `showFabButton` runs with a callback. The PROGRESS listener and
     * `hideFabButton` read this field, so they act on whichever animator was assigned last.
     */
    ObjectAnimator fabWobbleAnimator;

    /**
     * Created on the first `addErrorListener` call, so `getErrorListener` returns null until then.
     * There is one listener per context string.
     */
    private HashMap<String,IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> m_errorListeners;

    /**
     * Reports whether live location was requested. It is set even when no GEO_LOCATION callback
     * exists to receive data.
     */
    private boolean m_isGPSScanning;

    /**
     * Snapshot of the Facebook token taken at construction. `checkAccessTokenChange` compares the
     * current token against it and updates it.
     */
    private String m_strFBOldAccessTooken;

    private ArrayList<String> m_fbPermissions;

    private int m_nfcRecognitionInterval;

    private boolean m_nfcRecognitionVibrate;

    private String m_nfcSilentDisconnectCallback;

    private String mFileUploadServerURl;

    /**
     * Snapshot of the web token, compared case-insensitively in `checkAccessTokenChange` to detect
     * login, logout or token renewal.
     */
    private String m_strWebToken;

    /**
     * BLE person and device searches are delegated here, and this instance is passed along as the
     * web view context.
     */
    private ChaynsBluetoothFactoryMyChaynsExtension myChaynsextension = new ChaynsBluetoothFactoryMyChaynsExtension();

    /**
     * The FAB's parent, cast in the constructor. It is non-null exactly when the FAB button is
     * non-null.
     */
    FABProgressCircle fabProgressCircle;

    /**
     * Supplies the vertical offset that `recalculateFABMargin` lifts the FAB by.
     */
    IChaynsWebView.CallBridge callBridge;

    /**
     * Captures both login tokens now, so a later `checkAccessTokenChange` detects changes made
     * since this view was created.
     */
    public ChaynsCallsImpl(BaseChaynsWebView chaynsWebView, Activity activity, Tab tab, CounterFab fabButton, CallBridge calls){
        m_callbacks = new SparseArray<>();
        this.chaynsWebView = chaynsWebView;
        this.mActivity = activity;
        this.tab = tab;
        m_fabButton = fabButton;
        if(fabButton!=null){
            // The FAB must sit directly inside a `FABProgressCircle`; any other parent makes this
            // cast throw `ClassCastException`.
            fabProgressCircle = (FABProgressCircle) fabButton.getParent();
        }
        callBridge = calls;
        m_strFBOldAccessTooken = LoginManager.Companion.getInstance().getFBAccessToken();
        m_strWebToken = LoginManager.Companion.getInstance().getWebToken();
    }

    public ChaynsCallsImpl(BaseChaynsWebView chaynsWebView, Activity activity, Tab tab, CounterFab fabButton) {
        // Uses a bridge that returns a margin of 0, so `recalculateFABMargin` moves the FAB to
        // translationY 0 (negating 0).
        this(chaynsWebView, activity,tab, fabButton ,new CallBridge() {
            @Override
            public int getFABMargin() {
                return 0;
            }
        });
    }

    public BaseChaynsWebView getChaynsWebView() {
        return chaynsWebView;
    }

    @Override
    public void setCallback(ChaynsWebViewCallback cb, IValueCallback callback) {
        // Because the key is the enum ordinal, a second registration for the same kind overwrites
        // the first without notice.
        m_callbacks.put(cb.ordinal(), callback);
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback cb) {
        return m_callbacks.get(cb.ordinal()) != null;
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback cb) {
        m_callbacks.remove(cb.ordinal());
    }

    @Override
    public IValueCallback getCallback(ChaynsWebViewCallback cb) {
        return m_callbacks.get(cb.ordinal());
    }

    /**
     * Ordering matters here. GPS delivery and the watchdog timer run outside this map, so clearing
     * the map alone would leave them active. They are shut down first, then every callback is
     * dropped.
     */
    @Override
    public void removeCallbacks() {
        // GPS is stopped only when a GEO_LOCATION callback is present. If live location was
        // started without one, this branch skips `stopLiveGeoLocation`.
        if (m_callbacks.get(ChaynsWebViewCallback.GEO_LOCATION.ordinal()) != null)
            stopLiveGeoLocation();

        // Passing null cancels the timer and task and stores null options.
        if (m_callbacks.get(ChaynsWebViewCallback.WATCHDOG.ordinal()) != null)
            setWatchDog(null);

        if (m_callbacks.get(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE.ordinal()) != null)
            removeCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);

        m_callbacks.clear();
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void enableBluetoothScan(boolean enable) {
        if (enable) {
            BluetoothManager.getInstance().startScan();
        } else {
            BluetoothManager.getInstance().stopScan();
        }
    }

    @Override
    public Tab getTab() {
        return tab;
    }

    @Override
    public void setImageOptions(UploadImageCall.Options options) {
        m_fileChooserOptions = options;
    }

    @Override
    public UploadImageCall.Options getImageOptions() {
        return m_fileChooserOptions;
    }

    @Override
    public void setIsChoosePicture(boolean bIsChoosePicture) {
        m_isChoosePicture = bIsChoosePicture;
    }

    @Override
    public boolean isChoosePicture() {
        return m_isChoosePicture;
    }

    @Override
    public void setIsChaynsWebsite(boolean isSlitte) {
        m_isChaynsWebsite = isSlitte;
    }

    @Override
    public boolean isChaynsWebsite() {
        return m_isChaynsWebsite;
    }

    @Override
    public void setFileUploadServerUrl(String url) {
        mFileUploadServerURl = url;
    }

    @Override
    public String getFileUploadServerUrl() {
        return mFileUploadServerURl;
    }

    /**
     * Checks the activity types in the order shown and returns the first match's manager. Any
     * other activity type yields null, so Facebook login flows must handle a null manager.
     */
    @Override
    public CallbackManager getFacebookCallbackManager() {
        if (mActivity instanceof SlittePreferenceActivity) {
            return ((SlittePreferenceActivity) mActivity).getCallbackManager();
        } else if(mActivity instanceof BaseActivity){
            return ((BaseActivity) mActivity).getCallbackManager();
        }else if(mActivity instanceof BaseFragmentActivity){
            return ((BaseFragmentActivity) mActivity).getCallbackManager();
        }
        return null;
    }

    @Override
    public BaseFragmentActivity.IActivityResult getActivityResult() {
        // Throws `ClassCastException` if the activity does not implement `IActivityResult`; there
        // is no fallback.
        return ((BaseFragmentActivity.IActivityResult) mActivity);
    }

    @Override
    public void setTobitLoginExtraParams(String params) {
        // Registers the parameters app-wide under this tab's tapp id. `tab` must be non-null here.
        SlitteApp.Companion.addTappURLParam(tab.getTappID(), params);
    }

    @Override
    public void setFBPermissions(ArrayList<String> permissions) {
        this.m_fbPermissions = permissions;

    }

    @Override
    public ArrayList<String> getFBPermissions() {
        return m_fbPermissions;
    }

    @Override
    public void setNFCSilentDisconnectCallback(String value) {
        this.m_nfcSilentDisconnectCallback = value;
    }

    @Override
    public String getNFCSilentDisconnectCallback() {
        return m_nfcSilentDisconnectCallback;
    }

    @Override
    public void setNFCRecognitionInterval(int interval) {
        this.m_nfcRecognitionInterval = interval;
    }

    @Override
    public int getNFCRecognitionInterval() {
        return m_nfcRecognitionInterval;
    }

    @Override
    public void setNFCRecognitionVibrate(boolean vibrate) {
        m_nfcRecognitionVibrate = vibrate;
    }

    @Override
    public boolean getNFCRecognitionVibrate() {
        return m_nfcRecognitionVibrate;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * For a chaynsID tapp, the argument is replaced by the theme colour before it is stored.
     * Inside the chayns app the view is then made transparent, while `getBackgroundColor` still
     * returns the stored colour and not transparent.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {

        if (getTab() != null && getTab().isChaynsIdTapp()) {
            backgroundColor = ColorManager.getINSTANCE().getChaynsIDTappBackground();
        }
        this.backgroundColor = backgroundColor;
        chaynsWebView.setBackgroundColor(backgroundColor);

        if (SlitteApp.Companion.isChaynsApp()) {
            chaynsWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Object getTag() {

        // Unlike the other forwarding methods, this one tolerates a missing view and returns null.
        if (chaynsWebView == null)
            return null;

        return chaynsWebView.getTag();
    }

    @Override
    public int getOverScrollMode() {
        return chaynsWebView.getOverScrollMode();
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        chaynsWebView.setOverScrollMode(overScrollMode);
    }

    @Override
    public void addErrorListener(String context, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
        if (m_errorListeners == null)
            m_errorListeners = new HashMap<>();

        // A second listener for the same context replaces the first.
        m_errorListeners.put(context,callback);
    }

    @Override
    public HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener() {
        return m_errorListeners;
    }

    /**
     * Cancels any running watchdog before applying the new options, so repeated calls never stack
     * timers. With interval 5000 and ongoing set, the task fires at 5 s, 10 s, 15 s and so on;
     * without ongoing it fires once at 5 s. Null or disabled options leave the watchdog stopped.
     */
    @Override
    public void setWatchDog(WatchdogCall.WatchDogOptions options) {

        if (mWatchDogTimerTask != null) {
            mWatchDogTimerTask.cancel();
            mWatchDogTimerTask = null;
        }

        if (mWatchDogTimer != null) {
            mWatchDogTimer.cancel();
            // `purge` drops the cancelled task from the timer queue before the timer reference is
            // released.
            mWatchDogTimer.purge();
            mWatchDogTimer = null;
        }
        // Stored even when disabled or null, so `getWatchDogOptions` reflects the latest request.
        mWatchDogOptions = options;

        if (mWatchDogOptions != null && mWatchDogOptions.isEnabled()) {

            mWatchDogTimer = new Timer();

            // Runs on the `Timer`'s background thread, not the UI thread. It looks the callback up
            // on each run, so removing WATCHDOG silences it even while the timer keeps running.
            mWatchDogTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (getCallback(ChaynsWebViewCallback.WATCHDOG) != null) {
                        getCallback(ChaynsWebViewCallback.WATCHDOG).callback(null);
                    }
                }
            };

            if (mWatchDogOptions.isOngoing()) {
                mWatchDogTimer.scheduleAtFixedRate(mWatchDogTimerTask, mWatchDogOptions.getInterval(), mWatchDogOptions.getInterval());
            } else {
                mWatchDogTimer.schedule(mWatchDogTimerTask, mWatchDogOptions.getInterval());
            }
        }
    }

    @Override
    public WatchdogCall.WatchDogOptions getWatchDogOptions() {
        return mWatchDogOptions;
    }

    /**
     * Non-null text posts a button holder with `true`, so a subscriber can attach a caption button
     * to this tab. Null text posts a null holder with `false`. The work happens in the event's
     * subscriber.
     */
    @Override
    public void initNewURLTabCaptionButton(String strButtonText, Callback<Void> callback)
    {
        ActionBarWebButtonManager.WebButtonDataHolder webButtonDataHolder;
        if (strButtonText != null) {
            // `WebButtonDataHolder` is an inner class, so it must be created through the manager
            // instance.
            webButtonDataHolder = ActionBarWebButtonManager.getInstance().new WebButtonDataHolder();
            webButtonDataHolder.strButtonText = strButtonText;
            webButtonDataHolder.webView = chaynsWebView;
            webButtonDataHolder.callback = callback;
            EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(webButtonDataHolder, tab, true));
        } else {
            EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(null,tab, false));
        }
    }

    /**
     * Forwards only for two combinations: a `ChaynsWebView` inside the chayns app, or a
     * `ChaynsLocationWebView` outside it. Any other pairing does nothing.
     */
    @Override
    public void injectChaynsCodeAPI() {

        if (SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsWebView ) {
            ((ChaynsWebView) chaynsWebView).injectChaynsCodeAPI();
        }

        if (!SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsLocationWebView ) {
            ((ChaynsLocationWebView) chaynsWebView).injectChaynsCodeAPI();
        }
    }

    /**
     * Returns false outside the chayns app. A plain `ChaynsWebView` always counts. A location web
     * view counts only if it is the very instance held by the fragment the navigation manager
     * returns for id -700.
     */
    @Override
    public boolean isChaynsWeb() {

        if (!SlitteApp.Companion.isChaynsApp()) {
            return false;
        }

        if (chaynsWebView instanceof ChaynsWebView) {

            return true;

        } else if (chaynsWebView instanceof ChaynsLocationWebView) {

            // Each link in the lookup chain (activity, navigation manager, fragment type,
            // fragment's view) is checked before use, and any missing link answers false.
            if (SlitteActivity.getInstance() == null) {
                return false;
            }
            if(SlitteActivity.getInstance().getNavigationManager() == null){
                return false;
            }
            Fragment fragment = SlitteActivity.getInstance().getNavigationManager().getFragmentById(-700);

            if (!(fragment instanceof ChaynsLocationFragment)) {
                return false;
            }

            ChaynsLocationWebView webView = ((ChaynsLocationFragment)fragment).getWebView();
            if (webView == null) {
                return false;
            }
            // Compares identity, not equality: another location web view on the same page still
            // answers false.
            if (webView == chaynsWebView) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Uses the same app-mode and view-type pairing as `injectChaynsCodeAPI`; other combinations
     * ignore the call.
     */
    @Override
    public void setDOMReady() {

        if (SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsWebView ) {
            ((ChaynsWebView) chaynsWebView).setDOMReady();
        }

        if (!SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsLocationWebView ) {
            ((ChaynsLocationWebView) chaynsWebView).setDOMReady();
        }


    }

    /**
     * Builds a square bitmap of `fab_prog_radius` plus a border on every side. It fills a circle
     * in the given colour, centres `bmp` on it, and strokes a white ring. With a radius dimension
     * of 40 px and a border of 4 px, the bitmap is 48×48 with centre (24,24), a filled circle of
     * radius 18, and a ring of radius 20 stroked 4 wide. `color` goes through `Color.parseColor`,
     * which throws on unparseable text.
     */
    final android.graphics.Bitmap addWhiteBorder(android.graphics.Bitmap bmp, String color) {
        int bmpWidth =(int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_radius);
        int bmpHeight =(int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_radius);
        int borderWidth = (int)SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_border);
        int centerX = bmpWidth / 2;
        int centerY = bmpHeight / 2;
        int circleRadius = Math.min(centerX,centerY);

        Bitmap borderImage = Bitmap.createBitmap(bmpWidth + borderWidth*2, bmpHeight + borderWidth*2, Bitmap.Config.ARGB_8888);
        Paint border = new Paint();
        border.setAntiAlias(true);
        Canvas smallBorder = new Canvas(borderImage);

        Paint transparentfillCircle = new Paint();
        transparentfillCircle.setColor(Color.parseColor(color));
        smallBorder.drawCircle(centerX + borderWidth, centerY + borderWidth,circleRadius*0.9f,transparentfillCircle);
        smallBorder.drawBitmap(bmp, (smallBorder.getWidth() - bmp.getWidth()) / 2, (smallBorder.getHeight() - bmp.getHeight()) / 2, border);


        Paint paint = new Paint();
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        // This preference switches the ring to a more transparent white.
        if(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false))
            paint.setColor(Color.parseColor("#80ffffff"));
        else
            paint.setColor(Color.parseColor("#ccffffff"));

        paint.setStrokeWidth(borderWidth);

        smallBorder.drawCircle(centerX+ borderWidth, centerY+ borderWidth, circleRadius, paint);

        return  borderImage;
    }

    /**
     * Sets the counter badge and renders text, an icon, or a fallback info icon into a bitmap. On
     * the UI thread, a non-null callback puts the button into progress mode with optional
     * positioning and a wobble animation. A null callback swaps in the new icon with a shrink/grow
     * animation instead. In both cases the touch area is then enlarged around the button.
     */
    @Override
    public void showFabButton(final String text, final int size, final String icon, final String tappID, final String color, final UpdateFloatingActionButtonCall.Progress progress, final UpdateFloatingActionButtonCall.FAB_POSITION position, final int progressLength, final ICallback callback, final String count) {

        if (m_fabButton == null) {
            return;
        }

        // Badges hold at most three characters, so "1234" shows as "123". A null or empty count
        // clears the badge.
        if(count != null && !TextUtils.isEmpty(count)) {
            try {
                if (count.length() > 3) {
                    m_fabButton.setCount(count.substring(0,3));
                } else {
                    m_fabButton.setCount(count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            m_fabButton.setCount(null);
        } //setCounter

        Bitmap image = null;

        // Text takes priority over an icon. A positive size is converted with `pxToDp`; otherwise
        // `fab_size` is used. A null colour means white; an invalid colour string throws from
        // `parseColor` before any UI work.
        if (text != null) {
            float defaultSize = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_size);
            image = textAsBitmap(text, size > 0 ? StaticMethods.pxToDp(size) : defaultSize, color != null ? Color.parseColor(color) : Color.WHITE);
        } else if (icon != null) {
            image = iconAsBitmap(icon, color != null ? Color.parseColor(color) : Color.WHITE);
        } else {
            image = iconAsBitmap(Iconify.IconValue.fa_info.name(), color != null ? Color.parseColor(color) : Color.WHITE);
        }

        final Bitmap finalImage = image;

        // If icon rendering failed and returned null, the UI update is skipped, but the touch-area
        // expansion below still runs.
        if (image != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    m_fabButton.setTag(tappID);

                    if ( callback != null) {

                        // Negative progress lengths are clamped to 0.
                        final int duration = progressLength > 0?progressLength:0;

                        if(position!=null){
                            // Replaces the layout params with fresh ones of the same size, which
                            // drops earlier rules and margins before the chosen side is applied.
                            // LEFT also aligns to the parent start and clears the end rule.
                            fabProgressCircle.setLayoutParams(new RelativeLayout.LayoutParams(fabProgressCircle.getLayoutParams().width, fabProgressCircle.getLayoutParams().height));
                            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fabProgressCircle.getLayoutParams();
                            if(position == UpdateFloatingActionButtonCall.FAB_POSITION.RIGHT){
                                lp.setMarginEnd(mActivity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                                lp.setMarginStart(0);
                                fabProgressCircle.setLayoutParams(lp);
                            }else if(position == UpdateFloatingActionButtonCall.FAB_POSITION.LEFT){
                                lp.setMarginEnd(0);
                                lp.setMarginStart(mActivity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                                lp.addRule(RelativeLayout.ALIGN_PARENT_START);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_END,0);
                                fabProgressCircle.setLayoutParams(lp);
                            }
                        }

                        Animator.AnimatorListener wobbleAnimatorListener = null;

                        // BLINDLY shows an indeterminate spinner, and PROGRESS shows a determinate
                        // ring driven by the wobble listener. Any other value, including null,
                        // hides the ring.
                        if(progress == UpdateFloatingActionButtonCall.Progress.BLINDLY){
                            fabProgressCircle.show();
                            fabProgressCircle.setIndeterminateProgressDuration(duration);

                        }else if(progress == UpdateFloatingActionButtonCall.Progress.PROGRESS){
                            fabProgressCircle.show();

                            fabProgressCircle.setIndeterminateProgressMode(false);
                            fabProgressCircle.setProgressDuration(duration);

                            // Starting the wobble sets the ring to `duration` and then back to 0
                            // with `duration` as the progress time. When the wobble ends or is
                            // cancelled, it restarts repeating forever. On end, the ring also runs
                            // to 200 over 10 s and is reset to 0 after 20 s.
                            wobbleAnimatorListener = new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                    fabProgressCircle.setProgress(duration);
                                    fabProgressCircle.setProgressDuration(duration);
                                    fabProgressCircle.setProgress(0);

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    // Reads the field rather than the `animation` argument, so if
                                    // `showFabButton` has since replaced the animator, the newer
                                    // one is the one restarted.
                                    fabWobbleAnimator.setRepeatCount(ValueAnimator.INFINITE);
                                    fabWobbleAnimator.start();

                                    fabProgressCircle.setProgress(0);
                                    fabProgressCircle.setProgressDuration(10000);
                                    fabProgressCircle.setProgress(200);

                                    fabProgressCircle.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            fabProgressCircle.setProgress(0);

                                        }
                                    }, 20000);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    fabWobbleAnimator.setRepeatCount(ValueAnimator.INFINITE);
                                    fabWobbleAnimator.start();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            };

                        }else{

                            fabProgressCircle.hide();
                        }

                        // Each call builds a new image view and hands it to the button, replacing
                        // the icon shown before.
                        ImageView fabElementImageView = new ImageView(SlitteApp.Companion.getAppContext());
                        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        fabElementImageView.setImageBitmap(finalImage);
                        fabElementImageView.setLayoutParams(imageViewParams);

                        m_fabButton.setImageView(fabElementImageView);

                        // Rotates the button through 0, 10, 0, -10, 0 degrees in 500 ms. It is
                        // created after the listener because the listener reads this field. It is
                        // started only in PROGRESS mode, the only mode that sets a listener.
                        fabWobbleAnimator = ObjectAnimator.ofPropertyValuesHolder(m_fabButton,
                                PropertyValuesHolder.ofFloat(View.ROTATION,0,10,0,-10,0));
                        fabWobbleAnimator.setDuration(500);

                        if(wobbleAnimatorListener != null) {
                            fabWobbleAnimator.addListener(wobbleAnimatorListener);
                            fabWobbleAnimator.start();
                        }
                    } else {

                        // Clicks are cleared both before and after the swap animation, so the
                        // button has no click handler set through this path.
                        m_fabButton.setOnClickListener(null);

                        final ImageView fabElementImageView = new ImageView(SlitteApp.Companion.getAppContext());
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        // Integer half of `fab_size`, used to centre the icon over the button. For
                        // a 56 px button and a 40 px `fab_size`, size is 20 and both margins are
                        // 28 − 20 = 8.
                        float size = mActivity.getResources().getDimensionPixelSize(R.dimen.fab_size) / 2;
                        iconParams.leftMargin = (int) (m_fabButton.getWidth() / 2 - size);
                        iconParams.topMargin = (int) (m_fabButton.getHeight() / 2 - size);
                        m_fabButton.setPivotX(m_fabButton.getWidth() / 2);
                        m_fabButton.setPivotY(m_fabButton.getHeight() / 2);
                        fabElementImageView.setLayoutParams(iconParams);
                        fabElementImageView.setImageBitmap(finalImage);
                        // The icon starts invisible at scale 0 and is added to the parent, so
                        // during the animation it grows on top of the shrinking button.
                        fabElementImageView.setScaleX(0);
                        fabElementImageView.setScaleY(0);
                        ((ViewGroup)m_fabButton.getParent()).addView(fabElementImageView);

                        // Over 150 ms the icon scales 0→1 while the button scales 1→0. At a value
                        // of 0.3, the icon is at 0.3 and the button at 0.7.
                        ValueAnimator appearAnimator = ValueAnimator.ofFloat(0, 1);
                        appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                fabElementImageView.setScaleX((Float)animation.getAnimatedValue());
                                fabElementImageView.setScaleY((Float)animation.getAnimatedValue());
                                m_fabButton.setScaleX(1 - (Float)animation.getAnimatedValue());
                                m_fabButton.setScaleY(1 - (Float)animation.getAnimatedValue());
                            }
                        });

                        appearAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            // On end or cancel, the temporary view is detached from the parent and
                            // then given to the button through `setImageView`. Both steps are
                            // needed because a view cannot have two parents.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ((ViewGroup)m_fabButton.getParent()).removeView(fabElementImageView);
                                m_fabButton.setOnClickListener(null);
                                m_fabButton.setImageView(fabElementImageView);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                ((ViewGroup)m_fabButton.getParent()).removeView(fabElementImageView);
                                m_fabButton.setOnClickListener(null);
                                m_fabButton.setImageView(fabElementImageView);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        appearAnimator.setDuration(150);
                        appearAnimator.start();

                        fabProgressCircle.beginFinalAnimation();

                        m_fabButton.setPivotX(m_fabButton.getWidth() / 2);
                        m_fabButton.setPivotY(m_fabButton.getHeight() / 2);
                    }
                }
            });
        }

        // Extra pixels added on every side of the button's hit rectangle.
        int touchableMargin = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_touchable_margin);

        final View parent = (View) m_fabButton.getParent();

        if (parent != null) {
            parent.post(new Runnable() {
                @Override
                public void run() {

                    // Post in the parent's message queue to make sure the parent
                    // lays out its children before we call getHitRect()
                    Rect delegateArea = new Rect();
                    m_fabButton.getHitRect(delegateArea);
                    // With a hit rect of (100,200,156,256) and a margin of 10, the delegate area
                    // becomes (90,190,166,266).
                    delegateArea.top-=touchableMargin;
                    delegateArea.left-=touchableMargin;
                    delegateArea.bottom+=touchableMargin;
                    delegateArea.right+=touchableMargin;
                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, m_fabButton);
                    // give the delegate to an ancestor of the view we're delegating the
                    // area to
                    parent.setTouchDelegate(expandedArea);

                }
            });
        }
    }

    /**
     * Lifts the FAB by the bridge's margin only if it is not pushed down. `hideFabButton` leaves a
     * positive translationY, so a hidden FAB is not brought back by this call.
     */
    @Override
    public void recalculateFABMargin() {

        if(m_fabButton != null) {
            if(fabProgressCircle.getTranslationY() <= 0) {
                fabProgressCircle.animate().translationY(-callBridge.getFABMargin()).setInterpolator(new DecelerateInterpolator(2)).start();
            }
        }
    }

    //convert text to bitmap
    private Bitmap textAsBitmap(String text, float textSize, int textColor) {

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);

        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);

        return image;
    }

    /**
     * Draws the solid-style icon into a `fab_size` square. Any exception is printed and swallowed.
     * If it happens after the bitmap is created, the blank bitmap is returned; if bitmap creation
     * itself fails, null is returned.
     */
    private Bitmap iconAsBitmap(String icon, int iconColor) {

        Bitmap image = null;
        try {
            Resources res = mActivity.getResources();

            image = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.fab_size), res.getDimensionPixelSize(R.dimen.fab_size), Bitmap.Config.ARGB_8888);

            FAIcon chaynsIcon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFAIcon(icon);

            Canvas imageCanvas = new Canvas(image);
            FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getIconDrawable(SlitteApp.Companion.getAppContext(), chaynsIcon, Iconify.FAIconStyle.SOLID, (int) res.getDimension(R.dimen.fab_size), (int) res.getDimension(R.dimen.fab_size), iconColor, false, 0).draw(imageCanvas);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * Listeners are removed before `end()` because the PROGRESS listener's `onAnimationEnd` would
     * otherwise restart the wobble. The try block swallows the `NullPointerException` raised when
     * no wobble animator was ever created. The ring then slides down by its height plus the bottom
     * margin.
     */
    @Override
    public void hideFabButton() {

        if (fabProgressCircle != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try{
                        fabWobbleAnimator.removeAllListeners();
                        fabWobbleAnimator.end();
                        fabProgressCircle.clearAnimation();
                        fabProgressCircle.hide();
                    }catch (Exception ex){}

                    fabProgressCircle.animate().translationY(fabProgressCircle.getHeight()+mActivity.getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom)).setInterpolator(new AccelerateInterpolator(2)).start();
                }
            });
        }
    }

    /**
     * View state must be changed on the UI thread, and callers of this interface may be on another
     * thread.
     */
    @Override
    public void setKeepScreenOn(final boolean keepScreenOn) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chaynsWebView.setKeepScreenOn(keepScreenOn);
            }
        });

    }

    @Override
    public void startLiveGeoLocation() {

        // The flag is set before the check, so it reports true even when no GEO_LOCATION callback
        // exists and GPS was not started.
        m_isGPSScanning = true;

        if (hasCallback(ChaynsWebViewCallback.GEO_LOCATION)) {
            GPSManager.INSTANCE.startLiveLocationData(getCallback(ChaynsWebViewCallback.GEO_LOCATION));
        }

    }

    @Override
    public void stopLiveGeoLocation() {

        m_isGPSScanning = false;
        // Stops the shared `GPSManager` unconditionally, even if another web view started it.
        GPSManager.INSTANCE.stopLiveLocationData();
    }

    @Override
    public boolean isGPSScanning() {
        return m_isGPSScanning;
    }

    @Override
    public boolean isFTLRegistered() {
        return hasCallback(ChaynsWebViewCallback.FTL);
    }

    @Override
    public void enabledFTLGame(boolean enable) {

        // Starts only when enabled and a callback exists. Disabling, or enabling without a
        // callback, removes the FTL callback and stops the manager.
        if (enable == true && hasCallback(ChaynsWebViewCallback.FTL)) {

            FTLManager.getINSTANCE().start(mActivity, new OnFTLEventListener() {

                @Override
                public void onEvent(FTL_EVENT event) {

                    // The callback is looked up on each event, so removing it silences events even
                    // before `stop()` runs.
                    if (hasCallback(ChaynsWebViewCallback.FTL)) {
                        getCallback(ChaynsWebViewCallback.FTL).callback(new FTLStartCall.FTLStartCallResponse(event.getValue(), event.getText(0)));
                    }
                }

                @Override
                public void onVolumeEvent(FTL_EVENT event, int volume) {

                    if (hasCallback(ChaynsWebViewCallback.FTL)) {
                        // Volume events pass the volume into the event text, while plain events
                        // pass 0.
                        getCallback(ChaynsWebViewCallback.FTL).callback(new FTLStartCall.FTLStartCallResponse(event.getValue(), event.getText(volume)));
                    }

                }
            });

        } else {

            removeCallback(ChaynsWebViewCallback.FTL);

            FTLManager.getINSTANCE().stop();
        }

    }

    /**
     * Joins the URLs with "|", so ["a","b","c"] becomes "a|b|c" and null or no arguments become
     * "". A visible web dialog's view is notified first, then this one. An exception in the dialog
     * path skips this view's callback and is only logged.
     */
    @Override
    public void tappVisibilityChanged(String... allURLs) {

        String allURlString = "";

        if (allURLs != null && allURLs.length > 0) {
            for (int i = 0; i < allURLs.length; i++) {

                if (i == allURLs.length - 1) {
                    allURlString += allURLs[i];
                } else {
                    allURlString += allURLs[i] + "|";
                }

            }
        }

        try {
            if (WebDialog.Companion.getInstance() != null && WebDialog.Companion.getInstance().isWebDialogIsShown() && WebDialog.Companion.getInstance().getWebViewDialog().getChaynsWebView().hasCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED)) {

                WebDialog.Companion.getInstance().getWebViewDialog().getChaynsWebView().getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED).callback(allURlString);
            }

            if (hasCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED)) {
                getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED).callback(allURlString);
            }
        } catch (Exception ex) {
            Log.e("tappVisibilityChanged", "Error on tappVisibilityChanged: " + ex.getMessage());
        }

    }

    /**
     * Returns true when this view reloaded or a token-change callback handled the change. The
     * Facebook token is checked first; the web token is checked only if that produced no reload.
     * Exceptions are logged, and the result reached so far is returned.
     */
    @Override
    public boolean checkAccessTokenChange() {

        boolean bReload = false;

        try {

            // A null current Facebook token never counts as a change. A changed token updates the
            // snapshot even when the tab URL has no placeholder and nothing reloads.
            if (tab != null && LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getFBAccessToken() != null && !LoginManager.Companion.getInstance().getFBAccessToken().equals(m_strFBOldAccessTooken)) {
                m_strFBOldAccessTooken = LoginManager.Companion.getInstance().getFBAccessToken();
                if (tab.getUrl().contains("##fbtoken##")) {
                    chaynsWebView.loadUrl(tab.getUrl());
                    bReload = true;
                } else {
                    bReload = false;
                }
            }

            // The web token counts as changed when it differs ignoring case, or when it became
            // null after being set, which is a logout. Going from null to null is no change.
            if (!bReload && ((LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getWebToken() != null && !LoginManager.Companion.getInstance().getWebToken().equalsIgnoreCase(m_strWebToken)) || (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getWebToken() == null && m_strWebToken != null))) {
                // The snapshot is updated before any early return below, so the same change is not
                // reported twice.
                m_strWebToken  = LoginManager.Companion.getInstance().getWebToken();

                // A registered ACCESS_TOKEN_CHANGE callback lets the page handle the change
                // itself, and nothing is reloaded.
                if (getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null) {
                    getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE).callback(null);
                    bReload = true;
                } else {
                    // Web dialogs and codes views report a reload without loading anything here.
                    if (chaynsWebView instanceof ChaynsWebView && ((ChaynsWebView)chaynsWebView).isWebDialog()){
                        return true;
                    }

                    if (chaynsWebView instanceof ChaynsCodesWebView){
                        return true;
                    }

                    if (tab == null) {
                        if (chaynsWebView instanceof ChaynsLocationWebView) {

                            String url = chaynsWebView.getUrl();
                            Map<String, String> extraHeaders = new HashMap<>();

                            // Authorization is added only when a token exists, so a reload after
                            // logout carries no bearer header. The headers are sent only when the
                            // view is in login mode.
                            String strAuthorization = LoginManager.Companion.getInstance().getWebToken();
                            if(strAuthorization !=null)
                                extraHeaders.put("Authorization", "Bearer " + strAuthorization);
                            extraHeaders.put("X-mychanys", "" + StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext()));
                            extraHeaders.put("chayns-login", ((ChaynsLocationWebView) chaynsWebView).isLogin() ? String.valueOf(1) : String.valueOf(0));

                            // Falls back to the initial URL when the view has no current URL yet.
                            // If both are empty, nothing loads, but the method still reports a
                            // reload.
                            if (TextUtils.isEmpty(url))
                                url = ((ChaynsLocationWebView) chaynsWebView).getInitUrl();

                            if (url != null && !TextUtils.isEmpty(url)) {
                                if (((ChaynsLocationWebView) chaynsWebView).isLogin()) {
                                    ((ChaynsLocationWebView) chaynsWebView).loadUrl(((ChaynsLocationWebView) chaynsWebView).addUrlParams(url), extraHeaders);
                                } else {
                                    ((ChaynsLocationWebView) chaynsWebView).loadUrl(((ChaynsLocationWebView) chaynsWebView).addUrlParams(url));
                                }
                            }
                        }

                        bReload = true;
                    } else {
                        // With a tab, a plain `ChaynsWebView` reloads the tab URL, a location view
                        // reloads its own URL with headers, and any other view reloads the tab
                        // URL.
                        if (chaynsWebView instanceof ChaynsWebView) {
                            ((ChaynsWebView) chaynsWebView).loadUrl(tab.getUrl());
                        } else {
                            if (chaynsWebView instanceof ChaynsLocationWebView) {

                                String url = chaynsWebView.getUrl();
                                Map<String, String> extraHeaders = new HashMap<>();

                                String strAuthorization = LoginManager.Companion.getInstance().getWebToken();
                                if(strAuthorization !=null)
                                    extraHeaders.put("Authorization", "Bearer " + strAuthorization);
                                extraHeaders.put("X-mychanys", "" + StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext()));
                                extraHeaders.put("chayns-login", ((ChaynsLocationWebView) chaynsWebView).isLogin() ? String.valueOf(1) : String.valueOf(0));

                                if (TextUtils.isEmpty(url))
                                    url = ((ChaynsLocationWebView) chaynsWebView).getInitUrl();

                                if (url != null && !TextUtils.isEmpty(url)) {
                                    if (((ChaynsLocationWebView) chaynsWebView).isLogin()) {
                                        ((ChaynsLocationWebView) chaynsWebView).loadUrl(((ChaynsLocationWebView) chaynsWebView).addUrlParams(url), extraHeaders);
                                    } else {
                                        ((ChaynsLocationWebView) chaynsWebView).loadUrl(((ChaynsLocationWebView) chaynsWebView).addUrlParams(url));
                                    }
                                }

                                bReload = true;
                            } else {
                                chaynsWebView.loadUrl(tab.getUrl());
                            }
                        }
                        bReload = true;
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            // The catch makes any failure, such as a null `tab` URL, return the value reached so
            // far.
            Log.e(ChaynsCallsImpl.class.getSimpleName(), ex, "Call 66 exception");
        }

        return bReload;
    }

    @Override
    public void startBlePersonSearch(boolean searchForBeacons, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer timeout, String m_appID) {
        // Passes this instance along so the extension can reach the web view context.
        myChaynsextension.startBlePersonSearch(searchForBeacons,callback,timeout,this,m_appID);
    }

    @Override
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer timeout) {
        myChaynsextension.getBleDevices(callback,timeout,this);
    }

    @Override
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        chaynsWebView.setTappActionCallback(callback);
    }

    @Override
    public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes enabledActions) {
        chaynsWebView.setActionCallback(callback,enabledActions);
    }

    @Override
    public void loadUrl(String url) {
        // URLs containing "bluetoothStatusCallback" are forwarded only when the current tapp id is
        // 250357 and are otherwise dropped. All other URLs are forwarded. A null `url` throws
        // here.
        if (url.contains("bluetoothStatusCallback")) {
            if (TabManager.getINSTANCE().getCurrentTappId() == 250357) {
                chaynsWebView.loadUrl(url);
            }
        } else {
            chaynsWebView.loadUrl(url);
        }
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // Null or empty scripts are skipped, and `resultCallback` is then never invoked.
        if (!TextUtils.isEmpty(script)) {
            chaynsWebView.evaluateJavascript(script, resultCallback);
        }
    }

    @Override
    public boolean post(Runnable action){
        // Returns the view's own result, which tells whether the action was queued.
        return chaynsWebView.post(action);
    }

    @Override
    public void addJavascriptInterface(Object object, String name){
        chaynsWebView.addJavascriptInterface(object,name);
    }
}
