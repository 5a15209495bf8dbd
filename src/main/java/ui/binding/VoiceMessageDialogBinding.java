/*
 * Binds R.layout.dialog_voice_message, exposing the message text field and its layout, the OK,
 * set-default and close buttons, and a ProgressBar. inflate builds the tree and hands the root to
 * bind. bind looks up eighteen ids in a fixed order: two Barriers, the controls, the title, a
 * labels heading, and four placeholder label and description pairs. It throws NullPointerException
 * for the first one absent. Only six child views stay reachable through fields; the rest must
 * exist for bind to succeed.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import androidx.viewbinding.ViewBindings;

public final class VoiceMessageDialogBinding {
  /**
   * Root of the tree; it is a ConstraintLayout because of the cast in bind.
   */
  private final ConstraintLayout rootView;

  public final MaterialButton okButton;

  public final MaterialButton setDefaultButton;

  public final TextInputEditText voiceMessageInput;

  public final ImageButton closeButton;

  public final ProgressBar progressBar;

  public final TextInputLayout voiceMessageLayout;

  /**
   * Nineteen parameters mirror bind's lookups plus the root; the barriers, the title, the labels
   * heading and the eight placeholder text views are received but not stored.
   */
  private VoiceMessageDialogBinding(ConstraintLayout rootView,
      Barrier placeholdersBarrier, Barrier titleBarrier,
      MaterialButton okButton, MaterialButton setDefaultButton,
      TextInputEditText voiceMessageInput, ImageButton closeButton,
      ProgressBar progressBar, TextInputLayout voiceMessageLayout,
      TextView titleText, MaterialTextView labelsTitle,
      MaterialTextView placeholderNumber,
      MaterialTextView placeholderNumberDescription,
      MaterialTextView placeholderServiceLetter,
      MaterialTextView placeholderServiceLetterDescription,
      MaterialTextView placeholderServiceName,
      MaterialTextView placeholderServiceNameDescription,
      MaterialTextView placeholderWindow,
      MaterialTextView placeholderWindowDescription) {
    this.rootView = rootView;
    this.okButton = okButton;
    this.setDefaultButton = setDefaultButton;
    this.voiceMessageInput = voiceMessageInput;
    this.closeButton = closeButton;
    this.progressBar = progressBar;
    this.voiceMessageLayout = voiceMessageLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static VoiceMessageDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; with attachToParent true, a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_voice_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static VoiceMessageDialogBinding bind(View rootView) {
    // Holds the id of the lookup in progress, so after a break it identifies the absent view.
    int id;
    missingId: {
      // Barriers are layout helpers, yet they are still required here.
      id = R.id.br_placeholders;
      Barrier placeholdersBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (placeholdersBarrier == null) {
        break missingId;
      }

      id = R.id.br_title;
      Barrier titleBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (titleBarrier == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton okButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.btn_set_default;
      MaterialButton setDefaultButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (setDefaultButton == null) {
        break missingId;
      }

      // et_voice_message and til_voice_message are looked up separately; this code does not check
      // that one sits inside the other.
      id = R.id.et_voice_message;
      TextInputEditText voiceMessageInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageInput == null) {
        break missingId;
      }

      id = R.id.ib_close;
      ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.pb_updating;
      // The cast accepts any ProgressBar subclass that has this id.
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.til_voice_message;
      TextInputLayout voiceMessageLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (voiceMessageLayout == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_labels_title;
      MaterialTextView labelsTitle = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (labelsTitle == null) {
        break missingId;
      }

      // The eight placeholder views come in text and description pairs for number, service letter,
      // service name and window; each must be a MaterialTextView, or the cast throws
      // ClassCastException.
      id = R.id.tv_placeholder_number;
      MaterialTextView placeholderNumber = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderNumber == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_number_description;
      MaterialTextView placeholderNumberDescription = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderNumberDescription == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_service_letter;
      MaterialTextView placeholderServiceLetter = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderServiceLetter == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_service_letter_description;
      MaterialTextView placeholderServiceLetterDescription = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderServiceLetterDescription == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_service_name;
      MaterialTextView placeholderServiceName = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderServiceName == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_service_name_description;
      MaterialTextView placeholderServiceNameDescription = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderServiceNameDescription == null) {
        break missingId;
      }

      id = R.id.tv_placeholder_window;
      MaterialTextView placeholderWindow = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderWindow == null) {
        break missingId;
      }

      // Last lookup: if only this view is missing, seventeen lookups succeed and the message names
      // tv_placeholder_window_description.
      id = R.id.tv_placeholder_window_description;
      MaterialTextView placeholderWindowDescription = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (placeholderWindowDescription == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing child is reported before a
      // wrong root class.
      return new VoiceMessageDialogBinding((ConstraintLayout) rootView, placeholdersBarrier,
          titleBarrier, okButton, setDefaultButton, voiceMessageInput, closeButton, progressBar,
          voiceMessageLayout, titleText, labelsTitle, placeholderNumber,
          placeholderNumberDescription, placeholderServiceLetter,
          placeholderServiceLetterDescription, placeholderServiceName,
          placeholderServiceNameDescription, placeholderWindow, placeholderWindowDescription);
    }
    // getResourceName turns the id into package:type/entry form, so the exception text points to
    // the absent view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
