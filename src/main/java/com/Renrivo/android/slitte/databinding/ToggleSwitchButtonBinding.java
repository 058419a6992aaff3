/*
 * Wraps the toggle switch button layout. Unlike the other bindings, its inflate adds the layout's
 * views straight into a caller-supplied parent and then binds against that parent. As a result
 * getRoot returns the parent itself, and the three children are searched for across the parent's
 * whole subtree.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ToggleSwitchButtonBinding implements ViewBinding {
  /**
   * Typed as plain View because it holds whatever view the caller passed to bind, which after
   * inflate is the caller's parent rather than a view from this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout clickableWrapper;

  @NonNull
  public final RelativeLayout relativeLayoutContainer;

  @NonNull
  public final View separator;

  private ToggleSwitchButtonBinding(@NonNull View rootView,
      @NonNull LinearLayout clickableWrapper, @NonNull RelativeLayout relativeLayoutContainer,
      @NonNull View separator) {
    this.rootView = rootView;
    this.clickableWrapper = clickableWrapper;
    this.relativeLayoutContainer = relativeLayoutContainer;
    this.separator = separator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ToggleSwitchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at run time, so this explicit check makes a null
    // parent fail here with a clear message instead of inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to a non-null parent, and its return
    // value is ignored; bind then uses the parent as the search root.
    inflater.inflate(R.layout.toggle_switch_button, parent);
    // If the parent already holds another view with one of these IDs, findViewById may return that
    // view instead of the one just inflated.
    return bind(parent);
  }

  @NonNull
  public static ToggleSwitchButtonBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // Lookups run in field order, and the throw after the block names the first missing view.
      missingId = "clickableWrapper";
      LinearLayout clickableWrapper = rootView.findViewById(R.id.clickable_wrapper);
      if (clickableWrapper == null) {
        break missingId;
      }

      missingId = "relativeLayoutContainer";
      RelativeLayout relativeLayoutContainer = rootView.findViewById(R.id.relative_layout_container);
      if (relativeLayoutContainer == null) {
        break missingId;
      }

      missingId = "separator";
      View separator = rootView.findViewById(R.id.separator);
      if (separator == null) {
        break missingId;
      }

      // No cast is needed because the root is kept as a plain View, so any view whose subtree has
      // the three IDs can be bound.
      return new ToggleSwitchButtonBinding(rootView, clickableWrapper, relativeLayoutContainer,
          separator);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
