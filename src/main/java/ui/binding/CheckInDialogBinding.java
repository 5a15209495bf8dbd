/*
 * Binds a check-in dialog layout that the caller has already inflated. bind looks up fourteen
 * child ids in sequence, stops at the first absent one and reports it by resource name, and
 * otherwise builds the binding from all of them. Only the generate button, its progress bar, the
 * two drop-down text fields and the wait text become public fields. The other lookups only enforce
 * that the layout contains those views. The root must be a ConstraintLayout, and there is no
 * inflate method here.
 */
package ui.binding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import androidx.viewbinding.ViewBindings;

public final class CheckInDialogBinding {
  /**
   * Bound from btn_generate. Several field names differ from their ids: the two spinners come from
   * spn_check_in_expiration and spn_usage, and waitText comes from tv_wait. Search by the id when
   * renaming.
   */
  @NonNull
  public final MaterialButton createButton;

  @NonNull
  public final ProgressBar pbGenerate;

  /**
   * Despite the name, this field is an AutoCompleteTextView, so callers use its text and adapter
   * API rather than Spinner's.
   */
  @NonNull
  public final AutoCompleteTextView expirationSpinner;

  @NonNull
  public final AutoCompleteTextView usageSpinner;

  @NonNull
  public final MaterialTextView waitText;

  /**
   * Parameters follow bind's lookup order, with the root cast inserted after btn_generate. Many of
   * them share a type (two Guidelines, two AutoCompleteTextViews, two TextInputLayouts), so a
   * swapped argument would still compile.
   */
  private CheckInDialogBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier brDialogCheckIn2,
                               @NonNull MaterialButton btnGenerate,
                               @NonNull ConstraintLayout constraintLayout,
                               @NonNull Guideline glDialogForwardEnd,
                               @NonNull Guideline glDialogForwardStart, @NonNull ProgressBar pbGenerate,
                               @NonNull RecyclerView rvServicesOffered,
                               @NonNull AutoCompleteTextView spnCheckInExpiration,
                               @NonNull AutoCompleteTextView spnUsage,
                               @NonNull ScrollView svServicesOffered,
                               @NonNull TextInputLayout tilCheckInExpiration,
                               @NonNull TextInputLayout tilUsage,
                               @NonNull MaterialTextView tvSendCheckInRequestHint,
                               @NonNull TextView tvServicesLabel,
                               @NonNull MaterialTextView waitText) {
    this.createButton = btnGenerate;
    this.pbGenerate = pbGenerate;
    this.expirationSpinner = spnCheckInExpiration;
    this.usageSpinner = spnUsage;
    this.waitText = waitText;
  }

  @NonNull
  public static CheckInDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds its resource id.
    int id;
    missingId: {
      id = R.id.br_dialog_check_in2;
      Barrier brDialogCheckIn2 = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (brDialogCheckIn2 == null) {
        break missingId;
      }

      id = R.id.btn_generate;
      MaterialButton btnGenerate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      // This cast happens partway through the sequence. A root that is not a ConstraintLayout
      // fails with ClassCastException only if br_dialog_check_in2 and btn_generate were found
      // first; otherwise the missing-view error comes first.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.gl_dialog_forward_end;
      Guideline glDialogForwardEnd = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glDialogForwardEnd == null) {
        break missingId;
      }

      id = R.id.gl_dialog_forward_start;
      Guideline glDialogForwardStart = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (glDialogForwardStart == null) {
        break missingId;
      }

      id = R.id.pb_generate;
      ProgressBar pbGenerate = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pbGenerate == null) {
        break missingId;
      }

      id = R.id.rv_services_offered;
      RecyclerView rvServicesOffered = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvServicesOffered == null) {
        break missingId;
      }

      id = R.id.spn_check_in_expiration;
      // The cast runs before the null check, which is fine because casting null succeeds. A view
      // of the wrong class throws ClassCastException here instead.
      AutoCompleteTextView spnCheckInExpiration = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (spnCheckInExpiration == null) {
        break missingId;
      }

      id = R.id.spn_usage;
      AutoCompleteTextView spnUsage = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (spnUsage == null) {
        break missingId;
      }

      id = R.id.sv_services_offered;
      ScrollView svServicesOffered = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (svServicesOffered == null) {
        break missingId;
      }

      id = R.id.til_check_in_expiration;
      TextInputLayout tilCheckInExpiration = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (tilCheckInExpiration == null) {
        break missingId;
      }

      id = R.id.til_usage;
      TextInputLayout tilUsage = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (tilUsage == null) {
        break missingId;
      }

      id = R.id.tv_send_check_in_request_hint;
      MaterialTextView tvSendCheckInRequestHint = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSendCheckInRequestHint == null) {
        break missingId;
      }

      id = R.id.tv_services_label;
      TextView tvServicesLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvServicesLabel == null) {
        break missingId;
      }

      id = R.id.tv_wait;
      MaterialTextView waitText = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (waitText == null) {
        break missingId;
      }

      // The same ConstraintLayout is passed twice, as the root and as the constraintLayout
      // argument.
      return new CheckInDialogBinding(constraintLayout, brDialogCheckIn2, btnGenerate,
              constraintLayout, glDialogForwardEnd, glDialogForwardStart, pbGenerate,
              rvServicesOffered, spnCheckInExpiration, spnUsage, svServicesOffered,
              tilCheckInExpiration, tilUsage, tvSendCheckInRequestHint, tvServicesLabel, waitText);
    }
    // When several views are absent, only the first in lookup order is named. For example, if both
    // pb_generate and tv_wait are missing, the message names pb_generate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
