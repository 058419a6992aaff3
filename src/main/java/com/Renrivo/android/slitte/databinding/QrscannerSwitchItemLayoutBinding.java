/*
 * Wraps a small item layout whose root is a LinearLayout holding one ImageView. The inflate
 * overloads end in bind, which finds that ImageView by its ID and throws if it is absent instead
 * of building the binding.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class QrscannerSwitchItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivToggleIcon;

  private QrscannerSwitchItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivToggleIcon) {
    this.rootView = rootView;
    this.ivToggleIcon = ivToggleIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the item root is not attached and has no container layout params, so the
    // caller must add it, for example to a list or a container, itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done below, and attachToParent true
    // with a null parent throws in addView.
    View root = inflater.inflate(R.layout.qrscanner_switch_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // With a single lookup, any missing-view error from this class names ivToggleIcon.
      missingId = "ivToggleIcon";
      ImageView ivToggleIcon = rootView.findViewById(R.id.ivToggleIcon);
      if (ivToggleIcon == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a LinearLayout.
      return new QrscannerSwitchItemLayoutBinding((LinearLayout) rootView, ivToggleIcon);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
