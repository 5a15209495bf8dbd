/*
 * Inflates and binds the open-web-with-QR dialog, a ConstraintLayout holding a ViewFlipper and
 * four included sections: an error child, a progress child, a QR-scanning child and a success
 * child. bind locates each included view by ID and hands it to its own binding class in that
 * order, then looks up the flipper. Besides the root, only the scanning section's binding and the
 * flipper are public fields.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class OpenWebWithQrDialogBinding {
    /**
     * Private; reachable only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound through CameraPreviewBinding against the view with ID scan_qr_code_child; lookups
     * inside it are relative to that view.
     */
    @NonNull
    public final CameraPreviewBinding scanQrCodeChild;

    @NonNull
    public final ViewFlipper viewFlipper;

    private OpenWebWithQrDialogBinding(@NonNull ConstraintLayout rootView,
                                       @NonNull ErrorChildBinding errorChild,
                                       @NonNull CastingStatusBinding progressChild,
                                       @NonNull CameraPreviewBinding scanQrCodeChild,
                                       @NonNull IconBinding successChild,
                                       @NonNull ViewFlipper viewFlipper) {
        this.rootView = rootView;
        this.scanQrCodeChild = scanQrCodeChild;
        this.viewFlipper = viewFlipper;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static OpenWebWithQrDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is required when attachToParent is true, otherwise addView throws a
     * NullPointerException. bind runs after any attachment.
     */
    @NonNull
    public static OpenWebWithQrDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dialog_open_web_with_qr, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    /**
     * One local, viewBinding, is reused for each included section. It is reassigned before every
     * null check, so each check tests the lookup just made, never an earlier one.
     */
    @NonNull
    public static OpenWebWithQrDialogBinding bind(@NonNull View rootView) {
        View viewBinding = ViewBindings.findChildViewById(rootView, R.id.error_child);
        if (viewBinding == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.error_child));
        } else {
            ErrorChildBinding errorChild = ErrorChildBinding.bind(viewBinding);
            // Sections bind in the order error, progress, scan, success. An exception thrown
            // inside ErrorChildBinding.bind stops the method before the progress child is looked
            // up.
            viewBinding = ViewBindings.findChildViewById(rootView, R.id.progress_child);
            if (viewBinding == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.progress_child));
            } else {
                CastingStatusBinding progressChild = CastingStatusBinding.bind(viewBinding);
                viewBinding = ViewBindings.findChildViewById(rootView, R.id.scan_qr_code_child);
                if (viewBinding == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.scan_qr_code_child));
                } else {
                    CameraPreviewBinding scanQrCodeChild = CameraPreviewBinding.bind(viewBinding);
                    viewBinding = ViewBindings.findChildViewById(rootView, R.id.success_child);
                    if (viewBinding == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.success_child));
                    } else {
                        IconBinding successChild = IconBinding.bind(viewBinding);
                        // The flipper is resolved last, after all four nested bindings succeed.
                        ViewFlipper viewFlipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, R.id.view_flipper);
                        if (viewFlipper == null) {
                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.view_flipper));
                        } else {
                            // The root must be a ConstraintLayout, or this cast throws
                            // ClassCastException.
                            return new OpenWebWithQrDialogBinding((ConstraintLayout) rootView, errorChild, progressChild, scanQrCodeChild, successChild, viewFlipper);
                        }
                    }
                }
            }
        }
    }
}
