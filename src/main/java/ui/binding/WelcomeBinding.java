/*
 * Binds the welcome screen and exposes a services RecyclerView, two welcome text views and the
 * root. bind resolves three IDs in order (the list, the title, then the second line) and throws on
 * the first absent one.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;

import androidx.viewbinding.ViewBindings;

public final class WelcomeBinding {
    /**
     * Returned by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Field names differ from the IDs: rvServices holds the view with ID kiosk_content_controls,
     * tvWelcomeTitle holds tv_welcome and tvWelcomeMessage holds tv_welcome2.
     */
    @NonNull
    public final RecyclerView rvServices;

    @NonNull
    public final TextView tvWelcomeTitle;

    @NonNull
    public final TextView tvWelcomeMessage;

    private WelcomeBinding(@NonNull ConstraintLayout rootView,
                           @NonNull RecyclerView kioskContentControls,
                           @NonNull TextView welcomeText,
                           @NonNull TextView welcomeSubtitle) {
        this.rootView = rootView;
        this.rvServices = kioskContentControls;
        this.tvWelcomeTitle = welcomeText;
        this.tvWelcomeMessage = welcomeSubtitle;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * No inflate method is offered. The caller must supply an already inflated root that is a
     * ConstraintLayout, or the final cast throws ClassCastException.
     */
    @NonNull
    public static WelcomeBinding bind(@NonNull View rootView) {
        RecyclerView kioskContentControls = (RecyclerView) ViewBindings.findChildViewById(rootView, R.id.kiosk_content_controls);
        if (kioskContentControls == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.kiosk_content_controls));
        } else {
            TextView welcomeText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_welcome);
            if (welcomeText == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_welcome));
            } else {
                TextView welcomeSubtitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_welcome2);
                if (welcomeSubtitle == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_welcome2));
                } else {
                    // Reached only when all three lookups succeed.
                    return new WelcomeBinding((ConstraintLayout) rootView, kioskContentControls, welcomeText, welcomeSubtitle);
                }
            }
        }
    }
}
