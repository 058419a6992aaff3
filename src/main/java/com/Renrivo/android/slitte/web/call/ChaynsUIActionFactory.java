/*
 * Turns UI calls coming from a web view into Android actions. Each method either posts an event on
 * the app's EventBus, starts or finishes an activity, or calls the hosting activity directly, and
 * most pick their path by checking which activity type currently hosts the web view. Per-instance
 * state is the wrapped web view plus a Bundle built when another site is opened. A static list
 * keeps Picasso icon targets reachable while a shortcut icon loads. Screenshots render the window
 * into a bitmap, Base64-encode it and may save it to the gallery after a storage-permission
 * request, reporting through the caller's callback.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshViewCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;
import com.Renrivo.android.helpers.DeviceSetupUtil;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.ImageSliderActivity;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.ICallback;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.SaveStatusCallback;
import com.Renrivo.android.slitte.data.model.SliderImage;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.BaseChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsCallsImpl;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.SimpleWebActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renrivo.utilities.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Ein ChaynsCallFactory implementiert mit chayns ui Funktionen verbundene Funktionen wie z.B. 
 * einen Zweig auswählen, eine externe Seite anzeigen oder einen App Shortcut erstellen
 *
 */
public class ChaynsUIActionFactory implements UiActionFactory {
	
	/**
	 * openExternalUrl appends the app name and optional path to this prefix, e.g. app name "abc"
	 * and path "/x" give prefix + "abc/x".
	 */
	public static final String chaynsSiteUrlPrefix = "https://chayns.net/";
	public static final String chaynsTappIdUrlPath = "/tapp/index/";
	public static final String TAG = ChaynsUIActionFactory.class.getSimpleName();
	/**
	 * Request code used by openInternalURL's startActivityForResult, so the host activity can tell
	 * this result apart from others.
	 */
	public static int INTERNAL_URL_CLOSE_RESULT = 6347;
	/**
	 * Source of the host activity and the current tab for nearly every method; it is set once, in
	 * the constructor.
	 */
	private IChaynsWebView webView;
	/**
	 * Replaced on every openExternalUrl call that has an app name. The delayed lambda reads this
	 * field when it runs, not when it is posted.
	 */
	private Bundle args;
	/**
	 * Picasso keeps Targets only weakly, so each anonymous target is held here from just before
	 * its load until onBitmapLoaded or onBitmapFailed removes it. Adding happens in a main-thread
	 * post, and Picasso delivers its callbacks on the main thread.
	 */
	private static final ArrayList<Target> pendingIconTargets = new ArrayList<>();
	public ChaynsUIActionFactory(IChaynsWebView webView) {
		this.webView = webView;
	}
	
	
	@Override
	public void selectAlbumById(long id) {
		// The numeric id becomes its decimal string, e.g. 42 becomes "42", and goes out in the
		// same event type that selectAlbumByName uses.
		EventBus.getInstance().post(new OnSelectAlbumEvent(""+id));
	}


	@Override
	public void selectAlbumByName(String name) {
		EventBus.getInstance().post(new OnSelectAlbumEvent(name));
	}


