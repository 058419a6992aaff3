/*
 * Builds a bottom navigation bar inside a GridLayout from a list of Tab objects, adding one menu
 * item per tab up to SlitteApp's maximum item count and, when there are more tabs than that,
 * giving the last slot to a "more" item instead. Selection lives in currentTabIndex:
 * setSelectionIndex stores it and refreshSelection clears every item before marking the chosen
 * one. Item clicks arrive through clickCallback, which maps the clicked item's tapp id back to an
 * index with findTabIndex. menuItems is filled only when the view is built with a tab list.
 */
package com.Renrivo.android.slitte.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class CustomBottomNavigationView extends LinearLayout {

    private final String TAG = CustomBottomNavigationView.class.getName();
    private ArrayList<CustomBottomNavigationMenuItem> menuItems;
    private ArrayList<Tab> bottomTabs;
    private GridLayout glOtherTabs;
    /**
     * Overwritten in setBottomTabs with the index of the last regular tab added; that value
     * becomes the more item's position.
     */
    private int moreItemPos = 4; // last item
    /**
     * -1 means nothing is selected yet, and refreshSelection does nothing while it stays -1.
     */
    private int currentTabIndex = -1;
    // Callback to set the selected tab
    private Callback<Integer> clickCallback;
    private Context context;

    /**
     * Layout-inflation constructor; it sets up the grid but leaves bottomTabs, menuItems and
     * clickCallback unset.
     */
    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added with MATCH_PARENT params so the layout fills this
        // LinearLayout.
        View view = inflater.inflate(R.layout.layout_bnv, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        glOtherTabs = view.findViewById(R.id.otherTabs);
    }

    public CustomBottomNavigationView(Context context,
                                      ArrayList<Tab> newTabs) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_bnv, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.bottomTabs = newTabs;

        glOtherTabs = view.findViewById(R.id.otherTabs);
        // Columns are the smaller of the item limit and the tab count; with a limit of 5, three
        // tabs give 3 columns, while eight tabs give 5 columns, four tabs plus the more item.
        glOtherTabs.setColumnCount(Math.min(SlitteApp.Companion.getMaxNumberOfItems(), bottomTabs.size()));

        menuItems = new ArrayList<>();

        // The clicked item is looked up in menuItems by position; only items that are not the more
        // item and have a tab change the selection, and a tapp id that findTabIndex cannot place
        // falls back to index 0.
        clickCallback = position -> {
            SlitteActivity.getInstance().hideMoreTabsView();

            if (!menuItems.get(position).isMoreItem() && menuItems.get(position).getTab() != null) {
                int index = findTabIndex(menuItems.get(position).getTab().getTappID());
                setSelectionIndex(index == -1 ? 0 : index);
            }
        };

        // Must run after menuItems and clickCallback exist, because each created item is given the
        // callback and added to the list.
        setBottomTabs();
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    private void setBottomTabs() {
        if (bottomTabs != null && bottomTabs.size() > 0) {
            int count = SlitteApp.Companion.getMaxNumberOfItems();
            boolean isMoreTabEnabled = false;
            // With a limit of 5, seven tabs give count 4 plus a more item, while exactly five tabs
            // give count 5 and no more item.
            if (bottomTabs.size() > SlitteApp.Companion.getMaxNumberOfItems()) {
                count = SlitteApp.Companion.getMaxNumberOfItems() - 1;
                isMoreTabEnabled = true;
            }

            final int tabsCount = Math.min(count, bottomTabs.size());
            for (int i = 0; i < tabsCount; ++i) {

                Tab tab = bottomTabs.get(i);

                boolean isFirstItem = i == 0;
                CustomBottomNavigationMenuItem item = new CustomBottomNavigationMenuItem(context, tab, isFirstItem, clickCallback, i, false);

                // The first spec is the row and the second the column; the column weight of 1 for
                // every item splits the width equally, and zero width and height let the weights
                // decide the size.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 0.1f),
                        GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                params.height = 0;
                params.width = 0;
                glOtherTabs.addView(item, params);
                menuItems.add(item);

                moreItemPos = i;
            }

            Tab moreTab = new Tab();
            moreTab.setText(getResources().getString(R.string.STR_BOTTOM_NAV_MORE));
            moreTab.setIcon("ts-ellipsis-h");

            if (isMoreTabEnabled) {
                CustomBottomNavigationMenuItem item = new CustomBottomNavigationMenuItem(context, moreTab, false, clickCallback, moreItemPos, true);

                // The row weight here is 1 divided by the tab count, so eight tabs give 0.125.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f / bottomTabs.size()),
                        GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                params.height = 0;
                params.width = 0;
                glOtherTabs.addView(item, params);
                menuItems.add(item);
            }

            // A current tapp id of 0 selects the first item, and a visible chayns site view leaves
            // nothing selected. In any other case, the current tapp is looked up among the items.
            if (TabManager.getINSTANCE().getCurrentTappId() == 0) {
                setSelectionIndex(0);
            } else if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
                clearSelection();
            } else {
                selectTapp(TabManager.getINSTANCE().getCurrentTappId());
            }
        }
    }

    public ArrayList<Tab> getBottomTabs() {
        return bottomTabs;
    }

    /**
     * The tapp is looked up among all menu items by id. If no item holds it, the activity is asked
     * to check the site view. Then the more item is selected when more-view tapps exist, and
     * otherwise the selection is cleared.
     */
    public void selectTapp(int id) {
        if (menuItems != null && menuItems.size() > 0) {
            for (int i = 0; i < menuItems.size(); i++) {
                CustomBottomNavigationMenuItem itemMenu = menuItems.get(i);
                if (itemMenu != null) {
                    Tab tab = itemMenu.getTab();
                    if (tab != null && tab.getTappID() == id) {
                        setSelectionIndex(i);
                        return;
                    }
                }
            }

            // tapp is not in menu
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().checkChaynsSiteView(id, id);
            }

            // check if selected tapp is in more items
            if (SlitteApp.Companion.myChaynsMoreViewTapps().size() > 0 && getMoreItem() != null) {
                // The more item is appended after the regular items, so with four regular items it
                // sits at position 4; the target here is the more item's getIndex plus one.
                int index = getMoreItem().getIndex();
                index = index + 1;
                if (menuItems == null || menuItems.get(index) == null) {
                    return;
                }
                setSelectionIndex(index);
            } else {
                clearSelection();
            }
        }
    }

    public void updateTabs() {
        TabManager tabManager = TabManager.getINSTANCE();

        // Regular items and bottomTabs share indices from 0, so the more item is excluded from the
        // count and the rest map one to one.
        int count = menuItems.size() - (getMoreItem() != null ? 1 : 0); // last item may be more.... tab
        for (int index = 0; index < count; index++) {
            if (bottomTabs.get(index) != null) {
                // The badge comes from TabManager's current copy of the tapp, not from the Tab
                // held in bottomTabs.
                Tab tab = tabManager.getTapp(bottomTabs.get(index).getTappID());
                if (tab != null) {
                    menuItems.get(index).setBadge(tab);
                }
            }
        }
    }

    public void setSelectionIndex(int index) {
        // An index equal to menuItems.size() passes this check; refreshSelection then clears every
        // item and marks none.
        if (index < 0 || index > menuItems.size()) {
            Log.e(TAG, "Failed to set selection index (OutOfRange)", new LogData().add("index", index).add("menuItemSize", menuItems.size()));
            return;
        }
        currentTabIndex = index;
        refreshSelection();
    }

    public void refreshSelection() {
        if ((currentTabIndex == -1)) {
            return; // nothing to do
        }

        if (currentTabIndex < 0 || currentTabIndex > menuItems.size()) {
            Log.e(TAG, "Failed to refresh selection (OutOfRange)", new LogData().add("currentTabIndex", currentTabIndex).add("menuItemsSize", menuItems.size()));
            return;
        }

        clearSelection();

        // Guards the case where currentTabIndex equals the list size, which leaves all items
        // cleared.
        if (currentTabIndex < menuItems.size()) {
            menuItems.get(currentTabIndex).setSelected(true);
        }
    }

    public void clearSelection() {
        if (menuItems == null || menuItems.size() <= 0) {
            return; // nothing to do
        }

        for (CustomBottomNavigationMenuItem item : menuItems) {
            item.setSelected(false);
        }
    }

    public void enableDisableTabs(boolean enable) {
        // The flag is applied to every item, including the more item.
        for (int i = 0; i < menuItems.size(); i++) {
            menuItems.get(i).setEnabled(enable);
        }
    }

    private int findTabIndex(int id) {
        // first tab should always be the start site
        if (id == SlitteActivity.getFirstTappId()) {
            return 0;
        }
        int max = SlitteApp.Companion.getMaxNumberOfItems();
        // Only slots shown as regular items are searched; with a limit of 5 and eight tabs,
        // indices 0 to 3 are checked and -1 is returned when nothing matches.
        int count = (bottomTabs != null && bottomTabs.size() > max) ? max - 1 : max; // last item may be more... .tab
        for (int i = 0; i < count; i++) {
            if (bottomTabs != null && i < bottomTabs.size() && bottomTabs.get(i) != null) {
                if (id == bottomTabs.get(i).getTappID()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setViewBackgroundColor(int colorToInt, int colorFromInt) {

        // The arguments are passed in swapped order, so the animation runs from colorFromInt to
        // colorToInt.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                colorFromInt, colorToInt);
        colorAnimation.setDuration(getResources().getInteger(R.integer.navigation_animation_duration));
        colorAnimation.addUpdateListener(animator -> {
            setBackgroundColor((int) animator.getAnimatedValue());
            // The selection state is reapplied to the items on each animation frame.
            refreshSelection();
        });
        colorAnimation.start();
    }

    public void setTabIcon(int tabId, String newIcon) {
        // Only tabs shown as regular items are found, and a result of -1 leaves every icon
        // unchanged.
        int index = findTabIndex(tabId);
        if (index > -1) {
            menuItems.get(index).setIconText(newIcon);
        }
    }

    public CustomBottomNavigationMenuItem getMenuItemAt(int index) {
        // Returns null for a negative index or one past the end, and never throws.
        if (index < 0) {
            return null;
        }
        return (index < menuItems.size()) ? menuItems.get(index) : null;
    }

    public CustomBottomNavigationMenuItem getMoreItem() {
        // setBottomTabs adds at most one more item, so the first match found is the only one.
        for (CustomBottomNavigationMenuItem item : menuItems) {
            if (item.isMoreItem()) {
                return item;
            }
        }

        return null;
    }

    public CustomBottomNavigationMenuItem getMenuItemByTabId(int tabId) {
        for (CustomBottomNavigationMenuItem item : menuItems) {
            Tab tab = item.getTab();
            // Returns the first item whose tab has this tapp id, or null when none does.
            if (tab != null && tab.getTappID() == tabId) {
                return item;
            }
        }
        return null;
    }
}
