/*
 * Builds category header rows from preferences_category, with an optional top margin, a title
 * colour that follows the current colour mode and an optionally hidden summary. The options are
 * fixed by the constructors and applied again on every bind, after onCreateView has inflated the
 * layout.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;

/**
 * Creates custom Preference categories
 */
public class CustomPreferenceCategory extends PreferenceCategory {

	TextView txtTitle;
	TextView txtSum;
	View Custmv;
	boolean withoutSummary = false;
	boolean withTopMargin = false;
	boolean firstCat;

	public CustomPreferenceCategory(Context context) {
		super(context);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin) {
		super(context);
		this.setLayoutResource(R.layout.preferences_category);
		this.withoutSummary = withoutSummary;
		this.withTopMargin = withTopMargin;
	}

	public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin, boolean firstCat) {
		super(context);
		this.setLayoutResource(R.layout.preferences_category);
		this.withoutSummary = withoutSummary;
		this.withTopMargin = withTopMargin;
		this.firstCat = firstCat;
	}

	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        getContext();
        
        txtTitle = (TextView) view.findViewById(android.R.id.title);
        txtSum = (TextView) view.findViewById(android.R.id.summary);
        LinearLayout texts = (LinearLayout) view.findViewById(R.id.llTexts);
        // One params object is shared by both margin steps, so when withTopMargin and firstCat are
        // both true, the firstCat margin from preferences_left_right_margin is the one kept.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if(withTopMargin){
            params.setMargins(0, (int)SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preferences_cat_spacer), 0, 0);
            texts.setLayoutParams(params);
        }
		if(firstCat){
			params.setMargins(0, (int)SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.preferences_left_right_margin), 0, 0);
			texts.setLayoutParams(params);
		}

        // isDarkMode checks only the open location fragment. The title gets the default scheme
        // colour only when isChaynsApp is true and neither that check nor isDarkModeOn reports
        // dark; otherwise it gets ColorManager's active menu icon colour.
        boolean isDarkMode =  SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment() != null && SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment().getColorMode() == ColorManager.MODE.DARK;
        if (SlitteApp.Companion.isChaynsApp() && (!SlitteApp.Companion.isDarkModeOn(SlittePreferenceActivity.getPrefActivity()) && !isDarkMode)) {
            txtTitle.setTextColor(SlitteApp.Companion.getDefaultColorSchemeColor());
        } else {
            txtTitle.setTextColor(ColorManager.getINSTANCE().getMenuActiveIcon());
        }

        // The summary view is null-checked before it is hidden, so a layout without one is left as
        // it is.
        if (withoutSummary) {
            if(txtSum != null)
                txtSum.setVisibility(View.GONE);
        }
    }

	@Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded and preferences_category is always inflated, whatever
        // the layout resource.
        super.onCreateView(parent);
        
        LayoutInflater myInflater = (LayoutInflater) getContext()
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        Custmv = myInflater.inflate(
        		R.layout.preferences_category, parent, false);
        return Custmv;
    }
}
