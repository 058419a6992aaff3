/*
 * A list-selection dialog built on ChaynsDialog shows items for single or multiple choice, with an
 * optional search field and a progress indicator, and reports the outcome through an
 * IValueCallback. The configuration setters only take effect before onCreate, which sets
 * m_isCreated and then builds the list, the adapter (which is also the item click listener), the
 * button handlers and the cancel listener. m_items is the full list; the adapter holds references
 * to the same item objects, so selection flags set through either are seen by both. Results use
 * code 1 with the selected items for the positive button or a single-select click, 0 for the
 * negative button and -1 for cancel.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.widgets.R;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChaynsSelectDialog extends ChaynsDialog {

    //region Members
    private boolean m_multiselect;
    /**
     * Set in onCreate; once true, the configuration setters below silently ignore their arguments.
     */
    private boolean m_isCreated;

    private ListView m_lvChaynsSelectDialogListView;

    private TextView m_tvChaynsDialogTitle;
    private TextView m_tvChaynsDialogMessage;

    private ProgressBar m_pbChaynsSelectDialog;

    /**
     * Full, unfiltered item list; filtering, the positive button and addListItems all read from it
     * rather than from the adapter's visible subset.
     */
    private ArrayList<ChaynsSelectDialogListItem> m_items;

    private ChaynsSelectDialogListAdapter m_listAdapter;

    private IValueCallback<SelectDialogCallback> m_callback;

    private boolean m_showQuickFinder;
    private String m_quickFinderHintText;

    private boolean m_showWaitCursor;
    /**
     * Passed straight to setColorFilter in onCreate, so it is used as a color value.
     */
    private int m_waitCursorColorID;
    //endregion

    public ChaynsSelectDialog(Context context) {
        super(context);
    }


    public ChaynsSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ChaynsSelectDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that setters called from now on no longer change the
        // configuration this method is reading.
        m_isCreated = true;

        RelativeLayout rlChaynsDialogContentTop = (RelativeLayout) findViewById(R.id.rlChaynsDialogContentTop);


        m_tvChaynsDialogTitle = (TextView) findViewById(R.id.tvChaynsDialogTitle);
        m_tvChaynsDialogMessage = (TextView) findViewById(R.id.tvChaynsDialogMessage);

        RelativeLayout rlChaynsDialogOptionalContent = (RelativeLayout) findViewById(R.id.rlChaynsDialogOptionalContent);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and attached to the optional content area further down, after
        // its child views have been looked up.
        View content = inflater.inflate(R.layout.chayns_dialog_list, null, false);
        rlChaynsDialogOptionalContent.setVisibility(View.VISIBLE);

        m_lvChaynsSelectDialogListView = (ListView) content.findViewById(R.id.lvChaynsSelectDialogListView);
        if (getColorManager() != null)
            m_lvChaynsSelectDialogListView.setBackgroundColor(getColorManager().getDialogBackground());

        EditText etChaynsSelectDialogListSearch = (EditText) content.findViewById(R.id.etChaynsSelectDialogListSearch);

        rlChaynsDialogOptionalContent.addView(content);


        // Falls back to an empty list when setListItems was never called, so the loops below and
        // later addListItems calls have a list to work on.
        m_items = m_items == null ? new ArrayList<ChaynsSelectDialogListItem>() : m_items;

        if (!m_showQuickFinder)
            etChaynsSelectDialogListSearch.setVisibility(View.GONE);
        else {
            if (m_quickFinderHintText != null)
                etChaynsSelectDialogListSearch.setHint(m_quickFinderHintText);
        }

        if (getColorManager() != null)
            etChaynsSelectDialogListSearch.setTextColor(getColorManager().getBodyText());

        boolean showPic = false;
        // In single-select mode only the first selected item keeps its flag; for example, if items
        // 2 and 4 arrive selected, item 4 is cleared. The same pass notes whether any item has an
        // icon URL.
        if (m_items.size() > 0 && !m_multiselect) {
            boolean alreadyHasSelected = false;
            for (int a = 0; a < m_items.size(); a++) {
                if (m_items.get(a).isSelected()){
                    if (alreadyHasSelected)
                        m_items.get(a).setSelected(false);
                    else
                        alreadyHasSelected = true;
                }
                if (m_items.get(a).getIconURL() != null)
                    showPic = true;
            }
        }

        // Covers the cases the loop above skips (multi-select or an empty list): if any item has
        // an icon URL, every row reserves space for an image so the texts line up.
        if (!showPic) {
            for (int a = 0; a < m_items.size(); a++) {
                if (m_items.get(a).getIconURL() != null) {
                    showPic = true;
                    break;
                }
            }
        }

        // The adapter gets its own new list instead of m_items, because the search filter calls
        // clear() on the adapter and would otherwise wipe the full item list.
        m_listAdapter = new ChaynsSelectDialogListAdapter(getContext(), R.layout.chayns_dialog_list_item, new ArrayList<ChaynsSelectDialogListItem>());
        m_listAdapter.setForceShowPic(showPic);
        m_listAdapter.addAll(m_items);
        m_lvChaynsSelectDialogListView.setAdapter(m_listAdapter);
        m_lvChaynsSelectDialogListView.setOnItemClickListener(m_listAdapter);

        if (m_showWaitCursor){
            m_pbChaynsSelectDialog = (ProgressBar)content.findViewById(R.id.pbChaynsSelectDialog);
            // The progress bar is only looked up and tinted when a wait cursor was requested; it
            // stays visible until addListItems hides it.
            m_pbChaynsSelectDialog.getIndeterminateDrawable().setColorFilter(m_waitCursorColorID, PorterDuff.Mode.SRC_ATOP);
            m_pbChaynsSelectDialog.setVisibility(View.VISIBLE);
        }

        // Integer.MIN_VALUE acts as the "no color set" marker for the button text color.
        if (m_positiveTextColor > Integer.MIN_VALUE)
            m_tvChaynsDialogPositive.setTextColor(m_positiveTextColor);

        if (m_PositiveText != null || (m_PositiveIcon != null && IconManager.getINSTANCE().isIcon(m_PositiveIcon))) {
            if (m_PositiveText != null) {
                // A positive close time is appended as a countdown, e.g. text "OK" with close time
                // 5 gives "OK (5 Sek.)".
                m_tvChaynsDialogPositive.setText(m_PositiveText + (m_positiveCloseTime > 0 ? " (" + m_positiveCloseTime + " Sek.)" : ""));
                m_tvChaynsDialogPositive.setVisibility(View.VISIBLE);
            }

            if (m_PositiveIcon != null && IconManager.getINSTANCE().isIcon(m_PositiveIcon)) {
                m_itvChaynsDialogPositive.setText(IconManager.getINSTANCE().getFontAwesomeIcon(m_PositiveIcon));
                if (m_PositiveIconColor != null)
                    m_itvChaynsDialogPositive.setTextColor(Color.parseColor(m_PositiveIconColor));
                m_itvChaynsDialogPositive.setVisibility(View.VISIBLE);
            }

            // The button is only wired up when it has a text or a recognised icon. On click the
            // dialog is dismissed first, then the optional listener runs, then the selection is
            // collected from m_items, so items hidden by the current search filter are still
            // reported.
            m_llChaynsDialogPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (m_PositiveClickListener != null)
                        m_PositiveClickListener.onClick(v);
                    if (m_callback != null) {
                        ArrayList<ChaynsSelectDialogListItem> selected = new ArrayList<>();
                        for (int i = 0; i < m_items.size(); i++) {
                            if (m_items.get(i).isSelected())
                                selected.add(m_items.get(i));
                        }
                        m_callback.callback(new SelectDialogCallback(1, selected));
                    }
                }
            });
        }

        if (m_negativeTextColor > Integer.MIN_VALUE)
            m_tvChaynsDialogNegative.setTextColor(m_negativeTextColor);

        // Mirrors the positive button: wired up only when a text or a recognised icon is set, with
        // the same countdown suffix.
        if (m_NegativeText != null || (m_NegativeIcon != null && IconManager.getINSTANCE().isIcon(m_NegativeIcon))) {
            if (m_NegativeText != null) {
                m_tvChaynsDialogNegative.setText(m_NegativeText + (m_negativeCloseTime > 0 ? " (" + m_negativeCloseTime + " Sek.)" : ""));
                m_tvChaynsDialogNegative.setVisibility(View.VISIBLE);
            }

            if (m_NegativeIcon != null && IconManager.getINSTANCE().isIcon(m_NegativeIcon)) {
                m_itvChaynsDialogNegative.setText(IconManager.getINSTANCE().getFontAwesomeIcon(m_NegativeIcon));
                if (m_NegativeIconColor != null)
                    m_itvChaynsDialogNegative.setTextColor(Color.parseColor(m_NegativeIconColor));
                m_itvChaynsDialogNegative.setVisibility(View.VISIBLE);
            }

            m_llChaynsDialogNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (m_NegativeClickListener != null)
                        m_NegativeClickListener.onClick(v);
                    // A negative result carries code 0 and no item list.
                    if (m_callback != null)
                        m_callback.callback(new SelectDialogCallback(0, null));
                }
            });
        }

        // Dialog.dismiss does not fire the cancel listener, so -1 is only reported for a real
        // cancel such as the back button, never in addition to a button result.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (m_callback != null)
                    m_callback.callback(new SelectDialogCallback(-1, null));
            }
        });

        etChaynsSelectDialogListSearch.clearFocus();
        etChaynsSelectDialogListSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the visible rows from m_items using a case-insensitive
                // substring match on getValue; an empty search text matches every item.
                m_listAdapter.clear();
                ArrayList<ChaynsSelectDialogListItem> result = new ArrayList<>();
                for (int i = 0; i < m_items.size(); i++) {
                    if (m_items.get(i).getValue().toLowerCase().contains(s.toString().toLowerCase()))
                        result.add(m_items.get(i));
                }
                m_listAdapter.addAll(result);
                m_listAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Like the other setters, this has no effect once onCreate has run.
     */
    public void setMultiSelect(boolean flag){
        if (!m_isCreated)
            this.m_multiselect = flag;
    }

    public void setListItems(ArrayList<ChaynsSelectDialogListItem> items){
        if (!m_isCreated)
            this.m_items = items;
    }

    /**
     * Can be called after the dialog is shown; before onCreate the list view is null and the call
     * does nothing. The work is posted to the list view so the adapter is changed on its UI
     * thread.
     */
    public void addListItems(final ArrayList<ChaynsSelectDialogListItem> items){
            if (m_lvChaynsSelectDialogListView != null)

        m_lvChaynsSelectDialogListView.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         if (m_isCreated && m_listAdapter != null) {
        m_items.addAll(items);
        // Recomputed over the whole list so newly added items with icon URLs switch on the image
        // column for all rows.
        boolean forceShowPic = false;
        for (int b = 0; b < m_items.size(); b++) {
            if (m_items.get(b).getIconURL() != null) {
                forceShowPic = true;
                break;
            }
        }
        m_listAdapter.setForceShowPic(forceShowPic);
        // Only the new items are appended to the adapter; m_items already received them above.
        m_listAdapter.addAll(items);
        m_listAdapter.notifyDataSetChanged();
        // The arrival of items ends the wait state, so the progress bar shown in onCreate is
        // hidden here.
        if (m_pbChaynsSelectDialog != null)
            m_pbChaynsSelectDialog.setVisibility(View.GONE);
        }
                                                     }
                                                 });
                                             }

    public void setCallback(IValueCallback<SelectDialogCallback> callback){
        if (!m_isCreated)
            this.m_callback = callback;
    }

    public void setQuickfinder(boolean active){
        if (!m_isCreated)
            this.m_showQuickFinder = active;
    }

    public void setQuickfinder(boolean active, String hintText){
        if (!m_isCreated) {
            this.m_showQuickFinder = active;
            this.m_quickFinderHintText = hintText;
        }
    }

    public void setShowWaitCursor(boolean show, int colorID){
        if (!m_isCreated) {
            this.m_showWaitCursor = show;
            this.m_waitCursorColorID = colorID;
        }
    }

    /**
     * Renders each row and handles row clicks; its contents are the currently filtered subset of
     * m_items.
     */
    private class ChaynsSelectDialogListAdapter extends ArrayAdapter<ChaynsSelectDialogListItem> implements AdapterView.OnItemClickListener {
        private LayoutInflater m_inflater;

        private boolean m_forceShowPic;

        private Context mContext;

        public ChaynsSelectDialogListAdapter(Context context, int resource, List<ChaynsSelectDialogListItem> objects) {
            super(context, resource, objects);
            m_inflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
            // reused row reads them back instead of calling findViewById again.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.chayns_dialog_list_item, parent, false);
                holder = new ViewHolder();
                holder.rlChaynsSelectDialogItem = (RelativeLayout)convertView.findViewById(R.id.rlChaynsSelectDialogItem);
                holder.vChaynsSelectDialogListDivider = convertView.findViewById(R.id.vChaynsSelectDialogListDivider);
                holder.tvChaynsSelectDialogListText = (TextView) convertView.findViewById(R.id.tvChaynsSelectDialogListText);
                holder.ivChaynsSelectDialogListImage = (ImageView) convertView.findViewById(R.id.ivChaynsSelectDialogListImage);
                holder.itvChaynsSelectDialogListIcon = (IconTextView) convertView.findViewById(R.id.itvChaynsSelectDialogListIcon);
                holder.rlChaynsSelectDialogListImageContainer = (RelativeLayout)convertView.findViewById(R.id.rlChaynsSelectDialogListImageContainer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Unselected rows use the dialog background and selected rows the active list color;
            // without a color manager both cases fall back to white.
            int rlChaynsSelectDialogItemBackgroundColor = getColorManager() != null ? getColorManager().getDialogBackground() : getContext().getResources().getColor(android.R.color.white);
            if (getItem(position).isSelected()){
                rlChaynsSelectDialogItemBackgroundColor = getColorManager() != null ? getColorManager().getDialogListBackgroundActive() : getContext().getResources().getColor(android.R.color.white);
            }
            holder.rlChaynsSelectDialogItem.setBackgroundColor(rlChaynsSelectDialogItemBackgroundColor);

            // The first row has no divider above it; every other row shows one.
            holder.vChaynsSelectDialogListDivider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            if (getColorManager() != null)
                holder.vChaynsSelectDialogListDivider.setBackgroundColor(getColorManager().getDialogListDivider());

            holder.tvChaynsSelectDialogListText.setText(getItem(position).getValue());
            if (getColorManager() != null)
                holder.tvChaynsSelectDialogListText.setTextColor(getColorManager().getBodyText());

            // When any item has an icon, every row shows the image container. A value IconManager
            // recognises is drawn as a font glyph; anything else is treated as an image URL.
            if (m_forceShowPic) {
                holder.rlChaynsSelectDialogListImageContainer.setVisibility(View.VISIBLE);
                if (IconManager.getINSTANCE().isIcon(getItem(position).getIconURL())) {
                    holder.itvChaynsSelectDialogListIcon.setVisibility(View.VISIBLE);
                    holder.ivChaynsSelectDialogListImage.setVisibility(View.GONE);
                    holder.itvChaynsSelectDialogListIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(getItem(position).getIconURL()));
                    // An item's own icon color wins over the color manager's list icon color.
                    if (getItem(position).getIconColor() != null)
                        holder.itvChaynsSelectDialogListIcon.setTextColor(Color.parseColor(getItem(position).getIconColor()));
                    else if (getColorManager() != null)
                        holder.itvChaynsSelectDialogListIcon.setTextColor(getColorManager().getDialogListIcon());
                }
                else {
                    holder.itvChaynsSelectDialogListIcon.setVisibility(View.GONE);
                    // Clearing the bitmap first keeps a recycled row from briefly showing the
                    // previous item's image while the new one loads.
                    holder.ivChaynsSelectDialogListImage.setTag(getItem(position).getIconURL());
                    holder.ivChaynsSelectDialogListImage.setVisibility(View.VISIBLE);
                    holder.ivChaynsSelectDialogListImage.setImageBitmap(null);
                    try {
                        // Picasso is only asked to load non-empty URLs; any exception it throws is
                        // logged and the row keeps its blank image.
                        if (getItem(position).getIconURL() != null && getItem(position).getIconURL().length() > 0)
                        Picasso.get().load(getItem(position).getIconURL()).into(holder.ivChaynsSelectDialogListImage);
                    }
                    catch (Exception e){
                        Log.e("ChaynsSelectDialog", e.getMessage());
                    }
                }
            }
            else
                holder.rlChaynsSelectDialogListImageContainer.setVisibility(View.GONE);

            return convertView;
        }

        private class ViewHolder {
            protected RelativeLayout rlChaynsSelectDialogItem;
            protected View vChaynsSelectDialogListDivider;
            protected TextView tvChaynsSelectDialogListText;
            protected ImageView ivChaynsSelectDialogListImage;
            protected IconTextView itvChaynsSelectDialogListIcon;
            protected RelativeLayout rlChaynsSelectDialogListImageContainer;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position refers to the filtered adapter. In multi-select mode only the clicked
            // item toggles; in single-select mode the clicked item toggles and every other item is
            // cleared. For example, with A selected, clicking B clears A and selects B, while
            // clicking A again leaves nothing selected.
            ChaynsSelectDialogListItem current = getItem(position);
            for (int i = 0; i < m_items.size(); i++){
                if (m_multiselect || m_items.get(i).equals(current)) {
                    if (m_items.get(i).equals(current))
                        m_items.get(i).setSelected(!m_items.get(i).isSelected());
                }
                else
                    m_items.get(i).setSelected(false);
                // getPosition returns -1 for items filtered out of the adapter; those are skipped
                // here, and their flag in m_items was already updated above.
                int index = this.getPosition(m_items.get(i));
                if (index > -1){
                    this.getItem(index).setSelected(m_items.get(i).isSelected());
                }
            }
            // A single-select click completes the dialog at once, like the positive button.
            if (!m_multiselect) {
                dismiss();
                if (m_callback != null) {
                    ArrayList<ChaynsSelectDialogListItem> selected = new ArrayList<>();
                    // Unlike the positive button, this collects from the adapter, so only items
                    // visible under the current filter can be reported.
                    for (int i = 0; i < m_listAdapter.getCount(); i++) {
                        if (m_listAdapter.getItem(i).isSelected())
                            selected.add(m_listAdapter.getItem(i));
                    }
                    m_callback.callback(new SelectDialogCallback(1, selected));
                }
            }
            // Redraws the rows so the changed background colors show, which matters in
            // multi-select mode where the dialog stays open.
            this.notifyDataSetChanged();
        }

        /**
         * Read in getView; addListItems updates it when new items are added.
         */
        public void setForceShowPic(boolean flag){
            this.m_forceShowPic = flag;
        }
    }
}
