/*
 * Inflates and binds the open-web dialog, which holds a ViewFlipper and an included section bound
 * through ProviderInfoBinding. bind resolves the included view first and delegates its inner
 * lookups to ProviderInfoBinding.bind. A failure inside that section therefore surfaces before the
 * flipper is checked.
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

public final class OpenWebDialogBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Nested binding for the view with ID show_url_child; its own fields are resolved relative to
     * that view, not to the dialog root.
     */
    @NonNull
    public final ProviderInfoBinding showUrlChild;

    @NonNull
    public final ViewFlipper viewFlipper;

    private OpenWebDialogBinding(@NonNull ConstraintLayout rootView, @NonNull ProviderInfoBinding showUrlChild, @NonNull ViewFlipper viewFlipper) {
        this.rootView = rootView;
        this.showUrlChild = showUrlChild;
        this.viewFlipper = viewFlipper;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static OpenWebDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true; the one-argument overload passes null
     * and false.
     */
    @NonNull
    public static OpenWebDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dialog_open_web, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static OpenWebDialogBinding bind(@NonNull View rootView) {
        View viewBinding = ViewBindings.findChildViewById(rootView, R.id.show_url_child);
        if (viewBinding == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.show_url_child));
        } else {
            // Exceptions from ProviderInfoBinding.bind propagate unchanged; this method adds no
            // wrapping or recovery.
            ProviderInfoBinding showUrlChild = ProviderInfoBinding.bind(viewBinding);
            ViewFlipper viewFlipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, R.id.view_flipper);
            if (viewFlipper == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.view_flipper));
            } else {
                // The flipper is looked up after the nested binding, so both must exist. The root
                // must be a ConstraintLayout.
                return new OpenWebDialogBinding((ConstraintLayout) rootView, showUrlChild, viewFlipper);
            }
        }
    }
}
