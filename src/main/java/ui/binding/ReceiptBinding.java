/*
 * Wraps a receipt layout: a logo image, header, number and footer texts, plus three images named
 * top, middle and bottom. Only bind is offered, so the view must already be inflated elsewhere.
 * bind requires all seven ids and a ConstraintLayout root. It then exposes the logo and the three
 * texts, and getRoot returns the root.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class ReceiptBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivReceiptLogo;

  @NonNull
  public final TextView tvReceiptFooter;

  @NonNull
  public final TextView tvReceiptHeader;

  @NonNull
  public final TextView tvReceiptNumber;

  /**
   * receiptBottom, receiptMiddle and receiptTop are accepted but not stored, so callers cannot
   * reach those images through this holder.
   */
  private ReceiptBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivReceiptLogo,
      @NonNull ImageView receiptBottom, @NonNull ImageView receiptMiddle,
      @NonNull ImageView receiptTop, @NonNull TextView tvReceiptFooter,
      @NonNull TextView tvReceiptHeader, @NonNull TextView tvReceiptNumber) {
    this.rootView = rootView;
    this.ivReceiptLogo = ivReceiptLogo;
    this.tvReceiptFooter = tvReceiptFooter;
    this.tvReceiptHeader = tvReceiptHeader;
    this.tvReceiptNumber = tvReceiptNumber;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReceiptBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked in the order logo, bottom, middle, top, footer, header, number. For example,
    // a layout lacking both receipt_middle and tv_receipt_number reports receipt_middle.
    missingId: {
      id = R.id.iv_receipt_logo;
      ImageView ivReceiptLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivReceiptLogo == null) {
        break missingId;
      }

      // The three receipt images are required, so removing one from the layout makes bind throw
      // even though no field refers to it.
      id = R.id.receipt_bottom;
      ImageView receiptBottom = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (receiptBottom == null) {
        break missingId;
      }

      id = R.id.receipt_middle;
      ImageView receiptMiddle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (receiptMiddle == null) {
        break missingId;
      }

      id = R.id.receipt_top;
      ImageView receiptTop = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (receiptTop == null) {
        break missingId;
      }

      id = R.id.tv_receipt_footer;
      TextView tvReceiptFooter = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptFooter == null) {
        break missingId;
      }

      id = R.id.tv_receipt_header;
      TextView tvReceiptHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptHeader == null) {
        break missingId;
      }

      id = R.id.tv_receipt_number;
      TextView tvReceiptNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptNumber == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after all seven lookups, so a missing view is
      // reported before a wrong root type.
      return new ReceiptBinding((ConstraintLayout) rootView, ivReceiptLogo, receiptBottom,
          receiptMiddle, receiptTop, tvReceiptFooter, tvReceiptHeader, tvReceiptNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
