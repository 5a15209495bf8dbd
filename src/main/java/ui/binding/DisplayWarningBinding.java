/*
 * Binds a warning screen whose root is a ConstraintLayout and exposes its back and quit buttons so
 * a caller can attach click handlers. bind looks up five views: the two buttons, a warning image,
 * a warning text and a title. It rejects the layout unless every one of them is present.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class DisplayWarningBinding {
    /**
     * Non-null on every instance, because bind throws before construction when either button is
     * absent.
     */
    @NonNull
    public final MaterialButton backButton;

    @NonNull
    public final MaterialButton quitButton;

    private DisplayWarningBinding(@NonNull ConstraintLayout rootView,
                                  @NonNull MaterialButton backButton,
                                  @NonNull MaterialButton quitButton,
                                  @NonNull AppCompatImageView warningImage,
                                  @NonNull TextView warningText,
                                  @NonNull TextView warningTitleText) {
        this.backButton = backButton;
        this.quitButton = quitButton;
    }

    /**
     * The checks run one after another with early throws instead of nested branches. The first
     * absent ID stops the method, so a layout missing both the image and the title reports only
     * the image. Each NullPointerException names the resource through getResourceName, which
     * points to the layout variant that lacks a view.
     */
    @NonNull
    public static DisplayWarningBinding bind(@NonNull View rootView) {
        MaterialButton backButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_back);
        if (backButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_back));
        }
        MaterialButton quitButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_quit);
        if (quitButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_quit));
        }
        AppCompatImageView warningImage = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.iv_display_warning);
        if (warningImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.iv_display_warning));
        }
        TextView warningText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_display_warning);
        if (warningText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_display_warning));
        }
        TextView warningTitleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_display_warning_title);
        if (warningTitleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_display_warning_title));
        }
        // Reached only after all five lookups succeed. The cast fails with ClassCastException if
        // rootView is not a ConstraintLayout.
        return new DisplayWarningBinding((ConstraintLayout) rootView, backButton, quitButton, warningImage, warningText, warningTitleText);
    }
}
