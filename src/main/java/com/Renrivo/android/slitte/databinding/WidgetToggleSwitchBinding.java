/*
 * Wraps a widget layout whose LinearLayout root contains a LinearLayout used as the container for
 * toggle switches. Both inflate overloads end in bind, which finds that container by ID and builds
 * the binding only if it is present.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class WidgetToggleSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by its own ID inside the root and kept separately from rootView, so code adding switch
   * views should add them here, not to getRoot.
   */
  @NonNull
  public final LinearLayout toggleSwitchesContainer;

  private WidgetToggleSwitchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toggleSwitchesContainer) {
    this.rootView = rootView;
    this.toggleSwitchesContainer = toggleSwitchesContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetToggleSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root has no container layout params and is not attached, so the caller
    // places getRoot into a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetToggleSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens in the addView below, which throws
    // if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.widget_toggle_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetToggleSwitchBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // This is the only lookup, so every missing-view error from this class names
      // toggleSwitchesContainer.
      missingId = "toggleSwitchesContainer";
      LinearLayout toggleSwitchesContainer = rootView.findViewById(R.id.toggle_switches_container);
      if (toggleSwitchesContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new WidgetToggleSwitchBinding((LinearLayout) rootView, toggleSwitchesContainer);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
