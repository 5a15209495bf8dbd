/*
 * Binds R.layout.custom_display_not_launched_notification and exposes only its launch button.
 * inflate creates the tree and passes it to bind, which requires btn_launch_display and tv_display
 * and throws NullPointerException naming the first one absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class CustomDisplayNotLaunchedNotificationBinding {
  private final ConstraintLayout rootView;

  public final MaterialButton launchDisplayButton;

  private CustomDisplayNotLaunchedNotificationBinding(ConstraintLayout rootView,
      MaterialButton launchDisplayButton, TextView displayText) {
    this.rootView = rootView;
    this.launchDisplayButton = launchDisplayButton;
  }

  /**
   * Returns the ConstraintLayout root passed to bind; callers reach it through getRootView rather
   * than getRoot.
   */
  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static CustomDisplayNotLaunchedNotificationBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater; with attachToParent true, the parent must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.custom_display_not_launched_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CustomDisplayNotLaunchedNotificationBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btn_launch_display;
      MaterialButton launchDisplayButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (launchDisplayButton == null) {
        break missingId;
      }

      // tv_display must exist for bind to succeed, even though no field exposes it.
      id = R.id.tv_display;
      TextView displayText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (displayText == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a missing child is reported before
      // a wrong root class.
      return new CustomDisplayNotLaunchedNotificationBinding((ConstraintLayout) rootView,
          launchDisplayButton, displayText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
