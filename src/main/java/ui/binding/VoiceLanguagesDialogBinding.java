/*
 * Binds R.layout.dialog_voice_languages, exposing its female and male buttons with their toggle
 * group, the OK and close buttons, a progress indicator and a CustomRecyclerView list. inflate
 * builds the tree and passes the root to bind. bind requires eleven ids, among them a Barrier, two
 * Guidelines and a title text that no field exposes, and throws on the first one missing. The root
 * must be a ConstraintLayout, since bind casts it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.ui.CustomRecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import androidx.viewbinding.ViewBindings;

public final class VoiceLanguagesDialogBinding {
  private final ConstraintLayout rootView;

  public final MaterialButton femaleButton;

  public final MaterialButton maleButton;

  public final MaterialButton okButton;

  public final ImageButton closeButton;

  public final CircularProgressIndicator progressIndicator;

  public final CustomRecyclerView voiceLanguagesList;

  public final MaterialButtonToggleGroup toggleGroup;

  /**
   * Barrier and Guideline are ConstraintLayout positioning helpers; they and the title are
   * received but not stored.
   */
  private VoiceLanguagesDialogBinding(ConstraintLayout rootView,
      Barrier languagesBarrier, MaterialButton femaleButton,
      MaterialButton maleButton, MaterialButton okButton,
      Guideline endGuideline, Guideline startGuideline,
      ImageButton closeButton, CircularProgressIndicator progressIndicator,
      CustomRecyclerView voiceLanguagesList,
      MaterialButtonToggleGroup toggleGroup, TextView titleText) {
    this.rootView = rootView;
    this.femaleButton = femaleButton;
    this.maleButton = maleButton;
    this.okButton = okButton;
    this.closeButton = closeButton;
    this.progressIndicator = progressIndicator;
    this.voiceLanguagesList = voiceLanguagesList;
    this.toggleGroup = toggleGroup;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static VoiceLanguagesDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; attachToParent true requires a non-null parent, or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_voice_languages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static VoiceLanguagesDialogBinding bind(View rootView) {
    int id;
    // A null lookup breaks out with id still set to that lookup's id; otherwise the block ends in
    // the return.
    missingId: {
      id = R.id.br_dialog_voice_language;
      // Even layout helpers such as this Barrier are looked up, so removing one from the layout
      // makes bind throw.
      Barrier languagesBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (languagesBarrier == null) {
        break missingId;
      }

      id = R.id.btn_female;
      MaterialButton femaleButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (femaleButton == null) {
        break missingId;
      }

      id = R.id.btn_male;
      MaterialButton maleButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (maleButton == null) {
        break missingId;
      }

      // Ids are resolved within rootView only, so btn_ok here is this layout's view even though
      // other layouts reuse the name.
      id = R.id.btn_ok;
      MaterialButton okButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.gl_dialog_voice_language_end;
      Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.gl_dialog_voice_language_start;
      Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.ib_close;
      ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.pb_updating;
      CircularProgressIndicator progressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.rv_voice_languages;
      // Cast to CustomRecyclerView; a view with this id of an unrelated class would throw
      // ClassCastException.
      CustomRecyclerView voiceLanguagesList = (CustomRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (voiceLanguagesList == null) {
        break missingId;
      }

      id = R.id.tbg;
      MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has succeeded.
      return new VoiceLanguagesDialogBinding((ConstraintLayout) rootView, languagesBarrier,
          femaleButton, maleButton, okButton, endGuideline, startGuideline, closeButton,
          progressIndicator, voiceLanguagesList, toggleGroup, titleText);
    }
    // Example: with tbg absent, the first nine lookups succeed, the tenth breaks out, and the
    // message ends with id/tbg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
