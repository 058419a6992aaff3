package com.Renrivo.android.slitte.fragments.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.colors.ColorManager;

/**
 * A {@link ListFragment} that can be swiped to refresh the {@link ListView}
 * contents.
 * <p/>
 * <p>The SwipeRefreshListFragment simply creates an SwipeRefreshLayout to wrap
 * a regular {@link ListFragment}'s default layout. You must not create your own
 * layout with an SwipeRefreshLayout, but rather just create your own XML layout
 * for this Fragment with an android:id/list, and instantiate this class or a
 * subclass.</p>
 * <p/>
 * <p>Note that you <emph>must</emph> use {@link
 * ListFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)} if you want to
 * override this Fragment's onCreateView() method.</p>
 */
public class BaseSwipeRefreshListFragment extends ListFragment
{

	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Wraps the ListFragment's own view, which holds android:id/list, inside the refresh
		// layout.
		View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

		// Now create a SwipeRefreshLayout to wrap the fragment's content view
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		// ..and set the content view to be it
		mSwipeRefreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The four progress colours come from ColorManager rather than resources.
		mSwipeRefreshLayout.setColorSchemeColors(ColorManager.getINSTANCE().getColor(1f)
				, ColorManager.getINSTANCE().getColor(.1f)
				, ColorManager.getINSTANCE().getColor(.8f)
				, ColorManager.getINSTANCE().getColor(.2f));
		// Now return the SwipeRefreshLayout as this fragment's content view
		return mSwipeRefreshLayout;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		// getListView is usable here because onCreateView has already returned the wrapped list.
		getListView().setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
		super.onActivityCreated(savedInstanceState);
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// Drops the adapter from the destroyed ListView; subclasses must set it again when the
		// view is recreated.
		setListAdapter(null);
	}

	/**
	 * Set the listener to be notified when a refresh is triggered via the swipe
	 * gesture.
	 */
	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener)
	{
		// mSwipeRefreshLayout exists only after onCreateView, so this and the other delegating
		// setters must not be called earlier.
		mSwipeRefreshLayout.setOnRefreshListener(listener);
	}

	/**
	 * @return Whether the widget is currently showing refresh progress.
	 */
	public boolean isRefreshing()
	{
		return mSwipeRefreshLayout.isRefreshing();
	}

	/**
	 * Notify the widget that refresh state has changed. Do not call this when
	 * refresh is triggered by a swipe gesture.
	 */
	public void setRefreshing(boolean refreshing)
	{
		mSwipeRefreshLayout.setRefreshing(refreshing);
	}

	/**
	 * Set the four colors used in the progress animation from color resources.
	 * The first color will also be the color of the bar that grows in response
	 * to a user swipe gesture.
	 */
	public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4)
	{
		// Takes color resource ids, not color values.
		mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
	}

	/**
	 * @return The SwipeRefreshLayout that backs this fragment
	 */
	public SwipeRefreshLayout getSwipeRefreshLayout()
	{
		return mSwipeRefreshLayout;
	}

	/**
	 * Needed because the ListView is nested in the fragment's layout rather than being the direct
	 * child, so the default scroll check would not find it.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
	{

		public ListFragmentSwipeRefreshLayout(Context context)
		{
			super(context);
		}

		/**
		 * Overridden to properly signal when a 'swipe-to-refresh' is possible.
		 *
		 * @return true if the {@link android.widget.ListView} is visible and can
		 * scroll up.
		 */
		@Override public boolean canChildScrollUp()
		{
			final ListView listView = getListView();
			// A hidden list reports it cannot scroll, so a pull always starts a refresh.
			if (listView.getVisibility() == View.VISIBLE)
			{
				return canListViewScrollUp(listView);
			} else
			{
				return false;
			}
		}
	}

	/**
	 * Work around the API version-specific implementations of
	 * {@link android.widget.AbsListView#canScrollVertically(int)} so that it
	 * can be called on older API versions.
	 */
	private static boolean canListViewScrollUp(ListView listView)
	{
		if (Build.VERSION.SDK_INT >= 14)
		{
			// For ICS and above we can call canScrollVertically() to determine
			// this
			return ViewCompat.canScrollVertically(listView, -1);
		} else
		{
			// Pre-ICS we need to manually check the first visible item and the
			// child view's top
			// value
			return listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() > 0
					|| listView.getChildAt(0).getTop() < listView.getPaddingTop());
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

		if (Build.VERSION.SDK_INT >= 11)
		{
			// Loads the transition resource itself when the superclass supplies no animation.
			if (anim == null && nextAnim != 0)
			{
				anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			}

			if (anim != null)
			{
				// Renders the view in a hardware layer for the duration of the animation, and
				// returns it to no layer when the animation ends.
				getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						getView().setLayerType(View.LAYER_TYPE_NONE, null);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
			}
		}

		return anim;
	}
}
