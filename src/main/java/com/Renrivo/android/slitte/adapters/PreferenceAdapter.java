/*
 * Renders each ThreeStateCheckBoxPreference as a row with a title, an optional summary and an
 * ImageView drawn as a checkbox, reusing rows through a ViewHolder kept in the view tag. getView
 * reads dark mode from two sources: the app check combined with the open location fragment's
 * colour mode, and ColorManager's global mode. It then picks the checkbox drawable from the item's
 * enabled state. Disabled rows get a tristate or hint drawable, and enabled rows get the item's
 * own drawable. The backing list is kept only to recognise the last row.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.List;

public class PreferenceAdapter extends ArrayAdapter<ThreeStateCheckBoxPreference>
{
	private static final String TAG = PreferenceAdapter.class.getName();
	List<ThreeStateCheckBoxPreference> m_allPreferences = null;
	private SparseArray<View> m_saAllPreferences;

	public PreferenceAdapter(Context context, int textViewResourceId, List<ThreeStateCheckBoxPreference> mAllPreferences)
	{
		super(context, textViewResourceId, mAllPreferences);
		Log.v(TAG, "PreferenceAdapter", new LogData().add("iTextViewResourceId", textViewResourceId));
		m_allPreferences = mAllPreferences;
		m_saAllPreferences = new SparseArray<View>();
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag so a recycled row hands it back
	 * through getTag.
	 */
	private class ViewHolder
	{
		TextView tvTitle;
		TextView tvSummary;
		LinearLayout llTexts;
		ImageView cbCheckBox;
	}

	@Override
	@NonNull
	public View getView(int iPosition, View convertView, @NonNull ViewGroup parent)
	{
		Log.v(TAG, "getView", new LogData().add("iPosition", iPosition));

		ViewHolder holder;

		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_checkboxpreference_pushsetting, null);
			holder = new ViewHolder();
		}
		// These lookups run again even for a recycled holder, so the holder always refers to the
		// views of the row being returned.
		holder.tvTitle = convertView.findViewById(R.id.tvtitle);
		holder.tvSummary = convertView.findViewById(R.id.tvsummary);
		holder.cbCheckBox = convertView.findViewById(R.id.checkbox_checked);

		ViewGroup.LayoutParams lpcheck = holder.cbCheckBox.getLayoutParams();
		// getDimension returns pixels as a float, which the cast truncates; width and height use
		// the same dimen, so the checkbox is square.
		lpcheck.height = (int) SlitteApp.Companion.getAppContext().getResources ().getDimension(R.dimen.preference_checkbox_size);
		lpcheck.width = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preference_checkbox_size);

		// clear any drawable left over from a recycled view
		holder.cbCheckBox.setImageDrawable(null);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			holder.cbCheckBox.setForeground(null);
		holder.cbCheckBox.setVisibility(View.VISIBLE);

		// True when the app reports dark mode, or when an activity, navigation manager and open
		// location fragment all exist and that fragment's colour mode is DARK; a null at any step
		// just makes the second half false.
		boolean darkMode = SlitteApp.Companion.isDarkModeOn(getContext())
				|| (SlitteActivity.getInstance() != null
					&& SlitteActivity.getInstance().getNavigationManager() != null
					&& SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null
					&& SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK);

		if (!getItem(iPosition).isEnabled())
		{
			//checkbox deactivated, text grey
			holder.tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_grey));
			// A disabled row still shows the tristate mark when sound or vibrate is active,
			// otherwise the plain hint box.
			if (getItem(iPosition).getActiveSound() || getItem(iPosition).getActiveVibrate())
				holder.cbCheckBox.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.checkbox_tristate));
			else
				holder.cbCheckBox.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.checkbox_normal_hint));
		}
		else
		{
			if (SlitteApp.Companion.isChaynsApp() && darkMode) {
				holder.tvTitle.setTextColor(ContextCompat.getColor(getContext(),R.color.white));}
			else {
				holder.tvTitle.setTextColor(ContextCompat.getColor(getContext(),R.color.text_color_dark));
			}

			// key 998 has no checkbox
			if (getItem(iPosition).getKey() == 998) {
				holder.cbCheckBox.setVisibility(View.GONE);
			}
        	else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            	holder.cbCheckBox.setForeground(getItem(iPosition).getDrawable());}
            else
            	holder.cbCheckBox.setBackground(getItem(iPosition).getDrawable());

				// This sits outside the if/else above, so it runs for every enabled row, key 998
				// included, and on M and later puts the item's background drawable under the
				// foreground set above.
				if ((SlitteApp.Companion.isChaynsApp() || ColorManager.getINSTANCE().getMode() != ColorManager.MODE.DARK) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					holder.cbCheckBox.setBackground(getItem(iPosition).getBackgroundDrawable()); }
		}

		holder.tvTitle.setText(getItem(iPosition).getTitle());

		// TextUtils.isEmpty already covers null, so an empty or null summary hides the line rather
		// than leaving a blank gap.
		if (getItem(iPosition).getSummary() != null && ! TextUtils.isEmpty(getItem(iPosition).getSummary())) {
			holder.tvSummary.setText(getItem(iPosition).getSummary());
			holder.tvSummary.setVisibility(View.VISIBLE);
		}
		else
			holder.tvSummary.setVisibility(View.GONE);

		// Overrides the title colour picked earlier: in either dark case title and summary both
		// turn white, even for a disabled row whose title was just set grey; otherwise only the
		// summary colour is set.
		if ((!SlitteApp.Companion.isChaynsApp() && ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK)
				|| (SlitteApp.Companion.isChaynsApp() && darkMode))
		{
			// -1 as an ARGB int is 0xFFFFFFFF, opaque white.
			holder.tvTitle.setTextColor(-1);
			holder.tvSummary.setTextColor(Color.WHITE);
		}
		else
		{
			holder.tvSummary.setTextColor(Color.GRAY);
		}

		//last element
		if (iPosition == m_allPreferences.size() - 1)
		{
			holder.llTexts = convertView.findViewById(R.id.llTexts);
			holder.llTexts.setBackground(null);
		}
		// Set on every call so the next getView on this recycled view finds the holder.
		convertView.setTag(holder);
		m_saAllPreferences.put(iPosition, convertView);
		return convertView;
	}
}