	/**
	 * Routing depends on the host. Outside SlitteActivity, an independent sub tapp opens in its
	 * own WebActivity. An ExclusiveActivity host may be finished first, and an
	 * IntercomThreadActivity host is finished and may have its id remapped. In SlitteActivity one
	 * id opens the device setup page instead. The nav name argument is still forwarded despite its
	 * name.
	 */
	@Override
	public void selectTappById(int id, String ignoredNavName) {
		
		// wenn es ein Tapp ist, welches nicht unabhängig geöffnet werden soll, dann nicht in einem eigenen Fenster öffnen
		if (!(webView.getActivity() instanceof SlitteActivity)) {
			// An unknown id returns null here, and the code then falls through to the normal
			// selection below.
			SubTapp subTapp = SubTappManager.getINSTANCE().getSubTapp(id);
			if (subTapp!=null && subTapp.isIndependent()) {
				Intent intent = new Intent(webView.getActivity(), WebActivity.class);
				intent.putExtra("INTENT_EXTRA_TAPP", subTapp);
				webView.getActivity().startActivity(intent);
				return;
			}
		}
		
		if (webView.getActivity() instanceof ExclusiveActivity) {

			// The current tapp comes from TabManager's global state, not from this web view's own
			// tab.
			Integer currTappId = TabManager.getINSTANCE().getCurrentTappId();
			Tab currTapp = TabManager.getINSTANCE().getTapp(currTappId);

			ExclusiveActivity currentExclusive = (ExclusiveActivity) webView.getActivity();
			// The exclusive host is closed only when the current tab's view mode is EXCLUSIVE;
			// otherwise it stays open behind the selection.
			if(currTapp !=null && currTapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE){
				currentExclusive.finish();
			}
		}else if (webView.getActivity() instanceof IntercomThreadActivity) {
			((IntercomThreadActivity)webView.getActivity()).finish();

			String intercomAppId = "58585";
			// Compared as integers; the replaced id is the one posted in the event further down.
			if(id == Integer.parseInt(intercomAppId)) {
				intercomAppId = "251441"; // Intercom-Tapp-ID umleiten
				id = Integer.parseInt(intercomAppId);
			}
		}
		
		// This branch returns before any event is posted, so the setup page replaces normal tab
		// selection for this id.
		if (webView.getActivity() instanceof SlitteActivity) {
			if (id==412464) {
				DeviceSetupUtil.Companion.executeSwitchToSetupNewDevicePage(webView.getActivity(), ignoredNavName);
				return;
			}
		}

		// Without this flag no selection event is posted at all, even if a host activity was
		// already finished above.
		if (SlitteApp.Companion.isChaynsApp()) {

			//Bei TappID 552789 wird der Shop mit -2 geöffnet
			if (id == 552789)
				id = -2;

			// Posts the possibly rewritten id, e.g. the shop id mapped to -2 or the remapped
			// intercom id.
			EventBus.getInstance().post(new OnSelectTapEvent(id, ignoredNavName, OnSelectTapEvent.TapEventType.TAPPID, false));
		}
	}
	

	@Override
	public void selectTappByName(String name, String siteId) {
		// The site id travels as the event's second argument, next to the tapp name.
		EventBus.getInstance().post(new OnSelectTapEvent(name, siteId, OnSelectTapEvent.TapEventType.NAME));
	}
	
	@Override
	public void selectTappByShowName(String name, String tappName) {
		EventBus.getInstance().post(new OnSelectTapEvent(name, tappName, OnSelectTapEvent.TapEventType.TEXT));
	}
	
