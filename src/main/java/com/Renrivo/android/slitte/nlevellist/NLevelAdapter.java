/*
 * List adapter for a drawer that shows a tree of items flattened into one list. The full list
 * keeps every item in order, and filterItems derives the visible subset: roots plus children whose
 * ancestors are all expanded. getCount, getItem, isEnabled and getView read only that visible
 * subset, so after toggle flips an item, NLevelFilter must run to recompute the subset off the
 * main thread and swap it in. Lookup methods search the full list for a Tab by name, display text,
 * id or position, skipping admin tabs while the hosting activity reports user mode.
 */
package com.Renrivo.android.slitte.nlevellist;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.manager.TabManager;

import java.util.ArrayList;
import java.util.List;

/**
 * the base Adapter for
 * all List items in the Drawer
 * wraps Tobit Apps to displayable group or apps
 *
 * @see NLevelItem for more details
 */

public class NLevelAdapter extends BaseAdapter {

    /**
     * Full item list in display order; all lookups iterate this, not the visible subset.
     */
    List<NLevelItem> list;
    /**
     * Visible subset built by filterItems; replaced as a whole by setFiltered after async
     * filtering.
     */
    List<NLevelListItem> filtered;
    /**
     * Last item passed through toggle; null until the first toggle.
     */
    NLevelItem selectedItem;
    private IActivityInfo activityInfo;

    public void setFiltered(ArrayList<NLevelListItem> filtered) {
        this.filtered = filtered;
    }

    /**
     * The activity must implement IActivityInfo or the cast throws. The visible subset is computed
     * at once so the count is valid immediately.
     */
    public NLevelAdapter(Activity activity, List<NLevelItem> list) {
        this.list = list;
        this.filtered = filterItems();
        activityInfo = (IActivityInfo) activity;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // The cast holds for lists built by filterItems, which admits only NLevelItem instances.
        return ((NLevelItem) filtered.get(position)).isEnabled;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public NLevelListItem getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Ignores the recycled view and returns whatever view the item supplies itself.
        return getItem(i).getView();
    }

    public NLevelFilter getFilter() {
        return new NLevelFilter();
    }

    /**
     * Keeps list order and drops anything that is not an NLevelItem. Example: root A expanded with
     * child B, B collapsed with child C: A and B are kept, C is skipped because ancestor B is
     * collapsed.
     */
    public List<NLevelListItem> filterItems() {
        List<NLevelListItem> ret = new ArrayList<>();
        for (NLevelListItem n : list) {
            if (!(n instanceof NLevelItem)) continue;
            if (n.getParent() == null) ret.add(n);
            else {
                // only visible if every ancestor is expanded
                boolean add = true;
                NLevelListItem p = n;
                while ((p = p.getParent()) != null) if (!p.isExpanded()) add = false;
                if (add) ret.add(n);
            }
        }

        return ret;
    }

    /**
     * Positions past the end are ignored. Only the item's state changes here; the visible subset
     * stays stale until NLevelFilter runs.
     */
    public void toggle(int position) {
        if (position < filtered.size()) {
            selectedItem = (NLevelItem) filtered.get(position);
            ((NLevelItem) filtered.get(position)).toggle();
        }
    }

    /**
     * Compares names case-insensitively, checking each item's tab and then its sub-tapp, and
     * returns the first match in list order. Null input or no match gives null. In user mode, an
     * item whose tab type equals the ADMIN ordinal is skipped entirely, sub-tapp included.
     */
    public TappChooseResult getTappByName(String switchTappName) {
        if (switchTappName == null) return null;

        for (NLevelItem item : list) {
            if (activityInfo.getUserMode() == Globals.eUserModes.User
                    && ((TabWrap) item.getWrappedObject()).getTab().getType() == TabGroup.TYPE.ADMIN.ordinal())
                continue;

            String nName = ((TabWrap) item.getWrappedObject()).getTab().getName();
            Tab tab = ((TabWrap) item.getWrappedObject()).getTab();


            if (nName != null && nName.equalsIgnoreCase(switchTappName)) {
                return new TappChooseResult(((TabWrap) item.getWrappedObject()).getTab());
            } else {


                Tab sub = tab.getSubTapp();

                if (sub != null
                        && sub.getName() != null
                        && sub.getName().equalsIgnoreCase(switchTappName)) {

                    return new TappChooseResult(tab.getSubTapp());

                }
            }
        }

        return null;
    }

