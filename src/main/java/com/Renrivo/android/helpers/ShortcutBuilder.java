/*
 * Asks the launcher to add home screen shortcuts that open the app, a single tapp or a link, and
 * keeps the app's dynamic shortcut list in sync with its favorite tapps. Tab shortcuts first
 * render an icon on a background thread, or load one through Picasso when an image URL is given,
 * then go to createShortcutIntent on the main thread. From Android O onward the shortcut is a
 * pinned ShortcutInfo request; on older versions it is sent as the launcher's INSTALL_SHORTCUT
 * broadcast. createAppFlag rebuilds the dynamic shortcuts from the favorites, with a QR scanner
 * entry first when the app is the chayns app.
 */
package com.Renrivo.android.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.UUID;

public class ShortcutBuilder {

    /**
     * Picasso keeps only a weak reference to its Target, so this field holds the most recent one
     * until its callback runs; a newer request overwrites it.
     */
    private static Target target;

    private static final String TAG = ShortcutBuilder.class.getSimpleName();

    public static void createAppShortcut() {
        createShortcut(null, null, true);
    }

    public static void createShortcut(Tab _tab) {
        createShortcut(_tab, null);
    }

    public static void createShortcut(Tab _tab, String _imageURL) {
        createShortcut(_tab, _imageURL, false);
    }

