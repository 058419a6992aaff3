/*
 * Keeps the app's list of tapps and turns it into the side menu, the bottom navigation and tapp
 * lookups. The tapp list is restored from a JSON preference at construction and replaced by
 * fillData whenever a new response arrives. getTabGroups filters that list by the user's access
 * groups and login state, then groups it into sections. setTabItems flattens those groups into
 * allTabItems for the getTapp lookups and attaches sub-tapps and suffixes. tabsToListView renders
 * the same groups as NLevelItem rows in a ListView with animated expand and collapse. initialize
 * must supply the Context before the first getINSTANCE, because the constructor already reads
 * preferences and resources.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.widget.Space;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.nlevellist.NLevelView;
import com.Renrivo.android.slitte.nlevellist.TabWrap;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.SwitchPlus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Lazily created singleton. Most menu state lives in instance fields that each tabsToListView call
 * overwrites. The colors are static, so every row view built by the current call shares them.
 */
public class TabManager {

    /**
     * Static lock guarding adds to and scans of allTabItems. Because it is static, it stays the
     * same object across instances rebuilt after clearInstance.
     */
    private static final Object syncInstance = new Object();
    /**
     * Created on demand by getINSTANCE and set back to null by clearInstance, so the next access
     * reloads everything from preferences.
     */
    private static TabManager INSTANCE;
    private static int selectedBackgroundColor;
    /**
     * Application-wide context from initialize. The constructor, string lookups, resource
     * dimensions, Glide and service starts all depend on it being set first.
     */
    private static Context context;
    private static String TAG = TabManager.class.getSimpleName();
    /**
     * Held while fillData replaces the tapp list and while getTapps walks it, so a reader in
     * getTapps never sees a half-built list.
     */
    private final Object tappsLock = new Object();
    public final static int tappIdBeaconSetup = 434595;
    public final static int tappIdDeviceSetup = 412464;
    /**
     * Flat lookup list built by setTabItems: each group's direct children, groups included, plus
     * every leaf below them. getTapp, getTappByShowName, getTappIds and getFavoriteTapps search
     * it, so it must be filled before they can find anything.
     */
    private ArrayList<Tab> allTabItems;
    private static int nonSelectedBackgroundColor;
    private static int nonSelectedExpandendChildBackgroundColor;
    private static int selectedTextColor;
    private static int nonSelectedTextColor;
    private static int onlyAdminTappTextColor;
    private static int selectedIconColor;
    private static int nonSelectedIconColor;
    private static int arrowColor;
    /**
     * Top-level tapps from the last response, at most one entry per tapp id; fillData replaces the
     * whole list each time.
     */
    private ArrayList<Tab> tapps;
    /**
     * Row the user last clicked. Row views use it to decide highlighting, arrow animation and
     * whether their children should play the expand animation.
     */
    private NLevelItem selectedView;
    private Typeface typeFaceNormal = FontManager.NORMAL;
    private Typeface typeFaceBold = FontManager.BOLD;
    /**
     * Response timestamp, copied only when fillData is called with isSave and the response has
     * data.
     */
    private int timestamp;
    private int currentTappId;
    /**
     * Set to the construction time in milliseconds; afterwards it changes only through
     * setCurrentTappSelected.
     */
    private long currentTappSelected;
    private LayoutInflater inflater = null;
    private List<NLevelItem> tabItems = null;
    /**
     * Several rows of one group can collapse at once; this flag lets only the first finished
     * collapse animation toggle the adapter, instead of toggling once per row.
     */
    private boolean listRefreshed = false;
    private ListView tabListView;
    private NLevelAdapter nListViewAdapter;
    private boolean withTitleImage;
    /**
     * Used as the level of spacer rows and to decide whether a spacer adds height. Nothing in this
     * class assigns it, so it stays 0.
     */
    private int currentLevel = 0;
    /**
     * Group ids of the logged-in user, rebuilt on each tabsToListView call. When null, isTappUAC
     * rejects every tapp that carries its own UAC list.
     */
    private ArrayList<Integer> uacIDs = null;
    private int tabMenuExpandDuration;
    /**
     * Result slot written by getFirstTapp, which searches recursively, and returned by
     * findFirstTappInGroup.
     */
    private Tab retFirstTap = null;
    /**
     * Goes true when an expand animation ends and false when a collapsed group is opened. While
     * false, child rows of the selected group animate open each time they are bound.
     */
    private boolean endOfExpandAnim = false;
    /**
     * Selection count per tapp id, saved as JSON under PREF_TAPP_SELECTION_COUNT after every
     * counted selection and read back by the constructor.
     */
    private SparseIntArray tappCount;
    private boolean isMenuOpended;
    private ArrayList<Suffix> suffixes;
    /**
     * Grouped menu from the last tabsToListView, checkTappSuffix, getTabParent or
     * getBottomNavigationTabs call. checkSubTapps and findFirstTappInGroup read it and do not
     * rebuild it.
     */
    private ArrayList<TabGroup> _allTabs;

    /**
     * Orders tabs by ascending sort id. Integer.compare avoids the overflow a plain subtraction
     * could hit with extreme ids.
     */
    Comparator<Tab> tabSortComparator = (leftSide, rightSide) ->
            Integer.compare(leftSide.getSortId(), rightSide.getSortId());
    /**
     * Parent tab of the current tapp, found by getTabParent. tabsToListView clears it before every
     * parent lookup.
     */
    Tab slectedTabParent = null;

    /**
     * Pixel height of the menu rows added by the last tabsToListView call. Only level-0 visible
     * rows, the login row and the group spacers are counted.
     */
    public int totalListHeight = 0;

    /**
     * Restores the last saved response so the menu has data before any network reply. Then
     * restores the favorites counter and stamps the selection time.
     */
    private TabManager() {
        String tappsJson = getPreference("PREF_SAVED_TAPPS");
        if(tappsJson != null){
            TappsResponse tapps = new Gson().fromJson(tappsJson,TappsResponse.class);
            fillData(tapps,true);
        }

        // fillData always assigns a new list, even for an empty or null response. So this fallback
        // runs only when no saved JSON existed.
        if (tapps == null) {
            fillData(getLocalTapps(),true);
        }

        // Gson rebuilds the SparseIntArray from its own earlier toJson output. When the preference
        // is missing or the result is null, an empty array is used, so later get and put calls
        // need no null checks.
        String sparseArrJson = getPreference("PREF_TAPP_SELECTION_COUNT");
        if (sparseArrJson != null) {
            tappCount = new Gson().fromJson(sparseArrJson, SparseIntArray.class);
        }

        if (tappCount == null) {
            tappCount = new SparseIntArray();
        }

        currentTappSelected = System.currentTimeMillis();
    }

