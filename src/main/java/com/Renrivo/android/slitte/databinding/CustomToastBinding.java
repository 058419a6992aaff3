/*
 * Wraps the custom toast layout: a root ConstraintLayout with thirteen child views, including icon
 * and cancel images, link, text and timer text views, a bar and a circular ProgressBar, and the
 * LinearLayout wrappers around them. Both inflate overloads end in bind, which looks up all
 * thirteen by ID and builds the object only when every one is found. The Java fields use camelCase
 * names while the resource IDs are snake_case, so toastCancel is found under R.id.toast_cancel.
 * The missing-view message uses the field name, not the ID.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class CustomToastBinding implements ViewBinding {
  /**
   * Private so that getRoot is the only way to reach it; it is the view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView toastCancel;

  @NonNull
  public final ConstraintLayout toastContainer;

  @NonNull
  public final ImageView toastIcon;

  @NonNull
  public final TextView toastLink;

  /**
   * This field and toastProgressCircle are separate ProgressBar instances found under different
   * IDs, so setting progress on one does not affect the other.
   */
  @NonNull
  public final ProgressBar toastProgress;

  @NonNull
  public final ProgressBar toastProgressCircle;

  @NonNull
  public final LinearLayout toastProgressCircleWrapper;

  /**
   * Typed as plain View, so only View methods such as visibility and layout params are available
   * without a cast.
   */
  @NonNull
  public final View toastSpacing;

  @NonNull
  public final TextView toastText;

  @NonNull
  public final TextView toastTextFake;

  @NonNull
  public final LinearLayout toastTextWrapper;

  @NonNull
  public final TextView toastTimer;

  @NonNull
  public final LinearLayout toastTimerWrapper;

  /**
   * Private, so bind is the only way an instance is made, and only after every argument has been
   * checked as non-null.
   */
  private CustomToastBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView toastCancel,
      @NonNull ConstraintLayout toastContainer, @NonNull ImageView toastIcon,
      @NonNull TextView toastLink, @NonNull ProgressBar toastProgress,
      @NonNull ProgressBar toastProgressCircle,
      @NonNull LinearLayout toastProgressCircleWrapper, @NonNull View toastSpacing,
      @NonNull TextView toastText, @NonNull TextView toastTextFake,
      @NonNull LinearLayout toastTextWrapper, @NonNull TextView toastTimer,
      @NonNull LinearLayout toastTimerWrapper) {
    this.rootView = rootView;
    this.toastCancel = toastCancel;
    this.toastContainer = toastContainer;
    this.toastIcon = toastIcon;
    this.toastLink = toastLink;
    this.toastProgress = toastProgress;
    this.toastProgressCircle = toastProgressCircle;
    this.toastProgressCircleWrapper = toastProgressCircleWrapper;
    this.toastSpacing = toastSpacing;
    this.toastText = toastText;
    this.toastTextFake = toastTextFake;
    this.toastTextWrapper = toastTextWrapper;
    this.toastTimer = toastTimer;
    this.toastTimerWrapper = toastTimerWrapper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root has no container layout params and is not attached;
    // the caller decides where it goes, for example as a toast's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root; the parent only shapes its
    // layout params. attachToParent true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.custom_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomToastBinding bind(@NonNull View rootView) {
    // Set before each lookup, so a null result breaks out of the labeled block and the throw below
    // reports the first view that could not be found.
    String missingId;
    missingId: {
      // The message text is the field name, which differs from the resource ID toast_cancel;
      // search the layout for the snake_case form when tracing an error.
      missingId = "toastCancel";
      ImageView toastCancel = rootView.findViewById(R.id.toast_cancel);
      if (toastCancel == null) {
        break missingId;
      }

      missingId = "toastContainer";
      ConstraintLayout toastContainer = rootView.findViewById(R.id.toast_container);
      if (toastContainer == null) {
        break missingId;
      }

      missingId = "toastIcon";
      ImageView toastIcon = rootView.findViewById(R.id.toast_icon);
      if (toastIcon == null) {
        break missingId;
      }

      missingId = "toastLink";
      TextView toastLink = rootView.findViewById(R.id.toast_link);
      if (toastLink == null) {
        break missingId;
      }

      missingId = "toastProgress";
      ProgressBar toastProgress = rootView.findViewById(R.id.toast_progress);
      if (toastProgress == null) {
        break missingId;
      }

      missingId = "toastProgressCircle";
      ProgressBar toastProgressCircle = rootView.findViewById(R.id.toast_progress_circle);
      if (toastProgressCircle == null) {
        break missingId;
      }

      missingId = "toastProgressCircleWrapper";
      LinearLayout toastProgressCircleWrapper = rootView.findViewById(R.id.toast_progress_circle_wrapper);
      if (toastProgressCircleWrapper == null) {
        break missingId;
      }

      missingId = "toastSpacing";
      View toastSpacing = rootView.findViewById(R.id.toast_spacing);
      if (toastSpacing == null) {
        break missingId;
      }

      missingId = "toastText";
      TextView toastText = rootView.findViewById(R.id.toast_text);
      if (toastText == null) {
        break missingId;
      }

      missingId = "toastTextFake";
      TextView toastTextFake = rootView.findViewById(R.id.toast_text_fake);
      if (toastTextFake == null) {
        break missingId;
      }

      missingId = "toastTextWrapper";
      LinearLayout toastTextWrapper = rootView.findViewById(R.id.toast_text_wrapper);
      if (toastTextWrapper == null) {
        break missingId;
      }

      missingId = "toastTimer";
      TextView toastTimer = rootView.findViewById(R.id.toast_timer);
      if (toastTimer == null) {
        break missingId;
      }

      missingId = "toastTimerWrapper";
      LinearLayout toastTimerWrapper = rootView.findViewById(R.id.toast_timer_wrapper);
      if (toastTimerWrapper == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a ConstraintLayout.
      return new CustomToastBinding((ConstraintLayout) rootView, toastCancel, toastContainer,
          toastIcon, toastLink, toastProgress, toastProgressCircle, toastProgressCircleWrapper,
          toastSpacing, toastText, toastTextFake, toastTextWrapper, toastTimer, toastTimerWrapper);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