    /**
     * Same search as getTappByName, but it compares the display text from getText instead of the
     * name.
     */
    public TappChooseResult getTappByShowName(String showName) {
        if (showName == null) return null;

        for (NLevelItem item : list) {
            if (activityInfo.getUserMode() == Globals.eUserModes.User
                    && ((TabWrap) item.getWrappedObject()).getTab().getType() == TabGroup.TYPE.ADMIN.ordinal())
                continue;

            String nName = ((TabWrap) item.getWrappedObject()).getTab().getText();
            Tab tab = ((TabWrap) item.getWrappedObject()).getTab();

            if (nName != null && nName.equalsIgnoreCase(showName)) {
                return new TappChooseResult(((TabWrap) item.getWrappedObject()).getTab());
            }

            Tab subTab = tab.getSubTapp();

            if (subTab != null){
                String subName = subTab.getText();
                if (subName != null && subName.equalsIgnoreCase(showName)) {
                    return new TappChooseResult(tab.getSubTapp());
                }
            }
        }

        return null;
    }

    /**
     * Exact id match on each tab and then its sub-tapp, with the same admin skipping in user mode.
     */
    public TappChooseResult getTappByTappId(int TappId) {
        for (NLevelItem item : list) {
            if (activityInfo.getUserMode() == Globals.eUserModes.User
                    && ((TabWrap) item.getWrappedObject()).getTab().getType() == TabGroup.TYPE.ADMIN.ordinal())
                continue;

            if (((TabWrap) item.getWrappedObject()).getTab().getTappID() == TappId) {

                return new TappChooseResult(((TabWrap) item.getWrappedObject()).getTab());
            }

            Tab tab = ((TabWrap) item.getWrappedObject()).getTab();

            if (tab.getSubTapp() != null
                    && tab.getSubTapp().getTappID() == TappId)
                return new TappChooseResult(tab.getSubTapp());
        }

        return null;
    }

    /**
     * Only items not skipped as admin count toward the position, so position 2 returns the third
     * counted item. A position beyond that count returns null.
     */
    public TappChooseResult getTappByPosition(int position, boolean admin) {

        int itemsSkiped = 0;
        for (NLevelItem item : list) {
            if (activityInfo.getUserMode() == Globals.eUserModes.User
                    && ((TabWrap) item.getWrappedObject()).getTab().getType() == TabGroup.TYPE.ADMIN.ordinal())
                continue;

            ((TabWrap) item.getWrappedObject()).getTab().getTappID();

            if (position == itemsSkiped) {
                return new TappChooseResult(((TabWrap) item.getWrappedObject()).getTab());
            }
            itemsSkiped++;
        }

        return null;
    }

    /**
     * Wraps TabManager's first tapp for the given bottom tab id, with no user-mode filtering.
     */
    public TappChooseResult getFirstTapp(int bottomTapId) {
        return new TappChooseResult(TabManager.getINSTANCE().findFirstTappInGroup(bottomTapId));
    }

    public NLevelItem getSelectedTab() {
        return selectedItem;
    }

    /**
     * Each filter call starts a new AsyncTask on the shared thread pool. Runs can overlap, and
     * whichever finishes last sets the visible subset.
     */
    public class NLevelFilter  {


        public void filter() {

            AsyncFilter filter = new AsyncFilter();
            filter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        class AsyncFilter extends AsyncTask<Void, Void, ArrayList<NLevelListItem>> {


            @Override
            protected ArrayList<NLevelListItem> doInBackground(Void... voids) {

                // Reads the list and the expansion state on a background thread. The cast relies
                // on filterItems returning an ArrayList.
                ArrayList<NLevelListItem> list = (ArrayList<NLevelListItem>) filterItems();

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<NLevelListItem> nLevelListItems) {
                // onPostExecute runs on the main thread, so swapping the subset and notifying here
                // keeps adapter reads on one thread.
                setFiltered(nLevelListItems);

                notifyDataSetChanged();

            }
        }
    }


    /**
     * Callbacks the hosting activity supplies; getUserMode drives admin skipping in every lookup.
     */
    public interface IActivityInfo {
        boolean isAdmin();

        void toggleMode(Globals.eUserModes mode);

        Globals.eUserModes getUserMode();

    }

    /**
     * Holds one tab found by a lookup. Lookups return null instead of a result when nothing
     * matches.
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


}