    /**
     * Creates the instance on first use and keeps it until clearInstance. A later call then builds
     * a new one from the stored preferences.
     */
    public static TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }

        return INSTANCE;
    }

    /**
     * Must run before the first getINSTANCE, because the constructor and most methods read this
     * static context.
     */
    public static void initialize(Context context0) {
        context = context0;
    }

    public void setMenuOpened(boolean flag) {
        isMenuOpended = flag;
    }

    public boolean getMenuOpened() {
        return isMenuOpended;
    }

    /**
     * Stores the suffix list and asks the activity to reload its tabs. The suffixes reach the
     * individual tabs later, in checkTappSuffix, when the reload runs setTabItems.
     */
    public void setSuffixes(ArrayList<Suffix> mSuffixes) {
        suffixes = mSuffixes;
        refreshTabs();
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    public boolean isWithTitleImage() {
        return withTitleImage;
    }

    public void setWithTitleImage(boolean withTitleImage) {
        this.withTitleImage = withTitleImage;
    }

    /**
     * Rebuilds the tapp list under tappsLock. Each response entry is wrapped in a Tab, and tapps
     * with id 2 that have no headline or hint text get default strings, at the top level and one
     * child level down. The first entry for a tapp id wins. Response ids [5, 7, 5] give the list
     * [5, 7]. A null or empty response leaves an empty, non-null list.
     */
    private void fillData(TappsResponse tapps,boolean isSave){
        synchronized (tappsLock) {
            this.tapps = null;
            this.tapps = new ArrayList<>();
            ArrayList<Tapp> tse = null;
            if(tapps != null) {
                tse = (ArrayList) tapps.getData();
            }
            // Everything below, including the timestamp copy, is skipped when the response has no
            // entries. An empty response therefore keeps the previous timestamp.
            if (tse != null && tse.size()>0) {
                for (int i = 0; i < tse.size(); i++) {
                    Tab tab = new Tab(tse.get(i));
                    if (tab.getTappID() == 2) { // Alben
                        if(tab.getHeadline() == null) tab.setHeadline(context.getString(R.string.STR_DEFAULT_TITLE_ALBUMS,context.getString(R.string.location_name)));
                        if(tab.getHintText() == null) tab.setHintText(context.getString(R.string.STR_DEFAULT_SUBTITLE_ALBUMS));
                    }
                    // Only direct children get the defaults; grandchildren are not visited.
                    if(tab.getChilds() != null && tab.getChilds().size() > 0) {
                        for (int q = 0; q < tab.getChilds().size(); q++){
                            Tab childTab = tab.getChilds().get(q);
                            if (childTab.getTappID() == 2) { // Alben
                                if(childTab.getHeadline() == null) childTab.setHeadline(context.getString(R.string.STR_DEFAULT_TITLE_ALBUMS,context.getString(R.string.location_name)));
                                if(childTab.getHintText() == null) childTab.setHintText(context.getString(R.string.STR_DEFAULT_SUBTITLE_ALBUMS));
                            }
                        }
                    }

                    // Linear search over the entries already added. It costs n²/2 comparisons for
                    // n entries, which is acceptable for menu-sized lists.
                    boolean exists = false;
                    try {
                        if (this.tapps.size() > 0) {
                            for (Tab item : this.tapps) {
                                if (item.getTappID() == tab.getTappID()) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // if it doesn't exist yet ...
                    if (!exists) {

                        // ... add it to tapp list
                        if (this.tapps!=null) this.tapps.add(tab);
                    }
                }
                // Callers pass false to load data without moving the stored timestamp forward.
                if(isSave) {
                    timestamp = tapps.getTimestamp();
                }
            }
        }
    }

    /**
     * Replaces the tapp list, then either requests that the main activity be started (when none
     * exists) or makes the running one reload its tabs. Finally it saves the raw response JSON
     * that the constructor reads back. A null response changes nothing.
     */
    public void saveResponse(TappsResponse tapps,boolean isSave){
        if(tapps!=null) {
            fillData(tapps,isSave);
            if(SlitteActivity.Companion.getInstance() == null){
                EventBus.getInstance().post(new OnStartSlitteActivityEvent());
            }
            else{
                SlitteActivity.Companion.getInstance().loadTabs(true);
                if(suffixes != null) Log.d("MA-TEST","Suffixes:"+suffixes.size());
            }
            // Persisted after the reload is triggered; a restart restores exactly this response.
            Preferences.setPreference(context, "PREF_SAVED_TAPPS", new Gson().toJson(tapps));
        }
    }

    /**
     * Replaces, in place, each top-level entry whose tapp id matches an entry of the response.
     * Nested children are not searched, ids with no match are not added, and the default-headline
     * handling of fillData is not applied.
     */
    public void saveSingleResponse(TappsResponse tapps){
        if(tapps != null && tapps.getData() != null && tapps.getData().size() > 0 && this.tapps!=null){
            for(int i = 0; i < tapps.getData().size(); i++){
                for(int a = 0; a< this.tapps.size(); a++) {
                    if(this.tapps.get(a).getTappID() == tapps.getData().get(i).getId()){
                        this.tapps.set(a, new Tab(tapps.getData().get(i)));
                    }
                }
            }
        }
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds the menu sections. Tapps are filtered by login and access groups, with fallback tapps
     * substituted where known. Consecutive ordinary tapps of one section type are collected into
     * DUMMY groups. Each group-block tapp becomes its own ADMIN or OTHER group holding its
     * accessible children. When logged out, a login section is placed first. Returns null when no
     * tapps produce a group.
     */
    public synchronized ArrayList<TabGroup> getTabGroups() {
        ArrayList<TabGroup> tabGroups = null;
        ArrayList<UACGroup> uacGroups;
        try {
            if(LoginManager.Companion.getInstance() == null || LoginManager.Companion.getInstance().getTobitSession() == null) {
                uacGroups = null;
            } else {
                uacGroups = LoginManager.Companion.getInstance().getTobitSession().getUACGroups();
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,e,"getTobitSession().getTabGroups exception");
            uacGroups = null;
        }

        ArrayList<Integer> uACs = null;
        if (uacGroups != null) {
            for (int iUac = 0; iUac < uacGroups.size(); iUac++) {
                if (uACs == null) {
                    uACs = new ArrayList<>();
                }

                uACs.add(uacGroups.get(iUac).getGroupID());
            }
        }
        // Synthetic ids for DUMMY groups start at Integer.MIN_VALUE and go up by one per flushed
        // group: MIN_VALUE, MIN_VALUE+1, and so on. Each section therefore gets a distinct
        // negative id.
        int iDummy = Integer.MIN_VALUE;
        if (this.tapps != null && this.tapps.size() > 0) {

            // Only the list is copied; the Tab objects are shared with tapps. Clearing and setting
            // sub-tapps below therefore changes the same objects that tapps holds.
            ArrayList<Tab> tmpTapps = new ArrayList<>();
                 try{
                tmpTapps = new ArrayList<>(tapps);
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e,"getTappGroups exception",new LogData().add("tapps", tapps==null ? "null" : tapps.size()));
            }

            // Sub-tapp links from a previous run are removed first, so a sub-tapp that no longer
            // replaces its parent does not stay attached.
            for (int i = 0; i < tmpTapps.size(); i++) {
                // erstmal Subtapps löschen
                if(tmpTapps.get(i) != null && tmpTapps.get(i).getSubTapp() != null) tmpTapps.get(i).setSubTapp(null);
                if(tmpTapps.get(i) != null && tmpTapps.get(i).getChilds() != null)
                    for(int c = 0; c < tmpTapps.get(i).getChilds().size(); c++){
                        if(tmpTapps.get(i).getChilds().get(c).getSubTapp() != null) tmpTapps.get(i).getChilds().get(c).setSubTapp(null);
                    }
            }

            // Replace-parent sub-tapps that are not independent are appended as extra entries and
            // take part in the section grouping below.
            ArrayList<SubTapp> subTapps =  SubTappManager.getINSTANCE().getSubTapps(false);
            if(subTapps.size() > 0) {
                for (SubTapp subTapp : subTapps) {
                    if(subTapp != null && subTapp.isReplaceParent() && !subTapp.isIndependent()){
                        tmpTapps.add(subTapp);
                    }
                }
            }

            ArrayList<Tab> currTabGroup = new ArrayList<>();
            for (int i = 0; i < tmpTapps.size(); i++) { // alle Tapps

                Tab item = tmpTapps.get(i);
                // Compares the whole type with the UNKNOWN ordinal, so only an exact UNKNOWN type
                // is skipped, not a combination of flags.
                if(item != null &&  item.getType() == Tapp.TAPP_TYPE.UNKNOWN.ordinal()) // UNKNOWN tapps nicht anzeigen
                    continue;

                // Tapp gehört nicht zur UAC
                if(item != null && !isTappUAC(item, uACs)) {
                    // A tapp the user may not see is either dropped or swapped for its fallback
                    // tapp. The fallback is not checked against the access groups again.
                    if(item.getFallbackTapp() == null) // kein Fallback
                        continue;
                    else
                        item = item.getFallbackTapp(); // Fallback bekannt
                }

                // hier drin Tapps behandeln, die normalerweise normal und nicht GroupBlocked sind
                if (item == null || (item.getType() & Tapp.TAPP_TYPE.GROUPBLOCK.ordinal()) <= 0) {
                    // check ob der Tapp im Moment untergeht
                    if(subTapps.size() > 0){
                        // This branch handles null items and items whose type has no GROUPBLOCK
                        // bit, with the ordinal used as the bit mask. The first matching
                        // replace-parent sub-tapp is set on the entry at index i, which is the
                        // original tapp even when item is its fallback.
                        for(SubTapp st: subTapps){
                            if(item != null && st != null && st.isReplaceParent() && st.isMySubTapp(item.getTappID())) {
                                tmpTapps.get(i).setSubTapp(st);
                                break;
                            }
                        }
                    }

                    // Section changes are judged on the original entry, not on a substituted
                    // fallback.
                    Tab origItem = tmpTapps.get(i);
                    boolean sectionbreak = false;
                    // Compares against every pending entry, not just the last. Example: pending [A
                    // (section 0), B (section 0)] and next C (section 1) gives a break. A and B
                    // are flushed as one DUMMY group and the pending list becomes [C].
                    for (int n = 0; n < currTabGroup.size(); n++) {
                        Tab curSectionTapp = currTabGroup.get(n);
                        if(curSectionTapp != null && origItem != null)
                            if (curSectionTapp.getSectionType() != origItem.getSectionType()) {
                                sectionbreak = true;
                                break;
                            }
                    }

                    // neue section gefunden, aktuelle Sections-Tapps speichern
                    if (sectionbreak && currTabGroup.size()>0) {
                        // A flush needs a non-empty pending list, so the first tapp of a run never
                        // creates an empty section.
                        if(tabGroups == null) tabGroups = new ArrayList<>();
                        Tab dummy = new Tab();
                        dummy.setSectionType(currTabGroup.get(0).getSectionType());
                        dummy.setTappID(iDummy); // Dummy ID
                        dummy.setChilds(new ArrayList<>(currTabGroup));
                        // Uses Tab's natural ordering. sortAllTabs later applies the sort-id
                        // comparator to the nested child lists.
                        Collections.sort(dummy.getChilds());
                        tabGroups.add(new TabGroup(TabGroup.TYPE.DUMMY, dummy));
                        iDummy++;
                        currTabGroup.clear();
                    }

                    // Adds the possibly substituted item; a null item also ends up in the pending
                    // section.
                    currTabGroup.add(item);
                    continue;
                }


                // Reached only by non-null group-block tapps. First, any pending ordinary tapps
                // are flushed, so the sections keep their order around the block.
                if(tabGroups == null) tabGroups = new ArrayList<>();

                // alte Sections vor Tapp speichern
                if (currTabGroup.size()>0) {
                    Tab dummy = new Tab();
                    dummy.setTappID(iDummy);
                    dummy.setSectionType(currTabGroup.get(0).getSectionType());
                    dummy.setChilds(new ArrayList<>(currTabGroup));
                    Collections.sort(dummy.getChilds());
                    tabGroups.add(new TabGroup(TabGroup.TYPE.DUMMY, dummy));
                    iDummy++;
                    currTabGroup.clear();
                }

                Tab curChild;
                ArrayList<Tab> curTabGroup = new ArrayList<>();
                // Each child gets the same access, fallback and sub-tapp treatment as the top
                // level. The block becomes a group only if at least one child survives. A block
                // whose children are all hidden disappears completely.
                if(item.getChilds() != null) {
                    for (int i2 = 0; i2 < item.getChilds().size(); i2++) {
                        curChild = item.getChilds().get(i2);

                        // Tapp gehört nicht zur UAC
                        if(!isTappUAC(curChild, uACs)) {
                            if(curChild.getFallbackTapp() == null) // kein Fallback
                                continue;
                            else
                                curChild = curChild.getFallbackTapp(); // Fallback bekannt
                        }

                        // check ob der Tapp im Moment untergeht
                        if(subTapps.size() > 0){
                            for(SubTapp st: subTapps){
                                if(st != null && st.isReplaceParent() && st.isMySubTapp(curChild.getTappID())) {
                                    curChild.setSubTapp(st);
                                    break;
                                }
                            }
                        }

                        curTabGroup.add(curChild);
                    }


                    if (curTabGroup.size() > 0) {
                        Tab t = new Tab(item);
                        t.setChilds(curTabGroup);
                        Collections.sort(t.getChilds());
                        // ADMIN only when the type equals exactly the GROUPBLOCK ordinal. A block
                        // type that also carries other bits becomes OTHER.
                        tabGroups.add(new TabGroup((t.getType() == Tapp.TAPP_TYPE.GROUPBLOCK.ordinal()) ? TabGroup.TYPE.ADMIN : TabGroup.TYPE.OTHER, t));
                    }
                }
            }

            // Ub bei Bedarf sammeln
            if (currTabGroup.size()>0) {
                // Flushes the run of ordinary tapps left after the last entry. No later DUMMY
                // group follows, so iDummy is not advanced.
                Tab dummy = new Tab();
                if(currTabGroup.get(0) != null) dummy.setSectionType(currTabGroup.get(0).getSectionType());
                dummy.setTappID(iDummy);
                dummy.setChilds(new ArrayList<>(currTabGroup));

                if(tabGroups == null) tabGroups = new ArrayList<>();

                Collections.sort(dummy.getChilds());
                tabGroups.add(new TabGroup(TabGroup.TYPE.DUMMY, dummy));
                currTabGroup.clear();
            }
        }

        // Fb-Login auf Hauptebene platzieren
        if(LoginManager.Companion.getInstance() != null && !LoginManager.Companion.getInstance().isLoggedIn()){
            // The login entry is wrapped in its own GENERAL section and inserted at index 0. The
            // entry and its section both get id -500. It is added only when at least one other
            // group exists.
            Tab loginTab = new Tab();
            loginTab.setTappID(-500);
            loginTab.setIcon(Iconify.IconValue.ts_chayns.name());
            loginTab.setText(context.getString(R.string.fb_login));
            Tab loginGroupTab = new Tab();
            loginGroupTab.setSectionType(Tapp.SECTION_TYPE.GENERAL.ordinal());
            loginGroupTab.setTappID(-500);
            ArrayList<Tab> childs = new ArrayList<>();
            childs.add(loginTab);
            loginGroupTab.setChilds(childs);

            if(tabGroups != null)
                tabGroups.add(0, new TabGroup(TabGroup.TYPE.DUMMY, loginGroupTab));
        }


        // Each group's nested child lists are sorted by sort id, deepest lists first, so the final
        // order comes from sortId and not from the natural ordering used above.
        if(tabGroups != null) {
            for (int i = 0; i < tabGroups.size(); i++) {
                sortAllTabs(tabGroups.get(i).getChildren());
            }
        }

        return tabGroups;
    }

    /**
     * Depth-first, parent before children. getTapps returns only entries without children, so the
     * result holds those same entries in the same order.
     */
    public ArrayList<Tab> getTappsFlat() {
        ArrayList<Tab> tappResult = new ArrayList<>();

        ArrayList<Tab> hirachicalTapps = getTapps();

        if (hirachicalTapps != null) {
            for (Tab t : hirachicalTapps) {
                addChildTapp(tappResult, t);
            }
        }

        return tappResult;
    }

    /**
     * Null entries are skipped, so the result never holds null.
     */
    private void addChildTapp(ArrayList<Tab> tappResult, Tab tapp) {
        if (tapp != null) {
            tappResult.add(tapp);

            if (tapp.getChilds() != null) {
                for (Tab tabChild : tapp.getChilds()) {
                    addChildTapp(tappResult, tabChild);
                }
            }
        }
    }

    /**
     * Collects every accessible leaf of every top-level tapp into one sorted list. Access is
     * checked on the leaves only, so a leaf under a group the user cannot see still appears when
     * its own UAC check passes. Returns null when there are no tapps.
     */
    public ArrayList<Tab> getTapps() {
        ArrayList<UACGroup> uacGroups = LoginManager.Companion.getInstance().getTobitSession().getUACGroups();

        ArrayList<Tab> cleanTapps = null;
        ArrayList<Integer> uACs = null;
        if (uacGroups != null) {
            for (int iUac = 0; iUac < uacGroups.size(); iUac++) {
                if (uACs == null) {
                    uACs = new ArrayList<>();
                }

                uACs.add(uacGroups.get(iUac).getGroupID());
            }
        }

        synchronized(tappsLock) {
            if (tapps != null && tapps.size() > 0) {
                for (int i = 0; i < tapps.size(); i++) { // alle Tapps
                    Tab curTabGroup = tapps.get(i);
                    if (cleanTapps == null) {
                        cleanTapps = new ArrayList<>();
                    }

                    addChildTappsToArray(cleanTapps, curTabGroup, uACs);
                }
                // If the natural ordering throws, the exception is printed and the list is
                // returned unsorted.
                try {
                    Collections.sort(cleanTapps);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return cleanTapps;
        }
    }

    /**
     * Recursive helper for getTapps: descends into any non-empty child list and adds only leaves
     * that pass isTappUAC. A tab with an empty child list is treated as a leaf.
     */
    private void addChildTappsToArray(ArrayList<Tab> cleanTapps, Tab curTabGroup, ArrayList<Integer> uACs) {
        if (curTabGroup == null) {
            return;
        }

        ArrayList<Tab> childs = curTabGroup.getChilds();
        if (childs != null && childs.size()>0) {
            for (int iChild = 0; iChild < childs.size(); iChild++) {
                addChildTappsToArray(cleanTapps, childs.get(iChild), uACs);
            }
        } else {
            if (isTappUAC(curTabGroup, uACs)) {
                cleanTapps.add(curTabGroup);
            }
        }
    }

    /**
     * Access rules, checked in this order: a null tab is denied. A tab that needs login is denied
     * while logged out. A tab with no UAC ids is open to everyone. A user without groups is
     * denied. Otherwise one shared id is enough. Example: a tab with UAC ids [3, 9] and a user
     * with groups [1, 9] is allowed through 9.
     */
    public boolean isTappUAC(Tab tab, ArrayList<Integer> uACs) {
        if(tab == null)
            return false;
        if(tab.requiresLogin() && !LoginManager.Companion.getInstance().isLoggedIn()) {
            return false;
        }
        if (tab.getUACIDs() == null || tab.getUACIDs().size() == 0) {
            return true;
        }

        // An empty or null group list means only tabs without UAC ids are shown.
        if (uACs == null || uACs.size() == 0) {
            return false;
        }

        for(Integer uacId : uACs) {
            if(tab.getUACIDs().contains(uacId))
                return true;
        }

        return false;
    }

    /**
     * Returns the first entry in allTabItems with the given id, or null when not found or the list
     * is not built yet. Top-level groups are in the list too, so a group id can match.
     */
    public Tab getTapp(int id) {
        try {
            synchronized (syncInstance) {
                if (allTabItems != null && allTabItems.size() > 0) {
                    for (Tab t : allTabItems) {
                        if (t.getTappID() == id) {
                            return t;
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e,"getTapp id exception");
        }

        return null;
    }

    /**
     * Case-insensitive match on getName. A null name, an empty list or an exception returns null.
     */
    public Tab getTapp(String internalName) {

        try {
            if (internalName != null) {

                synchronized (syncInstance) {
                    if (allTabItems != null && allTabItems.size() > 0) {
                        for (Tab t : allTabItems) {
                            if (internalName.equalsIgnoreCase(t.getName())) {
                                return t;
                            }
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e,"getTapp internalName exception");
        }

        return null;
    }

    /**
     * Matches the display text, ignoring case. The size check runs outside syncInstance, and only
     * the scan is locked.
     */
    public Tab getTappByShowName(String showName) {

        try {
            if (showName != null) {
                if (allTabItems != null && allTabItems.size() > 0) {
                    synchronized (syncInstance) {

                        for (Tab t : allTabItems) {
                            if (t.getText().equalsIgnoreCase(showName)) {
                                return t;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e,"getTapp showName exception");
        }

        return null;
    }


    /**
     * Ids in allTabItems order, duplicates kept. Returns null, not an empty list, when nothing has
     * been built.
     */
    public ArrayList<Integer> getTappIds() {
        try {
            ArrayList<Integer> tappIDs = null;
            if (allTabItems != null && allTabItems.size() > 0) {
                tappIDs = new ArrayList<>();
                synchronized (syncInstance) {
                    for (Tab tab : allTabItems) {
                        tappIDs.add(tab.getTappID());
                    }
                }
            }

            return tappIDs;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e,"getTappIds exception");
        }
        return null;
    }

    /**
     * Looks one level deep. For a top-level tapp with children, those children whose type equals
     * the GROUPBLOCK ordinal are collected. Otherwise the tapp itself is collected if its type
     * matches. Grandchildren are never checked. Returns null when nothing matches.
     */
    public ArrayList<Tab> getRssTapps() {

        ArrayList<Tab> rssTapps = null;
        if (this.tapps != null && this.tapps.size() > 0) {

            for (int i = 0; i < this.tapps.size(); i++) {

                if (this.tapps.get(i).getChilds() != null && this.tapps.get(i).getChilds().size() > 0) {
                    for (int y = 0; y < this.tapps.get(i).getChilds().size(); y++) {
                        if (this.tapps.get(i).getChilds().get(y).getType() == Tapp.TAPP_TYPE.GROUPBLOCK.ordinal()) {
                            if (rssTapps == null) {
                                rssTapps = new ArrayList<>();
                            }
                            rssTapps.add(this.tapps.get(i).getChilds().get(y));
                        }
                    }
                } else {
                    if (this.tapps.get(i).getType() == Tapp.TAPP_TYPE.GROUPBLOCK.ordinal()) {
                        if (rssTapps == null) {
                            rssTapps = new ArrayList<>();
                        }
                        rssTapps.add(this.tapps.get(i));
                    }
                }
            }

        }

        return rssTapps;
    }

    /**
     * Marks the tab selected. Only on API 25 and newer, and only for tabs shown in the menu that
     * are neither id tapps nor admin-only, is the selection counted and saved right away for
     * getFavoriteTapps.
     */
    public void selectTapp(Tab tab) {
        tab.setSelected(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (tab != null
                    && !tab.isHideFromMenu()
                    && !tab.isChaynsIdTapp()
                    && !tab.isShowOnlyAdminMode()) {

                int tappId = tab.getTappID();
                // SparseIntArray.get returns 0 for a missing key, so the first counted selection
                // stores 1.
                int selected = tappCount.get(tappId);
                tappCount.put(tappId, selected + 1);
                Preferences.setPreference(context, "PREF_TAPP_SELECTION_COUNT",
                        new Gson().toJson(tappCount));
            }
        }
    }

    /**
     * Returns up to three tapps with the highest selection counts, best first. Counts for ids that
     * getTapp cannot resolve are never picked. Ties go to the later key because of the <=
     * comparison. Example: counts {10:4, 20:7, 30:7, 40:1} give 30, then 20, then 10.
     */
    public ArrayList<Tab> getFavoriteTapps() {
        ArrayList<Tab> favTapps = new ArrayList<>();

        if (tappCount.size() <= 0) {
            return favTapps;
        }

        int maxFavorites = 3;
        // Picked ids are removed from a clone, so the stored counts stay untouched.
        SparseIntArray tappCountCopy = tappCount.clone();

        if (tapps == null || tapps.isEmpty()) {
            return favTapps;
        }

        for (int i = 0; i < maxFavorites; i++) {
            int highestValue = Integer.MIN_VALUE;
            int tappIdForHighestValue = -1;

            for (int k = 0; k < tappCountCopy.size(); k++) {
                int currentValue = tappCountCopy.valueAt(k);
                // highestValue starts at Integer.MIN_VALUE, so any resolvable id qualifies in the
                // first pass of each round.
                if (highestValue <= currentValue) {
                    int currentTappId = tappCountCopy.keyAt(k);
                    if (getTapp(currentTappId) != null) {
                        tappIdForHighestValue = currentTappId;
                        highestValue = currentValue;
                    }
                }
            }

            // A round with no resolvable id leaves -1 and adds nothing, so the result can hold
            // fewer than three tapps.
            if (tappIdForHighestValue >= 0) {
                favTapps.add(getTapp(tappIdForHighestValue));
                tappCountCopy.removeAt(tappCountCopy.indexOfKey(tappIdForHighestValue));
            }
        }

        return favTapps;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int currentTappId) {
        this.currentTappId = currentTappId;
    }

    public long getCurrentTappSelected() {
        return currentTappSelected;
    }

    public void setCurrentTappSelected(long currentTappSelected) {
        this.currentTappSelected = currentTappSelected;
    }

    /**
     * Reads the bundled raw tapp resource into a buffer sized by available(). If opening or
     * reading throws, a tabs data-request intent goes to SlitteDataService so the data is fetched
     * from the service instead.
     */
    private TappsResponse getLocalTapps(){

        try {
            InputStream is = context.getResources().openRawResource(R.raw.tapps);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            new String(buffer);

        } catch (Exception ex) {
            ex.printStackTrace();

            try {

                // Daten-Service starten und Daten laden lassen
                Intent iDataService = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs);
                context.startService(iDataService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a NewURLFragment through the manager's FragmentFactory, so any custom factory
     * installed there is used. It carries the tab and the show flag as arguments. Returns null
     * when no manager is given.
     */
    public static Fragment createViewFragment(FragmentManager fragmentManager, Tab tab, boolean showFragment) {

        Fragment fragment = null;
        if (fragmentManager != null) {
            FragmentFactory fragmentFactory = fragmentManager.getFragmentFactory();
            fragment = fragmentFactory.instantiate(NewURLFragment.class.getClassLoader(), NewURLFragment.class.getName());
            fragment.setArguments(buildBundle(tab, showFragment));
        } else {
            Log.w(TAG,"fragmentManager is null!");
        }

        return fragment;
    }

    /**
     * NewURLFragment receives the tab as a Parcelable under TAB_ARGS_PARCEL and the visibility
     * flag under SHOWFRAGMENT.
     */
    private static Bundle buildBundle(Tab tab, boolean showFragment) {
        Bundle b = new Bundle();
        b.putParcelable("TAB_ARGS_PARCEL", tab);
        b.putBoolean("SHOWFRAGMENT", showFragment);
        return b;
    }

    /**
     * Recurses before sorting, so nested lists are ordered bottom-up. The list passed in is not
     * sorted itself, only the child lists of its entries. The argument must not be null.
     */
    private void sortAllTabs(ArrayList<Tab> tabs) {

        if (tabs.size() > 0)
            for (Tab curTab : tabs) {
                if(curTab != null && curTab.getChilds() != null && curTab.getChilds().size() > 0){
                    sortAllTabs(curTab.getChilds());
                    Collections.sort(curTab.getChilds(), tabSortComparator);
                }
            }
    }

    /**
     * Nothing happens when no activity instance exists. In that case the new suffixes wait for the
     * next tab load.
     */
    public void refreshTabs() {
        SlitteActivity ma = SlitteActivity.getInstance();
        if (ma != null) {
            ma.loadTabs(false);
        }
    }

    /**
     * For each replace-parent sub-tapp, searches below every child of every group in _allTabs and
     * attaches the sub-tapp to the first matching tab of each searched list. The group children
     * themselves are not checked. _allTabs must already be set whenever such a sub-tapp exists.
     */
    public void checkSubTapps(){
        // Subwebs auf ReplaceParent prüfen und an den Tapps setzen
        ArrayList<SubTapp> subTapps =  SubTappManager.getINSTANCE().getSubTapps(false);

        if(subTapps.size() > 0){
            for (SubTapp st : subTapps) {
                if(st != null && st.isReplaceParent()){
                    // hier drin wird Subtapp auf parent gesetzt
                    for (TabGroup t : _allTabs) {
                        if(t.getChildren() != null) {
                            for(int i = 0; i < t.getChildren().size(); i++){
                                ArrayList<Tab> tabArray = null;
                                if(t.getChildren().get(i).getChilds() != null){
                                    tabArray = new ArrayList<>(t.getChildren().get(i).getChilds());
                                }
                                setSubTappParent(st, tabArray);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Within one list, the first tab claimed by the sub-tapp receives it and the scan of that list
     * stops. Otherwise the search goes into each tab's children, using copies so the lists can
     * change without breaking the loop.
     */
    private void setSubTappParent(SubTapp st, ArrayList<Tab> tabs){
        if(tabs != null){
                for (Tab curTab : tabs) {
                    if(st.isMySubTapp(curTab.getTappID())){ // n-ter Subtapp gefunden
                        curTab.setSubTapp(st);
                        break;
                    }
                    else if (curTab.getChilds() != null && curTab.getChilds().size() > 0){
                        setSubTappParent(st, new ArrayList<>(curTab.getChilds()));
                    }
                }
        }
    }

    public void checkTappSuffix(){
        // Wenn TappId und Suffix übereinstimmen ist Suffix am Tapp gespeichert
        _allTabs = getTabGroups();
        // _allTabs is replaced by a freshly computed grouping here, so after setTabItems it no
        // longer refers to the list the caller passed in.
        if(_allTabs != null) {
            for (TabGroup t : _allTabs) {
                if(t.getChildren() != null)
                    checkSubTappSuffixes(t.getChildren());
            }
        }
    }

    /**
     * Walks the whole tree. Each tab gets the suffix whose tapp id equals its own, or null when
     * there is none, so stale suffixes are cleared.
     */
    private void checkSubTappSuffixes(ArrayList<Tab> tabs){
        if(tabs != null){
            for (Tab curTab : tabs) {
                if(curTab != null){
                    boolean hasSuffix = false;
                    if(suffixes != null && suffixes.size() > 0) {
                        for (int i = 0; i < suffixes.size(); i++) {
                            Suffix s = suffixes.get(i);
                            // The loop does not stop at a match, so when several suffixes share a
                            // tapp id, the last one in the list wins.
                            if (s.getTappId() == curTab.getTappID()) {
                                hasSuffix = true;
                                curTab.setSuffix(s);
                            }
                        }
                    }
                    if(!hasSuffix){
                        curTab.setSuffix(null);
                    }

                    if (curTab.getChilds() != null && curTab.getChilds().size() > 0){
                        checkSubTappSuffixes(new ArrayList<>(curTab.getChilds()));
                    }
                }
            }
        }
    }

    /**
     * Finds the group child with this id in each group of _allTabs and searches it breadth-first
     * for the first tapp that can be opened. If several groups hold the id, the last one that
     * yields a candidate wins. Returns null when _allTabs is unset or nothing qualifies.
     */
    public Tab findFirstTappInGroup(int tappId){
        Queue<Tab> tabQueue = new LinkedList<Tab>();
        retFirstTap = null;

        if (_allTabs != null) {
            for (TabGroup curTabGroup : _allTabs) {
                if(curTabGroup.getChildren() != null){
                    for (Tab curTab : curTabGroup.getChildren()) {
                        // The queue is shared between groups, so entries left by an earlier early
                        // return are searched before the new root.
                        if(curTab != null && curTab.getTappID() == tappId){
                            tabQueue.offer(curTab);
                            getFirstTapp(tabQueue);
                            break;
                        }
                    }
                }
            }
        }

    return retFirstTap;
    }

    /**
     * Breadth-first step. It polls one tab, queues its children that have child lists, and tests
     * its leaf children in order. Only tabs with a child list are queued, so the recursion always
     * has another level to work on. Example: children [A imprint leaf, B group [C], D open leaf]
     * reject A, queue B and return D before ever reaching C.
     */
    private void getFirstTapp(Queue<Tab> tabQueue) {
            if(tabQueue != null && !tabQueue.isEmpty()) {
                Tab tab = tabQueue.poll();
                if(tab != null && tab.getChilds() != null) {
                    for (int i = 0; i < tab.getChilds().size(); i++) {
                        if (tab.getChilds().get(i).getChilds() != null) {
                            tabQueue.offer(tab.getChilds().get(i));
                        } else {
                            Tab candidate = tab.getChilds().get(i);
                            // A leaf qualifies only when an imprint is configured and the leaf is
                            // not that imprint tapp, passes the access check against uacIDs, is
                            // not shown exclusively and is not a sub-tapp. With no imprint
                            // configured, nothing qualifies.
                            if(SettingsManager.getINSTANCE(context).getImprint() != null
                                    && SettingsManager.getINSTANCE(context).getImprint().getImprintTappId() != candidate.getTappID() // kein Imprint-Tapp
                                    && isTappUAC(candidate, uacIDs)// Tapp, der angezeigt werden darf
                                    && candidate.getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE
                                    && !candidate.isSubTapp()
                            ){
                                retFirstTap = candidate;
                                return;
                            }
                        }
                    }

                    getFirstTapp(tabQueue);
                }
        }
    }

    /**
     * Rebuilds the lookup list from the groups, then attaches sub-tapps, recomputes the grouping
     * with suffixes and updates the bottom-bar badges. A null or empty argument keeps the previous
     * allTabItems but still runs those three steps.
     */
    public void setTabItems(ArrayList<TabGroup> alltabs) {
        if (alltabs != null && alltabs.size() > 0) {
            // alle Tapps innerhalb des Menues löschen
            allTabItems = new ArrayList<>();

            // Each non-null group must have a non-null child list, because its size is read
            // without a check.
            for (TabGroup big : alltabs) {
                if (big != null && big.getChildren().size() > 0) {

                    for (Tab tab : big.getChildren()) {

                        synchronized (syncInstance) {
                            allTabItems.add(tab);
                        }

                        if (tab.getChilds() != null && tab.getChilds().size() > 0) {
                            addTabChildren(tab.getChilds());
                        }
                    }
                }
            }
        }

        // checkSubTapps reads the previous _allTabs, and checkTappSuffix then replaces it.
        // Swapping these two calls changes which tab objects receive the sub-tapps.
        checkSubTapps();
        checkTappSuffix();

        if(SlitteActivity.getInstance() != null) SlitteActivity.getInstance().setBottomTabBadges();
    }

    /**
     * Adds only leaves. Nested groups below the first level are walked through but never put into
     * allTabItems, so getTapp cannot find them.
     */
    private void addTabChildren(ArrayList<Tab> tabs) {

        if (tabs.size() > 0) {
            for (Tab tab : tabs) {
                if (tab.getChilds() != null && tab.getChilds().size() > 0) {
                    addTabChildren(tab.getChilds());
                }
                else {
                    try {

                        synchronized (syncInstance) {
                            allTabItems.add(tab);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG,e,"addTabChildren exception");
                    }
                }
            }
        }
    }

    /**
     * Picks up to five tapps for the bottom bar, depending on the app-type flag from SlitteApp.
     * When the flag is false, the picks come from the general group's own leaves. When it is true,
     * they come from the leaves of the subgroups inside each group child. Groups are computed on
     * demand when no grouping exists yet.
     */
    public ArrayList<Tab> getBottomNavigationTabs() {
        ArrayList<Tab> bottomTabs = new ArrayList<>();

        if(_allTabs == null) _allTabs = TabManager.getINSTANCE().getTabGroups();

        if(_allTabs != null && _allTabs.size() > 0) {
            // sind wir chayns
            boolean isChayns = false;
            if(SlitteApp.Companion.isChaynsApp()){
                isChayns = true;
            }

            // Budget shared by every group and branch. Each added tab uses one slot, and once it
            // reaches 0 every later candidate is skipped.
            int possibleTabTapps = 5;
            for (TabGroup big : _allTabs) {

                if(big.getChildren() != null){
                for (Tab tab : big.getChildren()) {

                    ArrayList<Tab> tabGroupChilds = null;
                    if (tab.getChilds() != null) {
                        tabGroupChilds = new ArrayList<>(tab.getChilds());
                    }

                    if (!isChayns) { // ChaynsIdApp
                        // Only the group child whose id equals the general_group_tappid resource
                        // is used. Its direct leaves are kept if they are not id tapps, pass the
                        // access check and are not shown exclusively.
                        if (tabGroupChilds != null && tab.getTappID() == context.getResources().getInteger(R.integer.general_group_tappid)) {
                            boolean firstTab = true;
                            for (Tab cTab : tabGroupChilds) {
                                if (cTab.getChilds() == null && !cTab.isChaynsIdTapp() && isTappUAC(cTab, uacIDs) // keine Gruppe, keine chaynsIdTapp, keine GroupTab, wenn UAC
                                        && cTab.getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE) { // zusätzlich dürfen keine exklusive Tabs angezeigt werden
                                    if (possibleTabTapps > 0) {
                                        // The first eligible leaf is always taken, even when
                                        // hidden from the menu. Later ones are taken only if
                                        // visible. Example: leaves [hidden H, visible V1, hidden
                                        // H2, visible V2] give [H, V1, V2].
                                        if (!firstTab && cTab.isHideFromMenu()) { // nach dem ersten Tapp werden Tapps mit hideFromMenu nicht übernommen
                                        } else {
                                            bottomTabs.add(cTab);
                                            possibleTabTapps--;
                                        }
                                        firstTab = false;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else { // Chayns-App
                        // Only children that are groups contribute. Their leaves are taken unless
                        // exclusive, and a subgroup hidden from the menu contributes none. After
                        // the limit, the break leaves only the inner loop, and every later inner
                        // loop stops at its first eligible leaf.
                        if (tabGroupChilds != null) {
                            for (Tab cTab : tabGroupChilds) {
                                if (cTab.getChilds() != null) { // Tabgruppe
                                    for (Tab gTab : cTab.getChilds()) {
                                        // keine Gruppen, keine exklusive Tabs und Gruppe mit hideFromMenu zulassen
                                        if (gTab.getChilds() == null && gTab.getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE && !cTab.isHideFromMenu()) {
                                            if (possibleTabTapps > 0) {
                                                bottomTabs.add(gTab);
                                                possibleTabTapps--;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
          }
        }

        return bottomTabs;
    }

    /**
     * False when the id is not in allTabItems. Otherwise the result depends on the group ids
     * gathered by the last tabsToListView call.
     */
    public boolean isTabAccessable(int tappidTmp) {
        Tab myTab = getTapp(tappidTmp);

        if (myTab != null) {
            return isTappUAC(myTab,uacIDs);
        }

        return false;
    }

    /**
     * Renders the grouped menu. It stores the inputs in fields, loads colors and the user's group
     * ids, and adds a login row when logged out. For each group child it adds its accessible rows
     * via getTabChildren followed by a spacer, then attaches an NLevelAdapter and a click handler.
     * When not in the main view, it expands the parent group of the current tapp. The items list
     * is appended to, not cleared.
     */
    public NLevelAdapter tabsToListView(Activity activity, ArrayList<TabGroup> alltabs, ListView listview,
                                        List<NLevelItem> items, LayoutInflater li, boolean isMainView) {

        inflater = li;
        tabItems = items;
        tabListView = listview;
        _allTabs = alltabs;
        // Reset so the group ids of an earlier user are not mixed into the ones collected below.
        uacIDs = null;
        typeFaceNormal = FontManager.NORMAL;
        typeFaceBold = FontManager.BOLD;
        totalListHeight = 0;

        // Stored in static fields that all row views of this list read each time they are bound. A
        // later call restyles rows that are bound afterwards.
        selectedBackgroundColor = ColorManager.getINSTANCE().getMenuActiveBackground();
        nonSelectedIconColor = ColorManager.getINSTANCE().getMenuInActiveIcon();
        selectedIconColor = ColorManager.getINSTANCE().getMenuActiveIcon();
        arrowColor = nonSelectedIconColor;

        nonSelectedBackgroundColor = ColorManager.getINSTANCE().getMenuInActiveBackground();
        nonSelectedExpandendChildBackgroundColor = ColorManager.getINSTANCE().getMenuGroupExpandBackground();
        selectedTextColor = ColorManager.getINSTANCE().getMenuActiveText();
        nonSelectedTextColor = ColorManager.getINSTANCE().getBodyText();
        onlyAdminTappTextColor = ColorManager.getINSTANCE().getMenuAdminOnlyText();

        tabMenuExpandDuration = context.getResources().getInteger(R.integer.tab_menu_expand_duration);

        // A user without groups leaves uacIDs null, which hides every tab that carries UAC ids.
        ArrayList<UACGroup> uacGroups = LoginManager.Companion.getInstance().getTobitSession().getUACGroups();
        if (uacGroups != null) {
            for (int iUac = 0; iUac < uacGroups.size(); iUac++) {
                if (uacIDs == null)
                    uacIDs = new ArrayList<>();

                uacIDs.add(uacGroups.get(iUac).getGroupID());
            }
        }

        // The login row wraps a new Tab with id -500 at level 0, has no parent and starts the
        // login flow when clicked.
        if( (!LoginManager.Companion.getInstance().isLoggedIn())) {
            Tab fbLoginButton = new Tab();
            fbLoginButton.setTappID(-500);
            fbLoginButton.setIcon(Iconify.IconValue.ts_fingerprint.name());
            fbLoginButton.setText(context.getString(R.string.fb_login));


            NLevelItem eNLevelItem = new NLevelItem(new TabWrap(fbLoginButton,0), null, new NLevelView() {
                private TextView tvTitle;
                private IconTextView itvTappIcon;

                private RelativeLayout rlLeftMenuItemContainer;

                @Override
                public View getView(NLevelItem eNLevelItem) {

                    if (inflater == null) return null;
                    View resView = inflater.inflate(R.layout.left_menu_child, null);
                    tvTitle = (TextView) resView.findViewById(R.id.tvTappName);
                    itvTappIcon = (IconTextView) resView.findViewById(R.id.itvTappIcon);
                    ImageView ivTappIcon = (ImageView) resView.findViewById(R.id.ivTappIconImage);
                    tvTitle.setTextColor(nonSelectedTextColor);

                    rlLeftMenuItemContainer = resView.findViewById(R.id.rlLeftMenuItemContainer);
                    // The row is highlighted only when the user last clicked this very item.
                    if (selectedView != null && eNLevelItem.equals(selectedView)) {

                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    } else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }

                    String tabName = ((TabWrap) eNLevelItem.getWrappedObject()).getTab().getText();
                    if(!fbLoginButton.isShowOnlyAdminMode()) {
                        tvTitle.setTextColor(nonSelectedTextColor);
                    }
                    else {
                        tvTitle.setTextColor(onlyAdminTappTextColor);
                    }
                    rlLeftMenuItemContainer.setPadding(0, 0, 0, 0);

                    tvTitle.setText(tabName);
                    tvTitle.setTypeface(typeFaceNormal);
                    itvTappIcon.setTextColor(nonSelectedIconColor);

                    String icon = fbLoginButton.getIcon();
                    String iconUrl = fbLoginButton.getIconUrl();
                    String iconBase64 = fbLoginButton.getIconBase64();
                    // Icon sources are tried in this order: valid base64 data, then a valid URL,
                    // then the named font icon with its optional style. The image view and the
                    // font icon view are toggled so that only one of them shows. The other row
                    // builders repeat this order.
                    if(StaticMethods.isBase64(iconBase64)){
                        getTappIconFromBase64(iconBase64,itvTappIcon, ivTappIcon, fbLoginButton.getIcon());
                    } else if(URLUtil.isValidUrl(iconUrl)){
                        getTappIconFromUrl(iconUrl,itvTappIcon, ivTappIcon, fbLoginButton.getIcon());
                    }
                    else {
                        if(fbLoginButton.getIconStyle() != null) itvTappIcon.setStyle(Iconify.FAIconStyle.fromInt(fbLoginButton.getIconStyle()));
                        itvTappIcon.setText(FAIconManager.getInstance(context).getFormattedName(fbLoginButton.getIcon()));
                        itvTappIcon.setVisibility(View.VISIBLE);
                        ivTappIcon.setVisibility(View.GONE);
                    }

                    resView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When the app-type flag is false, the PREF_DEBUG_LOGIN_V2 preference
                            // decides between opening a login page in a custom tab and the regular
                            // LoginManager login. Otherwise the regular login is always used.
                            if(!SlitteApp.Companion.isChaynsApp()) {
                                boolean isDebugMode = Preferences.getPreference(context, "PREF_DEBUG_LOGIN_V2", false);
                                String isLoginv2 = "https://login.example/runtime/v2/?tappid=407516&colorMode=0&inAppLogin=1&locationId="+activity.getResources().getInteger(R.integer.locationid);

                                if(isDebugMode) SlitteApp.Companion.openCustomTabIntent(activity, false, isLoginv2);
                                else LoginManager.Companion.getInstance().login(activity, false);
                            } else { // ChaynsApp
                                LoginManager.Companion.getInstance().login(activity, false);
                            }
                        }
                    });


                    return resView;
                }
            });

            // The row is added, and its height counted, only when the list does not already
            // contain an equal item, so repeated calls with the same list do not stack login rows.
            if(!tabItems.contains(eNLevelItem)) {
                tabItems.add(eNLevelItem);
                totalListHeight += context.getResources().getDimensionPixelSize(R.dimen.menu_child_height);
            }

        }




        if (alltabs != null) {
            for (TabGroup big : alltabs) {

                // Groups without children are skipped and get no spacer.
                if(big.getChildren() == null) continue;

                for (Tab tab : big.getChildren()) {
                    if(tab != null) {
                        ArrayList<Tab> tmp = null;
                        if (tab.getChilds() != null) {
                            tmp = new ArrayList<>(tab.getChilds());
                        }
                        // The group child itself gets no row here. Its children become level-0
                        // rows with no parent, the child's type is passed on for admin-only
                        // dimming, and its id becomes their parent id.
                        getTabChildren(tmp, null, 0, tab.getType(), tab.getTappID());

                        // Each group child is followed by a spacer. Since currentLevel is 0, every
                        // spacer adds menu_group_spacer to totalListHeight.
                        NLevelItem eDummyLevelItem = buildGroupSpacerNLevelItem(tab);
                        tabItems.add(eDummyLevelItem);
                        if(currentLevel == 0) totalListHeight += context.getResources().getDimensionPixelSize(R.dimen.menu_group_spacer);
                    }
                }
            }
            // Needs at least two items. The item just before the final spacer is dropped when its
            // tab text is "Default". Spacer items wrap their group tab, so a spacer can match as
            // well.
            NLevelItem spacer = tabItems.get((tabItems.size() - 2));
            if (((TabWrap) spacer.getWrappedObject()).getTab().getText() != null && ((TabWrap) spacer.getWrappedObject()).getTab().getText().equals("Default")) {
                                    tabItems.remove((tabItems.size() - 2));
            }
            // A new adapter is created on every call, and the click handler reaches it through the
            // list's HeaderViewListAdapter. The list view therefore needs a header or footer for
            // those casts to hold.
            nListViewAdapter = new NLevelAdapter(activity, tabItems);

            if (tabListView != null) {
                tabListView.setAdapter(nListViewAdapter);

                tabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long idLong) {

                        // Header and footer positions return objects that are not NLevelItem and
                        // are ignored.
                        if (!(parent.getItemAtPosition(position) instanceof NLevelItem)) {
                            return;
                        }

                        final NLevelItem neLevelItem = (NLevelItem) parent.getItemAtPosition(position);
                        // Recorded before branching, so group rows can tell they were the clicked
                        // item when they rebind and animate their arrow.
                        selectedView = neLevelItem;

                        // hasChilds is set when a group row's view is built. A leaf click
                        // deselects every row, selects this tab, posts a tapp-selection event and
                        // redraws the rows.
                        if (!neLevelItem.hasChilds) {

                        unselectAll();
                        Tab tab = ((TabWrap) neLevelItem.getWrappedObject()).getTab();

                        tab.setSelected(true);
                        EventBus.getInstance().post(new OnSelectTapEvent(tab.isSelected(), tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false ));
                            ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                        }
                        else {
                            // Opening a collapsed group toggles it in the adapter, refilters the
                            // visible rows and clears endOfExpandAnim so its children play the
                            // expand animation when bound.
                            if (!neLevelItem.isExpanded()) {
                                ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).toggle(position);
                                ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).getFilter().filter();
                                endOfExpandAnim = false;
                            } else {
                                // Closing an expanded group first rotates its arrow from 90 back
                                // to 0 degrees over the menu expand duration.
                                if (neLevelItem.hasChilds && view != null) {
                                    ImageView ivLeftMenuGroupArrow = view.findViewById(R.id.ivLeftMenuGroupArrow);
                                    if (ivLeftMenuGroupArrow != null) {
                                        // animate rotation
                                        ivLeftMenuGroupArrow.setRotation(0);
                                        RotateAnimation rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                        rotate.setInterpolator(new LinearInterpolator());
                                        rotate.setDuration(tabMenuExpandDuration);
                                        rotate.setFillAfter(true);
                                        ivLeftMenuGroupArrow.startAnimation(rotate);
                                    }
                                }
                                // Cleared so that exactly one collapse animation end toggles the
                                // adapter for this group. Every row whose parent is the clicked
                                // item is then collapsed.
                                listRefreshed = false;
                                for (NLevelItem eGroupitem : tabItems) {
                                    if (neLevelItem.equals((NLevelItem) eGroupitem.getParent())) {
                                        collapseGroup(eGroupitem, position);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        // Cleared so getTabParent can search again, since it only searches while this is null.
        slectedTabParent = null;
        // Outside the main view, the group that contains the current tapp is opened automatically.
        if(!isMainView) getParentPosition();

        return nListViewAdapter;
    }

    /**
     * Deselects the tab behind every row, including spacers and the login row.
     */
    private void unselectAll() {
        for (NLevelItem elvItem : tabItems) {
            Tab tmp = ((TabWrap) elvItem.getWrappedObject()).getTab();
            tmp.setSelected(false);
        }
    }

    /**
     * Looks for the tab whose direct children include tappId, searching every group child
     * depth-first until one is found. The groups are computed on demand when no grouping exists
     * yet.
     */
    private void getTabParent(int tappId) {

        if(_allTabs == null) _allTabs = TabManager.getINSTANCE().getTabGroups();

        if (_allTabs != null) {
            for (TabGroup big : _allTabs) {
                if(big.getChildren() != null) {
                    for (Tab tab : big.getChildren()) {
                        if (slectedTabParent == null) {
                            loopTabParents(tab,tappId);
                        }
                        else break;
                    }
                }
            }
        }
    }

    /**
     * Records the parent and stops scanning the current list at a match. Recursion into the
     * children of earlier siblings can already have set a result, which a later direct match in
     * this list overwrites.
     */
    private void loopTabParents(Tab parent, int tappId){

        if(parent != null && parent.getChilds() != null){

            ArrayList<Tab> tabArray = new ArrayList<>(parent.getChilds());

            for (Tab tab : tabArray) {
                if(tab.getTappID() == tappId){
                    slectedTabParent = parent;
                    break;
                }

                if(tab.getChilds() != null){
                    loopTabParents(tab,tappId);
                }
            }
        }
    }

    /**
     * Finds the row whose title text equals the parent's text and toggles it open with a refilter.
     * Only the first matching row is opened, so two groups with the same title resolve to the
     * earlier one.
     */
    private void getParentPosition() {
        if (nListViewAdapter != null && nListViewAdapter.getCount()>0) {
            getTabParent(currentTappId);
            if(slectedTabParent == null) return;
            else {
                for (int position = 0; position < nListViewAdapter.getCount(); position++) {
                    View vItemView = ((NLevelItem) nListViewAdapter.getItem(position)).getView();
                    TextView tvTitle = null;
                    if (vItemView != null) {
                        if (vItemView.getId() == R.id.group_layout) {
                            tvTitle = vItemView.findViewById(R.id.tvTitle);
                        } else {
                            tvTitle = vItemView.findViewById(R.id.tvTappName);
                        }

                        // Matches by displayed text, so a group titled with the user name compares
                        // that name, not the tab text.
                        if (tvTitle != null && slectedTabParent != null && tvTitle.getText().equals(slectedTabParent.getText())) {
                            ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).toggle(position);
                            ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).getFilter().filter();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively adds rows for one level. Tabs that fail isTappUAC are skipped with their whole
     * subtree. Groups get a group row and their children follow at level + 1, with the group's id
     * as their parent id. parentType stays the type of the top-level group child. Only level-0
     * rows add height.
     */
    private void getTabChildren(ArrayList<Tab> tabArray, NLevelItem parent, int level, int parentType, int parentID) {
        if (tabArray != null && tabArray.size() > 0) {

            ArrayList<Tab> inArray = new ArrayList<>(tabArray);

            for (Tab tab : inArray) {
                if(!isTappUAC(tab,uacIDs)) { continue; }

                ArrayList<Tab> childs = tab.getChilds();

                // Group rows are added before their children, so the adapter sees each parent
                // ahead of the rows that depend on it.
                if (childs != null && childs.size() > 0) {
                    NLevelItem groupItem = buildGroupNLevelItem(parent, level, parentType, tab);
                    groupItem.setParentId(parentID);
                    if(!tabItems.contains(groupItem)) {
                        tabItems.add(groupItem);
                        // A level-0 group row adds menu_child_height unless isTabGroupNotVisible
                        // reports it hidden for these group ids.
                        if(level == 0 && !tab.isTabGroupNotVisible(uacIDs)) totalListHeight += context.getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                        getTabChildren(childs, groupItem, level + 1, parentType, tab.getTappID());
                    }
                }
                else {
                    // Subtapp implementieren
                    SubTapp subTappItem = tab.getSubTapp();
                    // A leaf with a sub-tapp gets the sub-tapp row first and its own row right
                    // after.
                    if(subTappItem != null) {
                        NLevelItem tabItem = buildSubTappNLevelItem(parent, level, parentType, tab);
                        tabItem.setParentId(parentID);
                        if (!tabItems.contains(tabItem)) {
                            tabItems.add(tabItem);
                            if(level == 0 && !subTappItem.isChaynsIdTapp() && !subTappItem.isHideFromMenu()) totalListHeight += context.getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                        }
                    }

                    // The leaf row is always added. When a replace-parent sub-tapp is attached,
                    // the row renders as an empty Space.
                    NLevelItem tabItem = buildTappNLevelItem(parent, level, parentType, tab);
                    tabItem.setParentId(parentID);
                    if(!tabItems.contains(tabItem)) {
                        tabItems.add(tabItem);
                        if(level == 0 && !tab.isChaynsIdTapp() && !tab.isHideFromMenu()) totalListHeight += context.getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                    }
                }
            }
        }
    }


    /**
     * Spacer row after each group child. It wraps that tab at currentLevel with no parent and
     * draws a divider of menu_group_spacer height on the tapp background color.
     */
    private NLevelItem buildGroupSpacerNLevelItem(Tab tab) {
     return   new NLevelItem(new TabWrap(tab, currentLevel), null, eNLevelItem -> {

            if (inflater == null) return null;
            View resView = inflater.inflate(R.layout.left_menu_group_dummy, null);

            View v = resView.findViewById(R.id.vSectionDivider);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The divider must sit in a LinearLayout, since its layout params are cast to that
            // type.
            params.height = context.getResources().getDimensionPixelSize(R.dimen.menu_group_spacer);
            v.setLayoutParams(params);

            resView.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
            return resView;
        });
    }

    /**
     * Row for a normal tapp. It highlights when its id is the current tapp, indents by 50 px per
     * level, dims admin-only tapps, loads the icon, and renders as an empty Space when the tapp
     * must not show.
     */
    private NLevelItem buildTappNLevelItem(NLevelItem parent, int level, int parentType, Tab tabGroup) {
        return new NLevelItem(new TabWrap(tabGroup, level), parent, new NLevelView() {
            private TextView tvTitle;
            private IconTextView itvTappIcon;
            private RelativeLayout rlLeftMenuItemContainer;
            @Override
            public View getView(NLevelItem eNLevelItem) {

                if (inflater == null) return null;
                View resView = inflater.inflate(R.layout.left_menu_child, null);
                ImageView ivTappIcon = (ImageView) resView.findViewById(R.id.ivTappIconImage);
                itvTappIcon = (IconTextView) resView.findViewById(R.id.itvTappIcon);
                rlLeftMenuItemContainer = (RelativeLayout) resView.findViewById(R.id.rlLeftMenuItemContainer);
                tvTitle = (TextView) resView.findViewById(R.id.tvTappName);
                tvTitle.setTextColor(nonSelectedTextColor);

                Tab tab = ((TabWrap) eNLevelItem.getWrappedObject()).getTab();
                // Without a sub-tapp, the highlight follows the current tapp id. With a sub-tapp
                // that does not replace the parent, the sub-tapp's id highlights it too. With a
                // replace-parent sub-tapp it is never highlighted, because the sub-tapp row shows
                // instead.
                if(tab.getSubTapp() == null){
                    if(TabManager.getINSTANCE().getCurrentTappId() == tab.getTappID()){
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    }
                    else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                }
                else{
                    if(!tab.getSubTapp().isReplaceParent()){
                        if(TabManager.getINSTANCE().getCurrentTappId() == tab.getTappID() ||
                                TabManager.getINSTANCE().getCurrentTappId() == tab.getSubTapp().getTappID())
                        {
                            rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                        }
                        else {
                            rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                        }
                    }
                    else{
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                }

                String tabName = ((TabWrap) eNLevelItem.getWrappedObject()).getTab().getText();


                // Indentation grows linearly: level 0 gets 0 px, level 2 gets 100 px.
                rlLeftMenuItemContainer.setPadding(50 * level, 0, 0, 0);

                tvTitle.setText(tabName);
                tvTitle.setTypeface(typeFaceNormal);
                itvTappIcon.setTextColor(nonSelectedIconColor);


                // Admin-only tapps are dimmed to alpha 0.3 for the icon and 0.5 for the text,
                // unless the top-level type carries the HIGHLIGHT bit. The bit is tested with
                // getValue here, while getTabGroups uses ordinals.
                if (tabGroup.isOnlyInAdminUAC() && (parentType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setAlpha(0.3f);
                    tvTitle.setAlpha(0.5f);
                } else {
                    itvTappIcon.setAlpha(1f);
                    tvTitle.setAlpha(1f);
                }

                String iconUrl = tabGroup.getIconUrl();
                String iconBase64 = tabGroup.getIconBase64();
                if(StaticMethods.isBase64(iconBase64)){
                    getTappIconFromBase64(iconBase64,itvTappIcon, ivTappIcon, tabGroup.getIcon());
                } else if(URLUtil.isValidUrl(iconUrl)){
                    getTappIconFromUrl(iconUrl,itvTappIcon, ivTappIcon, tabGroup.getIcon());
                }
                else {
                    if(tabGroup.getIconStyle() != null) itvTappIcon.setStyle(Iconify.FAIconStyle.fromInt(tabGroup.getIconStyle()));
                    itvTappIcon.setText(FAIconManager.getInstance(context).getFormattedName(tabGroup.getIcon()));
                    itvTappIcon.setVisibility(View.VISIBLE);
                    ivTappIcon.setVisibility(View.GONE);
                }

                // Runs on every bind, so the activity rechecks the bottom-bar entry each time this
                // row is drawn.
                SlitteActivity.Companion.getInstance().checkBottomNavTab(tabGroup);

                // Plays the grow animation while the selected group is this row's parent, is
                // expanded and its animation has not ended. Once expand's listener sets
                // endOfExpandAnim, rebinding stops replaying it.
                if (selectedView != null && eNLevelItem.getParent() != null) {
                    String tabText = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();

                    if (((TabWrap) parent.getWrappedObject()).getTab().getText().equals(tabText)
                            && eNLevelItem.getParent().isExpanded() && !endOfExpandAnim) {
                        expand(rlLeftMenuItemContainer);
                    }
                }

                // The item keeps its place in the list but shows nothing. The styling above is
                // applied to the inflated view and then discarded.
                if (tabGroup.isChaynsIdTapp()
                        || tabGroup.isHideFromMenu()
                        || (tabGroup.getSubTapp() != null && tabGroup.getSubTapp().isReplaceParent())) {
                    resView = new Space(SlitteActivity.Companion.getInstance().getApplication());
                }

                // The suffix is colored like the title, including admin-only dimming colors.
                setTappSuffix(resView, tabGroup, tvTitle.getCurrentTextColor());

                return resView;
            }
        });
    }

    /**
     * Adds a suffix label for the tab. Type 0 is plain text in the title color and type 1 is a
     * bubble label. Any other type, a missing text or an empty value shows nothing.
     */
    private void setTappSuffix(View resView, Tab tabGroup, int textColor){
        Suffix s = tabGroup.getSuffix();
        if(s != null) {
            Integer suffixType = s.getType();
            com.Renrivo.android.chayns.api.models.View suffixTextView = s.getText();
            if (suffixTextView != null){
                String suffixText = suffixTextView.getValue();
                if(!TextUtils.isEmpty(suffixText)){
                    TextView tvSuffix = null;
                    // The switch unboxes the Integer type.
                    switch (suffixType){
                        case 0:
                            // Text nicht Fett
                            tvSuffix = resView.findViewById(R.id.tvTappSuffixText);
                            tvSuffix.setTextColor(textColor);
                            break;
                        case 1:
                            // Bubble
                            tvSuffix = resView.findViewById(R.id.tvTappSuffixBubbleText);
                            break;
                        default:
                            break;
                    }
                    if(tvSuffix == null) return;
                    tvSuffix.setText(suffixText);
                    tvSuffix.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Row for the sub-tapp attached to tabGroup. It wraps the sub-tapp, while highlighting, icon
     * and visibility are decided from tabGroup and its sub-tapp. It highlights when either the
     * tapp's or the sub-tapp's id is current, but only for replace-parent sub-tapps.
     */
    private NLevelItem buildSubTappNLevelItem(NLevelItem parent, int level, int parentType, Tab tabGroup) {

        return new NLevelItem(new TabWrap(tabGroup.getSubTapp(), level), parent, new NLevelView() {

            private TextView tvTitle;

            private IconTextView itvTappIcon;

            private RelativeLayout rlLeftMenuItemContainer;
            @Override
            public View getView(NLevelItem eNLevelItem) {

                if (inflater == null) return null;
                View resView = inflater.inflate(R.layout.left_menu_child, null);
                tvTitle = (TextView) resView.findViewById(R.id.tvTappName);
                itvTappIcon = (IconTextView) resView.findViewById(R.id.itvTappIcon);
                ImageView ivTappIcon = (ImageView) resView.findViewById(R.id.ivTappIconImage);
                tvTitle.setTextColor(nonSelectedTextColor);

                rlLeftMenuItemContainer = (RelativeLayout) resView.findViewById(R.id.rlLeftMenuItemContainer);
                // Only a replace-parent sub-tapp row can highlight. Other sub-tapp rows keep the
                // normal background unless a custom color is set below.
                if(tabGroup.getSubTapp() != null && tabGroup.getSubTapp().isReplaceParent()){
                    if(TabManager.getINSTANCE().getCurrentTappId() == tabGroup.getTappID() ||
                            TabManager.getINSTANCE().getCurrentTappId() == tabGroup.getSubTapp().getTappID())
                    {
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    }
                    else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                }
                else{
                    rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                }

                String tabName = ((TabWrap) eNLevelItem.getWrappedObject()).getTab().getText();

                rlLeftMenuItemContainer.setPadding(50 * level, 0, 0, 0);

                tvTitle.setText(tabName);

                itvTappIcon.setTextColor(nonSelectedIconColor);

                // Dimmed when no sub-tapp exists or it is admin-only, unless the top-level type
                // has the HIGHLIGHT bit.
                if ((tabGroup.getSubTapp() == null || tabGroup.getSubTapp().isOnlyInAdminUAC()) && (parentType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setAlpha(0.3f);
                    tvTitle.setAlpha(0.5f);
                } else {
                    itvTappIcon.setAlpha(1f);
                    tvTitle.setAlpha(1f);
                }


                // The typeface depends on the sub-tapp's bold flag, which the other row builders
                // do not read.
                tvTitle.setTypeface(tabGroup.getSubTapp() != null && tabGroup.getSubTapp().isBoldText() ? typeFaceBold : typeFaceNormal);
                // A sub-tapp text color such as "#FF0000" replaces the normal and dimming colors.
                // Color.parseColor throws on unknown formats, and then the active menu colors are
                // used.
                if(tabGroup.getSubTapp() != null && tabGroup.getSubTapp().getColorText() != null){
                    // Subweb hat Textfarbe
                    try {
                        itvTappIcon.setTextColor(Color.parseColor(tabGroup.getSubTapp().getColorText()));
                        tvTitle.setTextColor(Color.parseColor(tabGroup.getSubTapp().getColorText()));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        itvTappIcon.setTextColor(selectedIconColor);
                        tvTitle.setTextColor(selectedTextColor);
                    }
                }

                // A custom background overrides the highlight chosen above. An unparsable value
                // falls back to the active background color.
                if(tabGroup.getSubTapp() != null && tabGroup.getSubTapp().getColor() != null){
                    // Subweb hat Hintergrundfarbe
                    try {
                        rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(tabGroup.getSubTapp().getColor()));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    }
                }


                // The icon comes from the underlying tab's fields, not from the sub-tapp.
                if(tabGroup.getSubTapp() != null) {
                    String iconUrl = tabGroup.getIconUrl();
                    String iconBase64 = tabGroup.getIconBase64();
                    if (StaticMethods.isBase64(iconBase64)) {
                        getTappIconFromBase64(iconBase64, itvTappIcon, ivTappIcon, tabGroup.getIcon());
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        getTappIconFromUrl(iconUrl, itvTappIcon, ivTappIcon, tabGroup.getIcon());
                    } else {
                        if (tabGroup.getIconStyle() != null)
                            itvTappIcon.setStyle(Iconify.FAIconStyle.fromInt(tabGroup.getIconStyle()));
                        itvTappIcon.setText(FAIconManager.getInstance(context).getFormattedName(tabGroup.getIcon()));
                        itvTappIcon.setVisibility(View.VISIBLE);
                        ivTappIcon.setVisibility(View.GONE);
                    }
                }

                SlitteActivity.Companion.getInstance().checkBottomNavTab(tabGroup);

                if (selectedView != null && eNLevelItem.getParent() != null) {
                    String tabText = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();

                    if (((TabWrap) parent.getWrappedObject()).getTab().getText().equals(tabText)
                            && eNLevelItem.getParent().isExpanded() && !endOfExpandAnim) {
                        expand(rlLeftMenuItemContainer);
                    }
                }

                // Hidden or id-type sub-tapps keep their item position but render as an empty
                // Space.
                if (tabGroup.getSubTapp() != null && (tabGroup.getSubTapp().isChaynsIdTapp() || tabGroup.getSubTapp().isHideFromMenu())) {
                    resView = new Space(SlitteActivity.Companion.getInstance().getApplication());
                }

                return resView;
            }
        });
    }

    /**
     * Group row with expand arrow, optional admin-mode switch and optional user-name title. The
     * row is indented by 50 px per level plus menu_group_left_padding and renders as an empty
     * Space when the group is not visible for the current group ids.
     */
    private NLevelItem buildGroupNLevelItem(NLevelItem parent, int level, int parentType, Tab tabGroup) {

        return new NLevelItem(new TabWrap(tabGroup, level), parent, new NLevelView() {

            private RelativeLayout rlLeftMenuGroupContainer;
            private ImageView ivLeftMenuGroupArrow;

            private TextView tvTitle;

            @Override
            public View getView(NLevelItem eNLevelItem) {

                if (inflater == null) return null;
                View resView = inflater.inflate(R.layout.left_menu_group, null);

                SwitchPlus swAdmin = (SwitchPlus) resView.findViewById(R.id.switchAdmin);
                tvTitle = (TextView) resView.findViewById(R.id.tvTitle);

                rlLeftMenuGroupContainer = (RelativeLayout) resView.findViewById(R.id.rlLeftMenuGroupContainer);
                ivLeftMenuGroupArrow = (ImageView) resView.findViewById(R.id.ivLeftMenuGroupArrow);





                // Admin-only groups get gray text and a gray arrow, unless the top-level type has
                // the HIGHLIGHT bit.
                if (tabGroup.isOnlyInAdminUAC() && (parentType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(Color.GRAY);
                    ivLeftMenuGroupArrow.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                } else{
                    tvTitle.setTextColor(nonSelectedTextColor);
                    ivLeftMenuGroupArrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
                }

                rlLeftMenuGroupContainer.setBackgroundColor(nonSelectedBackgroundColor);

                // The click handler treats an item as a group only through this flag, which is set
                // the first time the row's view is built.
                eNLevelItem.hasChilds = true;

                // Example: level 1 with a 16 px left padding gives 50 + 16 = 66 px.
                rlLeftMenuGroupContainer.setPadding((int)(50 * level + context.getResources().getDimension(R.dimen.menu_group_left_padding)), 0, 0, 0);

                String tabName = ((TabWrap) eNLevelItem.getWrappedObject()).getTab().getText();


                // With the REPLACEWITHUSERNAME bit, the logged-in user's name replaces the title,
                // falling back to the tab text when no name exists.
                if((((TabWrap) eNLevelItem.getWrappedObject()).getTab().getType() & Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.getValue()) > 0) { // Tapp Username als Titel
                    String userName = LoginManager.Companion.getInstance().getName();
                    if(userName != null){
                        tvTitle.setText(userName);
                    }
                    else{
                        tvTitle.setText(tabName);
                    }
                }
                else{
                    tvTitle.setText(tabName);
                }

                // Shown only for groups whose type has the SHOWADMINMODESWITCH bit.
                if((((TabWrap) eNLevelItem.getWrappedObject()).getTab().getType() & Tapp.TAPP_TYPE.SHOWADMINMODESWITCH.getValue()) > 0) {
                    swAdmin.setVisibility(View.VISIBLE);
                }
                else{
                    swAdmin.setVisibility(View.GONE);
                }

                // The state is set before the listener is attached, so this initial setChecked
                // never reaches the new listener.
                swAdmin.setChecked(SlitteActivity.getInstance().getUserMode() == Globals.eUserModes.Admin ? true : false);
                // Switching changes the activity's user mode, then asks it to reload any tapp that
                // depends on admin mode.
                swAdmin.setOnCheckedChangeListener((View, checked) -> {
                    if (checked) {
                            SlitteActivity.getInstance().toggleMode(Globals.eUserModes.Admin);
                            SlitteActivity.getInstance().checkReloadAdminModeTapp();
                    } else {
                            SlitteActivity.getInstance().toggleMode(Globals.eUserModes.User);
                            SlitteActivity.getInstance().checkReloadAdminModeTapp();
                    }


                });

                tvTitle.setTypeface(typeFaceNormal);
                // An expanded group that was just clicked animates its arrow from 0 to 90 degrees.
                // Other expanded groups show it at 90 without animation, and collapsed ones at 0.
                if (eNLevelItem.isExpanded()) {
                    if (eNLevelItem.equals(selectedView)) {
                        RotateAnimation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setInterpolator(new LinearInterpolator());
                        rotate.setDuration(tabMenuExpandDuration);
                        rotate.setFillAfter(true);
                        ivLeftMenuGroupArrow.startAnimation(rotate);
                    } else {
                        ivLeftMenuGroupArrow.setRotation(90);
                    }
                } else {
                    ivLeftMenuGroupArrow.setRotation(0);
                }

                if (selectedView != null && eNLevelItem.getParent() != null) {
                    String tabText = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();

                    if (((TabWrap) parent.getWrappedObject()).getTab().getText().equals(tabText)
                            && eNLevelItem.getParent().isExpanded() && !endOfExpandAnim) {
                        expand(rlLeftMenuGroupContainer);
                    }
                }

                // Hidden groups still hold their list position as an empty Space. Their children
                // are still added by getTabChildren.
                if (tabGroup.isTabGroupNotVisible(uacIDs)) {
                    resView = new Space(SlitteActivity.Companion.getInstance().getApplication());
                }

                setTappSuffix(resView, tabGroup, tvTitle.getCurrentTextColor());

                return resView;
            }
        });
    }

    /**
     * Loads the icon as a bitmap with Glide. On success the image view is shown and the font icon
     * hidden. On failure the named font icon is shown instead. Invalid URLs start no request.
     */
    private void getTappIconFromUrl(String imgUrl, IconTextView itvTappIcon, ImageView ivTappIcon, String iconName){
        if(URLUtil.isValidUrl(imgUrl)) {
            Glide.with(context)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The view change is posted to the activity's UI thread before it
                            // touches the views.
                            SlitteActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivTappIcon.setImageBitmap(resource);
                                    ivTappIcon.setVisibility(View.VISIBLE);
                                    itvTappIcon.setVisibility(View.GONE);
                                }
                            });
                        }

                        // The failure path changes the views directly, without posting to the UI
                        // thread.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            itvTappIcon.setText(FAIconManager.getInstance(context).getFormattedName(iconName));
                            itvTappIcon.setVisibility(View.VISIBLE);
                            ivTappIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Decodes the base64 icon and shows it in the image view on the UI thread. A decode exception
     * falls back to the named font icon.
     */
    private void getTappIconFromBase64(String iconBase64, IconTextView itvTappIcon, ImageView ivTappIcon, String iconName){
        try{
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which
            // goes to the catch below.
            byte[] decodedBytes = Base64.decode(iconBase64,0);
            Bitmap bm= BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            SlitteActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivTappIcon.setImageBitmap(bm);
                    ivTappIcon.setVisibility(View.VISIBLE);
                    itvTappIcon.setVisibility(View.GONE);
                }
            });

        }
        catch(Exception e){
            e.printStackTrace();
            itvTappIcon.setText(FAIconManager.getInstance(context).getFormattedName(iconName));
            itvTappIcon.setVisibility(View.VISIBLE);
            ivTappIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Finds the visible list row whose title equals this item's title and collapses it. Rows are
     * matched by text, so the first visible row with the same title is the one collapsed.
     */
    private void collapseGroup(NLevelItem eGroupitem, final int position) {
        View vItemView = eGroupitem.getView();
        TextView tvGroupTitle = null;
        if (vItemView != null) {
            if (vItemView.getId() == R.id.group_layout) {
                tvGroupTitle = vItemView.findViewById(R.id.tvTitle);
            } else {
                tvGroupTitle = vItemView.findViewById(R.id.tvTappName);
            }

            // Rows without a title, such as spacers or Space views, are not collapsed.
            if (tvGroupTitle == null || tvGroupTitle.getText().toString().matches("")) {
                return;
            }

            // getChildAt indexes only the rows currently on screen, so positions past them return
            // null and are skipped.
            for(int i = 0; i < tabListView.getCount(); i++){
                vItemView = tabListView.getChildAt(i);
                if(vItemView == null) continue;


                TextView tvMyGroupTitle = null;

                if (vItemView.getId() == R.id.group_layout) {
                    tvMyGroupTitle = vItemView.findViewById(R.id.tvTitle);
                } else {
                    tvMyGroupTitle = vItemView.findViewById(R.id.tvTappName);
                }
                if(tvMyGroupTitle != null && tvMyGroupTitle.getText().equals(tvGroupTitle.getText())){
                    collapse(vItemView, position);
                    break;
                }
            }
        }
    }

    /**
     * Shrinks the row container from its measured height to zero over the expand duration, then
     * hides it. The first animation end toggles the clicked group's position and refilters, which
     * removes the children from the adapter.
     */
    private void collapse(View v, final int position) {
        RelativeLayout itemLinearLayout = null;
        TextView tvGroupTitle = null;
        if (v != null) {
            if (v.getId() == R.id.group_layout) {
                itemLinearLayout = v.findViewById(R.id.rlLeftMenuGroupContainer);
                tvGroupTitle = v.findViewById(R.id.tvTitle);
            } else {
                itemLinearLayout = v.findViewById(R.id.rlLeftMenuItemContainer);
                tvGroupTitle = v.findViewById(R.id.tvTappName);
            }

            if (tvGroupTitle == null || tvGroupTitle.getText().toString().matches("")) {
                return;
            }
            // get the initial height of the view
            final int initialHeight = itemLinearLayout.getMeasuredHeight();
            // The outer row is made visible so the animation can run on its container even if it
            // was hidden before.
            v.setVisibility(View.VISIBLE);

    final RelativeLayout finalItemLinearLayout = itemLinearLayout;
    // create an Animation object which will shrink the view.
    Animation a = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // At the end the container is set to GONE, not height 0, so it takes no space until
            // rebound.
            if (interpolatedTime == 1) {
                finalItemLinearLayout.setVisibility(View.GONE);
            } else {
                finalItemLinearLayout.setVisibility(View.VISIBLE);
                // Height falls linearly. With an initial 120 px, the height at interpolated time
                // 0.25 is 120 - 30 = 90 px.
                finalItemLinearLayout.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                finalItemLinearLayout.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    };

    // Add an AnimationListener
    a.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // the animation has just started. Do nothing.
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The first collapse to finish toggles the group; the others see the flag set and skip
            // it.
            if (!listRefreshed) {
                // refresh the list data
                ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).toggle(position);
                ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).getFilter().filter();
                listRefreshed = true;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // the animation has just repeated. Do nothing.
        }
    });

    // Uses the same duration as the arrow rotation, so arrow and rows finish together.
    a.setDuration(tabMenuExpandDuration);
    itemLinearLayout.startAnimation(a);
        }
    }

    /**
     * Grows a row from 1 px to its measured height over the menu expand duration, then sets it to
     * menu_item_height_normal. Views without layout params are left alone.
     */
    private void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.menu_item_height_normal));
        final int targetHeight = v.getMeasuredHeight();
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null) {
            // The row starts at 1 px and becomes visible before the animation grows it.
            v.getLayoutParams().height = 1;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // The final frame sets the fixed item height; earlier frames scale the
                    // measured height. Example: a target of 144 px at time 0.5 gives 72 px.
                    if (interpolatedTime == 1) {
                        v.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.menu_item_height_normal);
                    } else {
                        v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                    }
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Add an AnimationListener
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // the animation has just started. Do nothing.
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                   // Marks the expand as done, so later rebinds do not replay the animation until
                   // a group is opened again.
                   endOfExpandAnim = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // the animation has just repeated. Do nothing.
                }
            });

            a.setDuration(tabMenuExpandDuration);
            v.startAnimation(a);
        }
    }

    /**
     * Returns null when the key is missing, which the constructor uses to detect that nothing was
     * saved.
     */
    private String getPreference(String key){
        return getPreference(key,null);
    }

    /**
     * Delegates to Preferences with the static context, so initialize must have run.
     */
    private String getPreference(String key, String defValue){
        return Preferences.getPreference(context, key,defValue);
    }
}
