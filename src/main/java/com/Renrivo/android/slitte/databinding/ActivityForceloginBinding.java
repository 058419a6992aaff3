/*
 * Wraps the force-login screen's layout: a root ConstraintLayout holding a button, an inner
 * ConstraintLayout and two text views, each kept as a final reference. Both inflate overloads end
 * in bind, and a caller with an already-inflated root can call bind directly. bind looks up all
 * four children by ID and builds the object only when every one is found, so code holding a
 * binding can use each field without null checks.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ActivityForceloginBinding implements ViewBinding {
  /**
   * Private so that getRoot is the only way to reach it; bind gets its concrete type by casting
   * the view it was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnForceLogin;

  @NonNull
  public final ConstraintLayout clForceLogin;

  @NonNull
  public final TextView tvForceLogin;

  @NonNull
  public final TextView tvForceLogingDesc;

  private ActivityForceloginBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnForceLogin,
      @NonNull ConstraintLayout clForceLogin, @NonNull TextView tvForceLogin,
      @NonNull TextView tvForceLogingDesc) {
    this.rootView = rootView;
    this.btnForceLogin = btnForceLogin;
    this.clForceLogin = clForceLogin;
    this.tvForceLogin = tvForceLogin;
    this.tvForceLogingDesc = tvForceLogingDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere; the caller must add getRoot to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so the parent only supplies layout
    // params and the inflater returns the layout root rather than the parent. Attaching is done by
    // the addView below, so with attachToParent true a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_forcelogin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForceloginBinding bind(@NonNull View rootView) {
    // Each lookup stores its field name here before searching, so when a search returns null the
    // break jumps to the throw and names the first missing view, in the order checked below.
    String missingId;
    missingId: {
      missingId = "btnForceLogin";
      Button btnForceLogin = rootView.findViewById(R.id.btnForceLogin);
      if (btnForceLogin == null) {
        break missingId;
      }

      missingId = "clForceLogin";
      ConstraintLayout clForceLogin = rootView.findViewById(R.id.clForceLogin);
      if (clForceLogin == null) {
        break missingId;
      }

      missingId = "tvForceLogin";
      TextView tvForceLogin = rootView.findViewById(R.id.tvForceLogin);
      if (tvForceLogin == null) {
        break missingId;
      }

      missingId = "tvForceLogingDesc";
      TextView tvForceLogingDesc = rootView.findViewById(R.id.tvForceLogingDesc);
      if (tvForceLogingDesc == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout.
      return new ActivityForceloginBinding((ConstraintLayout) rootView, btnForceLogin,
          clForceLogin, tvForceLogin, tvForceLogingDesc);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
