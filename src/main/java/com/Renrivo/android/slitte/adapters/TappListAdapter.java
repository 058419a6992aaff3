/*
 * Feeds the side menu's expandable list. Each TabGroup becomes a group row and each of its Tab
 * children becomes a child row, drawn through recycled views held by GroupViewHolder and
 * ChildViewHolder. The adapter is also the list's group and child click listener: it animates
 * group arrows, switches the host activity between user and admin mode when the admin group opens
 * or closes, and posts OnSelectTapEvent messages to the EventBus for chosen tabs. The host
 * activity must implement IActivityInfo and supplies the current user mode; the lookup methods
 * skip admin groups while that mode is User. Selection state lives on the Tab objects themselves
 * and is redrawn through notifyDataSetChanged.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.FontManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.AnimatedExpandableListView;
import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;

/**
 * Every position-based method indexes the tapps list directly. A group or child position outside
 * the current list therefore throws IndexOutOfBoundsException from ArrayList rather than returning
 * null.
 */
public class TappListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
		implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Instance fields rather than statics, so ChildViewHolder is an inner (non-static) class in
	 * order to reach them when choosing bold or normal text.
	 */
	private Typeface typeFaceNormal = FontManager.NORMAL;
	private Typeface typeFaceBold = FontManager.BOLD;
	private ProfilePictureView profilePictureView;

	/**
	 * These colours are static initializers. They are read from the ColorManager singleton once,
	 * when the class is first initialized, and are shared by every adapter instance afterwards.
	 */
	private static int selectedBackgroundColor = ColorManager.getINSTANCE().getMenuActiveBackground();
	private static int nonSelectedIconColor = ColorManager.getINSTANCE().getMenuInActiveIcon();
	private static int selectedIconColor = ColorManager.getINSTANCE().getMenuActiveIcon();
	private static int arrowColor = ColorManager.getINSTANCE().getMenuInActiveIcon();
	private static int nonSelectedBackgroundColor = ColorManager.getINSTANCE().getMenuInActiveBackground();
	private static int nonSelectedExpandendChildBackgroundColor = ColorManager.getINSTANCE().getMenuGroupExpandBackground();
	private static int selectedTextColor = ColorManager.getINSTANCE().getMenuActiveText();
	private static int nonSelectedTextColor = ColorManager.getINSTANCE().getBodyText();
	private static int onlyAdminTappTextColor = ColorManager.getINSTANCE().getMenuAdminOnlyText();

	private View header;

	private View footer;

	private LayoutInflater inflater;
	/**
	 * The host activity seen through IActivityInfo. It is asked for the user mode in every lookup
	 * and told to toggle mode when the admin group is clicked.
	 */
	private IActivityInfo activityInfo;

	/**
	 * The menu model; update replaces it, and unselectAll and the lookups walk it group by group,
	 * child by child.
	 */
	private ArrayList<TabGroup> tapps;

	/**
	 * Casting the activity throws ClassCastException if it does not implement IActivityInfo. A
	 * null list is replaced by an empty one so getGroupCount never meets null. Because this.tapps
	 * is still null here, update neither clears nor notifies.
	 */
	public TappListAdapter(final Activity activity, final ArrayList<TabGroup> tapps) {
		super();
		this.activityInfo = (IActivityInfo) activity;
		this.inflater = LayoutInflater.from(activity);
		update(tapps == null ? new ArrayList<TabGroup>() : tapps, null);
	}

	@Override
	public int getGroupCount() {
		return tapps.size();
	}

	@Override
	public int getGroupTypeCount() {
		// One view type per group type handled in getGroupView: ADMIN, OTHER and DUMMY.
		// getGroupType must return a value in 0..2 for the list to recycle views correctly.
		return 3;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		return tapps.get(groupPosition).getChildren().size();
	}

	@Override
	public TabGroup getGroup(int groupPosition) {
		return tapps.get(groupPosition);
	}

	@Override
	public Tab getChild(int groupPosition, int childPosition) {
		return tapps.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is only the group type's ordinal, so all groups of the same type share one id;
		// hasStableIds below reports false accordingly.
		return tapps.get(groupPosition).getType().ordinal();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return tapps.get(groupPosition).getChildren().get(childPosition).getTappID();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Lets the list hand back a recycled view inflated for the same group type. That matters
		// because DUMMY groups use a different layout and a holder with only the divider bound.
		return getGroup(groupPosition).getType().ordinal();
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
	                         final ViewGroup parent) {

		TabGroup group = getGroup(groupPosition);

		GroupViewHolder holder;

		// A new view is inflated only when nothing is recycled. bindView finds the subviews once
		// and stores the holder as the view's tag, which the else branch reads back.
		if (convertView == null) {
			holder = new GroupViewHolder();

			switch (getGroup(groupPosition).getType()) {

				case ADMIN:
					convertView = inflater.inflate(R.layout.left_menu_group, parent, false);
					break;

				case OTHER:
					convertView = inflater.inflate(R.layout.left_menu_group, parent, false);
					break;
				case DUMMY:
					convertView = inflater.inflate(R.layout.left_menu_group_dummy, parent, false);
					break;
			}
			holder.bindView(group, convertView);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		// Values are set on every call, because a recycled view may still show another group's
		// title and alpha.
		holder.setValues(group);

		// DUMMY holders have no container or arrow bound, so only ADMIN and OTHER rows get the
		// expanded/collapsed background.
		if (group.getType() == TabGroup.TYPE.ADMIN || group.getType() == TabGroup.TYPE.OTHER) {
			holder.showDivider(isExpanded);
		}

		// A section divider appears above a GENERAL group that directly follows an ADMIN-section
		// group, or above any group whose predecessor has id -500. For example, groups [ADMIN
		// section, GENERAL section] show the divider on position 1. Position 0 never shows it.
		if (group.getSectionType() == Tapp.SECTION_TYPE.GENERAL
				&& groupPosition > 0
				&& getGroup(groupPosition - 1).getSectionType() == Tapp.SECTION_TYPE.ADMIN) {
			holder.showSectionDivider(true);
		} else if (groupPosition > 0 && getGroup(groupPosition - 1).getId() == -500) {
			holder.showSectionDivider(true);
		} else {
			holder.showSectionDivider(false);
		}

		return convertView;

	}

	@Override
	public View getRealChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
	                             View convertView, final ViewGroup parent) {

		TabGroup group = getGroup(groupPosition);
		Tab child = getChild(groupPosition, childPosition);

		ChildViewHolder holder;

		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.left_menu_child, parent, false);
			holder.bindView(convertView);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		// Children of DUMMY groups are drawn as not expanded, which hides their placeholder indent
		// and uses the plain non-selected background.
		holder.setValues(child, group.getType() != TabGroup.TYPE.DUMMY);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * The method returns true in every case, so the list's own expand/collapse handling never
	 * runs. ADMIN and OTHER groups are expanded or collapsed here with animation, and clicks on
	 * other group types do nothing.
	 */
	@Override
	public boolean onGroupClick(final ExpandableListView listView, final View view, final int groupPosition, final long id) {

		TabGroup group = getGroup(groupPosition);

		if (group.getType() == TabGroup.TYPE.ADMIN) {

			// Collapse path. The arrow turns from 90 back to 0 degrees around its centre over 300
			// ms; setFillAfter keeps the final angle after the animation ends.
			if (listView.isGroupExpanded(groupPosition)) {

				((AnimatedExpandableListView) listView).collapseGroupWithAnimation(groupPosition);
				RotateAnimation animation = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				// Tagging the arrow true tells showDivider that a real click animation has set its
				// angle, so showDivider skips its own instant rotation for this arrow from then
				// on.
				view.findViewById(R.id.ivLeftMenuGroupArrow).setTag(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).startAnimation(animation);

				// Closing the admin group returns the activity to User mode. Opening it, in the
				// branch below, switches to Admin mode.
				activityInfo.toggleMode(Globals.eUserModes.User);

				// If any admin child was selected when the admin group closed, an event asking for
				// position 0 is posted once, and the loop stops at the first selected child.
				for (int i = 0; i < group.getChildren().size(); i++) {
					if (group.getChildren().get(i).isSelected()) {
						EventBus.getInstance().post(new OnSelectTapEvent(0, null, false, OnSelectTapEvent.TapEventType.POSITION, false));
						break;
					}
				}

			} else {
				((AnimatedExpandableListView) listView).expandGroupWithAnimation(groupPosition);
				RotateAnimation animation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).setTag(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).startAnimation(animation);

				activityInfo.toggleMode(Globals.eUserModes.Admin);
			}
		} else if (group.getType() == TabGroup.TYPE.OTHER) {
			// OTHER groups animate the arrow the same way as ADMIN groups but leave the user mode
			// untouched.
			if (listView.isGroupExpanded(groupPosition)) {
				((AnimatedExpandableListView) listView).collapseGroupWithAnimation(groupPosition);
				RotateAnimation animation = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).setTag(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).startAnimation(animation);
			} else {
				((AnimatedExpandableListView) listView).expandGroupWithAnimation(groupPosition);
				RotateAnimation animation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).setTag(true);
				view.findViewById(R.id.ivLeftMenuGroupArrow).startAnimation(animation);
			}
		}

		return true;
	}

	@Override
	public boolean onChildClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final int childPosition, final long id) {

		final Tab tab = getChild(groupPosition, childPosition);

		// The event carries the tab's current selected flag and its tapp id; receivers of
		// OnSelectTapEvent decide what to show.
		EventBus.getInstance().post(new OnSelectTapEvent(tab.isSelected(), tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));

		if ( tab.getSubTapp() != null ) {
			// When the tab has a SubTapp, a second selection event for the SubTapp's id follows
			// 500 ms later. The Handler is bound to the looper of the calling thread, which for
			// click callbacks is the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getInstance().post(new OnSelectTapEvent(false, tab.getSubTapp().getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
				}
			}, 500);
		}

		// Consumes the click so the list performs no default child handling.
		return true;
	}

	/**
	 * Only one tab is selected at a time: every child is cleared first, then the given tab is
	 * marked and the list is redrawn. The tab does not have to belong to the current list.
	 */
	public void selectTapp(Tab tapp) {
		unselectAll();
		tapp.setSelected(true);
		notifyDataSetChanged();
	}

	/**
	 * unselect all the children tapps
	 */
	private void unselectAll() {
		// Walks every group regardless of user mode, so admin children are cleared too.
		for (int i = 0; i < tapps.size(); i++) {
			for (int j = 0; j < tapps.get(i).getChildren().size(); j++) {
				tapps.get(i).getChildren().get(j).setSelected(false);
			}
		}
	}

	/**
	 * search a tapp through the name of a tapp
	 *
	 * @param tappName
	 * 		the name of the called tapp
	 *
	 * @return if a tapp is found this method return the Informations about the tapp.
	 *   if not the method return null.
	 */
	public TappChooseResult getTappByName(final String tappName) {
		// A null name returns null immediately. Otherwise the first match in group order wins,
		// comparing case-insensitively. Each child's own name is tested before its SubTapp's name,
		// and admin groups are skipped in User mode.
		if (tappName != null) {

			for (int i = 0; i < tapps.size(); i++) {

				if (activityInfo.getUserMode() == Globals.eUserModes.User && tapps.get(i).getType() == TabGroup.TYPE.ADMIN) {
					continue;
				}

				for (int j = 0; j < tapps.get(i).getChildren().size(); j++) {
					// Children with a null name are not skipped: their SubTapp is still checked in
					// the else branch.
					if (tapps.get(i).getChildren().get(j).getName() != null && tapps.get(i).getChildren().get(j).getName().equalsIgnoreCase(tappName)) {
						return new TappChooseResult(tapps.get(i).getChildren().get(j));
					} else if ( tapps.get(i).getChildren().get(j).getSubTapp() != null
									&& tapps.get(i).getChildren().get(j).getSubTapp().getName() != null
									&& tapps.get(i).getChildren().get(j).getSubTapp().getName().equalsIgnoreCase(tappName)
									) {
						return new TappChooseResult(tapps.get(i).getChildren().get(j).getSubTapp());
					}
				}
			}
		}
		return null;
	}

	/**
	 * search a tapp through the showName of a tapp
	 *
	 * @param showName
	 * 		the show name of the called tapp
	 *
	 * @return a TappChooseResult if the tapp is found
	 */
	public TappChooseResult getTappByShowName(final String showName) {
		// Same search as getTappByName but on the displayed text (getText) of the child and then
		// of its SubTapp.
		if (showName != null) {

			for (int i = 0; i < tapps.size(); i++) {

				if (activityInfo.getUserMode() == Globals.eUserModes.User && tapps.get(i).getType() == TabGroup.TYPE.ADMIN) {
					continue;
				}

				for (int j = 0; j < tapps.get(i).getChildren().size(); j++) {
					if (tapps.get(i).getChildren().get(j).getText() != null && tapps.get(i).getChildren().get(j).getText().equalsIgnoreCase(showName)) {
						return new TappChooseResult(tapps.get(i).getChildren().get(j));
					} else if ( tapps.get(i).getChildren().get(j).getSubTapp() != null
							&& tapps.get(i).getChildren().get(j).getSubTapp().getText() != null
							&& tapps.get(i).getChildren().get(j).getSubTapp().getText().equalsIgnoreCase(showName)
							) {
						return new TappChooseResult(tapps.get(i).getChildren().get(j).getSubTapp());
					}
				}
			}
		}
		return null;
	}

	/**
	 * find the tapp by id in the list of tapps
	 *
	 * @param tappID
	 *            ID of the called tapp
	 *
	 * @return the called tapp, or null if it is not found
	 */
	public TappChooseResult getTappByTappId(final int tappID) {
		// Matches by exact tapp id, the child's id first and then its SubTapp's, skipping admin
		// groups in User mode. There is no null guard because the id is a primitive.
		for (int i = 0; i < tapps.size(); i++) {

			if (activityInfo.getUserMode() == Globals.eUserModes.User && tapps.get(i).getType() == TabGroup.TYPE.ADMIN) {
				continue;
			}

			for (int j = 0; j < tapps.get(i).getChildren().size(); j++) {
				if (tapps.get(i).getChildren().get(j).getTappID() == tappID) {
					return new TappChooseResult(tapps.get(i).getChildren().get(j));
				} else if ( tapps.get(i).getChildren().get(j).getSubTapp() != null && tapps.get(i).getChildren().get(j).getSubTapp().getTappID() == tappID ) {
					return new TappChooseResult(tapps.get(i).getChildren().get(j).getSubTapp());
				}
			}
		}
		return null;
	}

	/**
	 * Maps a flat index over all visible children to a tab. Each skipped entry increases the
	 * requested position by one, so skipped entries take no index. For example, with children [id
	 * -500, B, C] and position 0, the first child raises position to 1 at counter 0, then B
	 * matches at counter 1.
	 */
	public TappChooseResult getTappByPosition(int position, boolean leaveOutExclusives) {
		int counter = 0;

		for (int i = 0; i < tapps.size(); i++) {

			if (activityInfo.getUserMode() == Globals.eUserModes.User && tapps.get(i).getType() == TabGroup.TYPE.ADMIN) {
				continue;
			}

			for (int j = 0; j < tapps.get(i).getChildren().size(); j++) {

				Tab currentTapp = tapps.get(i).getChildren().get(j);
				// skipped entries shift the requested position
				if (currentTapp.getTappID() == -500 || (leaveOutExclusives && (tapps.get(i).getChildren().get(j) instanceof SubTapp || tapps.get(i).getChildren().get(j).getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE)) || tapps.get(i).getChildren().get(j).getSectionType() == Tapp.SECTION_TYPE.ADMIN.ordinal()) {
					position++;
				}

				// The skip check runs before this comparison, so a skipped child never matches
				// itself.
				if (position == counter) {
					return new TappChooseResult(currentTapp);
				}

				counter++;
			}
		}
		return null;
	}

	/**
	 * Sums the children of every group, with no user-mode filter. In User mode it can therefore
	 * exceed the number of positions getItem can resolve.
	 */
	public int getCount() {
		int result = 0;

		for ( int i = 0; i < tapps.size(); i++ ) {
			result += tapps.get(i).getChildren().size();
		}

		return result;
	}

	/**
	 * Plain flat index over the children of the visible groups, skipping admin groups in User
	 * mode. Unlike getTappByPosition, nothing is skipped at child level. It returns null past the
	 * end.
	 */
	public Tab getItem(int position) {
		int counter = 0;

		for ( int i = 0; i < tapps.size(); i++ ) {

			if (activityInfo.getUserMode() == Globals.eUserModes.User && tapps.get(i).getType() == TabGroup.TYPE.ADMIN) {
				continue;
			}

			for ( int j = 0; j < tapps.get(i).getChildren().size(); j++ ) {

				Tab currentTapp = tapps.get(i).getChildren().get(j);

				if ( position == counter ) {
					return currentTapp;
				}

				counter++;
			}
		}

		return null;
	}

	/**
	 * Replaces the model and then runs the optional callback synchronously, after any redraw
	 * request.
	 */
	public void update(ArrayList<TabGroup> tapps, ICallback callback) {

		boolean clean = false;

		// An existing list object is emptied in place before the new one is stored. A null
		// argument therefore leaves the adapter holding its old, now empty, list.
		if (this.tapps != null) {
			clean = true;
			this.tapps.clear();
		}

		if (tapps != null) {
			this.tapps = tapps;
		}

		// A redraw is requested only when a previous list existed, which excludes the call from
		// the constructor.
		if (clean) {
			notifyDataSetChanged();
		}

		if (callback != null) {
			callback.callback();
		}
	}

	/**
	 * Wraps the found Tab, which may be a SubTapp, so the lookups can return null for "not found"
	 * and a result object otherwise.
	 */
	public static class TappChooseResult {
		private Tab tapp;

		public TappChooseResult(Tab tapp) {
			this.tapp = tapp;
		}

		public Tab getTapp() {
			return tapp;
		}

	}

	/**
	 * Must be implemented by the activity passed to the constructor. getUserMode drives which
	 * groups the lookups see, and toggleMode is called on admin group clicks.
	 */
	public interface IActivityInfo {
		public boolean isAdmin();

		public Globals.eUserModes getUserMode();

		public void toggleMode(Globals.eUserModes mode);
	}

	/**
	 * Static, since it touches only the shared static colours. Its fields stay null for whatever
	 * the group type's bindView branch did not find.
	 */
	private static class GroupViewHolder {

		private ImageView ivLeftMenuGroupArrow;
		private RelativeLayout rlLeftMenuGroupContainer;
		private TextView tvTitle;
		private View vSectionDivider;

		/**
		 * The bound subviews and their fixed colours depend on the type of the group the view was
		 * inflated for. ADMIN and OTHER bind title, container, tinted arrow and divider. DUMMY
		 * binds the divider only.
		 */
		public void bindView(final TabGroup group, final View convertView) {

			switch (group.getType()) {

				case ADMIN:
					tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					tvTitle.setTextColor(nonSelectedTextColor);

					rlLeftMenuGroupContainer = (RelativeLayout) convertView.findViewById(R.id.rlLeftMenuGroupContainer);
					ivLeftMenuGroupArrow = (ImageView) convertView.findViewById(R.id.ivLeftMenuGroupArrow);
					ivLeftMenuGroupArrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
					vSectionDivider = convertView.findViewById(R.id.vSectionDivider);
					vSectionDivider.setBackgroundColor(ColorManager.getINSTANCE().getMenuListDivider());

					break;
				case OTHER:
					tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					tvTitle.setTextColor(nonSelectedTextColor);

					rlLeftMenuGroupContainer = (RelativeLayout) convertView.findViewById(R.id.rlLeftMenuGroupContainer);
					ivLeftMenuGroupArrow = (ImageView) convertView.findViewById(R.id.ivLeftMenuGroupArrow);
					ivLeftMenuGroupArrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
					vSectionDivider = convertView.findViewById(R.id.vSectionDivider);
					vSectionDivider.setBackgroundColor(ColorManager.getINSTANCE().getMenuListDivider());

					break;

				case DUMMY:
					vSectionDivider = convertView.findViewById(R.id.vSectionDivider);
					vSectionDivider.setBackgroundColor(ColorManager.getINSTANCE().getMenuListDivider());
					break;
			}

			// Stores the holder as the view's tag, which getGroupView reads back when the view is
			// recycled.
			convertView.setTag(this);
		}

		public void showSectionDivider(boolean visible) {
			vSectionDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		/**
		 * The container check keeps DUMMY holders, which have no container, out of this path.
		 */
		public void showDivider(boolean expanded) {
			if (rlLeftMenuGroupContainer != null) {
				rlLeftMenuGroupContainer.setBackgroundColor(
						expanded
								?
								nonSelectedExpandendChildBackgroundColor
								:
								nonSelectedBackgroundColor
				);


				// For an expanded group whose arrow was never tagged by a click animation, such as
				// one drawn already expanded, a 1 ms rotation with fill-after shows the arrow at
				// 90 degrees almost at once.
				if (expanded && ivLeftMenuGroupArrow != null && !(ivLeftMenuGroupArrow.getTag() != null && (boolean) ivLeftMenuGroupArrow.getTag())) {
					RotateAnimation animation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(1);
					animation.setFillAfter(true);
					ivLeftMenuGroupArrow.startAnimation(animation);
				}
			}
		}

		public void setValues(final TabGroup group) {

			if ((group.getTab().getType() & Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.getValue()) > 0) {

				if (LoginManager.Companion.getInstance().getName() == null) {
					tvTitle.setText(group.getShowName());
				} else {
					tvTitle.setText(group.getShowName());
				}
			} else {
				// Only ADMIN and OTHER set a title here, because DUMMY holders never bind tvTitle.
				switch (group.getType()) {
					case ADMIN:
						tvTitle.setText(group.getShowName());
						break;

					case OTHER:
						tvTitle.setText(group.getShowName());
						break;
				}
			}

			if (group.getType() != TabGroup.TYPE.DUMMY) {
				// Starts true, so a group with null or no children is dimmed as well. The title
				// stays fully opaque only if at least one child is not admin-only; for example,
				// children [admin-only, normal] give alpha 1.
				boolean onlyInAdmin = true;

				if ( group.getChildren() != null && group.getChildren().size() > 0 ) {

					for ( int i = 0; i < group.getChildren().size(); i++ ) {

						if ( !group.getChildren().get(i).isOnlyInAdminUAC() ) {
							onlyInAdmin = false;
							break;
						}

					}

				}

				if ( onlyInAdmin ) {
					tvTitle.setAlpha(0.5f);
				} else {
					tvTitle.setAlpha(1f);
				}
			}
		}
	}

	/**
	 * Non-static so setBackgroundColor can use the adapter's typeface fields. It caches one child
	 * row's subviews through the view tag, like GroupViewHolder.
	 */
	private class ChildViewHolder {

		private TextView tvTappName;
		private IconTextView itvTappIcon;
		private View rlLeftMenuItemContainer;
		private View vGroupChildPlaceholder;
		private View rlTappSuffix;
		private TextView tvTappSuffixText;
		private IconTextView itvTappSuffixIcon;

		public void bindView(final View convertView) {
			tvTappName = (TextView) convertView.findViewById(R.id.tvTappName);

			itvTappIcon = (IconTextView) convertView.findViewById(R.id.itvTappIcon);

			rlLeftMenuItemContainer = convertView.findViewById(R.id.rlLeftMenuItemContainer);
			vGroupChildPlaceholder = convertView.findViewById(R.id.vGroupChildPlaceholder);

			rlTappSuffix = convertView.findViewById(R.id.rlTappSuffix);
			tvTappSuffixText = (TextView) convertView.findViewById(R.id.tvTappSuffixBubbleText);
			itvTappSuffixIcon = (IconTextView) convertView.findViewById(R.id.itvTappSuffixIcon);

			convertView.setTag(this);
		}

		/**
		 * Resets every visual property that depends on the child, because the row view may have
		 * been recycled from another tab. expandedChild is false only for children of DUMMY
		 * groups.
		 */
		public void setValues(final Tab child, final boolean expandedChild) {

			ViewGroup.LayoutParams params = rlLeftMenuItemContainer.getLayoutParams();
			// Children with tapp id -500 get the menu_child_height_login dimension; every other
			// child gets menu_child_height.
			params.height = child.getTappID() == -500 ?
					SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height_login)
					:
					SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height);

			rlLeftMenuItemContainer.setLayoutParams(params);

			vGroupChildPlaceholder.setVisibility(expandedChild ? View.VISIBLE : View.GONE);
			// The SubTapp's text, and below its icon, take precedence over the child's own
			// whenever they are non-null.
			String showName = (child.getSubTapp() != null && child.getSubTapp().getText() != null) ? child.getSubTapp().getText() : child.getText();

			tvTappName.setText(showName);

			String faIcon = null;
			String icon = (child.getSubTapp() != null && child.getSubTapp().getIcon() != null) ?
										child.getSubTapp().getIcon()
										:
										child.getIcon();

			faIcon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFormattedName(icon);
			// When FAIconManager returns no formatted name, the icon text is left as it was.
			if (faIcon != null) {
				itvTappIcon.setText(faIcon);
			}

			// The suffix area is shown if either a text or an icon object exists. Each part is
			// then shown only when it holds a non-null value, and for the icon only when that
			// value also formats to a known icon.
			if (child.getSuffix() != null && (child.getSuffix().getText() != null || child.getSuffix().getIcon() != null)) {

				rlTappSuffix.setVisibility(View.VISIBLE);

				if (child.getSuffix().getText() != null && child.getSuffix().getText().getValue() != null) {
					tvTappSuffixText.setVisibility(View.VISIBLE);
					tvTappSuffixText.setText(child.getSuffix().getText().getValue());
				} else {
					tvTappSuffixText.setVisibility(View.GONE);
				}
				if (child.getSuffix().getIcon() != null && child.getSuffix().getIcon().getValue() != null) {

					faIcon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFormattedName(child.getSuffix().getIcon().getValue());
					if (faIcon != null) {
						itvTappSuffixIcon.setVisibility(View.VISIBLE);
						itvTappSuffixIcon.setText(faIcon);
					} else {
						itvTappSuffixIcon.setVisibility(View.GONE);
					}

				} else {
					itvTappSuffixIcon.setVisibility(View.GONE);
				}

			} else {
				rlTappSuffix.setVisibility(View.GONE);
			}

			// Hidden rows keep their height but set the container to GONE, and their colours are
			// not touched.
			if ( child.isHideFromMenu() ) {
				rlLeftMenuItemContainer.setVisibility(View.GONE);
			} else {
				setBackgroundColor(child, expandedChild);
				rlLeftMenuItemContainer.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Applies the defaults for the selection state first, then overrides them with colours
		 * from the suffix or SubTapp. Colour strings go through Color.parseColor, which throws
		 * IllegalArgumentException on an unknown format. That exception is caught and either
		 * ignored, keeping the default just set, or answered by setting the default again.
		 */
		private void setBackgroundColor(Tab child, boolean expandedChild) {

			if (child.isSelected()) {

				// set selected Colors
				itvTappIcon.setTextColor(selectedIconColor);
				rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
				tvTappName.setTextColor(selectedTextColor);

				// Suffix colours may arrive without a leading '#': "ff0000" becomes "#ff0000",
				// while "#ff0000" is used unchanged.
				if (child.getSuffix() != null) {

					itvTappSuffixIcon.setTextColor(selectedIconColor);
					tvTappSuffixText.setTextColor(selectedTextColor);

					if (child.getSuffix().getText() != null && child.getSuffix().getText().getColor() != null) {
						try {
							tvTappSuffixText.setTextColor(Color.parseColor(
									(child.getSuffix().getText().getColor().startsWith("#") ? "" : "#")
											+
											child.getSuffix().getText().getColor()
							));
						} catch ( Exception ex ) {
							ex.printStackTrace();
						}
					}

					if (child.getSuffix().getIcon() != null && child.getSuffix().getIcon().getColor() != null) {
						try {
							itvTappSuffixIcon.setTextColor(Color.parseColor(
									(child.getSuffix().getIcon().getColor().startsWith("#") ? "" : "#")
											+
											child.getSuffix().getIcon().getColor()
							));
						} catch ( Exception ex ) {
							ex.printStackTrace();
						}
					}

				}

				// The child is either itself a SubTapp, or a plain tab that carries one, or
				// neither. The first two cases take bold text and colours from the SubTapp;
				// colours of a SubTapp are parsed as given, with no '#' added.
				if (child instanceof SubTapp) {

					SubTapp subTapp = (SubTapp) child;

					tvTappName.setTypeface(subTapp.isBoldText() ? typeFaceBold : typeFaceNormal);

					if (subTapp.getColorText() != null) {
						try {
							itvTappIcon.setTextColor(Color.parseColor(subTapp.getColorText()));
							tvTappName.setTextColor(Color.parseColor(subTapp.getColorText()));
						} catch (Exception ex) {
							ex.printStackTrace();
							itvTappIcon.setTextColor(selectedIconColor);
							tvTappName.setTextColor(selectedTextColor);
						}
					}

					if (subTapp.getColor() != null) {
						try {
							rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(subTapp.getColor()));
						} catch (Exception ex) {
							ex.printStackTrace();
							rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
						}
					}

				} else if (child.getSubTapp() != null) {
					// Same overrides as the branch above, read from the attached SubTapp instead
					// of the child itself.
					tvTappName.setTypeface(child.getSubTapp().isBoldText() ? typeFaceBold : typeFaceNormal);

					if (child.getSubTapp().getColorText() != null) {
						try {
							itvTappIcon.setTextColor(Color.parseColor(child.getSubTapp().getColorText()));
							tvTappName.setTextColor(Color.parseColor(child.getSubTapp().getColorText()));
						} catch (Exception ex) {
							ex.printStackTrace();
							itvTappIcon.setTextColor(selectedIconColor);
							tvTappName.setTextColor(selectedTextColor);
						}
					}

					if (child.getSubTapp().getColor() != null) {
						try {
							rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(child.getSubTapp().getColor()));
						} catch (Exception ex) {
							ex.printStackTrace();
							rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
						}
					}
				} else {
					// A plain tab in the selected state always uses the normal typeface.
					tvTappName.setTypeface(typeFaceNormal);
				}
			} else {

				// set non selected colors

				if (child instanceof SubTapp) {

					// Non-selected SubTapps use their own background colour, or the expanded or
					// collapsed default when it is absent or fails to parse.
					SubTapp subTapp = (SubTapp) child;

					tvTappName.setTypeface(subTapp.isBoldText() ? typeFaceBold : typeFaceNormal);

					if (subTapp.getColor() != null) {
						try {
							rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(subTapp.getColor()));
						} catch (Exception ex) {
							ex.printStackTrace();
							rlLeftMenuItemContainer.setBackgroundColor(expandedChild ? nonSelectedExpandendChildBackgroundColor : nonSelectedBackgroundColor);
						}
					} else {
						rlLeftMenuItemContainer.setBackgroundColor(expandedChild ? nonSelectedExpandendChildBackgroundColor : nonSelectedBackgroundColor);
					}

					if (subTapp.getColorText() != null) {
						try {
							itvTappIcon.setTextColor(Color.parseColor(subTapp.getColorText()));
							tvTappName.setTextColor(Color.parseColor(subTapp.getColorText()));
						} catch (Exception ex) {
							ex.printStackTrace();
							itvTappIcon.setTextColor(nonSelectedIconColor);
							tvTappName.setTextColor(nonSelectedTextColor);
						}
					} else {
						itvTappIcon.setTextColor(nonSelectedIconColor);
						tvTappName.setTextColor(nonSelectedTextColor);
					}
				} else if (child.getSubTapp() != null) {

					// Same handling as the SubTapp branch above, applied to the SubTapp attached
					// to a plain tab.
					SubTapp subTapp = child.getSubTapp();

					tvTappName.setTypeface(subTapp.isBoldText() ? typeFaceBold : typeFaceNormal);

					if (subTapp.getColor() != null) {
						try {
							rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(subTapp.getColor()));
						} catch (Exception ex) {
							ex.printStackTrace();
							rlLeftMenuItemContainer.setBackgroundColor(expandedChild ? nonSelectedExpandendChildBackgroundColor : nonSelectedBackgroundColor);
						}
					} else {
						rlLeftMenuItemContainer.setBackgroundColor(expandedChild ? nonSelectedExpandendChildBackgroundColor : nonSelectedBackgroundColor);
					}

					if (subTapp.getColorText() != null) {
						try {
							itvTappIcon.setTextColor(Color.parseColor(subTapp.getColorText()));
							tvTappName.setTextColor(Color.parseColor(subTapp.getColorText()));
						} catch (Exception ex) {
							ex.printStackTrace();
							itvTappIcon.setTextColor(nonSelectedIconColor);
							tvTappName.setTextColor(nonSelectedTextColor);
						}
					} else {
						itvTappIcon.setTextColor(nonSelectedIconColor);
						tvTappName.setTextColor(nonSelectedTextColor);
					}
				} else {
					// Only this branch, a plain tab with no SubTapp, applies suffix colours in the
					// non-selected state, again adding a missing '#'.
					tvTappName.setTypeface(typeFaceNormal);
					itvTappIcon.setTextColor(nonSelectedIconColor);
					rlLeftMenuItemContainer.setBackgroundColor(expandedChild ? nonSelectedExpandendChildBackgroundColor : nonSelectedBackgroundColor);

					tvTappName.setTextColor(nonSelectedTextColor);

					if (child.getSuffix() != null) {

						itvTappSuffixIcon.setTextColor(nonSelectedIconColor);
						tvTappSuffixText.setTextColor(nonSelectedTextColor);

						if (child.getSuffix().getText() != null && child.getSuffix().getText().getColor() != null) {
							try {
								tvTappSuffixText.setTextColor(Color.parseColor(
										(child.getSuffix().getText().getColor().startsWith("#") ? "" : "#")
												+
												child.getSuffix().getText().getColor()
								));
							} catch ( Exception ex ) {
								ex.printStackTrace();
							}
						}

						if (child.getSuffix().getIcon() != null && child.getSuffix().getIcon().getColor() != null) {
							try {
								itvTappSuffixIcon.setTextColor(Color.parseColor(
										(child.getSuffix().getIcon().getColor().startsWith("#") ? "" : "#")
												+
												child.getSuffix().getIcon().getColor()
								));
							} catch ( Exception ex ) {
								ex.printStackTrace();
							}
						}

					}
				}

				// Admin-only children are dimmed after all other colouring, overriding the icon
				// colour. Other children get full opacity back, because a recycled row may still
				// carry the dimmed alpha.
				if ( child.isOnlyInAdminUAC() ) {
					itvTappIcon.setTextColor(onlyAdminTappTextColor);
					itvTappIcon.setAlpha(0.3f);

					tvTappName.setAlpha(0.5f);
				} else {
					itvTappIcon.setAlpha(1f);
					tvTappName.setAlpha(1f);
				}

				// Checked last, so children with tapp id -500 always show the ColorManager login
				// colour on icon and name when not selected.
				if ( child.getTappID() == -500 ) {
					itvTappIcon.setTextColor(ColorManager.getINSTANCE().getLogin());
					tvTappName.setTextColor(ColorManager.getINSTANCE().getLogin());
				}

			}
		}
	}
}
