/*
 * Inflates and binds the no-visitor-call dialog, holding its call, close, kiosk-mode,
 * service-settings and options buttons so callers can wire them up. inflate builds the view tree
 * from the dialog layout and passes it to bind. bind walks ten IDs in a fixed sequence and throws
 * a NullPointerException naming the first one that is absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class NoVisitorCallDialogBinding {
    /**
     * Returned by getRoot as the top of this binding's view tree.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Non-null on every instance, since bind throws before construction if btn_call is absent; the
     * same holds for the other four buttons.
     */
    @NonNull
    public final MaterialButton callButton;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final MaterialButton openKioskModeButton;

    @NonNull
    public final MaterialButton openServiceSettingsButton;

    @NonNull
    public final MaterialButton optionsButton;

    private NoVisitorCallDialogBinding(@NonNull ConstraintLayout rootView,
                                       @NonNull MaterialButton callButton,
                                       @NonNull ImageButton closeButton,
                                       @NonNull MaterialButton openKioskModeButton,
                                       @NonNull MaterialButton openServiceSettingsButton,
                                       @NonNull MaterialButton optionsButton,
                                       @NonNull Guideline guideline,
                                       @NonNull TextView hintText,
                                       @NonNull TextView kioskModeHintText,
                                       @NonNull TextView serviceSettingsHintText,
                                       @NonNull TextView titleText) {
        this.rootView = rootView;
        this.callButton = callButton;
        this.closeButton = closeButton;
        this.openKioskModeButton = openKioskModeButton;
        this.openServiceSettingsButton = openServiceSettingsButton;
        this.optionsButton = optionsButton;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Convenience overload for a tree not attached to any parent; equivalent to inflate(inflater,
     * null, false).
     */
    @NonNull
    public static NoVisitorCallDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null or addView throws a
     * NullPointerException.
     */
    @NonNull
    public static NoVisitorCallDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the inflated root itself rather than parent,
        // and bind needs that root as its rootView. The explicit addView afterwards attaches it
        // when requested.
        View view = inflater.inflate(R.layout.dialog_no_visitor_call, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    /**
     * The nesting makes the lookups run strictly in order: call, close, kiosk mode, service
     * settings, options, guideline, hint, kiosk mode hint, service settings hint, title. If a
     * layout lacks both the options button and the title, only the options button ID appears in
     * the exception.
     */
    @NonNull
    public static NoVisitorCallDialogBinding bind(@NonNull View rootView) {
        // The cast happens before the null check. A null result casts without error, so a missing
        // view reaches the check, while a view of the wrong type throws ClassCastException first.
        MaterialButton callButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_call);
        if (callButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_call));
        } else {
            ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btn_close);
            if (closeButton == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_close));
            } else {
                MaterialButton openKioskModeButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_open_kiosk_mode);
                if (openKioskModeButton == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_open_kiosk_mode));
                } else {
                    MaterialButton openServiceSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_open_service_settings);
                    if (openServiceSettingsButton == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_open_service_settings));
                    } else {
                        MaterialButton optionsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_options);
                        if (optionsButton == null) {
                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_options));
                        } else {
                            // The guideline ID comes from the Material components R class rather
                            // than the app's own R. The layout must use that library ID for this
                            // lookup to succeed.
                            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, com.google.android.material.R.id.guideline);
                            if (guideline == null) {
                                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(com.google.android.material.R.id.guideline));
                            } else {
                                TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_hint);
                                if (hintText == null) {
                                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_hint));
                                } else {
                                    TextView kioskModeHintText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_kiosk_mode_hint);
                                    if (kioskModeHintText == null) {
                                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_kiosk_mode_hint));
                                    } else {
                                        TextView serviceSettingsHintText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_service_settings_hint);
                                        if (serviceSettingsHintText == null) {
                                            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_service_settings_hint));
                                        } else {
                                            // tv_title is also the ID the mail verification dialog
                                            // uses. Lookups are scoped to this rootView, so the
                                            // two layouts do not interfere.
                                            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_title);
                                            if (titleText == null) {
                                                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_title));
                                            } else {
                                                // Reached only after all ten lookups return
                                                // non-null. The cast requires the root to be a
                                                // ConstraintLayout. Each found view must already
                                                // match its cast type, for example an ImageButton
                                                // under btn_close, or an earlier cast throws
                                                // ClassCastException.
                                                return new NoVisitorCallDialogBinding((ConstraintLayout) rootView, callButton, closeButton, openKioskModeButton, openServiceSettingsButton, optionsButton, guideline, hintText, kioskModeHintText, serviceSettingsHintText, titleText);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