	@Override
	public void selectBottomTapp(int id, int position, boolean screenOnly) {
		if (webView.getActivity() instanceof SlitteActivity) {
			SlitteActivity activity = (SlitteActivity) webView.getActivity();
			// A non-negative id takes precedence over position, e.g. id -1 with position 2 selects
			// the tab at position 2. When no tab matches, nothing happens.
			Tab tab = id >= 0 ? activity.getBottomTabById(id) : activity.getBottomTabByPosition(position);
			if (tab != null) {
				// The event carries the found tab's own id with no nav name, so the bottom tab is
				// opened like any id-based selection.
				EventBus.getInstance().post(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
			}
		}
	}

	@Override
	public void refreshView(int mode, boolean clearCache) {
		final Activity activity = webView.getActivity();
		// The underlying view can only be reached through ChaynsCallsImpl; any other web view type
		// makes the call silently do nothing.
		if (activity == null || !(webView instanceof ChaynsCallsImpl)) {
			return;
		}
		final BaseChaynsWebView view = ((ChaynsCallsImpl) webView).getChaynsWebView();
		// Everything runs on the UI thread because recreating the activity and working with the
		// web view must happen there.
		activity.runOnUiThread(() -> {
			// mode is a bit set. RECREATE_APP wins over every other bit and skips cache clearing,
			// e.g. RECREATE_APP together with RELOAD_TAPP only recreates.
			if ((mode & RefreshViewCall.REFRESH_TYPE.RECREATE_APP.getValue()) != 0) {
				activity.recreate();
				return;
			}
			// The cache is cleared before any reload below, so that reload fetches fresh content.
			if (clearCache) {
				view.clearCache(true);
			}
			// The all-tapps modifier only counts in SlitteActivity, where every tab in the flat
			// list is force-reloaded and the current view gets no extra reload. In any other host
			// the check falls through to the reload bits.
			if ((mode & RefreshViewCall.REFRESH_TYPE.ALL_TAPPS_MODIFIER.getValue()) != 0 && activity instanceof SlitteActivity) {
				for (Tab tab : TabManager.getINSTANCE().getTappsFlat()) {
					((SlitteActivity) activity).forceReloadTapp(tab.getTappID());
				}
			} else if ((mode & (RefreshViewCall.REFRESH_TYPE.RELOAD_TAPP.getValue() | RefreshViewCall.REFRESH_TYPE.RECREATE_TAPP.getValue())) != 0) {
				// RELOAD_TAPP and RECREATE_TAPP both end up as the same plain reload of this view.
				view.reload();
			}
		});
	}

	@Override
	public void selectTappByPositition(int position, String tappName) {
		EventBus.getInstance().post(new OnSelectTapEvent(position, tappName, OnSelectTapEvent.TapEventType.POSITION, false));
	}

	@Override
	public void selectTapp(Tapp tappWithOptions, String locationName) {
		// The Tapp is wrapped in a new Tab and handed to the main activity; other hosts ignore the
		// call.
		if (webView.getActivity() instanceof SlitteActivity) {
			((SlitteActivity) webView.getActivity()).selectTapp(new Tab(tappWithOptions), locationName);
		}
	}

	@Override
	public void showImageViewer(int index, ArrayList<String> rawimages, ArrayList<ShowPictureCall.PictureItem> images) {
	    ArrayList<SliderImage> sliderImages = new ArrayList<SliderImage>();
		// Structured items take precedence. When they are present, rawimages is ignored even if
		// every item is filtered out below.
		if (images!=null && images.size() > 0) {
    		for (ShowPictureCall.PictureItem imgItem : images) {
    		    // An item is kept when it has at least one of URL or data URL, e.g. an item with
    		    // only a data URL still shows.
    		    if (!TextUtils.isEmpty(imgItem.getUrl()) || !TextUtils.isEmpty(imgItem.getDataUrl())) {
    		        sliderImages.add(new SliderImage(imgItem.getUrl(), imgItem.getDescription(), imgItem.getTitle(), imgItem.getDataUrl()));
    		    }
    		}
		} else if (rawimages != null && rawimages.size() > 0) {
    		for (String imgUrl : rawimages) {
    			if (imgUrl != null) {
    			    // Raw strings go into the fourth constructor slot, the same slot that
    			    // getDataUrl fills above, and the other fields are left null.
    			    sliderImages.add(new SliderImage(null, null, null, imgUrl));
    			}
    		}
		}
		
		// When nothing survives filtering, no slider opens. The start index is passed on without
		// any range check.
		if (sliderImages.size() > 0) {
            // open image slider
            Intent intent = new Intent(webView.getActivity(), ImageSliderActivity.class);
            intent.putParcelableArrayListExtra("images", sliderImages);
		    intent.putExtra("startIndex", index);
		    webView.getActivity().startActivity(intent);
		}
	}
	
	
	
	@Override
	public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData result, boolean animate) {
		// The close result is stored on the activity for it to hand back. The activity finishes
		// only when it was started with the external-URL extra, as openInternalURL sets it.
		if (webView.getActivity() instanceof BaseFragmentActivity) {
			BaseFragmentActivity fragActivity = (BaseFragmentActivity)webView.getActivity();
			fragActivity.setChaynsCallResultData(result);
			if (webView.getActivity().getIntent().hasExtra("INTENT_EXTRA_URL_EXTERN")) {
				webView.getActivity().finish();
			}
		} else if (webView.getActivity() instanceof IntercomThreadActivity) {
			((IntercomThreadActivity) webView.getActivity()).removeLastView(result);
		}
	}

	@Override
	public void removeSubTapp(int id) {
		// The sub tapp leaves the manager first. The window closes only when the removed id is the
		// current tab and the host is a WebActivity.
		SubTappManager.getINSTANCE().removeSubTapp(id);
		if (webView.getTab().getTappID()==id) {
			// aktuelles Tapp wurde gelöscht - schließe aktuelle WebActivity
			if (webView.getActivity() instanceof WebActivity) {
				webView.getActivity().finish();
			}
		}
	}

	@Override
	public void closeCurrentView() {
		// This variant passes no result back, and hosts of any other type ignore it.
		if (webView.getActivity() instanceof WebActivity || webView.getActivity() instanceof SimpleWebActivity) {
			webView.getActivity().finish();
		}
	}

	@Override
	public void createOrUpdateSubTapp(com.Renrivo.android.chayns.calls.data.Tapp data) {
		SubTapp subTapp = new SubTapp(data);
		// The flag is true when the sub tapp is created outside SlitteActivity, and selectTappById
		// reads it to decide on a separate WebActivity.
		subTapp.setIndependent(!(webView.getActivity() instanceof SlitteActivity)); // auf false setzen wenn INNERHALB von slitte aufgerufen
		subTapp.setParentTappID(webView.getTab().getTappID());
		subTapp.setType(Tapp.TAPP_TYPE.URL.ordinal());
		// The name is derived from the id, e.g. tapp id 123 gives "SubTapp123".
		subTapp.setName("SubTapp"+subTapp.getTappID());
		
		SubTappManager.getINSTANCE().addSubTapp(subTapp);
	}

