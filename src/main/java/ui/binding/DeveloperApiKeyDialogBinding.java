/*
 * Inflates and binds the developer API key dialog layout. inflate builds the view tree from
 * dialog_developer_api_key, optionally adds it to a parent, then hands it to bind. bind resolves
 * seven child ids in a fixed order and either throws on the first missing one or keeps the root
 * and five controls in fields. getRoot exposes that same root.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

public final class DeveloperApiKeyDialogBinding {
  /**
   * Kept so that getRoot can hand back the same ConstraintLayout that bind received.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final MaterialButton documentationButton;

  @NonNull
  public final MaterialButton regenerateButton;

  @NonNull
  public final EditText keyField;

  private DeveloperApiKeyDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeButton, @NonNull MaterialButton copyButton,
      @NonNull MaterialButton documentationButton, @NonNull MaterialButton regenerateButton,
      @NonNull EditText keyField, @NonNull TextView hintText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.copyButton = copyButton;
    this.documentationButton = documentationButton;
    this.regenerateButton = regenerateButton;
    this.keyField = keyField;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeveloperApiKeyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout attributes on the root are not turned into LayoutParams
    // and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeveloperApiKeyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Passing parent still lets the inflater build matching
    // LayoutParams, and the explicit addView below does any attaching. When attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_developer_api_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeveloperApiKeyDialogBinding bind(@NonNull View rootView) {
    // Any required child that is missing breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.btn_close;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.btn_documentation;
      MaterialButton documentationButton = ViewBindings.findChildViewById(rootView, id);
      if (documentationButton == null) {
        break missingId;
      }

      id = R.id.btn_regenerate;
      MaterialButton regenerateButton = ViewBindings.findChildViewById(rootView, id);
      if (regenerateButton == null) {
        break missingId;
      }

      id = R.id.et_key;
      EditText keyField = ViewBindings.findChildViewById(rootView, id);
      if (keyField == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // All seven ids must resolve and the root must be a ConstraintLayout, or the cast throws
      // ClassCastException.
      return new DeveloperApiKeyDialogBinding((ConstraintLayout) rootView, closeButton, copyButton,
          documentationButton, regenerateButton, keyField, hintText, titleText);
    }
    // id names the lookup that failed. With btn_close present and btn_copy absent, the message
    // ends in btn_copy's full resource name, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
