/*
 * Builds a plain preference row from custompreference_layout, with a summary line that can be
 * hidden.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Renrivo.android.slitte.R;

/**
 * Creates custom Preference items
 */
public class CustomPreference extends Preference {

	TextView txtTitle;
	TextView txtSum;
	View Custmv;
	/**
	 * Set only by the two-argument constructor; when true, each bind hides the summary view.
	 */
	boolean withoutSummary = false;
	
	public CustomPreference(Context context) {
		super(context);
	}

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Class constructor
     *
     * @param context
     * @param withoutSummary - hides the summary
     */

    public CustomPreference(Context context, boolean withoutSummary) {
        super(context);
        this.setLayoutResource(R.layout.custompreference_layout);
        this.withoutSummary = withoutSummary;
    }

	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        getContext();
        
        txtTitle = (TextView) view.findViewById(android.R.id.title);
        txtSum = (TextView) view.findViewById(android.R.id.summary);
        if (withoutSummary)
            txtSum.setVisibility(View.GONE);
        
    }
	
	@Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded and custompreference_layout is always inflated, so rows
        // built by any constructor get this layout whatever their layout resource.
        super.onCreateView(parent);
        
        LayoutInflater myInflater = (LayoutInflater) getContext()
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        Custmv = myInflater.inflate(
        		R.layout.custompreference_layout, parent, false);
        
        return Custmv;
    }
	
	

}
