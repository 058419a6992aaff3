/*
 * Wraps a layout whose root is itself a TextView. Both inflate overloads end in bind, which
 * requires a view with ID text_view and builds a binding holding that view.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ToggleSwitchButtonViewBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textView;

  private ToggleSwitchButtonViewBinding(@NonNull TextView rootView, @NonNull TextView textView) {
    // Because a TextView has no children, findViewById in bind can only return the view itself, so
    // rootView and textView refer to the same object.
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the view is attached by the addView below, and
    // attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.toggle_switch_button_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      missingId = "textView";
      // Finds a match only if rootView's own ID is text_view; a TextView root with any other ID
      // makes bind throw.
      TextView textView = rootView.findViewById(R.id.text_view);
      if (textView == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a TextView.
      return new ToggleSwitchButtonViewBinding((TextView) rootView, textView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
