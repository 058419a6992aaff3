/*
 * Drives one tab's WebView through each page load. While a page loads, the tab's icon placeholder
 * covers the view. When the page finishes, the placeholder fades out and the view fades in. An
 * offline panel appears on errors, when the device has no network, or when a load passes 60
 * seconds. Special URLs go to the request handler or to external apps. onPageStarted resets the
 * shared flags m_loadingStarted, m_errorWhileLoading and isErrorPage and posts timers on
 * m_reloadHandler; onPageFinished cancels the timeout unless onReceivedError or the timeout
 * already flagged an error. Cached resources can also be served, and the nested WebViewResizer
 * pads short pages from JavaScript.
 */
package com.Renrivo.android.slitte.web;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.colors.ColorManager.MODE;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify.FAIconStyle;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

import java.io.InputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle various different functionalities of the chaynscall
 *
 */
public class ChaynsWebViewClient extends WebViewClient {

	private static final String TAG = ChaynsWebViewClient.class.getName();

	/**
	 * Main-thread handler, reassigned by every constructor; WebViewResizer posts through it, so a
	 * client must be constructed before processHeight runs.
	 */
	static Handler UIHandler;

	/**
	 * Receives the in-page call URLs that shouldOverrideUrlLoading intercepts, together with the
	 * web view they came from.
	 */
	private NewChaynsRequestHandler m_requestHandler;

	/**
	 * One-shot flag: set by setToClearHistory and consumed by the next doUpdateVisitedHistory,
	 * which then clears the history.
	 */
	private boolean m_bToClearHistory = false;

	private Activity m_activity;
	private View m_rlTappPlaceholderContainer;
	private ImageView m_itvTappImage;

	/**
	 * Set by onReceivedError or the long-load timeout and reset in each onPageStarted; while true,
	 * onPageFinished neither marks the tab loaded nor fades the view in.
	 */
	private boolean m_errorWhileLoading;

	private boolean m_disableErrorPage = false;
	private boolean m_disableLongLoadTimeout = false;
	/**
	 * Bound to the constructing thread's looper; holds both the kiosk reload timer and the
	 * 60-second long-load timer so either can be cancelled.
	 */
	private Handler m_reloadHandler;
	private Runnable m_reloadRunnable;
	private Runnable m_longLoadRunnable;

