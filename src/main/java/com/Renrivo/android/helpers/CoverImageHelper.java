/*
 * Keeps per-tapp timestamps for three kinds of cover asset (title image, title video, second-layer
 * image) and deletes the matching cover files. Each kind has its own preference holding a JSON
 * object that maps tapp id to timestamp. The public getters and setters only choose the preference
 * key, then delegate to a shared reader or a shared read-modify-write helper.
 */
package com.Renrivo.android.helpers;

import android.text.TextUtils;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.lang.reflect.Type;
import java.util.HashMap;

public class CoverImageHelper {

    /**
     * These strings are the stored preference keys, so changing one makes previously saved
     * timestamps unreachable; the second-layer key text differs from its constant's name.
     */
    private static final String PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS = "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS";
    private static final String PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS = "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS";
    private static final String PREFERENCES_TAPP_TITLE_SECOND_LAYER_IMAGE_TIMESTAMPS = "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS";

    /**
     * File names inside each tapp's cover image directory; the title video also has a temp
     * variant, and deleteTitleVideoFile removes both.
     */
    private static final String BACKGROUND_IMAGE_FILE_NAME = "background_image.png";
    private static final String BACKGROUND_TITLE_VIDEO_FILE_NAME = "background_title_video.mp4";
    private static final String BACKGROUND_TITLE_VIDEO_TEMP_FILE_NAME = "background_title_video_temp.mp4";
    private static final String BACKGROUND_SECONDLAYER_FILE_NAME = "background_second_layer.png";

    private static final String TAG = "CoverImageHelper";

    public static int getTitleImageTimestamp(int tappId) {
        return getTitleTimestamp(tappId, PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS);
    }

    public static int getTitleVideoTimestamp(int tappId) {
        return getTitleTimestamp(tappId, PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS);
    }
    public static int getTitleSecondLayerTimestamp(int tappId) {
        return getTitleTimestamp(tappId, PREFERENCES_TAPP_TITLE_SECOND_LAYER_IMAGE_TIMESTAMPS);
    }

    /**
     * Returns -1 when the preference is empty or holds no entry for the tapp. Gson turns the JSON
     * object's string keys into Integer keys, e.g. a stored {"42":1700} gives 1700 for tapp 42.
     */
    private static int getTitleTimestamp(int tappId, final String preferenceName) {
        int currentTimestamp = -1;
        String timestampString = Preferences.getPreference(SlitteApp.Companion.getAppContext(), preferenceName, null);

        if (!TextUtils.isEmpty(timestampString)) {
            Gson gson = new Gson();
            HashMap<Integer, Integer> timestampMap = gson.fromJson(timestampString, new TypeToken<HashMap<Integer, Integer>>(){}.getType());
            try {
                // For an absent id, get returns null and unboxing it into the int throws
                // NullPointerException, which is caught so the -1 default stays; e.g. tapp 7 with
                // {"42":1700} yields -1.
                currentTimestamp = timestampMap.get(tappId);
            } catch (NullPointerException nullPointerException) {
                // no timestamp stored for this tapp
            } catch (Exception e) {e.printStackTrace();}
        }

        return currentTimestamp;

    }

    public static void setTitleImageTimestamp(int tappId, int timestamp, boolean remove) {
        setTitleTimestamp(tappId, timestamp, remove, PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS);
    }

    public static void setTitleVideoTimestamp(int tappId, int timestamp, boolean remove) {
        setTitleTimestamp(tappId, timestamp, remove, PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS);
    }

    public static void setTitleSecondLayerTimestamp(int tappId, int timestamp, boolean remove) {
        setTitleTimestamp(tappId, timestamp, remove, PREFERENCES_TAPP_TITLE_SECOND_LAYER_IMAGE_TIMESTAMPS);
    }

    /**
     * Reads the whole map, drops any existing entry for the tapp, adds the new timestamp unless
     * remove is true, and writes the map back as JSON. For example {"42":1700} with tapp 42,
     * timestamp 1800 and remove false becomes {"42":1800}, and with remove true becomes {}.
     */
    private static void setTitleTimestamp(int tappId, int timestamp, boolean remove, final String preferenceName) {
        Gson gson = new Gson();
        String timestampString = Preferences.getPreference(SlitteApp.Companion.getAppContext(), preferenceName, null);
        HashMap<Integer, Integer> timestampMap = new HashMap<>();

        if (!TextUtils.isEmpty(timestampString)) {
            Type type = new TypeToken<HashMap<Integer, Integer>>(){}.getType();

            if(type != null) {
                timestampMap = gson.fromJson(timestampString, type);
                // A stored JSON null parses to a null map, so an empty map is used instead.
                if (timestampMap == null) {
                    timestampMap = new HashMap<>();
                }

                timestampMap.remove(tappId);
            }
            else
            {
                // In this branch the map stays empty, so the write below stores at most this
                // tapp's entry.
                Log.e(TAG, "Unable to determine type for gson", new LogData()
                        .add("tappId", tappId)
                        .add("timestamp", timestamp)
                        .add("remove", remove)
                        .add("preferenceName", preferenceName)
                        .add("timestampString", timestampString));
            }
        }

        if (!remove) {
            timestampMap.put(tappId, timestamp);
        }

        String mapString = gson.toJson(timestampMap);
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), preferenceName, mapString);
    }

    public static void deleteTitleImageFile(int tappId) {
        deleteTitleFile(tappId, BACKGROUND_IMAGE_FILE_NAME);
    }

    public static void deleteTitleVideoFile(int tappId) {
        deleteTitleFile(tappId, BACKGROUND_TITLE_VIDEO_FILE_NAME);
        deleteTitleFile(tappId, BACKGROUND_TITLE_VIDEO_TEMP_FILE_NAME);
    }
    public static void deleteTitleSecondLayerFile(int tappId) {
        deleteTitleFile(tappId, BACKGROUND_SECONDLAYER_FILE_NAME);
    }

    /**
     * FileManager resolves the path from the TappCover image type, the file name and the tapp id
     * as a string.
     */
    private static void deleteTitleFile(int tappId, String fileName) {
    FileManager.deleteFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.TappCover, fileName, String.valueOf(tappId)));
    }
}
