/*
 * Creates and binds one row of the voice language list. inflate builds the row from its layout and
 * hands it to bind. bind requires the btn_radio child, throws naming it when absent, and otherwise
 * exposes that radio button, with the ConstraintLayout root returned by getRootView.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.radiobutton.MaterialRadioButton;

import androidx.viewbinding.ViewBindings;

public final class VoiceLanguageItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from btn_radio under a different name, so search by the id when renaming.
   */
  @NonNull
  public final MaterialRadioButton radioButton;

  /**
   * The root arrives twice, as rootView and as voiceLanguageList. In bind's call both are the same
   * object.
   */
  private VoiceLanguageItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialRadioButton radioButton, @NonNull ConstraintLayout voiceLanguageList) {
    this.rootView = rootView;
    this.radioButton = radioButton;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static VoiceLanguageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params for the row without
    // attaching it. The row is added by hand only on request.
    View root = inflater.inflate(R.layout.item_voice_language_list, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceLanguageItemBinding bind(@NonNull View rootView) {
    // Leaves the block when the view is missing; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.btn_radio;
      MaterialRadioButton radioButton = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      // The root is cast only after btn_radio is found. A missing button is therefore reported
      // before a wrong root class causes ClassCastException.
      ConstraintLayout voiceLanguageList = (ConstraintLayout) rootView;

      return new VoiceLanguageItemBinding(voiceLanguageList, radioButton,
          voiceLanguageList);
    }
    // getResourceName gives the package:type/entry form, so the message ends in ":id/btn_radio".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
