/*
 * A generic list fragment shows one tab's items under a header that carries the tab's headline and
 * hint text, loads more rows as the user scrolls to the end, and opens an activity when a row is
 * tapped. The tab comes from the fragment arguments and is replaced by the TabManager's current
 * copy in onActivityCreated, onTabChanged and onServerData. Subclasses supply the adapter, the
 * page fetch, the click intents and the validity check. onScroll starts loadMoreItems when the
 * last data row is visible; loadMoreItems fetches on a background task and appends the rows in
 * onPostExecute, and m_loadingMore keeps two loads from overlapping.
 */
package com.Renrivo.android.slitte.fragments.base;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public abstract class BaseListTappFragment<T> extends BaseListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IChaynsWebView.CallBridge
{

	private static final String TAG = BaseListTappFragment.class.getName();

	/**
	 * Set only through setAdapter; while it is null, onScroll starts no load and onServerData
	 * returns early.
	 */
	private ArrayAdapter<T> m_adapter = null;

	private Tab m_tab = null;

	/**
	 * True from the moment onScroll starts a load until onPostExecute finishes it.
	 */
	private boolean m_loadingMore = false;

	private View m_headerView = null;

	/**
	 * m_init is set at the end of onActivityCreated and m_initFragmentCalled by initFragment;
	 * together they decide when the scroll listener is attached.
	 */
	private boolean m_init = false;
	private boolean m_initFragmentCalled= false;


	/**
	 * Page size passed as the limit to getItems.
	 */
	private int m_listLoadingItemsLimit = 20;

	@Override public int getFABMargin()
	{
		return 0;
	}

	/**
	 * Header plus footer count, taken in initListView and subtracted in onScroll so that positions
	 * count data rows only.
	 */
	private int m_headerViewCount = 0;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fields such as the adapter and header view survive a configuration change, so
		// onActivityCreated can run again with m_adapter already set.
		setRetainInstance(true);
		Bundle extras = getArguments();
		if (extras != null) {
			try {
				// If reading the parcel fails, the error is logged and m_tab stays null.
				m_tab = extras.getParcelable("TAB_ARGS_PARCEL");
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "onCreate", new LogData().add("ex_message", ex.getMessage()));
			}

		}

		// Paired with the unregister call in onDestroy.
		EventBus.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_tapp_list, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		getListView().setDividerHeight(0);

		if (m_tab != null) {
			// Prefers the manager's current tab with the same ID over the copy from the arguments.
			Tab tapp = TabManager.getINSTANCE().getTapp(m_tab.getTappID());

			if (tapp != null) {
				m_tab = tapp;
			}
		}
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// The first run inflates a new header; a retained instance re-adds its existing header to
		// the new ListView. Both happen before initListView sets the adapter.
		if (m_adapter == null)
		{
			m_headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_eticket_infotext, null);
			getListView().addHeaderView(m_headerView);
			addHintTextHeader();
		} else
		{
			getListView().addHeaderView(m_headerView);
			addHintTextHeader();
		}

		getListView().setHorizontalScrollBarEnabled(false);
		getListView().setVerticalScrollBarEnabled(false);

		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		getListView().setSelector(R.color.list_selector_transparent);

		initListView();

		getListView().setVisibility(View.VISIBLE);

		// On the first run m_init is false, so the listener is attached; on a later run it is
		// attached only if initFragment has already been called.
		if(m_initFragmentCalled || !m_init)
			getListView().setOnScrollListener(this);

		m_init = true;
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	public void initFragment()
	{
		Log.v(TAG, "initFragment");
		m_initFragmentCalled= true;
		if(m_init)
		{
			try {
				// getListView throws when the content view does not exist yet; the flag set above
				// lets onActivityCreated attach the listener later.
				getListView().setOnScrollListener(this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void initListView()
	{
		if (getActivity() != null)
		{
			// m_adapter is read after initializeAdapter, so an adapter set there through
			// setAdapter is the one the list shows.
			initializeAdapter();
			addHintTextHeader();
			setListAdapter(m_adapter);
			if (getListView() != null)
				m_headerViewCount = getListView().getHeaderViewsCount() + getListView().getFooterViewsCount();
		}
	}

	/**
	 * Reuses the header or creates it, then shows the hint and the headline each only when it is
	 * non-empty and hides it otherwise. Any exception, including one from a null m_tab, is only
	 * printed.
	 */
	private void addHintTextHeader()
	{
		try
		{
			if (m_headerView == null)
			{
				m_headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_eticket_infotext, null);
				getListView().addHeaderView(m_headerView);
			}

			TextView tvHint = (TextView) m_headerView.findViewById(R.id.tvText);
			tvHint.setTextColor(ColorManager.getINSTANCE().getBodyText());
			if (m_tab.getHintText() != null && !TextUtils.isEmpty(m_tab.getHintText()))
			{
				tvHint.setText(m_tab.getHintText());
				tvHint.setVisibility(View.VISIBLE);
			}
			else
			{
				tvHint.setVisibility(View.GONE);
			}

			TextView tvHeadline = (TextView) m_headerView.findViewById(R.id.tvHeadline);
			tvHeadline.setTextColor(ColorManager.getINSTANCE().getTitle());
			if (m_tab.getHeadline() != null && !TextUtils.isEmpty(m_tab.getHeadline()))
			{
				tvHeadline.setText(m_tab.getHeadline());
				tvHeadline.setVisibility(View.VISIBLE);
			}
			else
			{
				tvHeadline.setVisibility(View.GONE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public void onTabChanged()
	{
		// The tab and header are replaced only when the hint, intro or headline text differs
		// ignoring case, or when the hint or headline exists on one side only. For example, "News"
		// changing to "news" redraws nothing, and an intro going from null to text does not count.
		// The header is redrawn on the UI thread.
		Tab tapp = TabManager.getINSTANCE().getTapp(m_tab.getTappID());

		if (tapp == null)
			return;

		if ((tapp.getHintText() != null && m_tab.getHintText() != null && !tapp.getHintText().equalsIgnoreCase(m_tab.getHintText()))
				|| (tapp.getIntroText() != null && m_tab.getIntroText() != null && !tapp.getIntroText().equalsIgnoreCase(m_tab.getIntroText()))
				|| (tapp.getHeadline() != null && m_tab.getHeadline() != null && !tapp.getHeadline().equalsIgnoreCase(m_tab.getHeadline()))
				|| (tapp.getHeadline() == null && m_tab.getHeadline() != null)
				|| (tapp.getHeadline() != null && m_tab.getHeadline() == null)
				|| (tapp.getHintText() == null && m_tab.getHintText() != null)
				|| (tapp.getHintText() != null && m_tab.getHintText() == null)
				)
		{
			m_tab = tapp;

			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						addHintTextHeader();
					}
				});
		}
	}

	public void onServerData()
	{
		Log.v(TAG, "onServerData");

		if (getActivity() == null || m_adapter == null)
			return;

		if (getActivity() == null || m_tab == null)
			return;


		final Tab newTab = TabManager.getINSTANCE().getTapp(m_tab.getTappID());

		if (newTab == null)
			return;


		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					// When listValide returns false, the list is rebuilt through initListView and
					// checkItems, but only if the view still exists. Otherwise the header is
					// redrawn only when two non-null texts differ ignoring case; a text appearing
					// or disappearing does not count here.
					boolean valide = listValide(newTab);
					if (valide == false)
					{
						m_tab = newTab;
						if (getView() != null)
						{
							initListView();
							checkItems();
						}
					}
					else
					{
						if ((newTab.getHintText() != null && m_tab.getHintText() != null && !newTab.getHintText().equalsIgnoreCase(m_tab.getHintText()))
								|| (newTab.getIntroText() != null && m_tab.getIntroText() != null && !newTab.getIntroText().equalsIgnoreCase(m_tab.getIntroText()))
								|| (newTab.getHeadline() != null && m_tab.getHeadline() != null && !newTab.getHeadline().equalsIgnoreCase(m_tab.getHeadline()))
								)
						{
							m_tab = newTab;
							addHintTextHeader();
						}
					}
					// The tab is replaced in every branch.
					m_tab = newTab;
				}
			});
		}
	}

	protected Tab getTab()
	{
		return m_tab;
	}

	protected void setAdapter(ArrayAdapter<T> adapter)
	{
		m_adapter = adapter;
	}

	protected ArrayAdapter<T> getAdapter()
	{
		return m_adapter;
	}


	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps on header rows are ignored. Positions are shifted by the header count, so with one
		// header, position 3 maps to adapter item 2.
		if (position < getListView().getHeaderViewsCount())
		return;

		Intent intent = onListItemClick(m_adapter.getItem(position - getListView().getHeaderViewsCount()));
		clickItem(intent, view);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Example: m_headerViewCount is 1, firstVisibleItem is 5, visibleItemCount is 6 and
		// totalItemCount is 11. That gives lastVisible 10 and totalCount 10, so a load starts at
		// offset 10.
		int lastVisible = (firstVisibleItem + visibleItemCount)  - m_headerViewCount;
        int totalCount = totalItemCount - m_headerViewCount;

		if (lastVisible == totalCount)
		{
			if (m_loadingMore == false && m_adapter != null)
			{
				m_loadingMore = true;
				loadMoreItems(lastVisible, m_listLoadingItemsLimit);
			}
		}
	}

	private void loadMoreItems(int tLastVisibleItem, int limit)
	{
		Log.v(TAG, "loadMoreItems", new LogData().add("offset", tLastVisibleItem).add("limit", limit));

        // Offset is the number of data rows already shown; limit is the page size.
        Integer[] params = new Integer[2];
        params[0] = tLastVisibleItem;
		params[1] = limit;

        TaskExecutor.executeAsyncTask(new AsyncTask<Integer, Void, ArrayList<T>>()
        {
            @Override protected ArrayList<T> doInBackground(Integer... params)
            {
                m_loadingMore = true;
                return getItems(params[0], params[1]);
            }

            @Override protected void onPostExecute(ArrayList<T> result)
            {
                // A null or empty result appends nothing but still clears m_loadingMore, so the
                // next scroll to the end tries again.
                if (result != null && result.size() > 0)
                {
					// ArrayAdapter.addAll exists from API 11; older versions add each item one at
					// a time.
					if(android.os.Build.VERSION.SDK_INT >= 11)
					{
						m_adapter.addAll(result);
					}
					else
					{
						for (T obj : result)
						{
							m_adapter.add(obj);
						}
					}

					m_adapter.notifyDataSetChanged();
                }
                m_loadingMore = false;
            }
        },  params);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "onItemLongClick", new LogData().add("position", position).add("id", id));
		// Uses the same header offset as onItemClick and returns true to consume the long click on
		// data rows.
		if (position < getListView().getHeaderViewsCount())
			return false;

		Intent intent = onListItemLongClick(m_adapter.getItem(position - getListView().getHeaderViewsCount()));
		clickItem(intent, view);
		return true;
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	private void clickItem(Intent intent, View view)
	{
		// A null intent starts nothing. On Jelly Bean and later, the activity scales up from the
		// bounds of the clicked row.
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
				Bundle bundle = options.toBundle();
				getActivity().startActivity(intent, bundle);
			} else
				getActivity().startActivity(intent);
		}
	}

	protected abstract Intent onListItemClick(T obj);

	protected abstract Intent onListItemLongClick(T obj);

	protected abstract void checkItems();

	protected abstract void initializeAdapter();

	/**
	 * Called on a background thread with the offset and page size; a non-empty result is appended
	 * to the adapter.
	 */
	protected abstract ArrayList<T> getItems(int tLastVisibleItem, int limit);

	protected abstract boolean isSameItem(T obj1, T obj2);

	/**
	 * A false result makes onServerData rebuild the list for the new tab.
	 */
	protected abstract boolean listValide(Tab tab);




}
