/*
 * Binds R.layout.dialog_subscription, exposing its edition, close, continue and quotation buttons,
 * a conditions text and a video PlayerView. Either inflate overload builds the tree and hands it
 * to bind. bind looks up nine ids in a fixed order and throws NullPointerException naming the
 * first one absent; otherwise it constructs the binding around a ConstraintLayout root. Only the
 * header image is checked without being kept.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.ui.SubscriptionButton;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class SubscriptionDialogBinding {
  private final ConstraintLayout rootView;

  public final SubscriptionButton basicEditionButton;

  public final AppCompatImageButton closeButton;

  public final MaterialButton continueButton;

  public final MaterialButton customQuotationButton;

  public final SubscriptionButton proEditionButton;

  public final SubscriptionButton simpleEditionButton;

  public final TextView conditions;

  public final PlayerView videoPlayer;

  /**
   * headerImage is received so that its lookup stays mandatory, but no field keeps it.
   */
  private SubscriptionDialogBinding(ConstraintLayout rootView,
      SubscriptionButton basicEditionButton, AppCompatImageButton closeButton,
      MaterialButton continueButton, MaterialButton customQuotationButton,
      SubscriptionButton proEditionButton,
      SubscriptionButton simpleEditionButton, TextView conditions,
      ImageView headerImage, PlayerView videoPlayer) {
    this.rootView = rootView;
    this.basicEditionButton = basicEditionButton;
    this.closeButton = closeButton;
    this.continueButton = continueButton;
    this.customQuotationButton = customQuotationButton;
    this.proEditionButton = proEditionButton;
    this.simpleEditionButton = simpleEditionButton;
    this.conditions = conditions;
    this.videoPlayer = videoPlayer;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflate(inflater, null, false): no parent is given, so the root is created
   * without parent layout params and is never attached.
   */
  public static SubscriptionDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SubscriptionDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached; when attachToParent is true, the root is added to parent by
    // hand, which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.dialog_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SubscriptionDialogBinding bind(View rootView) {
    int id;
    // Each lookup first records its id, so a break exits to the throw with the missing view's id.
    // For example, if btn_continue is absent after btn_basic_edition and btn_close were found, the
    // message names btn_continue.
    missingId: {
      id = R.id.btn_basic_edition;
      // The cast to SubscriptionButton throws ClassCastException if the view with this id is of
      // another class.
      SubscriptionButton basicEditionButton = (SubscriptionButton) ViewBindings.findChildViewById(rootView, id);
      if (basicEditionButton == null) {
        break missingId;
      }

      id = R.id.btn_close;
      AppCompatImageButton closeButton = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      MaterialButton continueButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.btn_custom_quotation;
      MaterialButton customQuotationButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (customQuotationButton == null) {
        break missingId;
      }

      id = R.id.btn_pro_edition;
      SubscriptionButton proEditionButton = (SubscriptionButton) ViewBindings.findChildViewById(rootView, id);
      if (proEditionButton == null) {
        break missingId;
      }

      id = R.id.btn_simple_edition;
      SubscriptionButton simpleEditionButton = (SubscriptionButton) ViewBindings.findChildViewById(rootView, id);
      if (simpleEditionButton == null) {
        break missingId;
      }

      id = R.id.conditions;
      TextView conditions = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (conditions == null) {
        break missingId;
      }

      id = R.id.iv_header;
      ImageView headerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      // PlayerView is ExoPlayer's view class; this lookup only checks that the view exists and
      // attaches no player.
      id = R.id.pv_video;
      PlayerView videoPlayer = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      return new SubscriptionDialogBinding((ConstraintLayout) rootView, basicEditionButton,
          closeButton, continueButton, customQuotationButton, proEditionButton,
          simpleEditionButton, conditions, headerImage, videoPlayer);
    }
    // Resource name of the failing id, used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
