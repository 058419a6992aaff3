/*
 * Base fragment that makes the root view's background transparent once the activity is created. On
 * destroy it clears the grouped notifications keyed by the tab's tapp ID.
 */
package com.Renrivo.android.slitte.fragments.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Basis Fragment, um ggf. Funktionalitäten für alle Fragments an einer Stelle zu haben.
 */
public class BaseFragment extends Fragment {

	protected Tab mTab;
	protected boolean menuOpend;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    if(getView()!=null)
		    getView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
	    super.onActivityCreated(savedInstanceState);
    }

	public Tab getTab() {
		return mTab;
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
		// This is skipped when there is no tab or its tapp ID is zero or below. Otherwise the ID
		// is turned into a string key, and the value the call returns is ignored.
		if (mTab != null && mTab.getTappID() > 0)
			C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(
					String.valueOf(mTab.getTappID()));
		super.onDestroy();
	}
}
