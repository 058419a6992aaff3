/*
 * Base list fragment that offsets its list by a dummy header as tall as the action bar. It
 * estimates the pixel scroll offset from recorded row heights and reports scroll deltas to
 * SlitteActivity. Reports are sent only between onResume and onPause, and only while the menu is
 * closed. Row heights are kept in a SparseIntArray that survives instance-state saving under the
 * key "test".
 */
package com.Renrivo.android.slitte.fragments.base;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import androidx.fragment.app.ListFragment;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.SparseIntArrayParcelable;
import com.Renrivo.android.slitte.manager.ActionBarManager;

/**
 * Basis Fragment, um ggf. Funktionalitäten für alle Fragments an einer Stelle zu haben.
 */
public class BaseListFragment extends ListFragment implements
		AbsListView.OnScrollListener, ActionBarManager.FreakyScrolling {

	/**
	 * Offset returned by getScrollY on the previous onScroll; onScroll subtracts it to get each
	 * scroll delta.
	 */
	private int lastScrollY;
	private boolean menuOpend;
	private boolean mTappVisibile;
	private View m_dummyHeader;
	/**
	 * Maps an adapter position to the height that row had when it was last the first visible
	 * child. Positions never measured read as 0.
	 */
	private SparseIntArray m_scrollItemsHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_scrollItemsHeight = new SparseIntArray();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restores the heights saved in onSaveInstanceState and falls back to an empty array when
		// nothing was stored.
		if (savedInstanceState != null)
			m_scrollItemsHeight = (SparseIntArray) savedInstanceState.getParcelable("test");
		if (m_scrollItemsHeight == null)
			m_scrollItemsHeight = new SparseIntArray();
		getListView().setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
		// Fügt einen Header, um den Inhalt zu "verschieben", so dass er nicht in der Actionbar beginnt.
		// Die Höhe wird in post(...) auf die Höhe der ActionBar gesetzt.
		m_dummyHeader = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dummy_header, getListView(), false);
		// The height is applied in a posted runnable rather than directly, after the header has
		// been added to the list below.
		m_dummyHeader.post(new Runnable() {
			@Override
			public void run() {
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) m_dummyHeader.getLayoutParams();
				params.height = ActionBarManager.getActionBarHeight();
				m_dummyHeader.setLayoutParams(params);
			}
		});
		getListView().addHeaderView(m_dummyHeader);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mTappVisibile = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mTappVisibile = false;
	}

	/**
	 * Re-applies the current action bar height to the dummy header. Does nothing before
	 * onActivityCreated has created the header.
	 */
	public void recalculateView() {
		if (m_dummyHeader != null) {
			m_dummyHeader.post(new Runnable() {
				@Override
				public void run() {
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) m_dummyHeader.getLayoutParams();
					params.height = ActionBarManager.getActionBarHeight();
					m_dummyHeader.setLayoutParams(params);
				}
			});
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("test", new SparseIntArrayParcelable(m_scrollItemsHeight));
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// If super supplies no animation, one is loaded from nextAnim. The view is given a
		// hardware layer for the animation, and the layer is removed when it ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (anim == null && nextAnim != 0) {
				anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			}

			if (anim != null) {
				View v = getView();
				if (v != null) {
					v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						View view = getView();
						if (view != null) {
							view.setLayerType(View.LAYER_TYPE_NONE, null);
						}
					}
				});
			}
		}
		return anim;
	}

	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
		if (mTappVisibile) {
			// A positive delta means the content moved back up. For example, with lastScrollY 100
			// and realScroll 160, the activity receives -60 and 160.
			int realScroll = getScrollY();
			if (getActivity() instanceof SlitteActivity && !menuOpend)
				((SlitteActivity) getActivity()).onTappScroll(
						-(realScroll - lastScrollY), realScroll);
			// This is updated even while the menu is open, so the first report after closing it
			// has no jump.
			this.lastScrollY = realScroll;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	/**
	 * Records the height of the first visible child at its position, then sums the stored heights
	 * of positions 0 through that one. For example, rows 0 (56) and 1 (100) are stored, and row 2
	 * is first visible with height 120 and top -30. That gives 276 + 30 - 120 = 186. Unmeasured
	 * rows add 0, so the result is too low after a jump.
	 */
	private int getScrollY() {
		View c = null;
		if (getView() != null)
			c = getListView().getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		m_scrollItemsHeight.delete(firstVisiblePosition);
		m_scrollItemsHeight.put(firstVisiblePosition, c.getHeight());
		for (int i = firstVisiblePosition; i >= 0; --i) {
			headerHeight += m_scrollItemsHeight.get(i);
		}

		return headerHeight - top - c.getHeight();
	}

	public void onVisible() {
		if (getActivity() instanceof SlitteActivity) {
			SlitteActivity activity = (SlitteActivity) getActivity();
			// The list is jumped to the top only when the activity reports a scroll offset of zero
			// or less.
			boolean scrolledDown = activity.getScrollY() > 0;
			if (!scrolledDown) {
				getListView().setSelection(0);
			}
		}
	}


	@Override
	public void scrollView(int pos) {
		try {
			if (getListView() != null)
				getListView().scrollTo(0, pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setMenuOpened(boolean opened) {
		// While this is true, onScroll stops forwarding deltas to the activity.
		menuOpend = opened;
	}
}
