/*
 * Creates the Android notification channels the app posts into and keeps them current: three
 * email-priority variants each for the main, CC and VIP categories, plus one silent channel. Each
 * public get*Channel method maps a priority to a fixed channel id, builds a fresh channel through
 * a private build* method, and passes both to getNotificationChannel. That method registers the
 * channel with the system unless an identical one is already registered. Building a priority
 * channel also registers its channel group. The id-to-name map built in the constructor lets
 * checkAndUpdateNotificationChannels rename registered channels after the app language changes.
 */
package com.Renrivo.android.slitte.manager;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class NotificationChannelManager {

    private static NotificationChannelManager mInstance;
    /**
     * Maps each priority channel id to its localized name. The keys must match the ids chosen in
     * getMainChannel, getCCChannel and getVIPChannel. The silent channel has no entry here, so it
     * is never renamed.
     */
    private Map<String, String> channelIdsNames;

    private NotificationChannelManager() {
        channelIdsNames = new HashMap<>();

        // Switches the app language first, so the getString calls below return names in the
        // currently selected language.
        SlitteApp.Companion.updateAppLanguage();

        channelIdsNames.put("main_high", SlitteApp.Companion.getAppContext().getString(R.string.nc_email_priority_high));
        channelIdsNames.put("main_low", SlitteApp.Companion.getAppContext().getString(R.string.nc_email_priority_low));
        channelIdsNames.put("main_normal", SlitteApp.Companion.getAppContext().getString(R.string.nc_email_priority_normal));
        channelIdsNames.put("cc_high", SlitteApp.Companion.getAppContext().getString(R.string.nc_cc_priority_high));
        channelIdsNames.put("cc_normal", SlitteApp.Companion.getAppContext().getString(R.string.nc_cc_priority_normal));
        channelIdsNames.put("cc_low", SlitteApp.Companion.getAppContext().getString(R.string.nc_cc_priority_low));
        channelIdsNames.put("vip_high", SlitteApp.Companion.getAppContext().getString(R.string.nc_vip_priority_high));
        channelIdsNames.put("vip_normal", SlitteApp.Companion.getAppContext().getString(R.string.nc_vip_priority_normal));
        channelIdsNames.put("vip_low", SlitteApp.Companion.getAppContext().getString(R.string.nc_vip_priority_low));
    }

    /**
     * Creates the single instance on the first call. Its map holds the names for the language
     * active at that moment until checkAndUpdateNotificationChannels replaces it.
     */
    public static NotificationChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationChannelManager();
        }
        return mInstance;
    }

    public NotificationChannel getMainChannel(Context context, final ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        // HIGH maps to main_high and LOW to main_low; any other priority falls back to
        // main_normal. The lambda receives this same id back as channelId1.
        String channelId = "main_normal";
        switch (emailPriority) {
            case HIGH:
                channelId = "main_high";
                break;
            case LOW:
                channelId = "main_low";
                break;
        }
        return getNotificationChannel(context, channelId, channelId1 -> buildMainChannel(context, channelId1, emailPriority));
    }

    public void checkAndUpdateNotificationChannels() {
        // Notification channels exist only from Android O on, so older versions have nothing to
        // update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        SlitteApp.Companion.updateAppLanguage();

        // Builds a throwaway instance only to rerun the constructor, which re-reads every name
        // after the language update above, and keeps that instance's map.
        channelIdsNames = new NotificationChannelManager().channelIdsNames;
        android.app.NotificationManager notificationManager = getNotificationManager(SlitteApp.Companion.getAppContext());

        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        if (notificationChannels != null && notificationChannels.size() > 0) {

            for (NotificationChannel notificationChannel : notificationChannels) {
                // Only registered channels whose id is in the map and whose name differs, ignoring
                // case, are recreated. For example, if cc_high still carries its name from the
                // previous language, it is re-registered with the new name and its current
                // importance, while channel_silent and unknown ids are skipped.
                String nameString = channelIdsNames.get(notificationChannel.getId());
                if (nameString != null && !nameString.equalsIgnoreCase(notificationChannel.getName().toString())) {
                    // Registering an existing id again with createNotificationChannel updates its
                    // visible name on the system side. The new object carries only the id, name
                    // and importance.
                    notificationManager.createNotificationChannel(new NotificationChannel(notificationChannel.getId(), nameString, notificationChannel.getImportance()));
                }
            }
        }
    }

    private NotificationChannel buildMainChannel(Context context, final String channelId, final ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        final NotificationChannel notificationChannel;
        // Importance follows the priority: HIGH gives IMPORTANCE_HIGH, LOW gives IMPORTANCE_LOW,
        // and anything else gives IMPORTANCE_DEFAULT. This matches the id that getMainChannel
        // picked for the same priority.
        switch (emailPriority) {
            case HIGH:
                String chainsPrioHigh = context.getString(R.string.nc_email_priority_high);
                notificationChannel = new NotificationChannel(channelId, chainsPrioHigh, android.app.NotificationManager.IMPORTANCE_HIGH);
                break;
            case LOW:
                String chainsPrioLow = context.getString(R.string.nc_email_priority_low);
                notificationChannel = new NotificationChannel(channelId, chainsPrioLow, android.app.NotificationManager.IMPORTANCE_LOW);
                break;
            default:
                String chainsPrio = context.getString(R.string.nc_email_priority_normal);
                notificationChannel = new NotificationChannel(channelId, chainsPrio, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                break;
        }
        notificationChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
        // delay before the first vibration.
        notificationChannel.setVibrationPattern(
                new long[]{
                        100, 200, 300, 400, 500
                });
        // The sound is addressed by an android.resource URI to a raw resource and is played with
        // notification usage attributes.
        notificationChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        // getToGroup registers group_to with the system as a side effect, so the group exists
        // before getNotificationChannel creates the channel that refers to it.
        notificationChannel.setGroup(getToGroup(context).getId());

        return notificationChannel;
    }

    public NotificationChannel getSilentChannel(Context context) {
        // Unlike the priority channels, the silent channel has one fixed id and no entry in
        // channelIdsNames.
        return getNotificationChannel(context, "channel_silent", (channelId) -> buildSilentChannel(context, channelId));
    }

    private NotificationChannel buildSilentChannel(Context context, final String channelId) {
        String chainsName = context.getString(R.string.nc_silent_name);
        // Unlike the priority channels, this channel gets no sound and no group.
        final NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                chainsName,
                android.app.NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(
                new long[]{
                        100, 200, 300, 400, 500
                });

        return notificationChannel;
    }

    public NotificationChannel getCCChannel(Context context, final ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        // Uses the same priority-to-id mapping as getMainChannel, with the cc_ prefix.
        String channelId = "cc_normal";
        switch (emailPriority) {
            case HIGH:
                channelId = "cc_high";
                break;
            case LOW:
                channelId = "cc_low";
                break;
        }
        return getNotificationChannel(context, channelId, channelId1 -> buildCCChannel(context, channelId1, emailPriority));
    }

    private NotificationChannel buildCCChannel(Context context, String channelId, ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        final NotificationChannel notificationChannel;
        switch (emailPriority) {
            case HIGH:
                String chainsPrioHigh = context.getString(R.string.nc_cc_priority_high);
                notificationChannel = new NotificationChannel(channelId, chainsPrioHigh, android.app.NotificationManager.IMPORTANCE_HIGH);
                break;
            case LOW:
                String chainsPrioLow = context.getString(R.string.nc_cc_priority_low);
                notificationChannel = new NotificationChannel(channelId, chainsPrioLow, android.app.NotificationManager.IMPORTANCE_LOW);
                break;
            default:
                String chainsPrio = context.getString(R.string.nc_cc_priority_normal);
                notificationChannel = new NotificationChannel(channelId, chainsPrio, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                break;
        }

        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(
                new long[]{
                        100, 200, 300, 400, 500
                });
        notificationChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        // Places the channel in group_cc, registering that group first.
        notificationChannel.setGroup(getCCGroup(context).getId());

        return notificationChannel;
    }

    public NotificationChannel getVIPChannel(Context context, final ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        // Uses the same priority-to-id mapping as getMainChannel, with the vip_ prefix.
        String channelId = "vip_normal";
        switch (emailPriority) {
            case HIGH:
                channelId = "vip_high";
                break;
            case LOW:
                channelId = "vip_low";
                break;
        }
        return getNotificationChannel(context, channelId, channelId1 -> buildVIPChannel(context, channelId1, emailPriority));
    }

    private NotificationChannel buildVIPChannel(Context context, String channelId, ChaynsFirebaseMessagingService.EmailPriority emailPriority) {
        final NotificationChannel notificationChannel;
        switch (emailPriority) {
            case HIGH:
                String chainsPrioHigh = context.getString(R.string.nc_vip_priority_high);
                notificationChannel = new NotificationChannel(channelId, chainsPrioHigh, android.app.NotificationManager.IMPORTANCE_HIGH);
                break;
            case LOW:
                String chainsPrioLow = context.getString(R.string.nc_vip_priority_low);
                notificationChannel = new NotificationChannel(channelId, chainsPrioLow, android.app.NotificationManager.IMPORTANCE_LOW);
                break;
            default:
                String chainsPrio = context.getString(R.string.nc_vip_priority_normal);
                notificationChannel = new NotificationChannel(channelId, chainsPrio, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                break;
        }

        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(
                new long[]{
                        100, 200, 300, 400, 500
                });
        notificationChannel.setSound(getPackageResourceUri(context, R.raw.new_notification), getNotificationAudioAttributes());
        // Places the channel in group_vip, registering that group first.
        notificationChannel.setGroup(getVIPGroup(context).getId());

        return notificationChannel;
    }

    /**
     * The three group helpers differ only in the fixed group id and the localized group name they
     * pass to createGroup.
     */
    private static NotificationChannelGroup getVIPGroup(Context context) {
        return createGroup(context, "group_vip", context.getString(R.string.nc_vip_group));
    }

    private static NotificationChannelGroup getCCGroup(Context context) {
        return createGroup(context, "group_cc", context.getString(R.string.nc_cc_group));
    }

    private static NotificationChannelGroup getToGroup(Context context) {
        return createGroup(context, "group_to", context.getString(R.string.nc_to_group));
    }

    /**
     * Returns null below Android O, so callers must handle a null channel there. The builder
     * always runs, even when the channel is already registered, because the comparison below needs
     * the freshly built channel.
     */
    private NotificationChannel getNotificationChannel(Context context, final String channelId, final Function<String, NotificationChannel> builder) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        final NotificationChannel newNC = builder.apply(channelId);

        final android.app.NotificationManager notificationManager = getNotificationManager(context);
        final NotificationChannel existingNC = notificationManager.getNotificationChannel(channelId);

        // equals compares the whole channel. If the registered channel matches, the system's own
        // object is returned. For an id that is not yet registered the lookup gives null, which
        // never equals the new channel, so the first call always registers it.
        if (newNC.equals(existingNC)) {
            return existingNC;
        }

        // Otherwise the built channel is registered. For an id that already exists, the system
        // keeps most of the settings it has stored, so the returned object can differ from what
        // the system actually uses.
        notificationManager.createNotificationChannel(newNC);
        return newNC;
    }

    private Uri getPackageResourceUri(Context context, int resourceId) {
        String scheme = ContentResolver.SCHEME_ANDROID_RESOURCE;
        return Uri.parse(scheme + "://" +
                context.getPackageName() + "/" + resourceId
        );
    }

    private static AudioAttributes getNotificationAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
    }

    /**
     * Below Android O the group is returned without being registered. From O on it is registered
     * on every call, which for an existing id refreshes the group's name to the current language.
     */
    private static NotificationChannelGroup createGroup(Context context, String mainGroupId, String groupName) {
        final NotificationChannelGroup newNCG = new NotificationChannelGroup(mainGroupId, groupName);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return newNCG;

        getNotificationManager(context).createNotificationChannelGroup(newNCG);
        return newNCG;
    }

    private static android.app.NotificationManager getNotificationManager(Context context) {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reports whether notifications in the given group and channel can currently appear. Returns
     * false when the app context is missing, when notifications are off for the whole app, when
     * the group is blocked (checked only from Android P on), or below Android O. A channel that is
     * not yet registered counts as enabled.
     */
    public boolean isNotificationChannelEnabled(String groupId, String channelId) {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) {
            return false;
        }

        if (!NotificationManagerCompat.from(SlitteApp.Companion.getAppContext()).areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Group blocking is checked only from Android P on, so on O only the channel
                // itself is examined.
                List<NotificationChannelGroup> notificationChannelGroups = notificationManager.getNotificationChannelGroups();
                for (NotificationChannelGroup notificationChannelGroup : notificationChannelGroups) {
                    if (TextUtils.equals(notificationChannelGroup.getId(), groupId) && notificationChannelGroup.isBlocked()) {
                        return false;
                    }
                }
            }

            NotificationChannel mNotificationChannel = notificationManager.getNotificationChannel(channelId);
            // Example: a channel the user switched off has IMPORTANCE_NONE and yields false, while
            // a channel id that was never registered yields true.
            return mNotificationChannel == null || mNotificationChannel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
        }

        // Below Android O this reports false even when notifications are enabled for the app.
        return false;
    }
}