	@Override
	public void createTappShortcut(String name, String siteId) {
		if (webView.getActivity() instanceof SlitteActivity) {
			Tab tab = webView.getTab();
			// A null, empty or whitespace-only name keeps the tab's existing text. Otherwise the
			// text is set on the tab returned by getTab before the shortcut is built from it.
			if (name!=null && name.trim().length() > 0) {
				tab.setText(name);
			}
			ShortcutBuilder.createShortcut(tab, siteId);
		}
	}

	/**
	 * Icon choice, in order: the decoded Base64 bitmap, then the site's push icon loaded through
	 * Picasso, then the bundled app icon. The site id and name are normalised first.
	 */
	@Override
	public void createShortcut(String siteId, Integer tappID, String filesIconUrl, String name, String iconBase64) {
		// siteId muss immer valide sein
		Pattern pattern = Pattern.compile("\\d{5}-\\d{5}");
		if (siteId == null) {
			// Null becomes an empty string so the matcher can run; an empty string fails the
			// pattern and falls back to the app's site id.
			siteId = "";		
		}
		
		if (!pattern.matcher(siteId).matches()){
			siteId = SlitteApp.Companion.getSiteID();
		}

		// Builds that are not the main app always use their own site id, whatever was passed.
		if(!SlitteApp.Companion.isChaynsApp()) {
			siteId = SlitteApp.Companion.getSiteID();
		}
		
		Uri iconFileUri = null;
		// Null or empty leaves the icon URI null.
		if (filesIconUrl != null && filesIconUrl.length() > 0) {
			iconFileUri = Uri.parse(filesIconUrl);
		}
		String finalName = name;
		if(name == null || name.length() == 0) {
			//chayns-App Name verwenden
			finalName = SlitteApp.Companion.getAppName();
		}
		
		Bitmap bitmap = null;
		// Only strings whose length is a multiple of 4 are decoded, e.g. length 8 is tried and
		// length 10 is skipped. decodeByteArray returns null for bytes that are not an image,
		// which leads to the fallback branch.
		if (iconBase64 != null && iconBase64.length() % 4 == 0) {
			byte[] decodedString = Base64.decode(iconBase64, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}
		
		if (bitmap != null) {
			// shortcut mit dem iconBase64 icon anlegen
			ShortcutBuilder.createShortcut(siteId, tappID, iconFileUri, bitmap, finalName);
		} else {
			// ggf. Location abrufen und daraus deren Bild für den Shortcut nutzen
			MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
			String iconUrl = null;
			if (myChaynsPushData!=null) {
				iconUrl = myChaynsPushData.getIconUrl();
			}
			if (iconUrl == null) {
				// With no push icon, the packaged drawable is turned into a bitmap and the
				// shortcut is created at once, without waiting.
				Bitmap chaynsAppIcon = drawableToBitmap(SlitteApp.Companion.getAppContext().getResources().getDrawable(R.drawable.icon_144));
				ShortcutBuilder.createShortcut(siteId, tappID, iconFileUri, chaynsAppIcon, finalName);
			} else {
				// Copies into final locals so the anonymous Target can capture them.
				Uri fIconFileUri = iconFileUri;
				final String fSiteId = siteId;
				final Integer fTappId = tappID;
				final String fName = finalName;
				// A failed load only drops the target, so no shortcut is created in that case.
				Target target = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						pendingIconTargets.remove(this);
						ShortcutBuilder.createShortcut(fSiteId, fTappId, fIconFileUri, bitmap, fName);
					}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						pendingIconTargets.remove(this);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};

				final String fIconUrl = iconUrl;
				Handler mainHandler = new Handler(Looper.getMainLooper());
				// Picasso's into(Target) must be called on the main thread. The target is added to
				// the list before the load starts, so it stays referenced for the whole load.
				mainHandler.post(() -> {
					pendingIconTargets.add(target);
					Picasso.get().load(fIconUrl).into(target);
				});
			}
		}
	}
	
	/**
	 * A BitmapDrawable's own bitmap is returned directly. Other drawables are drawn into a new
	 * ARGB bitmap of their intrinsic size, and a drawable with no intrinsic size (reported as -1)
	 * gets 1x1.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap bitmap;
		if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// The bounds match the canvas so the drawable fills the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * tel: opens the dialer without placing a call, and mailto: becomes a plain-text ACTION_SEND.
	 * Any other URL may first go through the async site check, then opens in a custom tab or a
	 * VIEW intent.
	 */
	@Override
	public void openExternalUrl(String url, boolean inCustomTab, boolean chaynsUrlCheck) {
		if (url!=null) {
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				webView.getActivity().startActivity(intent);
				return;
			}
			if (url.startsWith("mailto:")) {
				final MailTo mailTo =  MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain"); 
				// To and Cc are split on commas, e.g. two comma-separated recipients give a
				// two-element array; a missing field gives an empty array.
				i.putExtra(Intent.EXTRA_EMAIL, mailTo.getTo()==null?(new String[]{}):mailTo.getTo().split(","));
				i.putExtra(Intent.EXTRA_CC, mailTo.getCc()==null?(new String[]{}):mailTo.getCc().split(","));
				i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject()==null?"":mailTo.getSubject());
				i.putExtra(Intent.EXTRA_TEXT   , mailTo.getBody()==null?"":mailTo.getBody());
				webView.getActivity().startActivity(i);
				return;
			}

			if (chaynsUrlCheck) {
				SlitteURLHelper.Companion.isChaynsSite(url, resultUrl -> {
					// The scheme check ignores case. Only when SlitteActivity exists is the result
					// handed to it as a VIEW intent on the UI thread.
					if(resultUrl.toLowerCase().startsWith("chayns-6002108989://") && SlitteActivity.getInstance() != null) {
						Intent callTappIntent = new Intent();
						callTappIntent.setData(Uri.parse(resultUrl));
						callTappIntent.setAction(Intent.ACTION_VIEW);
						webView.getActivity().runOnUiThread(() -> {
							SlitteActivity.getInstance().handleOnResumeAction(callTappIntent, "INTENT_ACTION_CHAYNS_PROTOCOL");
						});
					}else {
						// The fallback opens the original url, not the resolved resultUrl.
						if (inCustomTab) {
							SlitteApp.Companion.openCustomTabIntent(webView.getActivity(), true, url);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							webView.getActivity().startActivity(intent);
						}
					}
				});

			} else {
				if (inCustomTab) {
					SlitteApp.Companion.openCustomTabIntent(webView.getActivity(), true, url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					webView.getActivity().startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Builds a site URL from the app name, location path and extra parameters, stores it with
	 * display options in args, and has SlitteActivity create the site view.
	 */
	@Override
	public void openExternalUrl(String appName, String colorHex, int colorMode,
			String locationPath, String locationName, boolean disablePushNotification, boolean forceLogin, String additionalParameters, String customDomain) {
		
		if (appName!=null) {
			// check if WebActivity already open - if yes close it!
			if (webView.getActivity() instanceof WebActivity) {
				// An open WebActivity, and the preference activity if it is open, are closed
				// before the new site opens.
				webView.getActivity().finish(); 
				if(SlittePreferenceActivity.getPrefActivity() != null) {
					SlittePreferenceActivity.getPrefActivity().finish();
				}
			}

			String chaynsUrl = chaynsSiteUrlPrefix + appName;
			
			boolean forceSelectLocation = false;
			
			if (locationPath != null) {
				// A location path is appended directly to the URL and forces location selection,
				// e.g. "abc" with "/x" gives ".../abc/x".
				chaynsUrl += locationPath;
				forceSelectLocation = true;
			}
			
			if (locationName == null) {
				locationName = SlitteApp.Companion.getAppContext().getString(R.string.location_name);
			}
			
			// A leading hash is added only when none appears anywhere, e.g. "ff0000" becomes
			// "#ff0000".
			if (colorHex != null && !colorHex.contains("#")) {
				colorHex = "#" + colorHex;
			}
			
			if (additionalParameters != null) {
				// At most one leading "?" and then one leading "&" are stripped, e.g. "?&a=1"
				// becomes "a=1".
				if(additionalParameters.length() > 0) {
					if(additionalParameters.startsWith("?")) {
						additionalParameters = additionalParameters.substring(1, additionalParameters.length());
					}
					if(additionalParameters.startsWith("&")) {
						additionalParameters = additionalParameters.substring(1, additionalParameters.length());
					}
				}
				
				// The separator depends on whether the URL already has a query. An empty parameter
				// string still appends a bare separator.
				if(chaynsUrl.contains("?")) {
					chaynsUrl += "&" + additionalParameters;
				} else {
					chaynsUrl += "?" + additionalParameters;
				}
			}

			args = new Bundle();
	        args.putString("INTENT_EXTRA_URL_EXTERN", chaynsUrl);
	        args.putString("INTENT_EXTRA_TITLE", locationName);
	        args.putString("INTENT_MAIN_COLOR", colorHex);
	        args.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
	        args.putString("INTENT_SITEID", appName);
	        args.putBoolean("INTENT_NOPUSHNOTIFICATION", disablePushNotification);
	        args.putBoolean("INTENT_LOGIN", forceLogin);
	        args.putString("TAPP_ID_URL", locationPath);
	        // Stores the stripped parameter string, not the full URL.
	        args.putString("TAPP_ADDITIONAL_PARAM", additionalParameters);
	        args.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation);
	        args.putString("BUNDLE_CUSTOM_DOMAIN", customDomain);
	        

	        int delayMillis = 0;
			// A host other than SlitteActivity is finished and the open is delayed by 150 ms.
			// Inside SlitteActivity it is posted with no delay.
			if (!(webView.getActivity() instanceof SlitteActivity)) {
	        	// close current activity
				webView.getActivity().finish();
				delayMillis=150;
	        }
			// open new one delayed
			Handler handler = new Handler();
			// requireNonNull throws if no SlitteActivity instance exists when the runnable runs.
			handler.postDelayed(() -> Objects.requireNonNull(SlitteActivity.getInstance()).createChaynsSiteView(args), delayMillis);
		}
	}
	

	@Override
	public void openInternalURL(String url, String title, boolean exclusive, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback, boolean configInsets, boolean chaynsInternal, boolean configSendAuthorization) {
		Intent intent = null;
		// A WEB type picks ExclusiveActivity or WebActivity. chaynsInternal overrides that with
		// ExclusiveActivity or SimpleWebActivity. When neither applies, nothing opens and no close
		// callback is registered.
		if (type == ShowInternalURL.TYPE.WEB) {
			intent = new Intent(webView.getActivity(), exclusive ? ExclusiveActivity.class : WebActivity.class);
		}
		if (chaynsInternal) {
			intent = new Intent(webView.getActivity(), exclusive ? ExclusiveActivity.class : SimpleWebActivity.class);
		}
		if (intent != null) {
			intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
			// A missing title falls back to the app's location-name string.
			intent.putExtra("INTENT_EXTRA_TITLE", title==null?SlitteApp.Companion.getAppContext().getString(R.string.location_name):title);
			if (webView.getTab() != null) {
				intent.putExtra("INTENT_EXTRA_ICON", webView.getTab().getIcon());
			}
			intent.putExtra("INTENT_EXTRA_BOTTOM_MARGIN", configInsets);
			intent.putExtra("INTENT_EXTRA_CHAYNS", chaynsInternal);
			intent.putExtra("INTENT_EXTRA_SEND_AUTH", configSendAuthorization);
			// Registered before the activity starts, so the close argument from the opened view
			// reaches the caller's callback.
			webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, new IValueCallback<String>() {
				@Override
				public void callback(String closeArgument) {
					callback.callback(closeArgument);
				}
			});

			// Only BOTTOM adds an extra; every other animation uses the default.
			switch(animation) {
				case BOTTOM:
					intent.putExtra("INTENT_EXTRA_ANIMATION_BOTTOM", true);
					break;
				default:
					break;
			}
			webView.getActivity().startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT);
			// Both the enter and exit transitions are suppressed, so the opened activity controls
			// its own effect.
			webView.getActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim); //Für den Öffnen-Effekt
		}
	}

	@Override
	public void showVideo(String url) {
		Intent fullscreenIntent = new Intent(webView.getActivity(), FullScreenVideoActivity.class);
		fullscreenIntent.putExtra("INTENT_EXTRA_URL", Uri.parse(url).toString());
		webView.getActivity().startActivity(fullscreenIntent);
	}
	
	@Override
	public void enableAdminSwitch(boolean isEnabled) {
	    if (isEnabled) {
	    	SlitteActivity.getInstance().toggleMode(Globals.eUserModes.Admin);
	    	SlitteActivity.getInstance().checkReloadAdminModeTapp();
	    } else {
	    	SlitteActivity.getInstance().toggleMode(Globals.eUserModes.User);
	    	SlitteActivity.getInstance().checkReloadAdminModeTapp();
	    }
	}
	
	@Override
	public void vibrate(long[] pattern) {
		try {
			Vibrator v = (Vibrator) SlitteApp.Companion.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern alternates off and on durations in milliseconds, starting with an off
			// delay.
			v.vibrate(pattern, -1); // -1 to disable repeat
		} catch (Exception e) {
			e.printStackTrace();
			// ignore exception
		}
	}
	
	@Override
	public void showMyChaynsNotificationsDialog(final String siteId, final String title) {
		if (siteId != null) {
			// The visit count is read and incremented here but only printed.
			int noOfVisits = Preferences.getPreference(webView.getActivity(), siteId, 0);
			noOfVisits += 1;
			System.out.println("noOfVisits: " + noOfVisits + ", siteId:" + siteId);

			//Ist diese MyChaynsPush schon gespeichert?
			MyChaynsPushData data = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
			// Because && binds tighter than ||, this returns when no push data exists or when it
			// is enabled, so the dialog shows only for stored but disabled push data.
			if(data == null || data != null && data.getEnabled()) {
				return;
			}

			//Display the dialog
			Handler handler = new Handler();
			// The dialog event is posted after 2000 ms on the calling thread's Looper.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getInstance().post(new OnShowMyChaynsPushNotification(siteId));
				}
			}, 2000);

		}
	}
	
	@Override
	public void changeBottomMenuItemIcon(int itemId, String iconUrl) {

		// Only SlitteActivity can change its bottom menu icon; other hosts ignore the call.
		if(webView.getActivity() instanceof SlitteActivity){
			((SlitteActivity) webView.getActivity()).changeBottomMenuItemIcon(itemId, iconUrl);
		}
	}
	

	@Override
	public void openPhoneSettings() {
		if (webView.getActivity() != null) {
			Intent appPermissionsIntent = new Intent();
			appPermissionsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// A package URI for this app makes the settings screen open on its own app-details
			// page.
			appPermissionsIntent.setData(Uri.fromParts("package", webView
					.getActivity().getPackageName(), null));
			webView.getActivity().startActivity(appPermissionsIntent);
		}
	}
	
	/**
	 * Extrahiert ein BITMAP aus der übergebenen VIEW
	 *
	 * @param view
	 * @return BITMAP
	 */
	private Bitmap getBitmapFromView(View view) {
		// The bitmap uses the view's current size. A zero width or height makes createBitmap
		// throw, which screenshot's catch reports as a failure.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);

		view.draw(canvas);
		return returnedBitmap;
	}

	/**
	 * The result goes to the callback once: synchronously, or after the gallery save when saving
	 * from SlitteActivity. It is never called when there is no host activity.
	 */
	@Override
	public void screenshot(boolean saveToGallery, Callback<ScreenshotCall.Result> callback) {
		if (webView.getActivity() == null) {
			return;
		}
		String base64String = null;
		// Failure defaults are overwritten only after the bitmap has been encoded.
		int screenshotStatusCode = ScreenshotCall.Result.STATUS_FAILED;
		int saveStatusCode = ScreenshotCall.Result.STATUS_NOT_EXECUTED;

		try {
			View rootView = webView.getActivity().getWindow().getDecorView().getRootView();
			if (rootView != null) {
				Bitmap viewBM = getBitmapFromView(rootView);
				if (viewBM != null) {
					base64String = getBase64String(viewBM);
					screenshotStatusCode = ScreenshotCall.Result.STATUS_OK;

					// only try to save bitmap if screenshot is okay
					if (saveToGallery) {
						// Used as the gallery display name, or as the file name before ".jpg".
						String timeStamp = DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date()).toString();
						if (webView.getActivity() instanceof SlitteActivity) {
							
							final int fScreenshotStatusCode = screenshotStatusCode;
							final String fBase64String = base64String;
							// The save runs asynchronously behind a permission request; the final
							// result combines the screenshot status and Base64 with the save
							// status reported later.
							saveBitmapInGallery((SlitteActivity) webView.getActivity(), viewBM, timeStamp, new SaveStatusCallback() {
								
								
								@Override
								public void callback(int statusCode) {
									callback.callback(new ScreenshotCall.Result(fScreenshotStatusCode, statusCode, fBase64String));
								}
							});
						} else {
							// this activity doesn't support save bitmap request
							saveStatusCode = ScreenshotCall.Result.STATUS_NOT_EXECUTED;
							// Saving is only supported from SlitteActivity, so other hosts report
							// it as not executed.
							callback.callback(new ScreenshotCall.Result(screenshotStatusCode, saveStatusCode, base64String));
						}
					} else {
						// user doesn't want to save bitmap
						saveStatusCode = ScreenshotCall.Result.STATUS_NOT_EXECUTED;
						callback.callback(new ScreenshotCall.Result(screenshotStatusCode, saveStatusCode, base64String));
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Log.w(TAG, t, "saveBitmapInGallery failed");
			screenshotStatusCode = ScreenshotCall.Result.STATUS_FAILED;
			saveStatusCode = ScreenshotCall.Result.STATUS_NOT_EXECUTED;
			callback.callback(new ScreenshotCall.Result(screenshotStatusCode, saveStatusCode, base64String));
		}
	}

	@Override
	public void screencast(Callback<ScreencastCall.Result> callback, boolean start, boolean saveInGallery, boolean microphoneEnabled, String uploadUrl, String formParameterName) {
		// Only SlitteActivity hosts screencasts; elsewhere the callback is never called.
		if (webView.getActivity() instanceof SlitteActivity) {
			ChaynsScreenRecordingFactory.getInstance().screencastCall((SlitteActivity) webView.getActivity(), callback, start, saveInGallery, microphoneEnabled, uploadUrl, formParameterName);
		}
	}

	@Override
	public void selectSmartClient(String targetClient, String subject, String to, String message) {
		if (webView.getActivity() instanceof SlitteActivity) {
			// The host check uses this web view's activity, but the call goes to the static
			// instance.
			SlitteActivity.getInstance().openEmail(targetClient, subject, to, message);
		}
	}

	/**
	 * Reports exactly one status once permission is granted: every path after the grant, including
	 * the early returns inside try, ends in finally. A denied request reports NO_PERMISSION
	 * instead.
	 */
	private void saveBitmapInGallery(SlitteActivity activity, Bitmap bitmap, String timeStamp, SaveStatusCallback saveStatusCallback) {
		// Storage permission wird benötigt
		activity.requestStoragePermission(new ICallback() {
			@Override
			public void callback(boolean param) {
				// setup default status code
				int saveStatusCode = ScreenshotCall.Result.STATUS_FAILED;
				if (!param) {
					saveStatusCode = ScreenshotCall.Result.STATUS_NO_PERMISSION;
					saveStatusCallback.callback(saveStatusCode);
					return;
				}

				boolean compressSuccess = false;
				OutputStream fOutStream = null;
				try {
					// From Android 10 (API 29) on: Scoped Storage
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { 
						ContentResolver resolver = SlitteApp.Companion.getAppContext().getContentResolver();
						ContentValues contentValues = new ContentValues();
	
						contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp);
						contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
	
						contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + Environment.DIRECTORY_SCREENSHOTS);
	
						Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
						// A null insert returns early, and finally then reports FAILED because
						// compressSuccess is still false.
						if (imageUri == null) {
							Log.w(TAG, "saveBitmapInGallery failed, imageUri is null");
							// failure status is reported in finally
							return;
						}
	
						fOutStream = resolver.openOutputStream(imageUri);
					} else {
						// Before API 29 the file is written directly under external storage, which
						// needs the storage permission requested above.
						String savePath = Environment.getExternalStorageDirectory() + "/Pictures/Screenshots";
						File fileDir = new File(savePath);
	
						if (!fileDir.exists()) {
							// When the folder cannot be created, finally reports FAILED.
							if (!fileDir.mkdirs()) {
								// failed to create folder structure, failure status is reported in finally
								return;
							}
						}
	
						File file = new File(savePath, timeStamp + ".jpg");
						fOutStream = new FileOutputStream(file);
					}
					
					// PNG is lossless, so the quality value 100 is ignored by the compressor.
					compressSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
					if (!compressSuccess) {
						Log.w(TAG, "saveBitmapInGallery failed, bitmap.compress failed");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fOutStream != null) {
						try {
							fOutStream.flush();
							fOutStream.close();
						} catch (Exception e) {
							Log.w(TAG, "saveBitmapInGallery, flush stream failed");
							// A flush or close failure turns an earlier successful compress into
							// FAILED.
							compressSuccess = false;
						}
					}
					if (compressSuccess) {
						saveStatusCode = ScreenshotCall.Result.STATUS_OK;
						saveStatusCallback.callback(saveStatusCode);
					} else {
						saveStatusCode = ScreenshotCall.Result.STATUS_FAILED;
						saveStatusCallback.callback(saveStatusCode);
					}
				}
			}
		});
	}

	private String getBase64String(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes the PNG with DEFAULT flags, which insert a line break every 76 output
		// characters.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos); 

		byte[] byteArray = baos.toByteArray();
		String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

		return encodedImage;
	}
}
