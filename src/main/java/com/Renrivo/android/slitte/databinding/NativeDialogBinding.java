/*
 * Wraps the native dialog layout: a LinearLayout root holding an icon, title and message text
 * views, and the layouts that group title, message and buttons. Both inflate overloads end in
 * bind, which finds all eight children by ID before calling the private constructor. Any missing
 * child stops bind with an exception that names it, so the public fields are non-null on every
 * instance that exists.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class NativeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNativeDialogIcon;

  /**
   * A LinearLayout found by ID inside the root, held separately from rootView even though both are
   * LinearLayouts.
   */
  @NonNull
  public final LinearLayout llNativeDialog;

  @NonNull
  public final RelativeLayout rlButtons;

  /**
   * Typed LinearLayout despite its rl prefix, so RelativeLayout rules on its children do not apply
   * and code that casts it to RelativeLayout will fail.
   */
  @NonNull
  public final LinearLayout rlCenteredButtons;

  @NonNull
  public final RelativeLayout rlMessage;

  @NonNull
  public final RelativeLayout rlTitle;

  @NonNull
  public final TextView tvNativeDialogText;

  @NonNull
  public final TextView tvNativeDialogTitle;

  /**
   * Private; bind is the only caller, and it passes only views it has checked as non-null.
   */
  private NativeDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivNativeDialogIcon,
      @NonNull LinearLayout llNativeDialog, @NonNull RelativeLayout rlButtons,
      @NonNull LinearLayout rlCenteredButtons, @NonNull RelativeLayout rlMessage,
      @NonNull RelativeLayout rlTitle, @NonNull TextView tvNativeDialogText,
      @NonNull TextView tvNativeDialogTitle) {
    this.rootView = rootView;
    this.ivNativeDialogIcon = ivNativeDialogIcon;
    this.llNativeDialog = llNativeDialog;
    this.rlButtons = rlButtons;
    this.rlCenteredButtons = rlCenteredButtons;
    this.rlMessage = rlMessage;
    this.rlTitle = rlTitle;
    this.tvNativeDialogText = tvNativeDialogText;
    this.tvNativeDialogTitle = tvNativeDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the dialog root is attached nowhere and has no container layout params
    // until the caller places it, for example as a dialog's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the view is attached by the addView below, which
    // throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.native_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeDialogBinding bind(@NonNull View rootView) {
    // Holds the name of the view being looked up, so the throw after the block reports the first
    // of the eight that is missing, in the order checked below.
    String missingId;
    missingId: {
      // The message uses the field name; the resource ID is the snake_case form
      // iv_native_dialog_icon.
      missingId = "ivNativeDialogIcon";
      ImageView ivNativeDialogIcon = rootView.findViewById(R.id.iv_native_dialog_icon);
      if (ivNativeDialogIcon == null) {
        break missingId;
      }

      missingId = "llNativeDialog";
      LinearLayout llNativeDialog = rootView.findViewById(R.id.ll_native_dialog);
      if (llNativeDialog == null) {
        break missingId;
      }

      missingId = "rlButtons";
      RelativeLayout rlButtons = rootView.findViewById(R.id.rl_buttons);
      if (rlButtons == null) {
        break missingId;
      }

      missingId = "rlCenteredButtons";
      LinearLayout rlCenteredButtons = rootView.findViewById(R.id.rl_centered_buttons);
      if (rlCenteredButtons == null) {
        break missingId;
      }

      missingId = "rlMessage";
      RelativeLayout rlMessage = rootView.findViewById(R.id.rl_message);
      if (rlMessage == null) {
        break missingId;
      }

      missingId = "rlTitle";
      RelativeLayout rlTitle = rootView.findViewById(R.id.rl_title);
      if (rlTitle == null) {
        break missingId;
      }

      missingId = "tvNativeDialogText";
      TextView tvNativeDialogText = rootView.findViewById(R.id.tv_native_dialog_text);
      if (tvNativeDialogText == null) {
        break missingId;
      }

      missingId = "tvNativeDialogTitle";
      TextView tvNativeDialogTitle = rootView.findViewById(R.id.tv_native_dialog_title);
      if (tvNativeDialogTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new NativeDialogBinding((LinearLayout) rootView, ivNativeDialogIcon, llNativeDialog,
          rlButtons, rlCenteredButtons, rlMessage, rlTitle, tvNativeDialogText,
          tvNativeDialogTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
