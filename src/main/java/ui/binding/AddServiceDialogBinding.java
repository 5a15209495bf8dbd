/*
 * Holds direct references to the views of the add-service dialog layout so callers need no
 * repeated id lookups. inflate builds the tree from R.layout.dialog_add_service and passes its
 * root to bind. bind looks up each required child by id, throws if one is absent, and hands the
 * found views to the private constructor. The public fields are set once there, and all of them
 * point inside the tree returned by getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

public final class AddServiceDialogBinding {
  /**
   * Root of the bound tree; its CoordinatorLayout type is enforced only by the casts in bind.
   */
  private final CoordinatorLayout rootView;

  public final MaterialButton addButton;

  public final MaterialButton cancelButton;

  public final MaterialButton advancedButton;

  public final TextInputEditText serviceNameInput;

  public final CircularProgressIndicator progressIndicator;

  public final AutoCompleteTextView checkInMethodInput;

  public final AutoCompleteTextView prefixInput;

  public final TextInputLayout checkInMethodLayout;

  public final TextInputLayout prefixLayout;

  public final TextInputLayout serviceNameLayout;

  /**
   * Takes every view bind found, in lookup order, but keeps only those that have a field;
   * coordinatorRoot is the same object as rootView.
   */
  private AddServiceDialogBinding(CoordinatorLayout rootView,
      ConstraintLayout addServiceRoot, MaterialButton addButton,
      MaterialButton cancelButton, MaterialButton advancedButton,
      TextInputEditText serviceNameInput,
      CircularProgressIndicator progressIndicator,
      CoordinatorLayout coordinatorRoot, AutoCompleteTextView checkInMethodInput,
      AutoCompleteTextView prefixInput, TextInputLayout checkInMethodLayout,
      TextInputLayout prefixLayout, TextInputLayout serviceNameLayout,
      TextView titleText) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.cancelButton = cancelButton;
    this.advancedButton = advancedButton;
    this.serviceNameInput = serviceNameInput;
    this.progressIndicator = progressIndicator;
    this.checkInMethodInput = checkInMethodInput;
    this.prefixInput = prefixInput;
    this.checkInMethodLayout = checkInMethodLayout;
    this.prefixLayout = prefixLayout;
    this.serviceNameLayout = serviceNameLayout;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static AddServiceDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so layout params come from parent when one is given,
    // and attaching is done by hand below; with attachToParent true and a null parent, addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_add_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AddServiceDialogBinding bind(View rootView) {
    // Set before each lookup so that, after a break, it still holds the id whose view was missing.
    int id;
    // A break skips the return and falls through to the throw. Lookups run in a fixed order, so
    // only the first absent view is reported: with btn_add and btn_cancel both missing, the
    // message names btn_add.
    missingId: {
      id = R.id.add_service_root;
      // findChildViewById searches the descendants of rootView and yields null when no view has
      // this id; a view of another class with this id fails the cast with ClassCastException
      // instead.
      ConstraintLayout addServiceRoot = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (addServiceRoot == null) {
        break missingId;
      }

      id = R.id.btn_add;
      MaterialButton addButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.btn_service_advanced;
      MaterialButton advancedButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (advancedButton == null) {
        break missingId;
      }

      id = R.id.et_service_name;
      TextInputEditText serviceNameInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (serviceNameInput == null) {
        break missingId;
      }

      id = R.id.pb_add;
      CircularProgressIndicator progressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // Casting the root here, before the remaining lookups, means a root of the wrong class
      // throws ClassCastException even when later ids are missing.
      CoordinatorLayout coordinatorRoot = (CoordinatorLayout) rootView;

      id = R.id.spn_check_in_method;
      AutoCompleteTextView checkInMethodInput = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (checkInMethodInput == null) {
        break missingId;
      }

      id = R.id.spn_prefix;
      AutoCompleteTextView prefixInput = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (prefixInput == null) {
        break missingId;
      }

      id = R.id.til_check_in_method;
      TextInputLayout checkInMethodLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (checkInMethodLayout == null) {
        break missingId;
      }

      id = R.id.til_prefix;
      TextInputLayout prefixLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (prefixLayout == null) {
        break missingId;
      }

      id = R.id.til_service_name;
      TextInputLayout serviceNameLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (serviceNameLayout == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new AddServiceDialogBinding((CoordinatorLayout) rootView, addServiceRoot, addButton,
          cancelButton, advancedButton, serviceNameInput, progressIndicator, coordinatorRoot,
          checkInMethodInput, prefixInput, checkInMethodLayout, prefixLayout, serviceNameLayout,
          titleText);
    }
    // getResourceName gives the id in package:type/entry form, so the message ends with something
    // like id/et_service_name; a partly filled binding is never returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