	/**
	 * Offline panel found inside the placeholder container; stays null until instantiateErrorPage
	 * finds it, and clearErrorPage nulls it again.
	 */
	private ConstraintLayout clErrorContent = null;
	/**
	 * Guards instantiateErrorPage so the panel is set up once per page start; onReceivedError also
	 * reads it when deciding whether to load about:blank.
	 */
	private boolean isErrorPage = false;
	/**
	 * True from onPageStarted until a successful onPageFinished; the kiosk reload and
	 * animateErrorContentOut act only while it is set.
	 */
	private boolean m_loadingStarted;
	/**
	 * Log payload for login-dialog events; it gets its text and manufacturer entry only when built
	 * for a logged-out user.
	 */
	private LogstashData logstashData;
	/**
	 * Field initializers run before the constructor body, so this value is ready for
	 * instantiateErrorPage there; onPageStarted refreshes it.
	 */
	boolean isDarkModeOn = SlitteApp.Companion.isDarkModeOn(SlitteApp.Companion.getAppContext());
	/**
	 * Styles the placeholder, hides the web view until its first page finishes, creates the
	 * request handler, registers with the event bus and prepares the offline panel.
	 */
	public ChaynsWebViewClient(Activity activity, final ChaynsWebView aWebView, View placeholderContainer) {

		m_activity = activity;
		m_rlTappPlaceholderContainer = placeholderContainer;
		m_itvTappImage = m_rlTappPlaceholderContainer != null ? (ImageView) m_rlTappPlaceholderContainer
						.findViewById(R.id.itvTappBackground) : null;

		// The tab model is read from the container's tag; without a container there is no tab, and
		// no icon is drawn.
		Tab extra = m_rlTappPlaceholderContainer != null ? (Tab) m_rlTappPlaceholderContainer
						.getTag() : null;

		MODE currentThemeMode = SettingsManager.getINSTANCE(m_activity).getThemeMode();

		// When the test preference exists, it overrides the saved theme: true forces DARK, false
		// forces LIGHT.
		if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST")) {
			currentThemeMode = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false) ? MODE.DARK
							: MODE.LIGHT;
		}

		int colorValue = ColorManager.getINSTANCE().getTitle();
		// Example: a title color 0xFF112233 keeps its RGB and gets alpha round(255 × 0.6) = 153,
		// giving 0x99112233.
		int colorWithAlpha = getColorWithAlpha(colorValue, 0.6f);
		if (m_rlTappPlaceholderContainer != null && (!SlitteApp.Companion.isChaynsApp())) {
			m_rlTappPlaceholderContainer.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
		}

		// High text contrast replaces the translucent tint with opaque white in dark mode or
		// opaque black otherwise.
		if(currentThemeMode == MODE.DARK) {
			if (SlitteApp.Companion.isHighTextContrastEnabled()) {
				colorWithAlpha = ColorManager.COLORS.WHITE.getColor();
			}
		} else {
			if (SlitteApp.Companion.isHighTextContrastEnabled()) {
				colorWithAlpha = ColorManager.COLORS.BLACK.getColor();
			}
		}

		if (extra != null && m_itvTappImage != null) {

			if (extra.isHideBackgroundIcon()) {
				m_itvTappImage.setVisibility(View.GONE);
			} else {

				// A tab without an icon style passes null to iconAsBitmap.
				FAIconStyle style = extra.getIconStyle() != null
								? FAIconStyle.fromInt(extra.getIconStyle()) : null;
				Bitmap iconBitmap = iconAsBitmap(extra.getIcon(), style);
				BitmapDrawable drawable = new BitmapDrawable(m_activity.getResources(), iconBitmap);
				if(SlitteApp.Companion.isChaynsApp()){
					// In the app variant, the tint follows the activity's location color mode:
					// LIGHT uses the inactive nav-bar color and any other mode uses the computed
					// tint.
					if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == MODE.LIGHT) {
						DrawableCompat.setTint(drawable, activity.getResources().getColor(R.color.custom_bootom_nav_bar_inactive_light_mode));
					}else{
						DrawableCompat.setTint(drawable, colorWithAlpha);
					}
				}else {
					DrawableCompat.setTint(drawable, colorWithAlpha);
				}

				if (SlitteApp.Companion.isChaynsApp()) {
					m_itvTappImage.setAlpha(0.3f);
				}
				m_itvTappImage.setImageDrawable(drawable);

			}
		}
		// Timers run on the constructing thread, so their runnables touch views only when that
		// thread is the UI thread.
		m_reloadHandler = new Handler(Looper.myLooper());
		// Check webViewClient for pageFinished
		aWebView.setVisibility(View.INVISIBLE);
		if (m_rlTappPlaceholderContainer != null)
			m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);

		// Each client gets its own request handler tied to this activity and web view.
		m_requestHandler = new NewChaynsRequestHandler(activity, aWebView);

		if(SlitteApp.Companion.canWebViewDebugging()){
			WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_DEBUGGING", true));
		}

		// Any exception from event-bus registration is swallowed so construction still finishes.
		try {
			EventBus.getInstance().register(this);
		} catch (Exception e) {

		}
		ResourceManager.Builder.build();
		// Reassigned on every construction; all clients share the same main looper.
		UIHandler = new Handler(Looper.getMainLooper());

		logstashData = new LogstashData();
		// requireNonNull throws if no LoginManager instance exists yet.
		if (SlitteApp.Companion.isChaynsApp() && !Objects.requireNonNull(LoginManager.Companion.getInstance()).isLoggedIn()) {
			logstashData.setCustomText("LOGIN_DIALOG");
			logstashData.add("Manufacturer", Build.MANUFACTURER);
		}
		// showErrorPage only makes the panel visible when no network is available; otherwise the
		// panel keeps its layout state.
		instantiateErrorPage(isDarkModeOn,aWebView);
		showErrorPage(true);
	}

	/**
	 * Scales only the alpha channel by ratio and keeps red, green and blue; a ratio of 1 returns
	 * the same color and 0 makes it fully transparent.
	 */
	private int getColorWithAlpha(int color, float ratio) {
		int newColor = 0;
		int alpha = Math.round(Color.alpha(color) * ratio);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		newColor = Color.argb(alpha, r, g, b);
		return newColor;
	}
	/**
	 * Runs at most once between clearErrorPage calls and needs a live SlitteActivity; isErrorPage
	 * becomes true even when the container holds no panel.
	 */
	private void instantiateErrorPage(boolean isDarkModeOn, WebView _webView) {
		if (clErrorContent == null && SlitteActivity.getInstance() != null && !isErrorPage) {
			isErrorPage = true;
			MODE mode = MODE.LIGHT;

			if(isDarkModeOn) {
				mode =  MODE.DARK;
			}

			clErrorContent = m_rlTappPlaceholderContainer != null ?
							(ConstraintLayout) m_rlTappPlaceholderContainer.findViewById(R.id.errorContent):null;

			if(clErrorContent != null){
				final TextView errorText = (TextView) clErrorContent.findViewById(R.id.errorText);
				final Button errorButton = (Button) clErrorContent.findViewById(R.id.errorButton);
				final ImageView errorIcon = (ImageView) clErrorContent.findViewById(R.id.errorIcon);

				clErrorContent.setBackgroundColor(getTappBackground(mode));

				int buttonColor = SlitteApp.Companion.getDefaultColorSchemeColor();
				int buttonStrokeColor = SlitteApp.Companion.getDefaultColorSchemeColor();
				// In dark mode the icon is white; otherwise it uses the default scheme color.
				int iconColor = (isDarkModeOn ? ColorManager.COLORS.WHITE.getColor() : buttonColor);

				FAIcon noInternet = FAIconManager.getInstance(SlitteApp.Companion.getAppContext())
								.getFAIcon("fa-wifi-slash");
				// Pixel dimensions divided by density give dp sizes; for example, 72 px at density
				// 3 becomes 24.
				errorIcon.setImageDrawable(FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getIconDrawable(SlitteApp.Companion.getAppContext(),
								noInternet,
								FAIconStyle.SOLID,
								(int)((int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.bottom_navigation_chayns_icon_width) / SlitteApp.Companion.getAppContext().getResources().getDisplayMetrics().density),
								(int) ((int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.bottom_navigation_icon_height) / SlitteApp.Companion.getAppContext().getResources().getDisplayMetrics().density),
								iconColor, false, 0));
				errorIcon.setAlpha(0.3f);

				if(mode == MODE.DARK) {
					errorText.setTextColor(ColorManager.COLORS.WHITE.getColor());
				} else {
					errorText.setTextColor(ColorManager.COLORS.BLACK.getColor());
				}


				Drawable buttonDrawable = ContextCompat.getDrawable(SlitteApp.Companion.getAppContext(), R.drawable.rounded_corner);
				// calculateColor mixes the scheme color with white using a weight of 0.88 in dark
				// mode or 0.77 in light mode.
				float alpha = (mode == MODE.DARK) ? 0.88f : 0.77f;
				if(buttonDrawable != null){
					buttonDrawable.setColorFilter(ColorManager.getINSTANCE().calculateColor(alpha, buttonStrokeColor, ColorManager.COLORS.WHITE.getColor()), PorterDuff.Mode.SRC_ATOP);
					errorButton.setBackground(buttonDrawable);
				}

				// Retry: while offline, it shows the panel again; online, it resets isErrorPage,
				// fades the panel's parts out and reloads, and the reload's onPageStarted then
				// rebuilds the panel.
				errorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!NetworkUtils.isNetworkAvailable()){
							showErrorPage(true);
						}else{
							isErrorPage = false;
							Animation aniFade = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.fade_out);
							aniFade.setInterpolator(new DecelerateInterpolator());
							errorText.startAnimation(aniFade);

							errorButton.startAnimation(aniFade);

							errorIcon.startAnimation(aniFade);
							if(_webView != null) {
								_webView.reload();
							}
						}
					}
				});
			}
		}


	}

	/**
	 * The next instantiateErrorPage call looks the panel up again and restyles it for the current
	 * theme.
	 */
	public void clearErrorPage(){
		isErrorPage = false;
		clErrorContent = null;
	}



	/**
	 * DARK maps to BACKGROUND10, and LIGHT and PURE map to white; any other mode leaves 0, which
	 * is fully transparent.
	 */
	private int getTappBackground(MODE aMode) {
		int color = 0;

		switch (aMode) {
			case DARK:
				color = ColorManager.COLORS.BACKGROUND10.getColor();
				break;
			case LIGHT:
				color = ColorManager.COLORS.WHITE.getColor();
				break;
			case PURE:
				color = ColorManager.COLORS.WHITE.getColor();
				break;
		}

		return color;
	}

	/**
	 * With show false, returns early if the panel is already fully visible. It returns whenever
	 * the network is available, so it only ever reveals the panel while offline.
	 */
	private void showErrorPage(boolean show){
		if(clErrorContent != null){
			if(clErrorContent.getVisibility() == View.VISIBLE && clErrorContent.getAlpha() == 1.0f){
			 	if(!show){
					return;
				}
			}
		}

		if(NetworkUtils.isNetworkAvailable()) return;

		if(clErrorContent != null) {
			final TextView errorText = (TextView) clErrorContent.findViewById(R.id.errorText);
			final Button errorButton = (Button) clErrorContent.findViewById(R.id.errorButton);
			final ImageView errorIcon = (ImageView) clErrorContent.findViewById(R.id.errorIcon);
			Animation aniFade = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.fade_in);
			aniFade.setInterpolator(new DecelerateInterpolator());
			errorText.startAnimation(aniFade);

			errorButton.startAnimation(aniFade);

			errorIcon.startAnimation(aniFade);
			clErrorContent.setAlpha(1.0f);
			clErrorContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returning true means the URL was handled here and the WebView must not load it; false lets
	 * the WebView load it. Call URLs are tested first so the generic scheme branches never see
	 * them.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView aWebView, String surl) {
		Log.v(TAG, "shouldOverrideUrlLoading", new LogData().add("url", surl));

		if(surl == null)
			return false;

		try {

			if (surl.toLowerCase().contains("slitte://chaynscall") || surl.toLowerCase().contains("chayns://chaynscall")) { //If JS Call

				m_requestHandler.chaynsCall(surl);
				return true;

			} else if (surl.toLowerCase().startsWith("slitte://")) {

				// TODO: react on "slitte://" urls here?
				return true;

			} else if (surl.contains(".mp3")) {

				// Audio goes to an external player; stopping and clearing the view keeps the
				// WebView from loading the file as well.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(surl), "audio/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				aWebView.getContext().startActivity(intent);
				aWebView.stopLoading();
				aWebView.clearView();
				return true;

			} else if (surl.contains(".mp4") || surl.contains(".3gp")) {


				if(surl.contains("facebook.com")) {
					// facebook.com login pages stay in the WebView.
					if (surl.contains("login.php"))
						return false;

						String parsedUrl = surl.substring(surl.indexOf("!") + 1, surl.length());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(parsedUrl), "video/*");
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						aWebView.getContext().startActivity(intent);
						aWebView.stopLoading();
						aWebView.clearView();
						return true;
				}
				else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(surl), "video/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					aWebView.getContext().startActivity(intent);
					aWebView.stopLoading();
					aWebView.clearView();
					return true;
				}



			} else if (surl.startsWith("tel:")) {

				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(surl));
				aWebView.getContext().startActivity(intent);
				return true;

			} else if (surl.startsWith("mailto:")) {

				MailTo mt = MailTo.parse(surl);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Recipients and CC are split on commas, and missing fields become empty arrays or
				// strings.
				intent.putExtra(Intent.EXTRA_EMAIL, (mt.getTo() == null) ? new String[]{} : mt.getTo().split(","));
				intent.putExtra(Intent.EXTRA_CC, (mt.getCc() == null) ? new String[]{} : mt.getCc().split(","));
				intent.putExtra(Intent.EXTRA_SUBJECT, (mt.getSubject() == null) ? "" : mt.getSubject());
				intent.putExtra(Intent.EXTRA_TEXT, (mt.getBody() != null) ? mt.getBody() : "");
				aWebView.getContext().startActivity(intent);
				return true;

			} else if (surl.startsWith("intent://")) {

							Context context = aWebView.getContext();
                // The parsed intent is limited to browsable activities, and any explicit component
                // or selector named in the URI is dropped.
                Intent intent = Intent.parseUri(surl, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // An intent with an http(s) scheme loads its browser_fallback_url in this
                    // WebView; an intent without a scheme throws here and is handled by the catch
                    // block.
                    if (Objects.requireNonNull(intent.getScheme()).equals("https") || intent.getScheme().equals("http")) {
                        aWebView.loadUrl(intent.getStringExtra("browser_fallback_url"));
                        return true;
                    } else {
                        // If an activity resolves, it is started; otherwise the fallback URL opens
                        // through the system.
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            context.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                        }
                        return true;
                    }
                }
                else {
                    return false;
                }
            } else if (surl.startsWith("http://") || surl.startsWith("https://")) {

						// Ordinary web links are left to the WebView.
						return false;
			} else {

				// Any remaining scheme is handed to whatever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
				aWebView.getContext().startActivity(intent);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "shouldOverrideUrlLoading", new LogData().add("ex_message", e.getMessage()));
			Toast.makeText(aWebView.getContext(), SlitteApp.Companion.getAppContext().getResources().getString(R.string.no_app_found_to_handle_this), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Resets per-load state, shows the placeholder over the hidden web view, and starts the kiosk
	 * reload and long-load timers.
	 */
	@Override
	public void onPageStarted(final WebView aWebView, final String url, final Bitmap favicon) {

		if(SlitteActivity.getInstance() != null && !SlitteActivity.getInstance().isAnimating()){
			SlitteActivity.getInstance().hideWebviewScreenshot();
		}

		// Re-reading the theme on each start, then clearing and rebuilding the panel, makes its
		// colors match the current mode.
		isDarkModeOn = SlitteApp.Companion.isDarkModeOn(SlitteApp.Companion.getAppContext());
		clearErrorPage();
		instantiateErrorPage(isDarkModeOn, aWebView);
		if(SlitteActivity.getInstance() != null) {
			SlitteActivity.getInstance().showHideOfflineHeader();
		}
		Log.v(TAG, "onPageStarted", new LogData().add("url", url));

		if (url.contains("login.chayns")) {
			com.renrivo.utilities.logger.Log.i(TAG, "Loading LoginDialog Url started", logstashData);
		}

		m_loadingStarted = true;

		final ChaynsWebView webview = (ChaynsWebView) aWebView;
		webview.setWebViewLoading(true);

		m_errorWhileLoading = false;

		if (m_rlTappPlaceholderContainer != null)
			m_rlTappPlaceholderContainer.setOnClickListener(null);

		final Tab extra = (aWebView.getTag() instanceof Tab) ? (Tab) aWebView.getTag() : null;

		if (m_rlTappPlaceholderContainer != null) {
			m_rlTappPlaceholderContainer.setAlpha(1);
			m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
		}

		Resources resources = SlitteApp.Companion.getAppContext() != null ? SlitteApp.Companion.getAppContext()
						.getResources() : null;

		if (resources != null && SlitteApp.Companion.isChaynsApp() && TabManager.getINSTANCE()
						.findFirstTappInGroup(resources.getInteger(R.integer.general_group_tappid)) != null) {
			m_itvTappImage.setVisibility(View.VISIBLE);
		}
		if (clErrorContent != null) {
			clErrorContent.setVisibility(View.GONE);
		}

		// A restored view whose tab already loaded skips the placeholder, reset and timers;
		// onPageFinished then only reveals it.
		if (webview.isRestoredState() && extra != null && extra.isUrlLoaded()) {
			return;
		}


		final int cacheMode = aWebView.getSettings().getCacheMode();


		if (extra != null)
			extra.setUrlLoaded(false);

		// Navigating away from the view's original URL resets the ChaynsWebView.
		if (aWebView.getOriginalUrl() != null && !aWebView.getOriginalUrl().equalsIgnoreCase(url)) {
			webview.reset();
		}

		// Full-height mode is on when the URL contains "fullheight=1", in any letter case.
		webview.setFullHeight(url.toLowerCase().contains("fullheight=1"));

		if (m_activity != null && m_activity instanceof SlitteActivity) {
			SlitteActivity slitteActivity = (SlitteActivity) m_activity;
			slitteActivity.showActionBar();
		}

		// Every tab except the one with tab ID 251441 starts transparent, and animateWebViewIn
		// fades it back in.
		if (extra != null && extra.getTappID() != Integer.parseInt("251441")) {
			aWebView.setAlpha(0);
		}

		// The placeholder is only managed here when the view uses the default cache mode; a tab
		// named "About" hides it instead.
		if (m_rlTappPlaceholderContainer != null && extra != null && cacheMode == WebSettings.LOAD_DEFAULT) {
			if (extra.getName() != null && extra.getName().equalsIgnoreCase("About")) {
				m_rlTappPlaceholderContainer.setVisibility(View.GONE);
			} else {
				if (extra.getTappID() != Integer.parseInt("251441")) {
					aWebView.setVisibility(View.INVISIBLE);
				}
				m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
			}
		}

		webview.getChaynsWebView().hideFabButton();

		// A tab whose browser field is "extern" (in any case) opens in an external browser, and
		// the WebView load is stopped.
		if (extra != null
						&& !(TextUtils
						.isEmpty(extra
						.getBrowser())) && extra.getBrowser().toLowerCase()
						.equals("extern")) {
			// open externen browser
			aWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			aWebView.stopLoading();
			aWebView.clearView();
		} else {
			// open as Webview
			super.onPageStarted(aWebView, url, favicon);

		}

		if (!m_disableLongLoadTimeout) {
			// Start reload timer, if in kiosk mode
			if (webview.isKioskMode() && SlitteApp.Companion.getAppModeSettings() != null
							&& SlitteApp.Companion.getAppModeSettings().getAutomaticReload() > 0) {

				// The old reload runnable is cancelled first, so only one kiosk reload is ever
				// pending.
				if (m_reloadRunnable != null)
					m_reloadHandler.removeCallbacks(m_reloadRunnable);

				final String reloadUrl = extra != null ? extra.getUrl() : url;
				// Reloads only if the page is still loading when the timer fires; for example, a
				// setting of 30 fires after 30 × 1000 ms.
				m_reloadRunnable = () -> {
					if (m_loadingStarted) {
						((ChaynsWebView) aWebView).loadUrl(reloadUrl);
					}
				};

				m_reloadHandler.postDelayed(m_reloadRunnable,
								SlitteApp.Companion.getAppModeSettings().getAutomaticReload() * 1000);
			}
			if (m_longLoadRunnable != null)
				m_reloadHandler.removeCallbacks(m_longLoadRunnable);

			// After 60 s without a successful finish, the load is stopped and the error screen
			// shown; onPageFinished cancels this only when no error was flagged.
			m_longLoadRunnable = () -> {
				m_errorWhileLoading = true;
				aWebView.stopLoading();
				showErrorScreen(aWebView);
			};
			m_reloadHandler.postDelayed(m_longLoadRunnable, 60 * 1000);

		}
		// The login dialog URL is built as the setting plus "&initialHidden" with parameters
		// replaced; on an exact match, the scrollbars are hidden.
		if (SlitteApp.Companion.isChaynsApp() && !Objects.requireNonNull(LoginManager.Companion.getInstance()).isLoggedIn()) {
			String loginDialogURL = SettingsManager.getINSTANCE(m_activity).getLoginDialogUrl() + "&initialHidden";
			String replaced = SlitteURLHelper.Companion.replaceURLParams(loginDialogURL);
			if (replaced != null && replaced.equals(url)) {
				webview.setVerticalScrollBarEnabled(false);
				webview.setHorizontalScrollBarEnabled(false);
			}
		}

	}

	/**
	 * Returns at once while offline, so the offline panel stays up and the view is not revealed.
	 */
	@Override
	public void onPageFinished(final WebView aWebView, String surl) {
		if (!NetworkUtils.isNetworkAvailable())
			return;

		Log.v(TAG, "onPageFinished", new LogData().add("url", surl));

		if (surl.contains("login.chayns")) {
			com.renrivo.utilities.logger.Log.i(TAG, "Loading LoginDialog Url finished", logstashData);
		}
		final ChaynsWebView webview = (ChaynsWebView) aWebView;
		webview.setWebViewLoading(false);

		final Tab extra = (aWebView.getTag() instanceof Tab) ? (Tab) aWebView.getTag() : null;

		if (SlitteApp.Companion.isChaynsApp() && !Objects.requireNonNull(LoginManager.Companion.getInstance()).isLoggedIn()) {
			String loginDialogURL = SettingsManager.getINSTANCE(m_activity).getLoginDialogUrl() + "&initialHidden";
			String replaced = SlitteURLHelper.Companion.replaceURLParams(loginDialogURL);
			if (replaced != null && replaced.equals(surl)) {
				// The login dialog page was loaded with "&initialHidden"; this call tells the page
				// to keep the dialog hidden.
				webview.evaluateJavascript("window.setLoginVisible(false)", null);
			}
		}

		// Restored pages only clear the restored flag and animate in; the callbacks below are
		// skipped.
		if (webview.isRestoredState() && extra != null && extra.isUrlLoaded()) {

			webview.setRestoredState(false);
			animateErrorContentOut();
			animateWebViewIn(aWebView);
			return;
		}
		webview.setRestoredState(false);

		if (extra != null && !m_errorWhileLoading)
			extra.setUrlLoaded(true);

		final int cacheMode = aWebView.getSettings().getCacheMode();

		// The timeout is kept after an error so a failed load stays failed.
		if (!m_errorWhileLoading && m_longLoadRunnable != null)
			m_reloadHandler.removeCallbacks(m_longLoadRunnable);

		if (!m_errorWhileLoading && m_rlTappPlaceholderContainer != null) {

			// In cache-only mode, nothing below runs: no reveal, no callbacks, and
			// m_loadingStarted stays set.
			if(cacheMode != WebSettings.LOAD_CACHE_ONLY) {

				if (extra != null && (extra.getName() == null || !extra.getName().equalsIgnoreCase("About"))) {
					animateErrorContentOut();
					animateWebViewIn(aWebView);
				}

				// Focus and the "onLoad" visibility event are sent only when a network connection
				// exists.
				if (StaticMethods.hasNetworkConnection(SlitteApp.Companion.getAppContext())) {
					super.onPageFinished(aWebView, surl);

					aWebView.requestFocus(View.FOCUS_DOWN);
					webview.getChaynsWebView().tappVisibilityChanged("onLoad", "onFocus");
				}

				if (cacheMode == WebSettings.LOAD_CACHE_ONLY && aWebView instanceof ChaynsWebView) {
					OnLoadFromCacheCompleteEvent onLoadFromCacheCompleteEvent = new OnLoadFromCacheCompleteEvent(surl,
									aWebView);
					webview.onLoadFromCacheComplete(onLoadFromCacheCompleteEvent);
				}

				// Sends ChaynsDocumentReady with the tab's global information as its argument.
				if (aWebView instanceof ChaynsWebView && webview.isSendDocumentReady()) {
					aWebView.evaluateJavascript("ChaynsDocumentReady(" + GlobalInformation.getGlobalInformation(extra)
							.toString() + ")", null);
				}

				// A requested history clear runs once, after the page has finished.
				if (aWebView instanceof ChaynsWebView && webview.isClearHistory()) {
					aWebView.clearHistory();
					webview.setClearHistory(false);
				}
				// A tab callback stored in the app is called once as a JavaScript function and
				// then removed.
				if (extra != null && SlitteApp.Companion.getTappCallbacks(extra.getTappID()) != null) {
					aWebView.evaluateJavascript(SlitteApp.Companion.getTappCallbacks(extra.getTappID()) + "()", null);
					SlitteApp.Companion.removeTappCallbacks(extra.getTappID());
				}



				// Only load chayns, if Tab != null
				if (extra != null && !surl.startsWith("javascript") && !surl.startsWith("window") && !surl.startsWith("about") && !surl.startsWith("chrome")) {
					// The check runs 1000 ms later on a Handler for the current thread;
					// javascript, window, about and chrome pseudo-URLs are skipped.
					final Tab pTab = extra;
					new Handler().postDelayed(() -> {
						((ChaynsWebView) aWebView).checkChaynsLoaded(pTab.getTappID());
					}, 1000);
				}

				// Clearing this stops a pending kiosk reload from firing and blocks later
				// placeholder fade-outs.
				m_loadingStarted = false;
				webview.callWebviewLoadedCallback(true);

				// When the current fragment is a NewURLFragment, it is scrolled to the top.
				if(SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() !=null
								&& SlitteActivity.getInstance().getNavigationManager().getCurrentFragment() instanceof	 NewURLFragment){
					((NewURLFragment)SlitteActivity.getInstance().getNavigationManager().getCurrentFragment()).scrollView(0);
				}
			}
		}
	}

	/**
	 * Acts only while a load is in progress: the placeholder fades from 1 to 0 over 1000 ms and is
	 * then set GONE, and the panel too once the fade ends.
	 */
	private void animateErrorContentOut() {
		if (m_rlTappPlaceholderContainer.getVisibility() != View.GONE
						&& m_rlTappPlaceholderContainer.getVisibility() != View.GONE && m_loadingStarted) {
			m_rlTappPlaceholderContainer.setAlpha(1.0f);
			m_rlTappPlaceholderContainer.animate().alpha(0.0f).setDuration(1000)
							.setListener(new Animator.AnimatorListener() {

								public void onAnimationEnd(Animator animator) {
									m_rlTappPlaceholderContainer.setVisibility(View.GONE);
									if (clErrorContent != null) clErrorContent.setVisibility(View.GONE);
								}

								public void onAnimationRepeat(Animator animator) {
								}

								public void onAnimationCancel(Animator animator) {
									m_rlTappPlaceholderContainer.setVisibility(View.GONE);
								}

								public void onAnimationStart(Animator animator) {
								}
							});

		}
	}

	/**
	 * Runs only when the view is hidden or not fully opaque, such as after onPageStarted set its
	 * alpha to 0; it fades to 1 over 1000 ms.
	 */
	private void animateWebViewIn(final WebView aWebView) {
		if (aWebView != null) {
			if (aWebView.getVisibility() != View.VISIBLE || aWebView.getAlpha() != 1.0f) {
				aWebView.setVisibility(View.VISIBLE);
				aWebView.animate().alpha(1.0f).setDuration(1000);
			}
		}
	}

	/**
	 * This four-argument callback flags the error, cancels the long-load timer, shows the error
	 * screen and reports failure to the view's loaded callback.
	 */
	@Override
	public void onReceivedError(final WebView aWebView, int aErrorCode, String aDescription, String aFailingUrl) {
		Log.v("WebViewClient", "onReceivedError", new LogData().add("errorCode", aErrorCode).add("description", aDescription).add("failingUrl", aFailingUrl));

		m_errorWhileLoading = true;

		if (aFailingUrl.contains("login.chayns")) {
			com.renrivo.utilities.logger.Log.e(TAG, "error while Loading LoginDialog Url: " + aErrorCode + ", " + aDescription, logstashData);
		}

		if (m_longLoadRunnable != null)
			m_reloadHandler.removeCallbacks(m_longLoadRunnable);

		showErrorScreen(aWebView);

        // The page is replaced with about:blank only when offline and no offline panel has been
        // set up.
        aWebView.stopLoading();
		String blankUrl = "about:blank";
        if(!NetworkUtils.isNetworkAvailable() && !isErrorPage){
            aWebView.loadUrl(blankUrl);
        }

		// The tab is marked not loaded so a later restore reloads it instead of just revealing it.
		final Tab extra = (aWebView.getTag() instanceof Tab) ? (Tab) aWebView.getTag() : null;
		if (extra != null)
			extra.setUrlLoaded(false);

		if (aWebView instanceof ChaynsWebView) {
			((ChaynsWebView) aWebView).callWebviewLoadedCallback(false);
		}
	}

	/**
	 * Does nothing while the web token is expired or when the error page is disabled. Otherwise it
	 * fades the panel in over 500 ms and fades the tab icon out.
	 */
	private void showErrorScreen(final WebView webView) {

		if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().isWebTokenExpired())
			return;

		if (m_rlTappPlaceholderContainer != null && !m_disableErrorPage) {
			m_rlTappPlaceholderContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					AlphaAnimation aniFade = new AlphaAnimation(1.0f, 0.0f);
					aniFade.setDuration(500);
					aniFade.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// When the fade ends, the panel is hidden and the tab's own URL is
							// loaded again.
							Tab extra = (Tab) webView.getTag();
							if (clErrorContent != null) {
								clErrorContent.setVisibility(View.GONE);
								clErrorContent.setVisibility(View.GONE);
							}
							if (extra != null) {
								webView.loadUrl(extra.getUrl());
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

				}
			});

			m_rlTappPlaceholderContainer.setAlpha(1.0f);
			if(clErrorContent != null){
				clErrorContent.setVisibility(View.VISIBLE);
			}
			AlphaAnimation aniFade = new AlphaAnimation(0.0f, 1.0f);
			aniFade.setDuration(500);
			if(clErrorContent != null) {
				clErrorContent.startAnimation(aniFade);
			}

			AlphaAnimation aniFade1 = new AlphaAnimation(1.0f, 0.0f);
			aniFade1.setDuration(500);
			aniFade1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// The icon is set GONE once its fade ends, so it does not come back at full
					// alpha.
					m_itvTappImage.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			m_itvTappImage.startAnimation(aniFade1);
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

		Log.v(TAG, "doUpdateVisitedHistory");

		// After setToClearHistory, the next history update clears the list instead of adding to
		// it.
		if (!m_bToClearHistory) {
			super.doUpdateVisitedHistory(view, url, isReload);
		} else {
			m_bToClearHistory = false;
			view.clearHistory();
		}
	}

	/**
	 * Serves a cached copy only when resource caching is on both globally and for this tab;
	 * returning null lets the WebView fetch from the network.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Tab tab = view.getTag() instanceof Tab ? (Tab) view.getTag() : null;

		if (SettingsManager.getINSTANCE(m_activity).isResourceCaching() && tab != null
						&& tab.isResourceCaching()) {

			WebResourceResponse response = getResource(url);

			if (response != null) {
				return response;
			}
		}

		return null;
	}

	public void setToClearHistory() {
		m_bToClearHistory = true;
	}

	/**
	 * Try to find a cached resource
	 */
	private WebResourceResponse getResource(String url) {

		// Files are found by the cached resource's ID under the app's "/resources/webview/"
		// folder; a missing record or file returns null.
		WebviewResource resource = ResourceManager.getINSTANCE().getResource(url);

		if (resource != null) {

			InputStream inputStream = FileManager.getInputStream(
							FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/resources/webview/" + resource.getId());
			if (inputStream != null) {
				// An encoding that is not set defaults to "UTF-8".
				return new WebResourceResponse(resource.getMimeType(), resource.getEncoding() != null ?
								resource.getEncoding() : "UTF-8", inputStream);
			}
		}

		return null;
	}

	/**
	 * Returns passed iconCode as bitmap with style
	 *
	 * @param iconCode
	 * @return Bitmap
	 */
	private Bitmap iconAsBitmap(String iconCode, FAIconStyle style) {
		try {
			// Any exception returns null, and the constructor then wraps a null bitmap in its
			// drawable.
			Resources resources = m_activity.getResources();
			FAIcon iconifyIcon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFAIcon(iconCode);
			return FAIconManager.getInstance(SlitteApp.Companion.getAppContext())
							.getBitmap(SlitteApp.Companion.getAppContext(), iconifyIcon,
											style,
											resources.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_width),
											resources.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_height),
											SlitteApp.Companion.isChaynsApp()
															? Color.WHITE : ColorManager.getINSTANCE().getBodyText(),
											false, (int) resources.getDimension(R.dimen.tapp_icon_canvas_padding));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setDisableErrorPage(boolean errorPage) {
		m_disableErrorPage = errorPage;
	}

	public void setDisableLongLoadTimeout(boolean value) {
		m_disableLongLoadTimeout = value;
	}

	/**
	 * Lets callers ask whether the last load failed or timed out.
	 */
	public boolean getErrorWhileLoading() {
		return m_errorWhileLoading;
	}

	/**
	 * Exposed to page JavaScript; it pads the page bottom so that short content still fills the
	 * screen below the action bar.
	 */
	public static class WebViewResizer {
		Context _context;
		ChaynsWebView chaynsWebView;
		float screenHeight;

		public WebViewResizer(Context context, ChaynsWebView aWebView) {
			_context = context;
			chaynsWebView = aWebView;
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// This pixel height is overwritten below by the height in density-independent units.
			screenHeight = size.y;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			float logicalDensity = _context.getResources().getDisplayMetrics().density;
			screenHeight = displayMetrics.heightPixels / logicalDensity;
		}

		/**
		 * JavaScript interface calls arrive off the UI thread; after 1000 ms the work is posted to
		 * UIHandler, because WebView calls need the main thread. The data argument is not read.
		 */
		@JavascriptInterface
		public void processHeight(String data) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					UIHandler.post(new Runnable() {
						public void run() {
							try{
								int webViewHeight = chaynsWebView.getContentHeight();
								if(webViewHeight > ActionBarManager.getActionBarHeightForWebView()) {
									// Example: a screen height of 800, an action bar of 56 and a
									// content height of 600 give 800 + 56 − 600 = 256 px of
									// padding.
									int bottomPadding = (int) (screenHeight + ActionBarManager.getActionBarHeightForWebView() - webViewHeight);
									System.out.println("screenHeight: " + screenHeight + ", webviewHeight: " + webViewHeight + ", bottomPadding: " + bottomPadding);
									// Padding is only added when the content is shorter than the
									// screen plus the action bar.
									if (bottomPadding > 0) {
										chaynsWebView.evaluateJavascript("(function() { document.body.style.cssText += 'padding-bottom:" + bottomPadding + "px !important';})()", null);
									}
								}
							} catch (NumberFormatException e) {
								Log.v("WebViewClient", "Could not parse webviewHeight " + e);
							}
						}
					});
				}
			}, 1000);
		}
	}
}