    /**
     * Does nothing when there is no tab and no app-only request. In app-only mode the background
     * step yields a null bitmap, and createShortcutIntent then uses the resource icon instead.
     */
    private static void createShortcut(Tab _tab, String _imageURL, boolean _onlyApp) {
        if(_tab != null || _onlyApp){
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap icon = null;
                    if(!_onlyApp){
                        if(_tab.getIconStyle() != null){
                            Iconify.FAIconStyle.fromInt(_tab.getIconStyle());
                        }

                        // The style argument is null here, so the tab's icon style does not reach
                        // the rendered bitmap.
                        icon = createTappBitmapReverse(_tab.getIcon(), null);
                    }

                    return icon;
                }

                @Override
                protected void onPostExecute(final Bitmap icon) {
                    // A given image URL replaces the rendered icon, which is then unused; the
                    // shortcut is only created once Picasso delivers the image, and nothing
                    // happens if loading fails.
                    if(_imageURL != null){
                        try {
                            target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // Scales the downloaded image to the shortcut dimension
                                    // resources before handing it to the same path the rendered
                                    // icon takes.
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_height), SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_width), false);
                                    createShortcutIntent(scaledBitmap, _tab, _onlyApp);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            };
                            Picasso.get().load(_imageURL).into(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        createShortcutIntent(icon, _tab, _onlyApp);
                    }



                }
            }, new Void[0]);
        }
    }

    /**
     * Both checks run before any intent is built, so a missing icon or name throws instead of
     * asking for a shortcut without a label or image. The boolean result of executeCreateShortcut
     * is dropped here.
     */
    public static void createShortcut(String siteID, Integer tappID, Uri targetURI, final Bitmap icon, String name) {
        if (icon == null) {
            throw new IllegalArgumentException("Icon is required");
        } else if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Name is required");
        }

        Intent shortcutIntent = createIntent(siteID, tappID, targetURI);
        executeCreateShortcut(SlitteApp.Companion.getAppContext(), shortcutIntent, icon, name);
    }

    /**
     * The intent targets the splash activity explicitly, and its data URI carries the same values
     * as the extras, so the receiver can read them either way. Each extra is only added for a
     * non-null argument.
     */
    public static Intent createIntent(String siteID, Integer tappID, Uri targetURI) {
        Context context = SlitteApp.Companion.getAppContext();

        Uri intentURI = Uri.parse(getIntentUriString(siteID, tappID, targetURI));

        Intent shortcutIntent = new Intent(context, SlitteSplashScreenActivity.class);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.setData(intentURI);

        if (siteID != null) {
            shortcutIntent.putExtra("CHAYNS_INTENT_EXTRA_SITEID", siteID);
        }

        if (tappID != null) {
            shortcutIntent.putExtra("CHAYNS_INTENT_EXTRA_TAPPID", tappID);
        }

        if (targetURI != null) {
            // The target URI is stored percent-encoded, just as it is in the targetUri query
            // parameter.
            shortcutIntent.putExtra("CHAYNS_INTENT_EXTRA_TARGETURI", Uri.encode(targetURI.toString()));
        }

        return shortcutIntent;
    }

    private static String getIntentUriString(String siteID, Integer tappID, Uri targetURI) {
        String ourSiteID = SlitteApp.Companion.getSiteID();
        String scheme = "chayns-" + ourSiteID;
        String action;

        if (SlitteApp.Companion.isChaynsApp() && siteID != null && !siteID.equals(ourSiteID)) {
            action = "selectLocation";
        } else {
            action = "selectTapp";
        }

        ArrayList<String> queryItems = new ArrayList<>();

        if (siteID != null) {
            queryItems.add("siteId=" + siteID);
        }

        if (tappID != null) {
            queryItems.add("tappId=" + tappID);
        }

        if (targetURI != null) {
            queryItems.add("targetUri=" + Uri.encode(targetURI.toString()));
        }

        StringBuilder query = new StringBuilder();

        for (String queryItem : queryItems) {
            query.append("&");
            query.append(queryItem);
        }

        // Each item was written with a leading '&', so the first one is swapped for '?'; an empty
        // query adds nothing at all.
        if (query.length() > 0) {
            query.deleteCharAt(0);
            query.insert(0, '?');
        }

        return scheme + "://" + action + query.toString();
    }

    /**
     * Returns false when no shortcut can be requested. True only means the request was made, not
     * that the user or launcher accepted it.
     */
    private static boolean executeCreateShortcut(Context context, Intent shortcutIntent, Bitmap icon, String name) {
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A fresh random ID for every call, so repeated requests for the same target never
            // reuse or update an existing pinned shortcut.
            String id = UUID.randomUUID().toString();

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            if (shortcutManager == null) {
                return false;
            }

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id);
            builder.setShortLabel(name);
            builder.setIcon(Icon.createWithBitmap(icon));
            builder.setIntent(shortcutIntent);

            shortcutManager.requestPinShortcut(builder.build(), null);

            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Before Android O the legacy broadcast needs the INSTALL_SHORTCUT permission;
                // from M onward it is checked at runtime, and without it nothing is sent.
                int permissionResult = context.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT");

                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            addIntent.putExtra("android.intent.extra.shortcut.NAME", name);
            addIntent.putExtra("android.intent.extra.shortcut.ICON", icon);

            context.sendBroadcast(addIntent);

            return true;
        }
    }

    @SuppressLint("NewApi")
    private static void createShortcutIntent(Bitmap _icon, Tab _tab, boolean _onlyApp) {

        if (_icon == null && _onlyApp == false)
            return;

        try {
            Context context = SlitteApp.Companion.getAppContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = context.getResources().getString(R.string.location_name);

                // A trailing '*' is removed from the tab text, so "News*" becomes the label
                // "News"; without a tab the site's location_name string is the label.
                if (_tab != null) {
                    name = _tab.getText();
                    if ((name != null) && name.endsWith("*")) {
                        name = name.substring(0, name.length() - 1);
                    }
                }

                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                // Some launchers cannot pin shortcuts; the user gets a toast instead, and nothing
                // is requested.
                if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                    Toast.makeText(context, context.getString(R.string.ToastCreateShortcutNotSupported), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (_tab != null) {
                    if (name != null) {
                        String siteId = SlitteApp.Companion.getSiteID();
                        String unifiedIntentString = "chayns-" + siteId + "://selectTapp?" + "TappID=" + _tab.getTappID();

                        // The tapp ID serves as the shortcut ID, so every shortcut for one tapp
                        // shares an ID. The intent is only a URI with a "TappID" parameter, not
                        // the explicit splash intent that createIntent builds.
                        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, String.valueOf(_tab.getTappID()));
                        builder.setShortLabel(name);
                        builder.setLongLabel(context.getResources().getString(R.string.location_name));
                        builder.setIcon(Icon.createWithBitmap(_icon));
                        builder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(unifiedIntentString)));

                        shortcutManager.requestPinShortcut(builder.build(), null);
                    }
                } else {
                    Intent appIntent = new Intent(context, SlitteSplashScreenActivity.class);
                    appIntent.setAction(Intent.ACTION_MAIN);

                    // The app shortcut gets a random ID and the launcher icon resource, and a MAIN
                    // intent, so it starts the app the way the launcher does.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, UUID.randomUUID().toString());
                    builder.setShortLabel(name);
                    builder.setIcon(Icon.createWithResource(context, R.drawable.icon_96x96));
                    builder.setIntent(appIntent);

                    shortcutManager.requestPinShortcut(builder.build(), null);
                }
            } else {
                Intent shortcutIntent = new Intent(context, SlitteSplashScreenActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Legacy path: the tapp ID goes in as an extra on the explicit splash intent
                // rather than in a URI.
                if (!_onlyApp) {
                    shortcutIntent.putExtra("PREF_LAST_SELECTED_TAPP", _tab.getTappID());
                }

                Intent addIntent = new Intent();
                addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                if (_onlyApp) {
                    addIntent.putExtra("android.intent.extra.shortcut.NAME", context.getResources().getString(R.string.location_name));
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_96x96));
                } else {
                    String name = _tab.getText();
                    if ((name != null) && name.endsWith("*")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    addIntent.putExtra("android.intent.extra.shortcut.NAME", name);
                    addIntent.putExtra("android.intent.extra.shortcut.ICON", _icon);
                }
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);

                // The confirmation toast is skipped for app shortcuts and on Samsung and Sony
                // devices, identified by a case-insensitive match on the manufacturer name.
                if (!_onlyApp && !Build.MANUFACTURER.toLowerCase().contains("samsung") && !Build.MANUFACTURER.toLowerCase().contains("sony")) {
                    Toast.makeText(context, String.format(context.getString(R.string.ToastCreateShortcut), _tab.getText()), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogData data = new LogData();

            if (_tab != null) {
                data.add("tappId", _tab.getTappID());
            } else {
                data.add("_tab", "null");
            }

            Log.e(TAG, e, "Shortcut exception", data);
        }
    }

    /**
     * Draws the tab icon and a small badge onto one bitmap. The order of drawing is the stacking
     * order: a translucent background rectangle, the icon, a filled oval in the full theme color,
     * and a white-tinted badge on top. If any step throws, the error is printed and the partly
     * drawn bitmap, or null if creation failed, is returned.
     */
    private static Bitmap createTappBitmapReverse(String _iconName, Iconify.FAIconStyle _fontStyle) {

        Bitmap b = null;
        try {
            Resources res = SlitteApp.Companion.getAppContext().getResources();
            b = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.shortcut_height), res.getDimensionPixelSize(R.dimen.shortcut_width), Bitmap.Config.ARGB_8888);

            FAIcon icon;

            icon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFAIcon(_iconName);

            Drawable iconDrawable = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getIconDrawable(SlitteApp.Companion.getAppContext(),
                    icon, _fontStyle, (int) res.getDimension(R.dimen.tapp_font_awesome_size_reverse), (int) res.getDimension(R.dimen.tapp_font_awesome_size_reverse),
                    ColorManager.getINSTANCE().getColor(1f), false, 0);

            int picsIcon;

            // The badge image depends on an integer resource: 1 picks push, anything else picks
            // push_chayns.
            if (SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                picsIcon = R.drawable.push;
            } else {
                picsIcon = R.drawable.push_chayns;
            }

            Bitmap planetIcon = BitmapFactory.decodeResource(res, picsIcon);

            Bitmap tempPlanetIcon = Bitmap.createScaledBitmap(planetIcon, res.getDimensionPixelSize(R.dimen.app_icon_height_reverse), res.getDimensionPixelSize(R.dimen.app_icon_width_reverse), false);

            // SRC_ATOP keeps the badge's alpha but paints all of its visible pixels white.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            Drawable d = iconDrawable.getCurrent();
            Bitmap iconZ = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse), res.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(iconZ);
            // The icon drawable is first rendered into its own bitmap so that it can be placed at
            // the margin offset below.
            d.draw(canvas2);

            Canvas canvas = new Canvas(b);

            Paint backgroundPaint = new Paint();
            // The color with factor 0.28 is used for the background, against 1 for the oval, so
            // the rectangle is a lighter form of the theme color than the oval.
            backgroundPaint.setColor(ColorManager.getINSTANCE().getColor(0.28f));
            canvas.drawRect(new Rect(0, 0, res.getDimensionPixelSize(R.dimen.tapp_icon_height_reverse2), res.getDimensionPixelSize(R.dimen.tapp_icon_width_reverse2)),
                    backgroundPaint);

            canvas.drawBitmap(iconZ, res.getDimensionPixelSize(R.dimen.dummy_margin), res.getDimensionPixelSize(R.dimen.dummy_margin), null);

            Rect rect = new Rect(res.getDimensionPixelSize(R.dimen.container_top), res.getDimensionPixelSize(R.dimen.container_left), res.getDimensionPixelSize(R.dimen.container_right),
                    res.getDimensionPixelSize(R.dimen.container_bottom));

            RectF rectF = new RectF(rect);

            Paint containerBackgroundPaint = new Paint();
            containerBackgroundPaint.setColor(ColorManager.getINSTANCE().getColor(1f));
            containerBackgroundPaint.setAntiAlias(true);

            canvas.drawOval(rectF, containerBackgroundPaint);

            Paint dummyPaint = new Paint();

            dummyPaint.setColorFilter(colorFilter);

            canvas.drawBitmap(tempPlanetIcon, res.getDimensionPixelSize(R.dimen.tapp_icon_position_left), res.getDimensionPixelSize(R.dimen.tapp_icon_position_top), dummyPaint);

            // The two temporary bitmaps are recycled only after drawBitmap has copied their pixels
            // into b, so the returned bitmap keeps the picture.
            tempPlanetIcon.recycle();
            iconZ.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /*
        short cuts on android 7.1 and higher
     */
    public static void createAppFlag() {
        //don't create shortcuts for android <7.1
        if (android.os.Build.VERSION.SDK_INT < 25) {
            return;
        }

        Context context = SlitteApp.Companion.getAppContext();
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        // Removing all entries first means a run that builds no entries, or no favorites at all,
        // leaves no dynamic shortcuts behind, since setDynamicShortcuts is then never called.
        shortcutManager.removeAllDynamicShortcuts();

        ArrayList<Tab> _favoriteTabs = TabManager.getINSTANCE().getFavoriteTapps();

        if (_favoriteTabs != null && _favoriteTabs.size() > 0) {
            String currentSiteID = SlitteApp.Companion.getSiteID();
            ArrayList<ShortcutInfo> shortcutInfoList = new ArrayList<>();
            ArrayList<Tab> bottomNavigationTapps = null;

            // In the chayns app, only favorites that are also in the bottom navigation or the more
            // view get a shortcut; in other apps this list stays null and every favorite
            // qualifies.
            if (SlitteApp.Companion.isChaynsApp()) {

                bottomNavigationTapps = new ArrayList<>();
                bottomNavigationTapps.addAll(SlitteApp.Companion.getMyChaynsBottomNavigationTapps(null));
                bottomNavigationTapps.addAll(SlitteApp.Companion.myChaynsMoreViewTapps());
            }


            // The QR scanner entry comes first, so it keeps its slot when the system limit is
            // reached.
            ShortcutInfo qrScanShortcutInfo = generateQrShortcutInfo(context, currentSiteID);

            if (qrScanShortcutInfo != null) {
                shortcutInfoList.add(qrScanShortcutInfo);
            }

            for (int i = 0; i < _favoriteTabs.size(); i++) {
                // The system limit per activity is checked before each tab, so the list never
                // grows beyond what setDynamicShortcuts accepts.
                if (shortcutInfoList.size() >= shortcutManager.getMaxShortcutCountPerActivity()) {
                    break;
                }
                //stop at 3 shortcuts unless the qr scanner shortcut was generated
                if (qrScanShortcutInfo == null && shortcutInfoList.size() == 3) {
                    break;
                }

                Tab tab = _favoriteTabs.get(i);
                if (tab == null || tab.getTappID() == SlitteActivity.getFirstTappId()) {
                    continue; // zur ersten auf keinen fall ein shortcut
                }

                if (bottomNavigationTapps != null) {
                    boolean tappIsInBottomNavigation = false;
                    for (Tab bottomTab : bottomNavigationTapps) {
                        boolean sameTab = bottomTab != null && bottomTab.getTappID() == tab.getTappID();
                        if (sameTab) {
                            tappIsInBottomNavigation = true;
                            break;
                        }
                    }
                    if (!tappIsInBottomNavigation) {
                        continue; // only tapps from the bottom navigation or more view
                    }
                }

                String name = tab.getText();
                Iconify.FAIconStyle style = null;
                if (tab.getIconStyle() != null) {
                    style = Iconify.FAIconStyle.fromInt(tab.getIconStyle());
                }

                // A tab whose icon name is unknown yields a null bitmap and gets no entry, without
                // taking a slot.
                Bitmap bitmap = getIcon(context, FAIconManager.getInstance(context).getFAIcon(tab.getIcon()), style);

                if (bitmap != null) {
                    String tappId = String.valueOf(_favoriteTabs.get(i).getTappID());
                    String intentUriString = "chayns-" + currentSiteID + "://selectTapp?" + "TappID=" + tappId;

                    // Using the tapp ID as the shortcut ID gives each tapp one stable entry across
                    // rebuilds.
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, tappId)
                            .setShortLabel(name)
                            .setLongLabel(name)
                            .setIcon(Icon.createWithBitmap(bitmap))
                            .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUriString)))
                            .build();

                    shortcutInfoList.add(shortcutInfo);
                }
            }
            if (shortcutInfoList.size() <= 0) {
                return;
            }
            shortcutManager.setDynamicShortcuts(shortcutInfoList);
        }

    }

    /**
     * Only the chayns app gets this entry; any exception while building it gives null, and
     * createAppFlag then works without the QR entry.
     */
    private static ShortcutInfo generateQrShortcutInfo(Context context, String currentSiteID) {
        if (!SlitteApp.Companion.isChaynsApp()) {
            return null;
        }

        try {
            Bitmap iconQrScanner = getIcon(context, FAIconManager.getInstance(context).getFAIcon("ts-chayns-scan"), Iconify.FAIconStyle.FONT_TS);

            return new ShortcutInfo.Builder(context, "sc_scan_qr")
                    .setShortLabel(context.getString(R.string.shortcut_lable_short_qr_scanner))
                    .setLongLabel(context.getString(R.string.shortcut_lable_long_qr_scanner))
                    .setIcon(Icon.createWithBitmap(iconQrScanner))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("chayns-" + currentSiteID + "://selectTapp?tappAction=scan_qr")))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders the icon as a square of the shortcut_icon_width size, then draws it at half scale in
     * the center of a new bitmap of the same size. For a 96×96 source, buffer1 and buffer2 are (96
     * − 48) / 2 = 24, so the icon fills the rectangle (24, 24, 72, 72) and leaves a margin of a
     * quarter of the width on each side. A null icon returns null.
     */
    public static Bitmap getIcon(Context context, FAIcon icon, Iconify.FAIconStyle style) {

        if (icon == null) {
            return null;
        }

        Bitmap iconZ = FAIconManager.getInstance(context)
                .getBitmap(
                        context,
                        icon,
                        style,
                        (int) context.getResources().getDimension(R.dimen.shortcut_icon_width),
                        (int) context.getResources().getDimension(R.dimen.shortcut_icon_width),
                        ColorManager.getINSTANCE().getColor(1.0f),
                        false,
                        0);


        float ratio = 0.5f;
        float sourceWidth = iconZ.getWidth();
        float sourceHeight = iconZ.getHeight();
        float heightpercent;
        float widthPercent;


        int dstWidth;
        int dstHeight;

        dstWidth = (int) sourceWidth;
        dstHeight = (int) sourceHeight;

        heightpercent = sourceHeight * ratio;
        widthPercent = sourceWidth * ratio;


        float buffer1 = (sourceHeight - heightpercent) / 2;
        float buffer2 = (sourceWidth - widthPercent) / 2;


        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, iconZ.getConfig());

        Canvas canvas = new Canvas(bitmap);
        // The source rectangle is the whole icon bitmap, because dstWidth and dstHeight equal its
        // size; only the destination rectangle shrinks.
        canvas.drawBitmap(iconZ, new Rect(0, 0, dstWidth, dstHeight), new Rect((int) buffer2, (int) buffer1, (int) (buffer2 + widthPercent), (int) (buffer1 + heightpercent)), null);

        return bitmap;
    }
}
