/*
 * Receives Firebase Cloud Messaging messages and turns them into Android notifications along two
 * paths. Messages from the signed-in person's mail topic pass a recipient check, a GraphQL lookup
 * of the email and an optional preview image load before an email notification is posted. Other
 * data messages carry a JSON "payload" that is deduplicated, posted on the app event bus and shown
 * either at once or after a short timer delay. Both paths rely on the notificationManager field
 * set in onMessageReceived, share one group key and the "SELECTED_CHANNEL_ID" preference, and end
 * with updateSummary rewriting the group summary.
 */
package com.Renrivo.android.slitte.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.slitte.json.push.JsonPushAModel;
import com.Renrivo.android.slitte.json.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.json.push.JsonPushTp1Model;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.NotificationChannelManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChaynsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ChaynsFirebaseMessaging";
    /**
     * One Gson instance per service object; the payload path uses it to parse pushes and to
     * serialize JsonPushKeyModel into intent extras and event-bus messages.
     */
    private Gson gson = new Gson();

    /**
     * Created lazily, only in the fallback branch of sendRegistrationToServer, and reused by later
     * fallbacks on the same service object.
     */
    private SlitteDataConnector m_sdcDataService;

    /**
     * Assigned on every data message in onMessageReceived. The push, email and read-status code of
     * this instance read it, including callbacks that run after onMessageReceived has returned, so
     * those paths depend on a data message having arrived on this object first.
     */
    private NotificationManager notificationManager;
    /**
     * Push notifications, email notifications and the summary from updateSummary all use this key,
     * so the system bundles them under the single summary.
     */
    private static final String NOTIFICATION_GROUP_KEY = "chayns\u00aeNotification";
    /**
     * Request codes for PendingIntents. Android treats PendingIntents for the same component with
     * different request codes as distinct, so taking a fresh value for each content intent and
     * button keeps earlier notifications' intents and extras from being reused. The seed is the
     * current time cut to 32 bits; incrementAndGet wraps past Integer.MAX_VALUE without error.
     */
    private static final AtomicInteger m_pendingIntentRequestCode = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Keys used in the email notification's intent and extras bundle; checkNotificationStatus and
     * findNotificationIdByEmailId read NOTIFICATION_EMAIL_ID and NOTIFICATION_ID back from active
     * notifications to find notifications by mail.
     */
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String NOTIFICATION_EMAIL_ID = "NOTIFICATION_EMAIL_ID";
    public static String NOTIFICATION_FOLDER_ID = "NOTIFICATION_FOLDER_ID";
    public static String NOTIFICATION_SERVER_SITEID = "NOTIFICATION_SERVER_SITEID";

    /**
     * Action set on the intent that opens an email; DIRECT_REPLY_KEY names the RemoteInput result
     * of the direct reply button built in showNotificationInner, readable from the reply intent's
     * RemoteInput results.
     */
    public final static String INTENT_ACTION_OPEN_EMAIL = "INTENT_ACTION_OPEN_EMAIL";
    public final static String DIRECT_REPLY_KEY = "DIRECT_REPLY_KEY";

    /**
     * Parsed from the "priority" data field of mail pushes; it selects the email channel variant
     * and the importance passed to the notification. Missing or unknown values map to NORMAL.
     */
    public enum EmailPriority {
        LOW, NORMAL, HIGH;
    }

    /**
     * Handles a received push message.
     *
     * @param message Core class of FCM reporting features.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {

        Log.v(TAG, "From", new LogData().add("getFrom", message.getFrom()));

        // Only data messages are processed; a message that carries only a notification part is
        // logged below and nothing else happens.
        if (message.getData().size() > 0) {

            // Refreshed here so that the later notification code, including asynchronous callbacks
            // of the email path, has a manager to post with.
            notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            Log.v(TAG, "Message data payload: ", new LogData().add("data", message.getData()));

            String userPersonId = null;

            // The person ID is needed to recognize the mail topic. Without one, a warning is
            // logged and only the payload branch can run for this message.
            if (!TextUtils.isEmpty(LoginManager.Companion.getInstance().getPersonID())) {

                userPersonId = LoginManager.Companion.getInstance().getPersonID();
            } else {
                Log.w(TAG, new NullPointerException("PersonId missing"), "Push without personId not valid", new LogData().add("isMailPush", message.getFrom() != null && message.getFrom().endsWith("_mail")));
            }

            // For person ID 12345 the expected sender is "/topics/12345_mail". With no ID this
            // still builds "/topics/null_mail", but the null check in the next condition prevents
            // a match.
            String mailTopic = "/topics/" + userPersonId + "_mail";

            // The mail topic is tested first, so a message from that topic is never treated as a
            // generic payload even if it also holds a "payload" key.
            if (userPersonId != null && message.getFrom() != null && message.getFrom().equals(mailTopic)) {
                handleEmailPayload(message.getData());
            } else if (message.getData().containsKey("payload")) {
                handlePayload(getApplicationContext(), message.getData().get("payload"));
            }
        }

        if (message.getNotification() != null) {
            Log.v(TAG, "Message Notification Body: ", new LogData().add("body", message.getNotification().getBody()));
        }
    }

    /**
     * Invoked by FCM whenever a token is issued or rotated; the token is stored and registered
     * right away.
     */
    @Override
    public void onNewToken(String token) {
        Log.v(TAG, "Refreshed token");

        // Send the Instance ID token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token and registers it at the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {


        // The token is saved before either registration route starts, so getTokenString returns it
        // afterwards even if registration fails.
        Preferences.setPreference(getApplicationContext(), "PREFERENCES_FIREBASE_TOKEN", token);

        try {
            // startService can throw, for example IllegalStateException when newer Android
            // versions forbid starting a service from the background; the token is then saved
            // through SlitteDataConnector on the task executor instead. Errors in that fallback
            // are only logged.
            startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
        } catch (Exception e) {
            // Fall back to the parallel executor if the service could not be started.
            try {
                if (m_sdcDataService == null) {
                    m_sdcDataService = new SlitteDataConnector();
                }

                TaskExecutor.executeAsynchronous(() -> m_sdcDataService.saveDeviceToken());
            } catch (Exception _ex) {
                Log.e(TAG, "sendRegistrationToServer", new LogData().add("ex_message", _ex.getMessage()));
            }
        }
    }

    /**
     * Fetches the current token asynchronously. On success it stores the token and requests
     * PushRegistration through the data service, the same two steps as sendRegistrationToServer
     * but without its fallback. A failed task is logged and a null result is ignored; in both
     * cases nothing is stored.
     */
    public static void getToken_2(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", new LogData().add("ex", task.getException()));
                        return;
                    }

                    // Get new Instance ID token
                    if (task.getResult() == null) {
                        return;
                    }

                    Preferences.setPreference(context, "PREFERENCES_FIREBASE_TOKEN", task.getResult().getToken());

                    context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
                });
    }

    /**
     * deleteInstanceId is a blocking Firebase call that removes the instance ID and its tokens;
     * any exception is only logged, without its details.
     */
    public static void deleteToken() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to delete FirebaseInstance");
        }
    }

    /**
     * Returns the token cached in preferences. When none is stored it returns null and starts
     * getToken_2, so a later call finds the token once that asynchronous fetch has finished.
     */
    public static String getTokenString(final Context context) {

        String strToken = Preferences.getPreference(context, "PREFERENCES_FIREBASE_TOKEN", null);

        if (strToken == null) {
            getToken_2(context);
        }

        return strToken;
    }

    /**
     * Handles the payload of a push; pushes of type "1" are shown delayed.
     *
     * @param _ctx        Context which called
     * @param _strPayload Data payload in String form.
     */
    protected void handlePayload(final Context _ctx, final String _strPayload) {

        Log.v(TAG, "PayLoad", new LogData().add("strPayload", _strPayload));

        // Gson returns null for a null or empty string, which ends handling here; malformed JSON
        // makes fromJson throw, and that exception is not caught in this method.
        JsonPushKeyModel jsonPush = gson.fromJson(_strPayload, JsonPushKeyModel.class);

        if (jsonPush == null) {
            return;
        }

        // setPushId runs before getPushId is read further down, where the push ID serves as
        // notification ID and as the extra of the delete intent.
        jsonPush.setPushId();

        JsonPushTp1Model tp1 = jsonPush.getTp1();

        // Duplicate suppression: a push whose tp1 uid was already seen by this service object is
        // dropped before the badge, event-bus and notification steps. Pushes with a null or empty
        // uid are never treated as duplicates. The list only grows, and contains() scans it
        // linearly.
        if (tp1 != null && tp1.getUid() != null && tp1.getUid().length() > 0) {

            String uid = tp1.getUid();

            if (uidList.contains(uid)) {
                return;
            } else {
                uidList.add(uid);
            }
        }

        JsonPushAPSModel aps = jsonPush.getAps();
        final Context appContext = SlitteApp.Companion.getAppContext();

        // Update the badge count
        if (aps != null && aps.getBadge() > -1) {
            if (aps.getBadge() > 0) {
                BadgeUtils.setBadge(appContext, aps.getBadge());
            } else {
                BadgeUtils.clearBadge(appContext);
            }
            // If the new badge count and the previous badge count were not the same -> update the suffixes
            if (SlitteApp.Companion.isAppForeground() && UserManager.getINSTANCE().getBadgeCount() != aps.getBadge()) {
                // Requests a suffix refresh only while the app is in the foreground and the badge
                // differs from the count UserManager holds; a failure to start the service is
                // printed and ignored.
                try {
                    appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Pushes tied to a tapp are posted wrapped with the push category resolved from
        // aps.category, which may be null; all other pushes are posted as the raw payload string.
        // Event-bus errors are printed and swallowed so the notification steps still follow.
        if (tp1 != null && !TextUtils.isEmpty(tp1.getTappId())) {
            String category = aps != null ? aps.getCategory() : null;
            JsonPushCategory jsonPushCategory = SettingsManager.getINSTANCE(
                SlitteApp.Companion.getAppContext()).getJsonPushCategory(category);

            JsonPushEventModel jsonPushEventModel = new JsonPushEventModel();
            jsonPushEventModel.setPush(jsonPush);
            jsonPushEventModel.setCategory(jsonPushCategory);

            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(jsonPushEventModel)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(_strPayload));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Extract the t element
        // Also cater to missing "t" property
        String t = jsonPush.getT();

        String[] strPayloadParamaters = null;

        if (t != null) {

            // A "testpush" (any letter case) still updates the badge and reaches the event bus
            // above but never shows a notification.
            if (t.equalsIgnoreCase("testpush")) {
                return;
            }

            // t holds semicolon-separated fields: field 0 is the type, field 1 is a tapp name for
            // ShowTapp or a numeric push ID otherwise. For "ShowTapp;news" the tapp name is
            // "news"; for "5;42" the type is "5" and the push ID 42.
            strPayloadParamaters = t.split(";");
        }

        // Pushes without t, and PaymentNotification pushes, end here without a notification.
        if (strPayloadParamaters == null || strPayloadParamaters[0] == null || strPayloadParamaters[0].equals("PaymentNotification")) {
            return;
        }
        String[] finalStrPayloadParameters = strPayloadParamaters;

        final String type = finalStrPayloadParameters[0];

        long lPushId = -1;
        String tappName = null;

        if (finalStrPayloadParameters.length >= 2) {
            if (finalStrPayloadParameters[0].equalsIgnoreCase("ShowTapp")) {
                tappName = finalStrPayloadParameters[1];
            } else {
                // A non-numeric second field such as "5;abc" leaves the push ID at -1, which
                // showNotificationInner treats as absent and so adds no "id" extra.
                try {
                    lPushId = Long.parseLong(finalStrPayloadParameters[1]);
                } catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        final long finalLPushId = lPushId;
        final String finalTappName = tappName;

        // Pushes of type "1" are handled delayed by the background request handler
        if (!finalStrPayloadParameters[0].equals("1")) {

            // t is non-null here because of the early return above. IntercomNoti pushes are not
            // stored in C2DMMessageManager; other pushes get as index the number of notifications
            // stored before them, so the first one gets index 0.
            if (!t.equals("IntercomNoti")) {
                jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                C2DMMessageManager.getInstance().addPushMessages(jsonPush);
            }

            // The immediate path passes the current foreground state as the priority flag; the
            // delayed path below always passes false.
            showNotification(_ctx, jsonPush, finalStrPayloadParameters[0], finalLPushId, finalTappName, SlitteApp.Companion.isAppForeground(), true);
        } else {
            // The task runs on the shared static timer about 1010 ms later (1000 ms plus 10 ms in
            // RequestHandler). It repeats the store step with its own null check on t, then shows
            // the notification with the type captured before scheduling.
            m_requestHandlerBackground.addTask(() -> {
                if (jsonPush.getT() != null && !jsonPush.getT().equals("IntercomNoti")) {
                    jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(jsonPush);
                }
                showNotification(_ctx, jsonPush, type, finalLPushId, finalTappName, false, true);
            });
        }
    }

    /**
     * Uids of already handled pushes.
     * Further pushes having the same uid will be dumped.
     */
    private ArrayList<String> uidList = new ArrayList<>();

    /**
     * Instance entry point for payload pushes: uses this service's manager and Gson, no fallback
     * location, the regular channels rather than the beacon channel, no extra intent and no
     * onlyAlertOnce setting.
     */
    private void showNotification(final Context _ctx, final JsonPushKeyModel jsonPush, String type, long lId, String tappName, boolean foreground, boolean alertEnabled) {
        showNotificationInner(_ctx, notificationManager, gson, jsonPush, type, lId, tappName, foreground, alertEnabled, -1, false, null,null);
    }

    /**
     * Builds and posts one push notification. In order it builds the content intent, takes sound
     * and vibration from push settings (possibly returning early), picks and creates the channel,
     * stops if that channel is disabled, resolves icon and style from the push image or the
     * location icon, builds custom views on Android 7+, adds category buttons, then posts under
     * the push ID and refreshes the summary. Being static, it lets other callers post with their
     * own manager and Gson.
     */
    public static void showNotificationInner(final Context _ctx, NotificationManager notificationManager, Gson gson, final JsonPushKeyModel jsonPush, String type, long lId, String tappName, boolean foreground, boolean alertEnabled, int fallbackLocationId, boolean useBeaconChannelId, Intent addIntent, Boolean onlyAlertOnce) {
        Log.v(TAG, "showNotification");
        // A push without aps gets empty text; a null title leaves the notification without a
        // content title in createNotification.
        String text = jsonPush.getAps() != null ? jsonPush.getAps().getAlert() : "";
        String strHeader = jsonPush.getTitle();

        // The foreground state only affects the builder priority, raising it to 1 in
        // createNotification.
        boolean priority = foreground;

        boolean shouldVibrate = true;
        boolean shouldPlaySound = true;

        // The content intent goes to PushProcessorService and carries the whole push serialized as
        // "jsonPush", so the service can rebuild it on tap.
        Intent intent = new Intent(_ctx, PushProcessorService.class);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        intent.putExtra("tappname", tappName);
        intent.putExtra("jsonPush", gson.toJson(jsonPush));

        // Extras from addIntent are merged after the fixed ones, so a key of the same name in
        // addIntent overrides text, type, tappname or jsonPush.
        if (addIntent != null) {
            intent.putExtras(addIntent);
        }

        if (lId != -1) {
            intent.putExtra("id", lId);
        }

        // System push settings apply to type "1", rss tapps and tapp names containing 91958
        if (type.equals("1") || type.contains("rss-Tapp") || (tappName != null && tappName.contains("91958"))) {
            final PushSetting pushSettingSystem = SettingsManager.getINSTANCE(
                    SlitteApp.Companion.getAppContext()
            ).getPushSetting(1);

            if (pushSettingSystem == null) {
                shouldVibrate = false;
                shouldPlaySound = false;
            } else {
                if (!pushSettingSystem.isDisplay()) {
                    return;
                }

                shouldPlaySound = pushSettingSystem.isSound();
                shouldVibrate = pushSettingSystem.isVibration();
            }
        } else if (tappName != null && (tappName.contains("251441") || tappName.contains("58585"))) {
            // These tapp pushes are dropped entirely when nobody is logged in.
            if (!LoginManager.Companion.getInstance().isLoggedIn()) {
                return;
            }

            final PushSetting pushSetting = SettingsManager.getINSTANCE(
                    SlitteApp.Companion.getAppContext()
            ).getPushSetting(2);

            if (pushSetting == null) {
                shouldVibrate = false;
                shouldPlaySound = false;
            } else {
                if (!pushSetting.isDisplay()) {
                    return;
                }

                shouldPlaySound = pushSetting.isSound();
                shouldVibrate = pushSetting.isVibration();
            }
        } else if (tappName == null) {
            shouldVibrate = false;
            shouldPlaySound = false;
        }

        // Default channel selection, possibly overwritten below. It is stored before every push
        // because the channel check, createNotification and updateSummary all read this
        // preference, so they follow the channel chosen for the latest notification.
        Preferences.setPreference(_ctx, "SELECTED_CHANNEL_ID", "channel_id1");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!useBeaconChannelId) {
                // On Android 8+, a push with sound goes to channel_id1 at default importance; a
                // push without sound goes to channel_id2 at low importance, which the system shows
                // without sound. Vibration with the pattern is enabled on whichever channel is
                // used when shouldVibrate holds. Creating a channel whose ID already exists does
                // not add a second one.
                NotificationChannel mChannel = new NotificationChannel("channel_id1", "Main Channel",
                        NotificationManager.IMPORTANCE_DEFAULT);

                NotificationChannel mLowChannel = new NotificationChannel("channel_id2", "Low Channel",
                        NotificationManager.IMPORTANCE_LOW);

                if (shouldPlaySound) {
                    if (shouldVibrate) {
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                    }

                    notificationManager.createNotificationChannel(mChannel);
                } else {
                    if (shouldVibrate) {
                        mLowChannel.enableVibration(true);
                        mLowChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                    }

                    Preferences.setPreference(_ctx, "SELECTED_CHANNEL_ID", "channel_id2");

                    notificationManager.createNotificationChannel(mLowChannel);
                }
            } else {
                // Beacon callers use the channel ID and name from DetectBeaconService; vibration
                // there follows alertEnabled rather than the push settings.
                NotificationChannel mChannel = new NotificationChannel(DetectBeaconService.Companion.getNotificationChannelId(), DetectBeaconService.Companion.getChannelName(),
                        NotificationManager.IMPORTANCE_DEFAULT);

                if (alertEnabled) {
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                }

                Preferences.setPreference(_ctx, "SELECTED_CHANNEL_ID", DetectBeaconService.Companion.getNotificationChannelId());

                notificationManager.createNotificationChannel(mChannel);
            }
        } else if (useBeaconChannelId) {
            // Below Android 8 there are no channels, yet the beacon ID is still stored so later
            // reads of the preference see it.
            Preferences.setPreference(_ctx, "SELECTED_CHANNEL_ID", DetectBeaconService.Companion.getNotificationChannelId());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannelManager notificationChannelManager = NotificationChannelManager.getInstance();
            final NotificationManager mNotificationManager = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reads back the channel just selected; if NotificationChannelManager reports it
            // disabled, nothing is posted, stored or counted.
            final NotificationChannel channel = mNotificationManager.getNotificationChannel(Preferences.getPreference(_ctx, "SELECTED_CHANNEL_ID", "channel_id1"));

            if (!notificationChannelManager.isNotificationChannelEnabled(channel.getGroup(), channel.getId())) {
                return;
            }
        }

        final JsonPushTp1Model tp1 = jsonPush.getTp1();
        JsonPushTp1Model.JsonPushTp1Icon productImage = tp1 != null ? tp1.getImage() : null;

        String imageUrl = productImage != null ? productImage.getUrl() : null;

        // The image of the push, or the location icon as fallback.
        Bitmap notificationIcon = null;
        // The location icon used as large icon of the big picture.
        Bitmap bigPictureStyleImage = null;

        NotificationCompat.Style style = null;

        // Stays true unless the big-picture case below is taken; on Android 7+ it decides whether
        // custom RemoteViews are built and replace the chosen style.
        boolean isCustom = true;

        if (imageUrl != null && imageUrl.length() > 0) {
            // getBitmapFromURL does a blocking network read on the calling thread and yields null
            // when the download or decoding fails.
            notificationIcon = getBitmapFromURL(imageUrl);
            // Image type 1 is cropped to a circle; only type 0 can become a big-picture
            // notification.
            if (notificationIcon != null && productImage.getType() == 1) {
                notificationIcon = getCircularBitmap(notificationIcon);
            }
            if (notificationIcon != null) {
                // Text length limit for the big-picture layout: 60 characters, or 50 once a
                // location icon is also shown. A 55-character text with a location icon therefore
                // misses the big picture, while without one it gets it.
                int textLength = 60;

                String locationId = tp1.getLocationId();
                if (locationId != null) {

                    // locationId has to be numeric text; Integer.parseInt throws
                    // NumberFormatException otherwise, and this method does not catch it. The same
                    // holds for the other parseInt calls below.
                    MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationId));

                    if (myChaynsPushData != null) {

                        bigPictureStyleImage = getBitmapFromURL(myChaynsPushData.getIconUrl());
                        textLength = 50;
                    }
                }

                // Big picture only for type 0 with short text; isCustom then turns false so no
                // custom views are built. Otherwise Android 7+ leaves the style null for the
                // custom views, and older versions expand to the full text.
                if (productImage.getType() == 0) {

                    if (text.length() < textLength) {
                        isCustom = false;
                        style = new NotificationCompat.BigPictureStyle().bigPicture(notificationIcon).bigLargeIcon(bigPictureStyleImage);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        style = null;
                    else {
                        style = new NotificationCompat.BigTextStyle().bigText(text);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    style = null;
                else {
                    style = new NotificationCompat.BigTextStyle().bigText(text);
                }
            } else {
                // The push image could not be loaded, so the location icon takes its place; with
                // no location data on Android 7+ the custom views fall back to the app drawables.
                String locationId = tp1.getLocationId();

                if (locationId != null) {

                    final MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationId));

                    if (myChaynsPushData != null) {

                        notificationIcon = getBitmapFromURL(myChaynsPushData.getIconUrl());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            style = null;
                        } else {
                            style = new NotificationCompat.BigTextStyle().bigText(text);
                        }
                    } else {
                        style = null;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        style = null;
                    else
                        notificationIcon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96);
                }
            }
        } else {

            String locationId;

            // Without an image URL, the location comes from tp1, else from fallbackLocationId when
            // positive (42 becomes "42"), else there is none. A tp1 with a null location ID does
            // not fall through to the fallback.
            if (tp1 != null) {
                locationId = tp1.getLocationId();
            } else if (fallbackLocationId > 0) {
                locationId = fallbackLocationId + "";
            } else {
                locationId = null;
            }

            if (locationId != null) {

                MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locationId));

                if (myChaynsPushData != null) {
                    notificationIcon = getBitmapFromURL(myChaynsPushData.getIconUrl());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        style = null;
                    else {
                        CharSequence longtext = text;
                        style = new NotificationCompat.BigTextStyle().bigText(longtext);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        style = null;
                    else {
                        CharSequence longtext = text;
                        style = new NotificationCompat.BigTextStyle().bigText(longtext);
                    }
                }
            } else {
                // Before Android 7 the bundled app icon becomes the large icon; on 7+ the custom
                // views show a drawable instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    style = null;
                else {
                    CharSequence longtext = text;
                    style = new NotificationCompat.BigTextStyle().bigText(longtext);
                    notificationIcon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96);
                }
            }
        }

        RemoteViews bigContentViewCustom = null;
        RemoteViews contentViewCustom = null;

        // Expanded custom view. Portrait and landscape each get their own RemoteViews tree, and
        // the two-argument RemoteViews constructor combines them so the system shows the one
        // matching the current orientation. Message text is parsed as HTML in legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isCustom) {

            int groupMessageCount = notificationManager.getActiveNotifications().length;

            RemoteViews notificationMessage = new RemoteViews(_ctx.getPackageName(), R.layout.notification_message);
            notificationMessage.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

            bigContentViewCustom = new RemoteViews(_ctx.getPackageName(), R.layout.notification_expanded_portrait);
            bigContentViewCustom.setTextViewText(R.id.message_title, strHeader);
            bigContentViewCustom.addView(R.id.notification_group_messages_container, notificationMessage);
            if (notificationIcon != null) {
                bigContentViewCustom.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                // Without a bitmap, the push drawable is used when the resource integer
                // icontransparence is 1, otherwise push_chayns; createNotification applies the
                // same rule to the small icon.
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    bigContentViewCustom.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    bigContentViewCustom.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }

            RemoteViews notificationMessageLandscape = new RemoteViews(_ctx.getPackageName(), R.layout.notification_message);
            notificationMessageLandscape.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

            RemoteViews bigContentViewLandscape = new RemoteViews(_ctx.getPackageName(), R.layout.notification_expanded_landscape);
            bigContentViewLandscape.setTextViewText(R.id.message_title, strHeader);
            bigContentViewLandscape.addView(R.id.notification_group_messages_container, notificationMessageLandscape);
            if (notificationIcon != null) {
                bigContentViewLandscape.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    bigContentViewLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    bigContentViewLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }

            if (bigContentViewCustom != null && bigContentViewLandscape != null)
                bigContentViewCustom = new RemoteViews(bigContentViewLandscape, bigContentViewCustom);
        }

        // The collapsed custom view is built the same way with the group message layout.
        // DecoratedCustomViewStyle then replaces any earlier style, so the system draws its own
        // header around the custom content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isCustom) {
            RemoteViews notificationMessage = new RemoteViews(_ctx.getPackageName(), R.layout.notification_group_message);
            notificationMessage.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));


            contentViewCustom = new RemoteViews(_ctx.getPackageName(), R.layout.notification_collapsed_portrait);
            contentViewCustom.setTextViewText(R.id.message_title, strHeader);
            contentViewCustom.addView(R.id.notification_group_messages_container, notificationMessage);
            if (notificationIcon != null) {
                contentViewCustom.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    contentViewCustom.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    contentViewCustom.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }

            RemoteViews notificationMessageLandscape = new RemoteViews(_ctx.getPackageName(), R.layout.notification_group_message);
            notificationMessageLandscape.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

            RemoteViews contentViewLandscape = new RemoteViews(_ctx.getPackageName(), R.layout.notification_collapsed_landscape);
            contentViewLandscape.setTextViewText(R.id.message_title, strHeader);
            contentViewLandscape.addView(R.id.notification_group_messages_container, notificationMessageLandscape);
            if (notificationIcon != null) {
                contentViewLandscape.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    contentViewLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    contentViewLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }

            if (contentViewCustom != null && contentViewLandscape != null)
                contentViewCustom = new RemoteViews(contentViewLandscape, contentViewCustom);

            style = new NotificationCompat.DecoratedCustomViewStyle();
        }

        long[] vibrate = null;
        Uri sound = null;

        // With alertEnabled false, vibration and sound stay null and the builder leaves them
        // unset, whatever the settings above decided. The pattern {0, 100} means no delay, then
        // 100 ms of vibration.
        if (alertEnabled) {
            if (shouldVibrate) {
                vibrate = new long[]{0, 100};
            }
            if (shouldPlaySound) {
                // The aps sound name picks a bundled raw resource through getSound; a missing name
                // gives no sound.
                sound = getSound(_ctx, jsonPush.getAps() != null ? jsonPush.getAps().getSound() : null);
            }
        }

        // IntercomNoti pushes are not shown
        if (!type.equalsIgnoreCase("IntercomNoti")) {

            ArrayList<NotificationCompat.Action> actionArrayList = new ArrayList<>();

            if (tp1 != null) {
                String tappId = tp1.getTappId();

                // tappId is added to the content intent only when present, before the content
                // PendingIntent is created below.
                if (!TextUtils.isEmpty(tappId)) {
                    intent.putExtra("tappId", tappId);
                }

                // Buttons need tp1 actions and a non-empty aps category. The action with button ID
                // -1 sets the content intent's actionType, the category's buttons define the
                // visible actions, and each button's actionType is found by matching button ID in
                // tp1 actions, defaulting to -1.
                if (tp1.getActions() != null && jsonPush.getAps() != null && !TextUtils.isEmpty(jsonPush.getAps().getCategory())) {
                    // The action with button id -1 defines the action type of the content intent.
                    for (JsonPushAModel jsonPushAModel : tp1.getActions()) {
                        if (jsonPushAModel.getButtonId() == -1) {

                            intent.putExtra("actionType", jsonPushAModel.getActionType());
                            break;
                        }
                    }

                    String category = jsonPush.getAps().getCategory();

                    final PushCategory pushCategory = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getPushCategory(category);

                    if (pushCategory != null && pushCategory.getButtons() != null) {

                        // With a text-input label on Android 7+, a single direct reply action
                        // replaces all buttons. It takes the first button's ID, so the category
                        // needs at least one button or get(0) throws.
                        if (!TextUtils.isEmpty(pushCategory.getTextInput()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            RemoteInput remoteInput = new RemoteInput.Builder(DIRECT_REPLY_KEY)
                                    .setLabel(pushCategory.getTextInput())
                                    .build();


                            int buttonId = pushCategory.getButtons().get(0).getId();
                            int actionType = -1;

                            for (JsonPushAModel jsonPushAModel : tp1.getActions()) {
                                if (jsonPushAModel.getButtonId() == buttonId) {

                                    actionType = jsonPushAModel.getActionType();

                                    break;
                                }
                            }

                            // The reply intent carries the same push data as the content intent
                            // plus buttonId and actionType; its PendingIntent gets a fresh request
                            // code, keeping it apart from the content intent.
                            Intent directReplyIntent = new Intent(_ctx, PushProcessorService.class);
                            directReplyIntent.putExtra("text", text);
                            directReplyIntent.putExtra("type", type);
                            directReplyIntent.putExtra("tappname", tappName);
                            directReplyIntent.putExtra("buttonId", buttonId);
                            directReplyIntent.putExtra("actionType", actionType);
                            directReplyIntent.putExtra("jsonPush", gson.toJson(jsonPush));

                            // Create the intent for the pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(_ctx, m_pendingIntentRequestCode.incrementAndGet(), directReplyIntent, 0);

                            NotificationCompat.Action directReply = new NotificationCompat.Action.Builder(-1, pushCategory.getTextInput(), pendingIntent)
                                    .addRemoteInput(remoteInput)
                                    .build();

                            actionArrayList.add(directReply);
                        } else {
                            // One action per category button in list order, each with its own
                            // intent and fresh request code so that each button delivers its own
                            // buttonId.
                            for (final PushCategoryButton button : pushCategory.getButtons()) {
                                final int buttonId = button.getId();
                                final String buttonTitle = button.getTitle();
                                int actionType = -1;

                                for (JsonPushAModel jsonPushAModel : tp1.getActions()) {
                                    if (jsonPushAModel.getButtonId() == buttonId) {

                                        actionType = jsonPushAModel.getActionType();

                                        break;
                                    }
                                }

                                Intent actionIntent = new Intent(_ctx, PushProcessorService.class);
                                actionIntent.putExtra("text", text);
                                actionIntent.putExtra("type", type);
                                actionIntent.putExtra("tappname", tappName);
                                actionIntent.putExtra("buttonId", buttonId);
                                actionIntent.putExtra("actionType", actionType);
                                actionIntent.putExtra("jsonPush", gson.toJson(jsonPush));

                                // Create the intent for the pending intent
                                PendingIntent pendingIntent = PendingIntent.getService(_ctx, m_pendingIntentRequestCode.incrementAndGet(), actionIntent, 0);
                                final NotificationCompat.Action action = new NotificationCompat.Action(-1, buttonTitle, pendingIntent);

                                actionArrayList.add(action);
                            }
                        }
                    }
                }
            }

            // Created after the tappId and actionType extras were added, so the tap delivers them.
            PendingIntent pIntent = PendingIntent.getService(_ctx, m_pendingIntentRequestCode.incrementAndGet(), intent, 0);

            // Targets ClearNotificationCounterBroadcastReceiver with the push ID;
            // createNotification wraps it in a broadcast PendingIntent whose request code is the
            // same ID.
            Intent clearNotification = new Intent(_ctx, ClearNotificationCounterBroadcastReceiver.class);
            clearNotification.putExtra("INTENT_EXTRA_NOTIFICATION_ID", jsonPush.getPushId());

            // The channel is read back from the preference chosen above; onlyAlertOnce may be
            // null, which leaves the builder default, and this is not a group summary.
            Notification notification = createNotification(_ctx,
                    Preferences.getPreference(_ctx, "SELECTED_CHANNEL_ID", "channel_id1"),
                    pIntent,
                    clearNotification,
                    null,
                    jsonPush.getPushId(),
                    null,
                    actionArrayList,
                    text,
                    strHeader,
                    onlyAlertOnce,
                    priority,
                    null,
                    style,
                    notificationIcon,
                    bigContentViewCustom, contentViewCustom,
                    vibrate,
                    sound,
                    false,
                    NOTIFICATION_GROUP_KEY);

            // The push ID is the notification ID, so a later push with the same ID replaces this
            // notification instead of adding one.
            notificationManager.notify(jsonPush.getPushId(), notification);

            // The counter grows once per posted push; updateSummary then rewrites the group
            // summary to include it.
            C2DMMessageManager.getInstance().addNotificationCounter();

            updateSummary(_ctx);
        }
    }

    /**
     * Cancels a notification by ID; when the notification service is unavailable nothing happens.
     */
    public static void removePushById(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        notificationManager.cancel(id);
    }

    public static void updateSummary(Context context) {
        // Below Android 7 no summary is posted or updated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Counts this app's active notifications and subtracts one. With 4 active entries the
        // count is 3, so ##MessageCount becomes "3" with the plural word; with 2 entries the count
        // is 1 and both placeholders take the singular strings.
        int groupMessageCount = notificationManager.getActiveNotifications().length - 1;

        String groupSummaryTitleBase = context.getResources().getString(R.string.push_notification_summary_title);

        String groupSummaryTitle;

        if (groupMessageCount == 1) {
            groupSummaryTitle = groupSummaryTitleBase.replace("##MessageCount", context.getResources().getString(R.string.push_notification_summary_title_message_count_singular)).replace("##message", context.getResources().getString(R.string.push_notification_summary_title_message_singular));
        } else {
            groupSummaryTitle = groupSummaryTitleBase.replace("##MessageCount", String.valueOf(groupMessageCount)).replace("##message", context.getResources().getString(R.string.push_notification_summary_title_message_plural));
        }

        NotificationCompat.Style style = null;

        // With a count of zero there is no InboxStyle and so no summary text.
        if (groupMessageCount > 0) {
            style = new NotificationCompat.InboxStyle().setSummaryText(groupSummaryTitle);
        }

        // The summary follows the last stored channel selection; when NotificationChannelManager
        // reports that channel disabled, the summary is left unchanged.
        String channelId = Preferences.getPreference(context, "SELECTED_CHANNEL_ID", "channel_id1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            if (!NotificationChannelManager.getInstance().isNotificationChannelEnabled(channel.getGroup(), channel.getId())) {
                return;
            }
        }

        Intent clearNotification = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);

        // The fixed ID 6515 makes each call replace the same summary; groupSummary true and the
        // shared key attach it to the group. It has no content intent, text or title.
        Notification notification = createNotification(context, channelId, null, clearNotification, null, 6515, null, null, null,
                null, null, false, null, style, null, null, null,
                null, null,true, NOTIFICATION_GROUP_KEY);

        notificationManager.notify(6515, notification);
    }

    /**
     * Assembles a notification from optional parts; each null argument leaves that builder field
     * at its default. Push, email and summary notifications all go through here.
     */
    private static Notification createNotification(Context context, String channel, PendingIntent pIntent, Intent clearNotification, Bundle bundle, int id,
                                                   NotificationCompat.Action action, ArrayList<NotificationCompat.Action> actions, String text, String strHeader, Boolean onlyAlertOnce, boolean priority, Integer priorityValue, NotificationCompat.Style style,
                                                   Bitmap notificationIcon, RemoteViews bigContentViewCustom, RemoteViews contentViewCustom,
                                                   long[] vibrate, Uri sound, boolean groupSummary, String groupKey) {
        Time today = new Time();
        today.setToNow();
        // Time.toMillis(true) yields the current time in milliseconds, shown as the notification
        // time.
        long when = today.toMillis(true);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channel);

        if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
            noti.setSmallIcon(R.drawable.push);
        } else
            noti.setSmallIcon(R.drawable.push_chayns);

        // LED blinks in the ColorManager color, 500 ms on and 5000 ms off; the same color tints
        // the notification.
        noti.setLights(ColorManager.getINSTANCE().getColor(1.0f), 500, 5000);
        noti.setGroupSummary(groupSummary);
        noti.setGroup(groupKey);
        noti.setAutoCancel(true);
        noti.setWhen(when);
        // The notification ID doubles as broadcast request code, so notifications with different
        // IDs get distinct delete PendingIntents.
        noti.setDeleteIntent(PendingIntent.getBroadcast(context, id, clearNotification, 0));
        noti.setSound(sound);
        noti.setColor(ColorManager.getINSTANCE().getColor(1.0f));

        if (text != null) {
            // Text is parsed as HTML for both the content text and the ticker, with the legacy
            // single-argument call before Android 7.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                noti.setContentText(Html.fromHtml(text));
                noti.setTicker(Html.fromHtml(text));
            } else {
                noti.setContentText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                noti.setTicker(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }
        if (pIntent != null) {
            noti.setContentIntent(pIntent);
        }
        if (bundle != null) {
            noti.setExtras(bundle);
        }
        if (bigContentViewCustom != null) {
            noti.setCustomBigContentView(bigContentViewCustom);
        }
        if (contentViewCustom != null) {
            noti.setCustomContentView(contentViewCustom);
        }
        if (style != null) {
            noti.setStyle(style);
        }
        // The large icon is only set before Android 7; from 7 on the bitmap appears inside the
        // custom views instead.
        if (notificationIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            noti.setLargeIcon(notificationIcon);
        }
        if (action != null) {
            noti.addAction(action);
        }
        if (strHeader != null) {
            noti.setContentTitle(strHeader);
        }
        if (onlyAlertOnce != null) {
            noti.setOnlyAlertOnce(onlyAlertOnce);
        }
        // An explicit priorityValue, as passed for emails, wins; otherwise the priority flag sets
        // 1 (PRIORITY_HIGH) and without it the default stays.
        if (priorityValue != null) {
            noti.setPriority(priorityValue);
        } else if (priority) {
            noti.setPriority(1);
        }
        if (vibrate != null) {
            noti.setVibrate(vibrate);
        }
        if (actions != null) {
            for (NotificationCompat.Action action1 : actions) {
                noti.addAction(action1);
            }
        }
        return noti.build();
    }

    /**
     * Maps the aps sound name, case-insensitively, to a bundled raw resource and returns its
     * android.resource URI. Unknown non-empty names fall back to new_notification; null or empty
     * means no sound. For example "B.CAF" selects buchung.
     */
    private static Uri getSound(Context context, String sound) {

        int soundFileId = R.raw.new_notification;

        if (TextUtils.isEmpty(sound)) {
            Log.v(TAG, "Kein Push Sound!");
            return null;
        }

        if (sound.equalsIgnoreCase("x.caf")) {
            soundFileId = R.raw.tor;
        } else if (sound.equalsIgnoreCase("y.caf")) {
            soundFileId = R.raw.gegentor;
        } else if (sound.equalsIgnoreCase("z.caf")) {
            soundFileId = R.raw.pfiff;
        } else if (sound.equalsIgnoreCase("i.caf") || sound.equalsIgnoreCase("intercom.caf")) {
            soundFileId = R.raw.intercom;
        } else if (sound.equalsIgnoreCase("b.caf") || sound.equalsIgnoreCase("buchung.caf") || sound.equalsIgnoreCase("booking.caf")) {
            soundFileId = R.raw.buchung;
        }

        return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundFileId);
    }

    /**
     * Blocking HTTP download run on the caller's thread, so it must not be called from the main
     * thread, where Android throws NetworkOnMainThreadException. Returns null on an IOException,
     * including a malformed URL, and BitmapFactory returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap) {

        // The square side is the shorter edge: a 200x100 source gives a 100x100 target.
        final int targetWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final int targetHeight = targetWidth;

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        // The source rectangle is drawn at its own size from the top-left corner, so for a 200x100
        // source only its left 100 pixels fall inside the target.
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Integer division happens before the float conversion: a side of 101 gives radius 50.0.
        float radius = targetWidth / 2;

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        // Any opaque color works here; SRC_IN keeps source pixels only where this circle is
        // opaque, leaving the corners transparent.
        int color = 0xff424242;
        paint.setColor(color);

        canvas.drawCircle(
                radius,
                radius,
                radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return targetBitmap;
    }

    /**
     * Static, so every service instance shares one timer and its single thread for delayed pushes.
     */
    private static final RequestHandler m_requestHandlerBackground = new RequestHandler();

    /**
     * Delays the handling of pushes received in background.
     */
    private static class RequestHandler {

        /**
         * Created lazily as a daemon timer; a Timer runs its tasks one at a time on its thread, so
         * delayed pushes run in scheduling order.
         */
        private Timer m_timer;
        private long m_lRandomTime;

        RequestHandler() {
            Log.v(TAG, "RequestHandler");
            // A value from 15 to 59, as nextInt(45) yields 0 to 44; executeTask only logs it, in
            // milliseconds.
            m_lRandomTime = new Random().nextInt(45) + 15;
        }

        /**
         * This task is hard-set to execute in a synchronous task.
         *
         * @param _task Runnable to task.
         */
        void addTask(final Runnable _task) {
            // Schedules a 1000 ms timer task that in turn schedules the real work 10 ms later,
            // about 1010 ms in total.
            Log.v(TAG, "addTask");
            if (m_timer == null)
                m_timer = new Timer(true);
            m_timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    executeTask(_task);
                }
            }, 1000);
        }

        /**
         * Runs on the timer thread; m_timer is non-null here because addTask created it first. The
         * task itself is handed to TaskExecutor.executeSynchronous.
         */
        void executeTask(Runnable _task) {
            Log.v(TAG, "Random Time", new LogData().add("m_lRandomTime", m_lRandomTime * 1000));

            m_timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    TaskExecutor.executeSynchronous(_task);
                }
            }, 10);
        }
    }

    private void handleEmailPayload(Map<String, String> data) {
        if (data.size() <= 0)
            return;

        String messageId = data.get("id");
        String globalId = data.get("siteId");
        String receiverPersonId = data.get("personId");

        // Without a recipient person ID the push is ignored.
        if (receiverPersonId == null)
            return;

        String currentPersonId = null;

        if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getPersonID() != null) {
            currentPersonId = LoginManager.Companion.getInstance().getPersonID();
        }

        // Case-insensitive comparison; on a mismatch, including when no one is signed in, the push
        // token is registered again for the current person, a warning is flushed and no
        // notification is shown.
        if (!receiverPersonId.equalsIgnoreCase(currentPersonId)) {
            LoginManager.Companion.getInstance().registerDevicePushToken(false, currentPersonId);
            Log.w(TAG, "Wrong Push received", new LogData().add("currentUser", currentPersonId).add("receivingUser", receiverPersonId));
            Log.flush();
            return;
        }

        // Without a mail ID there is nothing to fetch.
        if (TextUtils.isEmpty(messageId))
            return;

        String strPriority = "normal";

        EmailPriority priority = EmailPriority.NORMAL;

        // Only exact lowercase "low" and "high" change the priority; "HIGH" or any other value
        // stays NORMAL.
        if (!TextUtils.isEmpty(data.get("priority"))) {
            strPriority = data.get("priority");

            if (strPriority != null) {
                switch (strPriority) {
                    case "low":
                        priority = EmailPriority.LOW;

                        break;
                    case "high":
                        priority = EmailPriority.HIGH;

                        break;

                    default:
                        break;
                }
            }
        } else {
            priority = EmailPriority.NORMAL;
        }

        final EmailPriority finalPriority = priority;

        boolean cc = false;

        // Boolean.parseBoolean yields true only for "true" in any letter case: "TRUE" gives true,
        // "yes" gives false.
        if (!TextUtils.isEmpty(data.get("cc"))) {
            try {
                cc = Boolean.parseBoolean(data.get("cc"));
            } catch (Exception e) {
                e.printStackTrace();

                cc = false;
            }
        }

        boolean vip = false;

        if (!TextUtils.isEmpty(data.get("vip"))) {
            try {
                vip = Boolean.parseBoolean(data.get("vip"));
            } catch (Exception e) {
                e.printStackTrace();

                vip = false;
            }
        }

        final boolean finalCc = cc;
        final boolean finalVip = vip;

        // The fetch leaves the FCM callback thread; the folder is always "inbox".
        TaskExecutor.executeAsynchronous(() -> getMailData(globalId, messageId, "inbox", finalPriority, finalVip, finalCc));
    }

    /**
     * Resolves the mail server for the site, posts a GraphQL query for subject, sender, previews
     * and preview image URL, and passes the parsed fields to getPreviewImage from the OkHttp
     * callback thread.
     */
    private void getMailData(final String serverSiteId, final String mailId, final String mailFolderId, final EmailPriority priority, final boolean vip, final boolean cc) {
        final LogData logData = new LogData().add("serverSiteId", serverSiteId);

        String defaultDavidServerUrl = SlitteApp.Companion.getDefaultDavidServerUrls(serverSiteId);

        // A site with no known server, or a missing or empty mail ID, ends here with an error log
        // and no notification.
        if (defaultDavidServerUrl == null || mailId == null || TextUtils.isEmpty(mailId)) {
            Log.e(TAG, "getMailData server is null", logData);
            return;
        }

        // No separator is added, so the server URL must already end with one for the path to read
        // .../v1.0/graph.
        String graphUrl = defaultDavidServerUrl + "v1.0" + "/graph";

        // The mail ID is escaped so that quotes or backslashes in it cannot end the string
        // literal: a"b becomes a\"b.
        String postData = "{\n" +
                "email(\n" +
                "id: \"" + escapeGraphQLString(mailId) + "\"\n" +
                ") {\n" +
                "subject\n" +
                "from {\n" +
                "name\n" +
                "email\n" +
                "}\n" +
                "bodyPreview\n" +
                "pushBodyPreview\n" +
                "previewImageUrl\n" +
                "}\n" +
                "}";

        JSONObject jsonObject = new JSONObject();
        try {
            // GraphQL over HTTP: the query text travels in the "query" field of a JSON body.
            jsonObject.put("query", postData);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "getMailData failed to put jsonObject", logData);
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url(graphUrl)
                .header("User-Agent", SlitteApp.Companion.getUserAgent(true))
                .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                .header("Accept", "application/json")
                .post(body)
                .build();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Define the interceptor, add authentication headers
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request();

                Request request = newRequest.newBuilder()
                        .header("User-Agent", SlitteApp.Companion.getUserAgent(true))
                        .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                        .method(newRequest.method(), newRequest.body())
                        .build();
                return chain.proceed(request);
            }
        };

        httpClient.addInterceptor(interceptor);

        OkHttpClient client = httpClient.build();
        // A new client per call; enqueue runs the request asynchronously and calls back on an
        // OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "getMailData onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                final LogstashData logData = new LogstashData().add("code", response.code()).add("mailId", mailId);
                try {
                    // Only status 200 is accepted; other codes are logged and no notification is
                    // shown.
                    if (response.code() != 200) {
                        Log.w(TAG, "getMailData response failed", logData);
                        return;
                    }
                    if (response.body() == null) {
                        Log.e(TAG, "getMailData , missing response body", logData);
                        return;
                    }
                    // The body can be read only once, so it is kept as a string for parsing and
                    // for the error log.
                    String responseString = response.body().string();

                    JSONObject dataItems = new JSONObject(responseString);

                    // Expected shape {"data":{"email":{...}}}. Without a data object the response
                    // is logged with the person ID; with data but no email object nothing happens
                    // and nothing is logged.
                    if (checkJSONValue(dataItems, "data")) {
                        JSONObject result = (JSONObject) dataItems.get("data");

                        if (checkJSONValue(result, "email")) {

                            JSONObject email = (JSONObject) result.get("email");

                            String strPreviewImageUrl = null;

                            // Absent, JSON null or empty fields stay Java null, and
                            // showEmailNotification falls back for each of them.
                            if (checkJSONValue(email, "previewImageUrl")) {
                                strPreviewImageUrl = email.get("previewImageUrl").toString();
                            }

                            String strBodyPreview = null;

                            if (checkJSONValue(email, "bodyPreview")) {
                                strBodyPreview = email.get("bodyPreview").toString();
                            }

                            String strPushPreview = null;

                            if (checkJSONValue(email, "pushBodyPreview")) {
                                strPushPreview = email.get("pushBodyPreview").toString();
                            }

                            String strSubject = null;

                            if (checkJSONValue(email, "subject")) {
                                strSubject = email.get("subject").toString();
                            }

                            JSONObject from = null;

                            String fromName = null;
                            String fromMail = null;

                            if (checkJSONValue(email, "from")) {
                                from = (JSONObject) email.get("from");

                                if (checkJSONValue(from, "name")) {
                                    fromName = from.get("name").toString();
                                }

                                if (checkJSONValue(from, "email")) {
                                    fromMail = from.get("email").toString();
                                }
                            }

                            Log.d(TAG, "Email details success", logData);
                            Log.flush();

                            getPreviewImage(serverSiteId, mailFolderId, strPreviewImageUrl, mailId, strBodyPreview, strPushPreview, strSubject, fromName, fromMail, priority, vip, cc);
                        }
                    } else {

                        if (LoginManager.Companion.getInstance().getPersonID() != null) {
                            logData.setPersonId(LoginManager.Companion.getInstance().getPersonID());
                        }

                        logData.add("responseBody", responseString);
                        Log.e("ChaynsFirebaseMessaging", "Failed to send notification", logData);
                        Log.flush();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.w(TAG, ex, "getMailData exception", logData);
                }
            }
        });
    }

    private void getPreviewImage(final String serverSiteId, final String mailFolderId, final String previewImageUrl, final String mailId, final String bodyPreview, final String pushPreview, final String subject, final String fromName, final String fromMail, final EmailPriority priority, final boolean vip, final boolean cc) {
        // With a valid URL, Glide loads the image asynchronously and calls back on the main
        // thread; success passes the bitmap, failure shows the notification without image only if
        // the unknown_user drawable resolves, and clearing does nothing. Without a usable URL the
        // notification is shown right away on the current thread.
        if (previewImageUrl != null && URLUtil.isValidUrl(previewImageUrl)) {
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(previewImageUrl)
                    .error(R.drawable.unknown_user)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showEmailNotification(serverSiteId, mailFolderId, mailId, bodyPreview, pushPreview, subject, fromName, fromMail, priority, vip, cc, resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (ContextCompat.getDrawable(SlitteApp.Companion.getAppContext(), R.drawable.unknown_user) != null) {

                                showEmailNotification(serverSiteId, mailFolderId, mailId, bodyPreview, pushPreview, subject, fromName, fromMail, priority, vip, cc, null);
                            }
                        }
                    });
        } else {
            showEmailNotification(serverSiteId, mailFolderId, mailId, bodyPreview, pushPreview, subject, fromName, fromMail, priority, vip, cc, null);
        }
    }

    /**
     * True only when the key exists and its string form is neither "null" nor empty, so JSON null
     * and the literal text "null" both count as missing, as does {"subject":""}. Any exception
     * also yields false.
     */
    private boolean checkJSONValue(JSONObject jsonObject, String key) {
        try {
            if (jsonObject != null && jsonObject.has(key) && !jsonObject.get(key).toString().equals("null") && !TextUtils.isEmpty(jsonObject.get(key).toString())) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex, "checkJSONValue exception");
        }
        return false;
    }

    // Escapes a value for use inside a quoted GraphQL string.
    private static String escapeGraphQLString(String value) {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again:
        // C:\x becomes C:\\x.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Posts one email notification: picks and registers the email channel, maps priority to
     * importance, cancels an older notification for the same mail, starts read checks for the
     * others, builds custom views on Android 7+ or an inbox style before, and posts on a Looper
     * with a delay when replacing.
     */
    public void showEmailNotification(final String serverSiteId, final String mailFolderId, final String mailId, final String bodyPreview, final String pushPreview, final String subject, final String fromName, final String fromMail, final EmailPriority priority, final boolean vip, final boolean cc, final Bitmap notificationIcon) {

        // Used when no email channel exists, below Android 8 or without an app context; before
        // Android 8 the builder ignores channel IDs.
        String channelId = "placeholder";

        // Email channels only exist from api 26 on
        final NotificationChannel channel = getEmailNotificationChannel(priority, vip, cc);

        if (channel != null) {

            channelId = channel.getId();

            // The channel is registered before NotificationChannelManager is asked whether the
            // user enabled it; a disabled channel ends here.
            notificationManager.createNotificationChannel(channel);

            if (!NotificationChannelManager.getInstance().isNotificationChannelEnabled(channel.getGroup(), channel.getId())) {
                return;
            }
        }

        // HIGH maps to PRIORITY_MAX or IMPORTANCE_MAX, LOW to the low values, NORMAL and null to
        // default. The same value also goes to createNotification as explicit priority.
        int importance = Build.VERSION.SDK_INT < 26 ? Notification.PRIORITY_DEFAULT : NotificationManager.IMPORTANCE_DEFAULT;

        if (priority != null) {
            switch (priority) {
                case HIGH:

                    importance = Build.VERSION.SDK_INT < 26 ? Notification.PRIORITY_MAX : NotificationManager.IMPORTANCE_MAX;

                    break;

                case NORMAL:

                    importance = Build.VERSION.SDK_INT < 26 ? Notification.PRIORITY_DEFAULT : NotificationManager.IMPORTANCE_DEFAULT;

                    break;

                case LOW:

                    importance = Build.VERSION.SDK_INT < 26 ? Notification.PRIORITY_LOW : NotificationManager.IMPORTANCE_LOW;

                    break;
            }
        }

        if (channel != null) {
            channel.setImportance(importance);

            // A second check at system level: a channel the user has set to importance NONE stops
            // the notification.
            if (!isNotificationChannelEnabled(this, channel.getId())) {
                return;
            }
        }

        // Prefers pushBodyPreview, then bodyPreview, else empty text.
        String preview = pushPreview != null ? pushPreview : bodyPreview != null ? bodyPreview : "";


        String highPrio = "";

        if (priority == EmailPriority.HIGH)
            highPrio = "\u2757"; // Exclamation mark at the beginning of the title of a high priority email.

        // A missing subject is replaced by the nc_nosubject string; HIGH priority prefixes the
        // exclamation mark.
        String strTitle = highPrio + (subject != null ? subject : getString(R.string.nc_nosubject));

        // If we found a notification id for the mail id. Clear it as we replace this currently active notification
        boolean isReplacing = false;

        // Returns 0 when no active notification carries this mail ID or below Android 6; otherwise
        // the old notification is cancelled and the new post is delayed by 100 ms.
        int notiId = findNotificationIdByEmailId(mailId);

        if (notiId > 0) {

            isReplacing = true;

            notificationManager.cancel(notiId);
        }

        // Cancel active email notifications whose email has been read meanwhile.
        checkNotificationStatus(serverSiteId);

        // Both strings are wrapped in bold HTML; the SpannableStrings keep the styling for the
        // pre-Android 7 inbox lines, while toString drops it for RemoteViews titles.
        SpannableString senderSpannable = new SpannableString(Html.fromHtml(String.format(Locale.getDefault(), "<strong>%s</strong>", strTitle)));

        // An empty or null sender name falls back to the sender's mail address.
        String senderPreview = fromName != null && !TextUtils.isEmpty(fromName) ? fromName : fromMail;

        SpannableString previewSpannable = new SpannableString(Html.fromHtml(String.format(Locale.getDefault(), "<strong>%s</strong>", senderPreview)));

        RemoteViews bigContentView = null;
        RemoteViews contentView = null;

        NotificationCompat.Style notificationStyle = null;

        // On Android 7+ the collapsed view shows the bold subject and preview on one line and the
        // expanded view puts them on separate lines; both use the sender as title and come in
        // portrait and landscape variants combined by orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int groupMessageCount = notificationManager.getActiveNotifications().length;

            RemoteViews notificationGroupMessage = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_group_message);
            notificationGroupMessage.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(String.format(Locale.getDefault(), "<strong>%s</strong> %s", strTitle, preview), HtmlCompat.FROM_HTML_MODE_LEGACY));

            contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_collapsed_portrait);
            contentView.addView(R.id.notification_group_messages_container, notificationGroupMessage);
            if (notificationIcon != null) {
                contentView.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    contentView.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    contentView.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }
            contentView.setTextViewText(R.id.message_title, previewSpannable.toString());

            RemoteViews notificationGroupMessageLandscape = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_collapsed_landscape);
            notificationGroupMessageLandscape.addView(R.id.notification_group_messages_container, notificationGroupMessage);
            if (notificationIcon != null) {
                notificationGroupMessageLandscape.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    notificationGroupMessageLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    notificationGroupMessageLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }
            notificationGroupMessageLandscape.setTextViewText(R.id.message_title, previewSpannable.toString());

            RemoteViews notificationMessage = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_message);
            notificationMessage.setTextViewText(R.id.message_text, HtmlCompat.fromHtml(String.format(Locale.getDefault(), "<strong>%s</strong><br/>%s", strTitle, preview), HtmlCompat.FROM_HTML_MODE_LEGACY));

            bigContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_expanded_portrait);
            bigContentView.addView(R.id.notification_group_messages_container, notificationMessage);
            if (notificationIcon != null) {
                bigContentView.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    bigContentView.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    bigContentView.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }
            bigContentView.setTextViewText(R.id.message_title, previewSpannable.toString());

            RemoteViews notificationMessageLandscape = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_expanded_landscape);
            notificationMessageLandscape.addView(R.id.notification_group_messages_container, notificationMessage);
            if (notificationIcon != null) {
                notificationMessageLandscape.setImageViewBitmap(R.id.notification_message_image, notificationIcon);
            } else {
                if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                    notificationMessageLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push);
                } else
                    notificationMessageLandscape.setImageViewResource(R.id.notification_message_image, R.drawable.push_chayns);
            }
            notificationMessageLandscape.setTextViewText(R.id.message_title, previewSpannable.toString());

            if (bigContentView != null && notificationMessageLandscape != null)
                bigContentView = new RemoteViews(notificationMessageLandscape, bigContentView);

            if (contentView != null && notificationGroupMessageLandscape != null)
                contentView = new RemoteViews(notificationGroupMessageLandscape, contentView);

            notificationStyle = new NotificationCompat.DecoratedCustomViewStyle();
        } else {
            // Before Android 7 the inbox style lists the bold subject and the preview as two
            // lines.
            notificationStyle = new NotificationCompat.InboxStyle().
                    addLine(senderSpannable).
                    addLine(preview);
        }


        // The system default notification sound; on Android 8+ the channel's own sound settings
        // apply instead.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Time-based ID, at least 1000000, so the positive-ID checks in checkNotificationStatus
        // and checkEmailStatus hold for email notifications.
        int notificationId = createNotificationID();

        // Tapping opens the email through PushProcessorService with mail ID, folder, site and
        // notification ID.
        Intent intent = new Intent(this, PushProcessorService.class);
        intent.putExtra(NOTIFICATION_EMAIL_ID, mailId);
        intent.putExtra(NOTIFICATION_FOLDER_ID, mailFolderId);
        intent.putExtra(NOTIFICATION_SERVER_SITEID, serverSiteId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", notificationId);
        intent.setAction(INTENT_ACTION_OPEN_EMAIL);

        // Request code from the current time cut to 32 bits, so successive email notifications get
        // distinct PendingIntents.
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);

        Intent clearNotification = new Intent(this, ClearNotificationCounterBroadcastReceiver.class);
        clearNotification.putExtra("INTENT_EXTRA_NOTIFICATION_ID", notificationId);

        // Attached as notification extras; findNotificationIdByEmailId and checkNotificationStatus
        // read these keys back from active notifications.
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString(NOTIFICATION_EMAIL_ID, mailId);
        notificationBundle.putString(NOTIFICATION_SERVER_SITEID, serverSiteId);
        notificationBundle.putInt(NOTIFICATION_ID, notificationId);

        final String selectedChannelId = channelId;

        // Content text is the bold subject, a space and the preview; the title is the sender;
        // importance is passed as explicit priority, so the false priority flag has no effect.
        Notification notification = createNotification(getApplicationContext(), selectedChannelId, pIntent, clearNotification, notificationBundle, notificationId, null,
                null, TextUtils.concat(senderSpannable, " ", preview).toString(), previewSpannable.toString(), null, false,
                importance, notificationStyle, notificationIcon, bigContentView, contentView, null, notificationSound, false, NOTIFICATION_GROUP_KEY);

        long notificationDelay = isReplacing ? 100 : 0;

        // OkHttp callback threads have no Looper, so posting then goes through the main looper;
        // Glide callbacks already run on the main thread.
        final Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();

        // Posts, counts, records the email channel as the current selection so updateSummary uses
        // it, then refreshes the summary, all after the delay chosen above.
        new Handler(looper).postDelayed(() -> {
            notificationManager.notify(notificationId, notification);

            C2DMMessageManager.getInstance().addNotificationCounter();

            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "SELECTED_CHANNEL_ID", selectedChannelId);

            updateSummary(getApplicationContext());

        }, notificationDelay);
    }

    private void checkNotificationStatus(final String serverSiteId) {

        // getActiveNotifications needs Android 6, and without a site ID there is nothing to query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || serverSiteId == null) {
            return;
        }

        try {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            if (activeNotifications == null || activeNotifications.length == 0) {
                return;
            }

            // Entries without a mail ID extra or without a notification ID extra are skipped; the
            // first entry with a non-positive ID or null mail ID ends the scan. Every checked
            // notification is queried against the given site ID.
            for (int i = 0; i < activeNotifications.length; i++) {

                if (activeNotifications[i] == null
                        || activeNotifications[i].getNotification() == null
                        || activeNotifications[i].getNotification().extras == null
                        || !activeNotifications[i].getNotification().extras.containsKey(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID)) {
                    continue;
                }

                String mailId = activeNotifications[i].getNotification().extras.getString(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID);

                if (!activeNotifications[i].getNotification().extras.containsKey(ChaynsFirebaseMessagingService.NOTIFICATION_ID)) {
                    continue;
                }

                int notiId = activeNotifications[i].getNotification().extras.getInt(ChaynsFirebaseMessagingService.NOTIFICATION_ID);

                if (notiId <= 0 || mailId == null) {
                    break;
                }

                // A failing check is logged and the scan goes on with the next notification.
                try {

                    checkEmailStatus(notiId, mailId, serverSiteId);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, ex, "checkNotificationStatus exception");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, e, "checkNotificationStatus exception");
        }
    }

    /**
     * Asks the site's mail server whether the email was read and, when it was, cancels the
     * notification and refreshes the summary; the request is asynchronous and the outcome arrives
     * on an OkHttp thread.
     */
    private void checkEmailStatus(final int notiId, final String emailId, final String serverSiteId) {

        final LogData logData = new LogData().add("serverSiteId", serverSiteId).add("emailId", emailId);

        if (emailId == null || serverSiteId == null) {
            Log.e(TAG, "checkEmailStatus, Parameter missing", logData);
            return;
        }

        String defaultDavidServer = SlitteApp.Companion.getDefaultDavidServerUrls(serverSiteId);

        if(defaultDavidServer == null){
            Log.e(TAG, "checkEmailStatus, server is null", logData);
            return;
        }

        String graphUrl = defaultDavidServer + "v1.0" + "/graph";

        // The alias "result" makes the answer arrive as {"data":{"result":{"isRead":...}}}.
        String postData = "{ result: email(id: \"" + escapeGraphQLString(emailId) + "\") { isRead } }";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", postData);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "getMailData, failed to put jsonObject", logData);

            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url(graphUrl)
                .header("User-Agent", SlitteApp.Companion.getUserAgent(true))
                .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                .header("Accept", "application/json")
                .post(body)
                .build();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Define the interceptor; the request is sent as built above
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request();

                newRequest.newBuilder()
                        .header("User-Agent", SlitteApp.Companion.getUserAgent(true))
                        .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                        .method(newRequest.method(), newRequest.body())
                        .build();
                return chain.proceed(request);
            }
        };

        httpClient.addInterceptor(interceptor);

        OkHttpClient client = httpClient.build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "checkEmailStatus, onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                final LogstashData logData = new LogstashData().add("code", response.code()).add("emailId", emailId);
                try {
                    // Only status 200 is accepted; other codes leave the notification in place.
                    if (response.code() != 200) {
                        Log.w(TAG, "checkEmailStatus, response failed", logData);
                        return;
                    }
                    if (response.body() == null) {
                        Log.e(TAG, "checkEmailStatus, missing response body", logData);
                        return;
                    }
                    String responseString = response.body().string();

                    JSONObject dataItems = new JSONObject(responseString);

                    if (checkJSONValue(dataItems, "data")) {
                        JSONObject result = (JSONObject) dataItems.get("data");

                        // Treated as read unless the result says otherwise
                        boolean isRead = true;

                        if (checkJSONValue(result, "result")) {

                            final JSONObject email = (JSONObject) result.get("result");

                            // Only an isRead field present with a value other than "true" keeps
                            // the notification: false keeps it, while a missing result object or a
                            // missing isRead field cancels it.
                            if (email.has("isRead") && !email.get("isRead").toString().equals("true")) {
                                isRead = false;
                            }
                        }

                        // The summary count is refreshed after each cancellation.
                        if (isRead && notiId > 0) {
                            notificationManager.cancel(notiId);

                            updateSummary(getApplicationContext());
                        }
                    } else {

                        if (LoginManager.Companion.getInstance().getPersonID() != null) {
                            logData.setPersonId(LoginManager.Companion.getInstance().getPersonID());
                        }

                        logData.add("responseBody", responseString);
                        Log.e(TAG, "Failed to get readStatus from notification", logData);
                        Log.flush();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, ex, "checkEmailStatus, exception", logData);
                }
            }
        });
    }

    /**
     * Formats day of month, hour, minute and second and parses the digits: day 05 at 14:30:22
     * gives "05143022", i.e. 5143022. The largest value, 31235959, fits in an int. IDs created
     * within the same second are equal.
     */
    private int createNotificationID() {
        Date now = new Date();

        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
        return id;
    }

    /**
     * Runs only for the chayns app on Android 8+ with the PREF_DAVID3_AVAILABLE preference set. It
     * then requests nine channels, three priorities for each of the main, VIP and CC variants,
     * from NotificationChannelManager; the returned channels are not registered in this method.
     */
    public static void initAllNotificationChannel() {
        if (!SlitteApp.Companion.isChaynsApp()) {

            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return;
        }

        final boolean isDavidAvailable = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DAVID3_AVAILABLE", false);

        if (!isDavidAvailable) {

            return;
        }

        for (EmailPriority priority : EmailPriority.values()) {
            NotificationChannel notificationChannel = getEmailNotificationChannel(priority, false, false);
        }

        for (EmailPriority priority : EmailPriority.values()) {
            NotificationChannel notificationChannel = getEmailNotificationChannel(priority, true, false);
        }

        for (EmailPriority priority : EmailPriority.values()) {
            NotificationChannel notificationChannel = getEmailNotificationChannel(priority, false, true);
        }
    }

    /**
     * Returns null below Android 8 or without an app context. VIP takes precedence over CC, so a
     * mail flagged as both uses the VIP channel.
     */
    private static NotificationChannel getEmailNotificationChannel(final EmailPriority priority, final boolean vip, final boolean cc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return null;
        }

        final Context context = SlitteApp.Companion.getAppContext();

        if (context == null) {

            return null;
        }

        final NotificationChannelManager notificationChannelManager = NotificationChannelManager.getInstance();

        if (vip) {
            return notificationChannelManager.getVIPChannel(context, priority);
        } else if (cc) {
            return notificationChannelManager.getCCChannel(context, priority);
        } else {
            return notificationChannelManager.getMainChannel(context, priority);
        }
    }

    /**
     * On Android 8+ a channel counts as enabled unless its importance is NONE, and an empty ID
     * counts as disabled; before Android 8 the app-wide notification switch decides.
     */
    private boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(channelId)) {

                return false;
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);

            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    /**
     * Returns the stored notification ID of the first active notification whose mail ID extra
     * equals emailId (case-sensitive) and that has an ID extra; 0 when there is none, below
     * Android 6, or when an exception occurs.
     */
    private int findNotificationIdByEmailId(final String emailId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        try {
            StatusBarNotification[] activeNotifications = notificationManager != null ? notificationManager.getActiveNotifications() : null;

            if (activeNotifications == null || activeNotifications.length <= 0) {
                return 0;
            }

            for (final StatusBarNotification notification : activeNotifications) {
                if (notification == null || notification.getNotification() == null || notification.getNotification().extras == null || !notification.getNotification().extras.containsKey(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID) || !notification.getNotification().extras.getString(ChaynsFirebaseMessagingService.NOTIFICATION_EMAIL_ID).equals(emailId)) {
                    continue;
                }

                if (!notification.getNotification().extras.containsKey(ChaynsFirebaseMessagingService.NOTIFICATION_ID)) {
                    continue;
                }

                return notification.getNotification().extras.getInt(ChaynsFirebaseMessagingService.NOTIFICATION_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, e, "findNotificationIdByEmailId exception");
        }

        return 0;
    }
}
