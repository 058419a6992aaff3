/*
 * Drives the top bar and the side-menu header of the activity. It colors the toolbar, sizes the
 * bar content and the menu header placeholder, shows the profile picture, and swaps the cover
 * video, cover image and second layer when bus events arrive. The bar height is computed by the
 * static getActionBarHeight2 and kept in static fields, so every instance and every static caller
 * shares one cached size. Handlers that change what the bar shows zero those fields and then call
 * resizeActionBar. The instance unregisters from the event bus in onPause and registers again in
 * onResume, and event handlers apply their view changes on the UI thread.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FadeView;
import com.Renrivo.android.slitte.widgets.VideoTextureView;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ActionBarManager implements OnTappScrollInterface
{
	/**
	 * Log tag; holds the fully qualified class name.
	 */
	private final String TAG = ActionBarManager.class.getName();

	/**
	 * Bar content container whose height resizeActionBar sets; its one use checks it for null
	 * first.
	 */
	private View rlActionBarContent;

	/**
	 * Milliseconds the video waits at zero alpha before fading in when the cover image changes;
	 * onBackgroundImageUpdate passes it to postDelayed.
	 */
	private static final int COVER_FADE_DURATION = 800;
	private static final int SCROLL_SPEED_THRESHOLD = 800;

	private FadeView m_ivTitleImage;

	private FadeView m_ivSecondLayer;
	private VideoTextureView m_vtvVideo;
	private Toolbar m_toolbar;
	private Activity mActivity;
	/**
	 * Equal to the display density, because the expression multiplies and divides by 160; static,
	 * so each constructor overwrites it for all instances.
	 */
	private static float densityFactor;
	/**
	 * Screen width in pixels, read in the constructor; the title-image height is derived from it,
	 * so it keeps its previous value, or 0, if there was no window manager.
	 */
	private static int screenWidth;
	/**
	 * Cached bar height in pixels, shared by all instances; getActionBarHeight2 overwrites it on
	 * each call, and callers zero it before resizing when the layout changes.
	 */
	private static int m_actionBarHeight;
	/**
	 * Web-view height value, written by getActionBarHeight2 and getActionBarHeightForWebView.
	 */
	private static int m_actionBarHeightForWebView;

	/**
	 * Last offset from getListViewScrollY, used to drop scroll callbacks that did not move the
	 * list.
	 */
	private int lastScrollY = 0;
	/**
	 * Second-layer bitmap last shown; it is set to null when the layer is emptied.
	 */
	private Bitmap lastCoverSecondLayerBitmap;
	/**
	 * Cover bitmap last shown; onBackgroundImageUpdate fades to a new cover only when this is
	 * non-null and differs from the decoded one according to Bitmap.sameAs.
	 */
	private Bitmap lastCoverImageBitmap;
	public boolean actionBarScrolledUp;
	public boolean actionBarBig;
	/**
	 * True between openMenu and closeMenu; the list scroll listener forwards scrolls only while it
	 * is set.
	 */
	private boolean menuOpened;

	// View data
	private CircleImageView circleUserImageView;
	private ListView lvLeftMenu;
	/**
	 * Height of each menu row keyed by adapter position, filled as rows reach the top of the list;
	 * getListViewScrollY sums it to estimate the offset.
	 */
	private SparseIntArray m_scrollItemsHeight;
	/**
	 * True while the title image is hidden through hideTitleImage; it makes the bar height 0 and
	 * stops background updates.
	 */
	private static boolean titleImageToggled;
	private static boolean withTitleImage;
	/**
	 * Visibility of vChaynsId as last recorded by onChaynsIDAreaUpdateEvent while a title image is
	 * in use; compared with the view's state to decide whether to recalculate.
	 */
	private static boolean chaynsIDVisible;
	private View vChaynsId;
	/**
	 * Whether the vChaynsId area is enabled in settings, read again in the constructor and
	 * onResume; getActionBarHeight2 and onTappScroll require it before reserving space for the
	 * area or showing it.
	 */
	private static boolean isChaynsIDVisible;

	private View vMenuHeader;
	/**
	 * Placeholder inside the menu header; resizeActionBar sets its height to the bar height plus
	 * the user header height, and openMenu hides it when the bar is scrolled up.
	 */
	private View vMenuHeaderPlaceholder;

	/**
	 * Requires the activity layout to contain tvMenuHeaderUserName and chaynsProfileImage, which
	 * are used without null checks; the toolbar is looked up only when withToolbar is set.
	 */
	public ActionBarManager(final Activity activity, boolean isBig, boolean withToolbar) {
		mActivity = activity;

		SettingsManager sm = SettingsManager.getINSTANCE(activity);
		ColorManager cm = ColorManager.getINSTANCE();

		// Read before any height is computed, because getActionBarHeight2 checks this flag.
		isChaynsIDVisible = sm.isChaynsIDEnabled();

		if (withToolbar) {
			m_toolbar = (Toolbar) activity.findViewById(R.id.tbMain);

			// A configured bar color wins; a string that Color.parseColor rejects throws, and the
			// catch falls back to the theme toolbar color from ColorManager.
			String actionBarColor = sm.getActionBarColor();
			if (actionBarColor != null && !TextUtils.isEmpty(actionBarColor)) {
				try {
					m_toolbar.setBackgroundColor(Color.parseColor(sm.getActionBarColor()));
				} catch (Exception e) {
					m_toolbar.setBackgroundColor(cm.getToolbar());
				}
			} else {
				m_toolbar.setBackgroundColor(cm.getToolbar());
			}
		}


		// Runs after the configured color, so whenever isChaynsApp() is true this fixed color
		// replaces it.
		if (m_toolbar != null && SlitteApp.Companion.isChaynsApp()) {
			m_toolbar.setBackgroundColor(Color.parseColor("#F9F9F9"));
		}

		Context applicationContext = SlitteApp.Companion.getAppContext();
		densityFactor = ((applicationContext.getResources().getDisplayMetrics().density * 160f) / 160f);

		// getSize fills size with the default display dimensions in pixels.
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			screenWidth = size.x;
		}

		vChaynsId = activity.findViewById(R.id.vChaynsId);
		withTitleImage = true;

		lvLeftMenu = (ListView) activity.findViewById(R.id.tabs_listview);
		TextView tvMenuHeaderUserName = (TextView) activity.findViewById(R.id.tvMenuHeaderUserName);
		circleUserImageView = activity.findViewById(R.id.chaynsProfileImage);

		// The list is passed only for layout params and the header is not attached here;
		// addHeaderView below adds it as a non-selectable first row.
		vMenuHeader = LayoutInflater.from(applicationContext).inflate(R.layout.menu_header, lvLeftMenu, false);
		vMenuHeaderPlaceholder = vMenuHeader.findViewById(R.id.vMenuHeaderPlaceholder);

		if (lvLeftMenu != null)
		{
			vMenuHeader.setBackgroundColor(cm.getTappBackground());
			lvLeftMenu.addHeaderView(vMenuHeader, null, false);
		}

		EventBus.getInstance().register(this);

		// Must exist before the scroll listener below is installed, because its callbacks read it
		// through getListViewScrollY.
		m_scrollItemsHeight = new SparseIntArray();

		if (lvLeftMenu != null)
		{
			lvLeftMenu.setOnScrollListener(new ListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
				{
					// Computed on every callback; unchanged offsets are ignored, and the offset is
					// tracked even while the menu is closed, so lastScrollY stays current for when
					// it opens.
					int s = getListViewScrollY();

					if (s == lastScrollY)
					{
						return;
					}

					lastScrollY = s;

					if (!menuOpened) {
						return;
					}

					onTappScroll(-(s - lastScrollY), s);
				}
			});
		}

		// Shows the saved user image scaled to the user image dimension, and hides the circle view
		// when no file is on disk.
		if (FileManager.existsFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
			File image = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
			if (image.exists()) {
				circleUserImageView.setImageBitmap(decodeSampledBitmap(image.getAbsolutePath(), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height)));
				circleUserImageView.setVisibility(View.VISIBLE);
			} else {
				circleUserImageView.setVisibility(View.GONE);
			}
		} else {
			circleUserImageView.setVisibility(View.GONE);
		}

		// Applies the profile picture and the vChaynsId state once at startup; the handler never
		// reads its argument, so null is accepted.
		onChaynsIDAreaUpdateEvent(null);

		tvMenuHeaderUserName.setTextColor(cm.getChaynsIDTappBackground());
	}

	public Toolbar getToolbar() {
		return m_toolbar;
	}

	/**
	 * Estimates how far the menu list has scrolled by summing the cached row heights from position
	 * 0 through the first visible one, then adding how far that row has slid past the top. Returns
	 * 0 with no list or no child, and positions never seen count as 0 from SparseIntArray.get.
	 * Example: rows 0 to 2 cached at 100 px, with row 2 at top -30, give 30 + 300 - 100 = 230.
	 */
	private int getListViewScrollY()
	{
		if (lvLeftMenu == null)
		{
			return 0;
		}

		View c = lvLeftMenu.getChildAt(0);
		if (c == null)
		{
			return 0;
		}

		int firstVisiblePosition = lvLeftMenu.getFirstVisiblePosition();
		int top = c.getTop();

		// Stores the current height of the top row so that later calls, once the list has scrolled
		// past it, can sum it.
		m_scrollItemsHeight.delete(firstVisiblePosition);
		m_scrollItemsHeight.put(firstVisiblePosition, c.getHeight());

		int scrollY = 0;

		while (firstVisiblePosition >= 0)
		{
			scrollY += m_scrollItemsHeight.get(firstVisiblePosition);
			firstVisiblePosition--;
		}
		// Subtracting the current row's height leaves only the rows above it, and -top adds the
		// part of this row already scrolled off.
		scrollY = -top + scrollY - c.getHeight();
		return scrollY;
	}

	@Override
	public void onTappScroll(int d, int s) {

		int h = getActionBarHeight2();
		if (d == 0) {
			if (vChaynsId != null && LoginManager.getInstance().isLoggedIn()) {
				if (isChaynsIDVisible) {
					vChaynsId.setVisibility(View.VISIBLE);
					vChaynsId.setAlpha(1);
				}
			}
		}

		SlitteActivity activity = (SlitteActivity) mActivity;
		SlitteApp.Companion.getAppContext().getResources();
	}

	/**
	 * Marks the menu open so list scrolls are forwarded. When the bar is scrolled up while the
	 * placeholder still shows, it jumps to the first row below the header, then sets the
	 * placeholder visibility.
	 */
	public void openMenu()
	{
		menuOpened = true;
		if (vMenuHeaderPlaceholder == null) {
			return;
		}

		if (actionBarScrolledUp && vMenuHeaderPlaceholder.getVisibility() == View.VISIBLE) {
			lvLeftMenu.setSelectionAfterHeaderView();
		}

		Log.d(TAG, "setVisibility " + actionBarScrolledUp);

		prepareHeaderPlaceholder();
	}

	/**
	 * Hides the placeholder when the bar is scrolled up and shows it otherwise;
	 * vMenuHeaderPlaceholder must be non-null, which openMenu checks before calling.
	 */
	public void prepareHeaderPlaceholder()
	{
		vMenuHeaderPlaceholder.setVisibility(actionBarScrolledUp ? View.GONE : View.VISIBLE);
	}

	public void closeMenu()
	{
		menuOpened = false;
	}

	@Subscribe
	public void onUserImageChanged(final OnUserImageChanged e)
	{
		if (e == null) {
			return;
		}

		if (e.isUserImageChange() && !e.isPseudoQR())
		{
			final Context applicationContext = SlitteApp.Companion.getAppContext();

			if (FileManager.existsFile(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
				File image = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
				if (image.exists()) {
					final Bitmap decodeSampledBitmap = decodeSampledBitmap(image.getAbsolutePath(), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height));
					mActivity.runOnUiThread(() -> {
                        circleUserImageView.setImageBitmap(decodeSampledBitmap);
                        circleUserImageView.setVisibility(View.VISIBLE);
                    });
				} else {
					mActivity.runOnUiThread(() -> circleUserImageView.setVisibility(View.GONE));
				}
			}
		}
	}

	/**
	 * Picks the profile picture by priority: the saved user image first, then the
	 * facebookProfileImage file when isFBLoggedIn is true, and otherwise it hides the view. It
	 * touches views directly, so it must run on the UI thread, as onChaynsIDAreaUpdateEvent
	 * ensures.
	 */
	private void setProfilePicture() {
		final Context applicationContext = SlitteApp.Companion.getAppContext();

		if (FileManager.existsFile(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
			File image = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
			if (image.exists()) {
				final Bitmap decodeSampledBitmap = decodeSampledBitmap(image.getAbsolutePath(), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height));
				circleUserImageView.setImageBitmap(decodeSampledBitmap);
				circleUserImageView.setVisibility(View.VISIBLE);
			} else {
				circleUserImageView.setVisibility(View.GONE);
			}
		} else if (LoginManager.getInstance().isFBLoggedIn() && FileManager.existsFile(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.facebookProfileImage, "facebookimage.jpg"))) {
			File image = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.facebookProfileImage, "facebookimage.jpg"));
			if (image.exists()) {
				final Bitmap decodeSampledBitmap = decodeSampledBitmap(image.getAbsolutePath(), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height), (int) applicationContext.getResources().getDimension(R.dimen.user_image_height));
				circleUserImageView.setImageBitmap(decodeSampledBitmap);
				circleUserImageView.setVisibility(View.VISIBLE);
			}
		} else {
			circleUserImageView.setVisibility(View.GONE);
		}
	}

	@Subscribe
	public void onChaynsIDAreaUpdateEvent(OnChaynsIDAreaUpdateEvent args)
	{
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(() -> {
            setProfilePicture();
            if (vChaynsId != null)
            {
                vChaynsId.setVisibility(View.GONE);
                chaynsIDVisible = false;
            }

            TabManager tm = TabManager.getINSTANCE();
            tm.refreshTabs();

            boolean doRecalculate = false;

            if (vChaynsId != null && tm.isWithTitleImage())
            {
                if (vChaynsId.getVisibility() == View.VISIBLE && !chaynsIDVisible)
                {
                    doRecalculate = true;
                }

                if (vChaynsId.getVisibility() == View.GONE&& chaynsIDVisible)
                {
                    doRecalculate = true;
                }
            }

            // Records the visibility after the comparison, so the next event compares against this
            // state.
            if (vChaynsId != null && tm.isWithTitleImage())
            {
                chaynsIDVisible = vChaynsId.getVisibility() == View.VISIBLE;
            }

            if (doRecalculate) {
                // Zeroes the cached heights before the activity recalculates its views and the bar
                // is resized, so getActionBarHeight2 computes them again.
                m_actionBarHeightForWebView = 0;
                m_actionBarHeight = 0;

                ((SlitteActivity) (mActivity)).recalculateViews();
                resizeActionBar();
            }
        });
	}

	@Subscribe
	public void onBackgroundImageUpdate(OnBackgroundImageUpdate e) {
		if (SlitteApp.Companion.isChaynsApp()) return;

		if (titleImageToggled) {
			return;
		}

		final Context applicationContext = SlitteApp.Companion.getAppContext();
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		if (!TabManager.getINSTANCE().isWithTitleImage()) {
			if (LoginManager.getInstance().isLoggedIn()) {
			}

			return;
		}

		// Tapp-specific files are keyed by the current tapp id; the stock files have no id.
		String accoundId = String.valueOf(SlitteApp.Companion.getCurrentTappId());

		File backgroundVideo = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.TappCover, "background_title_video.mp4", accoundId));
		File backgroundImage = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.TappCover, "background_image.png", accoundId));
		File backgroundSecondLayer = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.TappCover, "background_second_layer.png", accoundId));

		File backgroundImageStock = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.BackgroundImage, "background_image.png"));
		File backgroundSecondLayerStock = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.BackgroundImage, "background_second_layer.png"));

		if (e != null && !SlitteApp.Companion.isProductDevice()) {
			long delay = 0;

			File backgroundVideoStock = new File(FileManager.getImagePath(applicationContext, FileManager.eImageTypes.BackgroundImage, "background_title_video.mp4"));

			if (m_vtvVideo != null) {
				// The video stops and hides when there is no tapp video and either the stock video
				// is missing or a tapp image exists, so the stock video plays only when the tapp
				// has no cover image.
				if (!backgroundVideo.exists() && (!backgroundVideoStock.exists() || backgroundImage.exists())) {
					m_vtvVideo.post(() -> {
						m_vtvVideo.stop();
						m_vtvVideo.setVisibility(View.GONE);
					});
				} else {
					File backgroundVideoFile = backgroundVideo.exists() ? backgroundVideo : backgroundVideoStock;
					File backgroundImageFile = backgroundImage.exists() ? backgroundImage : backgroundImageStock;

					if (backgroundImageFile.exists()) {
						Bitmap decodeSampledBitmap = decodeSampledBitmap(backgroundImageFile.getAbsolutePath(), width, (int) applicationContext.getResources().getDimension(R.dimen.actionbar_title_image_height));

						// BitmapFactory returns null for a file it cannot decode, so the stock
						// image is tried next.
						if (decodeSampledBitmap == null) {
							decodeSampledBitmap = decodeSampledBitmap(backgroundImageStock.getAbsolutePath(), width, (int) applicationContext.getResources().getDimension(R.dimen.actionbar_title_image_height));
						}

						// Fades only when a previous cover exists and the new one differs
						// according to Bitmap.sameAs; the video then starts at zero alpha and
						// delay becomes COVER_FADE_DURATION.
						if (getLastCoverImageBitmap() != null && decodeSampledBitmap != null && !decodeSampledBitmap.sameAs(getLastCoverImageBitmap())) {
							// Bild laden falls andere bitmap
							delay = COVER_FADE_DURATION;

							final Bitmap finalDecodeSampledBitmap = decodeSampledBitmap;
							final File finalVideoFile = backgroundVideoFile;
							m_vtvVideo.post(() -> {
								m_vtvVideo.stop();
								m_vtvVideo.setAlpha(0f);
								m_vtvVideo.setVisibility(View.VISIBLE);
								m_vtvVideo.setVideoPath(finalVideoFile.getAbsolutePath(), e.isVideoChange());
								m_vtvVideo.start();
							});

							m_ivTitleImage.post(() -> {
								m_ivTitleImage.setVisibility(View.VISIBLE);
								m_ivTitleImage.showImage(finalDecodeSampledBitmap);
								setLastCoverImageBitmap(finalDecodeSampledBitmap);
							});
						}
					}

					// Without a fade the video is shown at once; otherwise, after the 800 ms
					// delay, it fades to full alpha over 100 ms.
					if (delay == 0) {
						final File finalVideoFile = backgroundVideoFile;
						m_vtvVideo.post(() -> {
							m_vtvVideo.setVideoPath(finalVideoFile.getAbsolutePath(), e.isVideoChange());
							m_vtvVideo.start();
							m_vtvVideo.setVisibility(View.VISIBLE);
						});
					} else {
						m_vtvVideo.postDelayed(() -> m_vtvVideo.animate().alpha(1f).setDuration(100).start(), delay);
					}
				}
			}
		}

		if (m_ivSecondLayer != null) {
			// The layer is cleared when there is no tapp layer and either the stock layer is
			// missing or a tapp image or video exists, so the stock layer shows only when the tapp
			// has no cover media.
			if (!backgroundSecondLayer.exists() && (!backgroundSecondLayerStock.exists() || backgroundImage.exists() || backgroundVideo.exists())) {
				m_ivSecondLayer.post(() -> {
					m_ivSecondLayer.showImage((Bitmap) null);
					setLastCoverSecondLayerBitmap(null);
				});
			} else {
				File backgroundSecondLayerFile = backgroundSecondLayer.exists() ? backgroundSecondLayer : backgroundSecondLayerStock;

				m_ivSecondLayer.post(() -> {
					// Decoding runs inside the posted action, so it happens on the UI thread; a
					// null result leaves the layer and the last bitmap as they were.
					Bitmap decodeSampledBitmap = decodeSampledBitmap(backgroundSecondLayerFile.getAbsolutePath(), width, (int) applicationContext.getResources().getDimension(R.dimen.actionbar_title_image_height));

					if (decodeSampledBitmap == null) {
						decodeSampledBitmap = decodeSampledBitmap(backgroundSecondLayerStock.getAbsolutePath(), width, (int) applicationContext.getResources().getDimension(R.dimen.actionbar_title_image_height));
					}

					if (decodeSampledBitmap != null) {
						m_ivSecondLayer.setVisibility(View.VISIBLE);
						if (getLastCoverSecondLayerBitmap() == null) {
							m_ivSecondLayer.showImage(decodeSampledBitmap);
						} else if (decodeSampledBitmap.sameAs(getLastCoverSecondLayerBitmap())) {
							m_ivSecondLayer.showImage(decodeSampledBitmap);
						} else {
							m_ivSecondLayer.showImage(decodeSampledBitmap);
						}
						setLastCoverSecondLayerBitmap(decodeSampledBitmap);
					}
				});
			}
		}

		// Resizes on the UI thread now, then, through an Rx timer, asks the activity to
		// recalculate its views on the main thread after 500 ms.
		mActivity.runOnUiThread(() -> {
			resizeActionBar();
		});

		Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe((Long l) ->
		{
			((SlitteActivity) mActivity).recalculateViews();
		});
	}

	/**
	 * Resumes video playback, registers with the bus again, reads the vChaynsId setting again and
	 * resizes; exceptions from the bus are printed, not thrown.
	 */
	public void onResume()
	{
		Log.d(TAG, "onResume");

		if (m_vtvVideo != null) {
			m_vtvVideo.resume();
		}

		try {
			EventBus.getInstance().register(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		isChaynsIDVisible = SettingsManager.getINSTANCE(mActivity).isChaynsIDEnabled();

		resizeActionBar();
	}

	/**
	 * Pauses the video and unregisters from the bus, so subscribers get no events while paused;
	 * exceptions from the bus are printed.
	 */
	public void onPause() {
		if (m_vtvVideo != null) {
			m_vtvVideo.pause();
		}

		try {
			EventBus.getInstance().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the video view when one exists.
	 */
	public void onDestroy()
	{
		if (m_vtvVideo == null) {
			return;
		}

		m_vtvVideo.destroy();
	}

	/**
	 * Clears both cached heights, so the next getActionBarHeight2 call computes them again, then
	 * resizes.
	 */
	public void onConfigurationChanged()
	{
		m_actionBarHeight = 0;
		m_actionBarHeightForWebView = 0;

		resizeActionBar();
	}

	public interface FreakyScrolling {
		void scrollView(int y);
		void setMenuOpened(boolean opened);
	}

	/**
	 * Applies the current height to the content container and the menu placeholder in an action
	 * that runs later on the UI thread; vMenuHeaderPlaceholder must be non-null by then. It then
	 * updates vChaynsId through onTappScroll(0, 0), scrolls the menu to the top and marks it
	 * closed.
	 */
	public void resizeActionBar() {
		if (rlActionBarContent != null) {
			rlActionBarContent.post(()
					-> {
				RelativeLayout.LayoutParams topViewParams = (RelativeLayout.LayoutParams) rlActionBarContent.getLayoutParams();
				topViewParams.height = getActionBarHeight2();

				rlActionBarContent.setLayoutParams(topViewParams);

				ViewGroup.LayoutParams menuHeaderParams = vMenuHeaderPlaceholder.getLayoutParams();
				// The placeholder height equals the bar height plus the user header height, the
				// same sum getActionBarHeight returns.
				menuHeaderParams.height = getActionBarHeight2() + SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
				vMenuHeaderPlaceholder.setLayoutParams(menuHeaderParams);
			});
		}

		onTappScroll(0, 0);

		if (mActivity instanceof SlitteActivity) {
			SlitteActivity activity = (SlitteActivity) mActivity;

			TabManager.getINSTANCE().isWithTitleImage();
			LoginManager.getInstance().isLoggedIn();
		}

		if (lvLeftMenu != null)
		{
			lvLeftMenu.smoothScrollToPosition(0);
		}

		closeMenu();
	}

	/**
	 * Returns the total top height in pixels: the bar height from getActionBarHeight2 plus the
	 * user header dimension. It is static, so it reads the shared cached state.
	 */
	public static int getActionBarHeight()
	{
		int actionBarHeight = getActionBarHeight2();

		return actionBarHeight + SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
	}

	/**
	 * Computes the bar height in pixels, checking in order: a hidden title image gives 0. With no
	 * title image, the user header height applies only when a user is logged in and vChaynsId is
	 * enabled, otherwise 0. In every other case the height is width-based and capped by the cover
	 * image. The result is stored in m_actionBarHeight, and the last path also writes
	 * m_actionBarHeightForWebView.
	 */
	private static int getActionBarHeight2()
	{
		if (titleImageToggled) {
			m_actionBarHeight = 0;

			return 0;
		}

		if (!TabManager.getINSTANCE().isWithTitleImage()) {
			if (LoginManager.getInstance().isLoggedIn() && isChaynsIDVisible) {
				m_actionBarHeight = StaticMethods.pxToDp2((int) (densityFactor * SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal)));
			}
			else {
				m_actionBarHeight = 0;
			}

			return m_actionBarHeight;
		}

		// The starting height scales with the screen width: a 1080 px wide screen gives (int)
		// 399.76 = 399.
		m_actionBarHeight = (int) (screenWidth * 0.3701527614571093);

		String fileString = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.TappCover, "background_image.png", String.valueOf(SlitteApp.Companion.getCurrentTappId()));
		File file = new File(fileString);

		// Falls back to the stock background when the tapp has no cover image file.
		if (!file.exists()) {
			fileString = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_image.png");
			file = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_image.png"));
		}

		if (file.exists()) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileString, opt); // Lese Bild ein, ermittle Bildgröße, setze nicht Pixelarray

			int photoWidth = opt.outWidth; // Holt Bildbreite und Bildhöhe aus Options
			int photoHeight = opt.outHeight;

			// BitmapFactory leaves bounds at -1 when it cannot read the file, and then the
			// width-based height stays. Example: a 1200 x 400 image on a 1080 px screen gives 1080
			// * 400 / 1200 = 360, which is below 399 and replaces it; a taller image never raises
			// the height.
			if (photoWidth > 0 && photoHeight > 0) {
				float newActionBarHeight = (float) screenWidth * ((float) photoHeight / (float) photoWidth);
				// Wenn das Bild nicht höher ist als das max flächenerhältniss
				if (m_actionBarHeight > newActionBarHeight) {
					m_actionBarHeight = (int) newActionBarHeight;
				}
			}
		}

		m_actionBarHeightForWebView = StaticMethods.pxToDp2(m_actionBarHeight) + StaticMethods.pxToDp2(SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal));

		return m_actionBarHeight;
	}

	/**
	 * Converts the total from getActionBarHeight with StaticMethods.pxToDp2, caches it in the
	 * shared field and returns it.
	 */
	public static int getActionBarHeightForWebView() {
		m_actionBarHeightForWebView = StaticMethods.pxToDp2(getActionBarHeight());
		return m_actionBarHeightForWebView;
	}

	/**
	 * Hides or restores the cover media and returns true only when the state changes; it returns
	 * false when withTitleImage is off or the state already matches. Hiding stops the video and
	 * hides the image, the second layer and vChaynsId; showing reloads the background unless
	 * isChaynsApp() is true. Either way the cached heights are zeroed and the bar is resized, so
	 * its height reads 0 while hidden.
	 */
	public boolean hideTitleImage(boolean hide) {
		if (!withTitleImage) {
			return false;
		}

		if (titleImageToggled == hide) {
			return false;
		}

		titleImageToggled = hide;

		if (hide) {
			if (m_vtvVideo != null) {
				m_vtvVideo.setVisibility(View.GONE);
				m_vtvVideo.stop();
			}
			if (m_ivTitleImage != null) {
				m_ivTitleImage.setVisibility(View.GONE);
			}
			if (m_ivSecondLayer != null) {
				m_ivSecondLayer.setVisibility(View.GONE);
			}

			if (vChaynsId != null) {
				vChaynsId.setVisibility(View.GONE);
				chaynsIDVisible = false;
				isChaynsIDVisible = false;
			}
		} else {
			if (!SlitteApp.Companion.isChaynsApp()) {
				onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
			}
		}

		m_actionBarHeightForWebView = 0;
		m_actionBarHeight = 0;
		resizeActionBar();

		showActionBar();
		return true;
	}

	@Override
	public void showActionBar() {

	}

	@Override
	public float getScrollY() {
		return 0;
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the requested ones,
	 * or 1 when the image already fits. Example: a 4000 x 3000 image for 1080 x 400 halves to 2000
	 * and 1500; at 1 both exceed the target, so the value becomes 2; at 2 the width gives 1000,
	 * which no longer exceeds 1080, so 2 is returned.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
																		int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		//inSampleSize 1 keine Verkleinerung
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);            // Lese Bild ein, ermittle Bildgröße, setze nicht Pixelarray

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		// Returns null when the file is missing or cannot be decoded; callers that need a fallback
		// test for null.
		return BitmapFactory.decodeFile(file, options);
	}

	/**
	 * Same two-pass decode as decodeSampledBitmap, but reading an app resource instead of a file.
	 */
	private Bitmap decodeSampledBitmapFromResource(int resourceId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), resourceId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), resourceId, options);
	}

	private void setLastCoverImageBitmap(Bitmap lastCoverBitmap) {
		this.lastCoverImageBitmap = lastCoverBitmap;
	}

	private Bitmap getLastCoverImageBitmap() {
		return this.lastCoverImageBitmap;
	}

	private void setLastCoverSecondLayerBitmap(Bitmap lastCoverBitmap) {
		this.lastCoverSecondLayerBitmap = lastCoverBitmap;
	}

	private Bitmap getLastCoverSecondLayerBitmap() {
		return this.lastCoverSecondLayerBitmap;
	}

	/**
	 * Applies the current tapp background color from ColorManager to the menu header again; does
	 * nothing if the header was never created.
	 */
	public void updateBackgroundColor() {
		if (vMenuHeader == null) {
			return;
		}

		vMenuHeader.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
	}
}
