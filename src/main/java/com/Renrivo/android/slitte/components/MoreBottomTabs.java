/*
 * Builds an overlay panel that slides a list of extra tabs up above the bottom navigation bar,
 * over a darkened scrim, and routes taps on its rows to the host activity. The constructor
 * assembles the scrim and a bottom-aligned list container, loads the slide and fade animations,
 * starts hidden (GONE) and attaches itself to the given container. show() and hide() drive
 * visibility through these animations, and the list's out animation is what finally sets the panel
 * to GONE. Colours live in fields shared with the inner adapter, which renders row 0 as a user
 * profile row and every later row as icon, label and optional badge. Colour changes animate the
 * list background and re-render rows only when a colour actually changed.
 */
package com.Renrivo.android.slitte.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MoreBottomTabs extends RelativeLayout
{

	ListView                   listviewMoreTabs;
	MoreTabsArrayAdapter       mAdapter;
	Animation                  listviewInAnimation;
	Animation                  listviewOutAnimation;
	Animation                  fillerLayoutInAnimation;
	Animation                  fillerLayoutOutAnimation;
	LinearLayout               fillerLayout;
	/**
	 * Same list reference that the adapter holds, until updateTabsList replaces both together.
	 */
	ArrayList<Tab>             m_moreTabsList;
	Context                    context;

	ViewGroup                  mainContainer;

	/**
	 * The adapter's getView reads these four colours at render time, so changing them and calling
	 * notifyDataSetChanged repaints the rows.
	 */
	int backgroundColor;
	int textColor;
	int iconColor;
	int nameBackgroundColor;

	/**
	 * Builds no child views; the list, adapter, animations and container stay null on this path.
	 */
	protected MoreBottomTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Records whether show() has already done its first-time setup (INVISIBLE plus raised Z);
	 * onResume clears it so the setup runs again.
	 */
	boolean mWasShown = false;

	public MoreBottomTabs(Context c, ViewGroup mainContainer, ArrayList<Tab> moreTabsList) {
		super(c);

		context = c;
		this.mainContainer = mainContainer;

		// Light-mode colours are only initial values; setDefaultBackgroundColor below may replace
		// them with dark-mode ones.
		textColor = ContextCompat.getColor(context, R.color.more_bottom_text_color_light_mode);
		iconColor = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode);
		backgroundColor = ContextCompat.getColor(context, R.color.more_bottom_background_color_light_mode);
		nameBackgroundColor = ContextCompat.getColor(context, R.color.more_bottom_background_name_color_light_mode);
		m_moreTabsList = moreTabsList;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listviewMoreTabs = new ListView(c);
		mAdapter = new MoreTabsArrayAdapter(context, R.layout.extra_tab_layout, m_moreTabsList);
		listviewMoreTabs.setAdapter(mAdapter);
		listviewMoreTabs.setDivider(null);

		// Must run after the list and adapter exist: setBackgroundColor returns early while the
		// list is null and calls notifyDataSetChanged on the adapter.
		setDefaultBackgroundColor();

		listviewMoreTabs.setOnItemClickListener((parent, view, position, id) -> {

			// The panel animates out on every tap, including a tap whose item turns out to be
			// null.
			hide();

			Tab tappItem = (Tab) parent.getItemAtPosition(position);

			if (tappItem == null)
				return;

			// Three negative IDs are built-in actions; any other ID is forwarded to the activity
			// as an ordinary tab selection.
			switch (tappItem.getTappID())
			{
				
				// opens the chayns site view
				case -602:

					// Title and URL are stored as explicit null entries in the bundle.
					Bundle bundle = new Bundle();
					
					bundle.putString("INTENT_EXTRA_TITLE", null);
					bundle.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
					bundle.putBoolean("INTENT_LOGIN", true);
					bundle.putString("TAPP_ID_URL", null);
					bundle.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false);
					bundle.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false);
					bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);
					bundle.putString("INTENT_COLOR_MODE", "1");
              		bundle.putString("INTENT_SITEID", "77892-13928");
					bundle.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/" + "77892-13928");

					SlitteActivity instance = SlitteActivity.getInstance();

					// Switches to the first tapp before opening the view, unless it is already the
					// current one.
					if(TabManager.getINSTANCE().getCurrentTappId() != SlitteActivity.getFirstTappId()) {
						instance.selectFirstTapp();
					}

					instance.setChaynsSiteViewCreated(true);
					instance.closeSlidingQRScanner();
					// new Handler() binds to the looper of the click thread, so a 0 ms delay still
					// defers creation until after this click handler and the calls above have
					// finished.
					new Handler().postDelayed(() -> SlitteActivity.getInstance().createChaynsSiteView(bundle), 0);
					break;

				// opens the QR scanner
				case -601:
					SlitteActivity.getInstance().openSlidingQRScanner();
					break;

				// opens the settings
				case -600:

					// The cast below requires the panel's context to be an Activity;
					// overridePendingTransition replaces the default transition with a slide in
					// from the right.
					context.startActivity(new Intent(SlitteActivity.getInstance(), SlittePreferenceActivity.class));
					((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_anim);
					break;

				default:
					SlitteActivity.getInstance().onSelectTabEvent(new OnSelectTapEvent(tappItem.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false, false, false));
					break;
			}

		});

		// The list sits in a vertical LinearLayout with weight 1, a top margin and bottom gravity,
		// so it grows upward from the bottom and leaves at least the margin free at the top.
		LinearLayout listContainer = new LinearLayout(context);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams listviewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listviewLayoutParams.weight = 1;
		listviewLayoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.moretabs_listview_top_margin);
		listviewLayoutParams.gravity = Gravity.BOTTOM;
		listContainer.setLayoutParams(listviewLayoutParams);
		listContainer.addView(listviewMoreTabs);

		LayoutParams listviewRelativeLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listviewRelativeLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		// Bottom margin equal to the navigation bar height keeps the list just above the bar
		// rather than covering it.
		listviewRelativeLayoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.bottom_navigation_height);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fillerLayout = new LinearLayout(context);
		// Semi-transparent black scrim filling the whole panel behind the list.
		fillerLayout.setBackgroundColor(Color.parseColor("#BB000000"));
		// Tapping the scrim asks the activity to hide the panel instead of calling hide()
		// directly.
		fillerLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SlitteActivity.getInstance().hideMoreTabsView();
			}
		});

		// The scrim is added first, so the list draws above it and receives taps on its own rows.
		addView(fillerLayout, params);
		addView(listContainer, listviewRelativeLayoutParams);
		setAnimations();
		setVisibility(View.GONE);
		
		// The panel attaches itself only when a container is given.
		if (mainContainer != null) {
			mainContainer.addView(this);
		}
	}

	public ArrayList<Tab> getMoreTabsList()
	{
		return m_moreTabsList;
	}

	/**
	 * Linear search over the panel's list; returns the first tab with a matching ID, or null when
	 * none matches.
	 */
	public Tab findTab(int tappId) {
		for (Tab tab : m_moreTabsList) {
			if (tab.getTappID() == tappId)
				return tab;
		}

		return null;
	}
	
	private void setDefaultBackgroundColor()
	{
		// Dark colours apply when either the activity's location colour mode is DARK or the app's
		// dark mode is on. The background colour is also passed as the "old" colour, so when the
		// list has no ColorDrawable yet the animation starts at the target colour.
		if ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK) || SlitteApp.Companion.isDarkModeOn(context))
			setBackgroundColor(
					ContextCompat.getColor(context, R.color.more_bottom_background_color_dark_mode),
					ContextCompat.getColor(context, R.color.more_bottom_text_color_dark_mode),
					ContextCompat.getColor(context, R.color.more_bottom_background_color_dark_mode),
					ContextCompat.getColor(context, R.color.more_bottom_background_name_color_dark_mode),
					ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_dark_mode));
		else
			setBackgroundColor(
					ContextCompat.getColor(context, R.color.more_bottom_background_color_light_mode),
					ContextCompat.getColor(context, R.color.more_bottom_text_color_light_mode),
					ContextCompat.getColor(context, R.color.more_bottom_background_color_light_mode),
					ContextCompat.getColor(context, R.color.more_bottom_background_name_color_light_mode),
					ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode));
	}

	/**
	 * Five-argument overload, separate from View.setBackgroundColor(int); it animates only the
	 * list's background, not this layout's.
	 */
	public void setBackgroundColor(int newBackgroundColor, int newTextColor, int oldbackgroundColor, int newNameBackgroundColor, int newIconColor)
	{

		if (listviewMoreTabs == null)
			return;

		// Equal background and text colours would make the labels unreadable, so the mode defaults
		// are used instead.
		if (newBackgroundColor == newTextColor)
		{
			setDefaultBackgroundColor();
			return;
		}

		Drawable backgroundDrawable = listviewMoreTabs.getBackground();

		int color;

		// The animation starts from the list's current solid colour when there is one, otherwise
		// from oldbackgroundColor. Example: current white, new dark grey gives a fade from white
		// to dark grey over navigation_animation_duration.
		if (backgroundDrawable instanceof ColorDrawable)
			color = ((ColorDrawable) listviewMoreTabs.getBackground()).getColor();
		else
			color = oldbackgroundColor;

		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color, newBackgroundColor);

		colorAnimation.setDuration(getResources().getInteger(R.integer.navigation_animation_duration));
		colorAnimation.addUpdateListener(valueAnimator -> listviewMoreTabs.setBackgroundColor((int) valueAnimator.getAnimatedValue()));

		// The start is posted to the main looper, so callers on any thread are served; each frame
		// sets the interpolated ARGB value on the list.
		new Handler(Looper.getMainLooper()).post(colorAnimation::start);

		// When all four colours are unchanged the rows are not re-rendered, although the
		// background animation above still runs.
		if (textColor == newTextColor && backgroundColor == newBackgroundColor && nameBackgroundColor == newNameBackgroundColor && newIconColor == iconColor)
			return;

		textColor = newTextColor;
		iconColor = newIconColor;
		backgroundColor = newBackgroundColor;
		nameBackgroundColor = newNameBackgroundColor;

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the panel's and the adapter's list references together, so findTab,
	 * getMoreTabsList, getCount and getItem all see the new list.
	 */
	public void updateTabsList(ArrayList<Tab> tabsList)
	{
		m_moreTabsList = tabsList;
		mAdapter.setTabsList(tabsList);
		mAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Refreshes only the first visible row. The method stops without change when no row exists,
	 * that row has no profile image view, or no saved user image file exists.
	 */
	public void updateUserImage() {

		View childAt = listviewMoreTabs.getChildAt(0);
		
		if (childAt == null)
			return;
		
        CircleImageView profileImage = (CircleImageView) childAt.findViewById(R.id.profileImage);

		if (profileImage == null)
			return;

		String userImageFilePath = FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg");
		
		if (!FileManager.existsFile(userImageFilePath))
			return;
		
        File file = new File(userImageFilePath);
        // Decodes a downsampled bitmap sized toward user_image_height in both dimensions.
        Bitmap myBitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.user_image_height), (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.user_image_height));
        profileImage.setImageBitmap(myBitmap);
		
	}

	/**
	 * Each getView call inflates a new row. Position 0 always uses the profile layout, whatever
	 * tab sits at that index, and later positions use the layout passed in.
	 */
	private class MoreTabsArrayAdapter extends ArrayAdapter<Tab>
	{

		private int      ilayout;
		/**
		 * The constructor's cast fails with ClassCastException when the context is not an
		 * Activity; c supplies the layout inflater.
		 */
		private Activity c;
		private ArrayList<Tab> m_tabsList;

		MoreTabsArrayAdapter(Context context, int textViewResourceId, ArrayList<Tab> tabsList)
		{
			super(context, textViewResourceId, tabsList);
			this.m_tabsList = tabsList;
			this.c = (Activity) context;
			this.ilayout = textViewResourceId;
		}

		/**
		 * Row IDs are simply their positions.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View row;
			LayoutInflater inflater = c.getLayoutInflater();

			// the first row shows the user's image and name
			if (position == 0)
			{

				// mainContainer is passed only to resolve layout params; attachToRoot is false, so
				// the row is not added to it.
				row = inflater.inflate(R.layout.extra_tab_first_layout, mainContainer, false);
				row.setBackgroundColor(nameBackgroundColor);

				FirstViewHolder holder = new FirstViewHolder();

                holder.ciUserProfile = (CircleImageView) row.findViewById(R.id.profileImage);
				
				holder.llUserProfileImage = (LinearLayout) row.findViewById(R.id.llUserProfileImage);
				
				// A saved user image is decoded and shown with its container visible. Otherwise
				// the tab icon at position 0 is drawn into the same view and the image container
				// is hidden.
				if (FileManager.existsFile(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {

                    File file = new File(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));

                    if (file.exists()) {

                        Bitmap myBitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.user_image_height), (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.user_image_height));

                        holder.ciUserProfile.setImageBitmap(myBitmap);

                        holder.llUserProfileImage.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    Iconify.FAIconStyle iconStyle = null;

                    // Without a stored icon style, iconAsBitmap receives a null style.
                    if (position < m_tabsList.size() && m_tabsList.get(position).getIconStyle() != null) {
                        iconStyle = Iconify.FAIconStyle.fromInt(m_tabsList.get(position).getIconStyle());
                    }

                    // The bitmap is null when there is no activity instance or no non-null tab at
                    // position 0.
                    holder.ciUserProfile.setImageBitmap(SlitteActivity.getInstance() == null || m_tabsList == null || m_tabsList.size() <= position || m_tabsList.get(position) == null ? null : SlitteActivity.getInstance().iconAsBitmap(m_tabsList.get(position).getIcon(), false, false, iconStyle));

                    holder.llUserProfileImage.setVisibility(View.GONE);
                }

				holder.tvUserName = (TextView) row.findViewById(R.id.tvUserName);
				
				// Name building: first name F and last name L give "F L"; only F gives "F " with a
				// trailing space; when both are empty the person ID is shown.
				String userName = "";
				
				String firstName = LoginManager.Companion.getInstance().getFirstName();
				String lastName = LoginManager.Companion.getInstance().getLastName();
	
				if (!TextUtils.isEmpty(firstName))
					userName += firstName+" ";
				if (!TextUtils.isEmpty(lastName))
					userName += lastName;
	
				if (TextUtils.isEmpty(userName))
					userName = LoginManager.Companion.getInstance().getPersonID();
				
				holder.tvUserName.setText(userName);
				holder.tvUserName.setTextColor(textColor);

				row.setTag(holder);

			} 
			else
			{
				row = inflater.inflate(ilayout, mainContainer, false);
				ViewHolder holder = new ViewHolder();

				// Any exception while binding is printed and swallowed, and the row is still
				// returned with whatever was bound before the failure.
				try
				{

					holder.tvTab = (TextView) row.findViewById(R.id.tapp_text);
					holder.tvTab.setTextColor(textColor);
					holder.tvTab.setText(m_tabsList.get(position).getText());

					holder.ivTab = (ImageView) row.findViewById(R.id.tapp_icon);
					holder.tvBadge = (TextView) row.findViewById(R.id.badge);
					holder.rlBadgeContainer = (RelativeLayout) row.findViewById(R.id.rlBadge);

					Tab item = m_tabsList.get(position);

					// The badge is shown only for non-empty suffix text; otherwise it becomes
					// INVISIBLE, which keeps its space in the row, not GONE.
					if (item != null && item.getSuffix() != null && item.getSuffix().getText() != null && !TextUtils.isEmpty(item.getSuffix().getText().getValue()))
					{
						holder.tvBadge.setText(String.valueOf(item.getSuffix().getText().getValue()));
						holder.tvBadge.setVisibility(View.VISIBLE);
						holder.rlBadgeContainer.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.tvBadge.setVisibility(View.INVISIBLE);
						holder.rlBadgeContainer.setVisibility(View.INVISIBLE);
					}

					Iconify.FAIconStyle iconStyle = null;

					if (m_tabsList.get(position).getIconStyle() != null)
						iconStyle = Iconify.FAIconStyle.fromInt(m_tabsList.get(position).getIconStyle());

					Bitmap icon = SlitteActivity.getInstance().iconAsBitmap(m_tabsList.get(position).getIcon(), false, false, iconStyle);
					Drawable drawable = new BitmapDrawable(getResources(), icon);
					// mutate() gives the drawable its own state before the filter. SRC_ATOP paints
					// the fixed light-mode inactive colour over the icon while keeping its alpha,
					// independent of the iconColor field.
					drawable.mutate();
					drawable.setColorFilter(ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_light_mode), PorterDuff.Mode.SRC_ATOP);

					holder.ivTab.setImageDrawable(drawable);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				row.setTag(holder);

			}

			return row;

		}

		class FirstViewHolder
		{
            private CircleImageView ciUserProfile;
			public LinearLayout llUserProfileImage;
			public TextView tvUserName;
		}

		class ViewHolder
		{
			private ImageView ivTab;
			private TextView tvTab;
			private TextView tvBadge;
			private RelativeLayout rlBadgeContainer;
		}

		public void setTabsList(ArrayList<Tab> tabsList)
		{
			this.m_tabsList = tabsList;
		}

		/**
		 * getCount and getItem read m_tabsList instead of the list passed to super, so setTabsList
		 * changes what the list shows.
		 */
		@Override
		public int getCount()
		{
			return m_tabsList.size();
		}

		@Override
		public Tab getItem(int position)
		{
			return m_tabsList.get(position);
		}
	}
	
	/**
	 * All four animations run for 200 ms with no offset; in animations decelerate and out
	 * animations accelerate.
	 */
	private void setAnimations() {
		
		listviewInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
		fillerLayoutInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		listviewOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
		fillerLayoutOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		listviewInAnimation.setStartOffset(0);
		listviewInAnimation.setDuration(200);
		fillerLayoutInAnimation.setStartOffset(0);
		fillerLayoutInAnimation.setDuration(200);
		listviewOutAnimation.setStartOffset(0);
		listviewOutAnimation.setDuration(200);
		fillerLayoutOutAnimation.setStartOffset(0);
		fillerLayoutOutAnimation.setDuration(200);
		// Only the list's out animation hides the panel, so hide() finishes once the list has slid
		// out.
		listviewOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});

		fillerLayoutOutAnimation.setInterpolator(new AccelerateInterpolator());
		fillerLayoutInAnimation.setInterpolator(new DecelerateInterpolator());
		listviewOutAnimation.setInterpolator(new AccelerateInterpolator());
		listviewInAnimation.setInterpolator(new DecelerateInterpolator());
		
	}

	public  void onResume() {
		mWasShown = false;
	}

	/**
	 * On the first show since creation or onResume, the view is made INVISIBLE and raised to Z 100
	 * so it is laid out above its siblings before appearing. It is then brought to the front, and
	 * the activity's selected tab position is set to 4.
	 */
	public void show() {

		if (!mWasShown) {
			// Make it invisible temporary
			setVisibility(View.INVISIBLE);

			// raise the view above its siblings
			setZ(100.0f);

			mWasShown = true;
		}

		mainContainer.bringChildToFront(this);

		SlitteActivity.getInstance().setSelectedTabPosition(4);
		// Visibility and animations are posted to the view's queue, so they start on a later pass,
		// after the calls above have taken effect.
		post(() -> {
			setVisibility(View.VISIBLE);
			listviewMoreTabs.startAnimation(listviewInAnimation);
			fillerLayout.startAnimation(fillerLayoutInAnimation);
		});
		
	}

	/**
	 * Only starts the out animations; visibility changes when the list's out animation ends.
	 */
	public void hide() {
		listviewMoreTabs.startAnimation(listviewOutAnimation);
		fillerLayout.startAnimation(fillerLayoutOutAnimation);
	}

	/**
	 * Two passes: the first reads only the image bounds into options, the second decodes the
	 * pixels using the sample size derived from those bounds.
	 */
	private Bitmap decodeSampledBitmap(String filepath, int reqWidth, int reqHeight)
	{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filepath, options);
	}

	/**
	 * Returns the largest power of two for which both half-dimensions, divided by it, still exceed
	 * the request. Example: 1000x800 requested at 100x100: halves 500 and 400; 1 becomes 2, then 4
	 * (125 and 100); 100 is not greater than 100, so the result is 4, giving 250x200.
	 */
	private int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than the request in either dimension keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

}
