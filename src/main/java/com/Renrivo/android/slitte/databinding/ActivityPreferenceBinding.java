/*
 * Wraps the preferences screen: a ScrollView root whose content holds a push-settings ListView, a
 * RecyclerView for sites, a RelativeLayout, a LinearLayout and two title text views. The inflate
 * overloads end in bind, which resolves all six children by ID before building the object. If any
 * one is missing, bind throws and no partial binding is returned, so each public field is non-null
 * once a binding exists.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ActivityPreferenceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ListView lvPushPreferences;

  /**
   * Typed RecyclerView despite its lv prefix, so it takes a RecyclerView.Adapter and a layout
   * manager rather than the ListAdapter that lvPushPreferences uses.
   */
  @NonNull
  public final RecyclerView lvSitesPreferences;

  @NonNull
  public final LinearLayout mainScroll;

  @NonNull
  public final RelativeLayout rlPushSites;

  @NonNull
  public final TextView tvPushTitle;

  @NonNull
  public final TextView tvSitesTitle;

  private ActivityPreferenceBinding(@NonNull ScrollView rootView,
      @NonNull ListView lvPushPreferences, @NonNull RecyclerView lvSitesPreferences,
      @NonNull LinearLayout mainScroll, @NonNull RelativeLayout rlPushSites,
      @NonNull TextView tvPushTitle, @NonNull TextView tvSitesTitle) {
    this.rootView = rootView;
    this.lvPushPreferences = lvPushPreferences;
    this.lvSitesPreferences = lvSitesPreferences;
    this.mainScroll = mainScroll;
    this.rlPushSites = rlPushSites;
    this.tvPushTitle = tvPushTitle;
    this.tvSitesTitle = tvSitesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params; attaching happens in the addView below,
    // and passing true with a null parent makes that call throw.
    View root = inflater.inflate(R.layout.activity_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferenceBinding bind(@NonNull View rootView) {
    String missingId;
    // The six lookups run in field order, with missingId updated before each one. For example, if
    // both rlPushSites and tvSitesTitle are absent, the search stops at rlPushSites and the
    // exception names only that view.
    missingId: {
      missingId = "lvPushPreferences";
      ListView lvPushPreferences = rootView.findViewById(R.id.lvPushPreferences);
      if (lvPushPreferences == null) {
        break missingId;
      }

      missingId = "lvSitesPreferences";
      RecyclerView lvSitesPreferences = rootView.findViewById(R.id.lvSitesPreferences);
      if (lvSitesPreferences == null) {
        break missingId;
      }

      missingId = "mainScroll";
      LinearLayout mainScroll = rootView.findViewById(R.id.mainScroll);
      if (mainScroll == null) {
        break missingId;
      }

      missingId = "rlPushSites";
      RelativeLayout rlPushSites = rootView.findViewById(R.id.rlPushSites);
      if (rlPushSites == null) {
        break missingId;
      }

      missingId = "tvPushTitle";
      TextView tvPushTitle = rootView.findViewById(R.id.tvPushTitle);
      if (tvPushTitle == null) {
        break missingId;
      }

      missingId = "tvSitesTitle";
      TextView tvSitesTitle = rootView.findViewById(R.id.tvSitesTitle);
      if (tvSitesTitle == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a ScrollView, for example when bind is
      // given a view from another layout.
      return new ActivityPreferenceBinding((ScrollView) rootView, lvPushPreferences,
          lvSitesPreferences, mainScroll, rlPushSites, tvPushTitle, tvSitesTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
