/*
 * Binds the network printer settings panel and exposes the IP address and port EditText fields so
 * the entered values can be read. bind requires both edit texts and their two TextInputLayout
 * wrappers under the given root, checking them in that order.
 */
package ui.binding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.soltator.ezturnscast.R;

import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

public final class NetworkPrinterSettingsBinding {
    /**
     * Holds whatever text the user entered; this class does no parsing or validation of the
     * address or port.
     */
    @NonNull
    public final EditText ipAddressEdit;

    @NonNull
    public final EditText portEdit;

    private NetworkPrinterSettingsBinding(@NonNull ConstraintLayout rootView,
                                          @NonNull EditText ipAddressEditText,
                                          @NonNull EditText portEditText,
                                          @NonNull TextInputLayout ipAddressLayout,
                                          @NonNull TextInputLayout portLayout) {
        this.ipAddressEdit = ipAddressEditText;
        this.portEdit = portEditText;
    }

    /**
     * Edit texts are looked up before their wrapper layouts, so a layout missing both the port
     * field and its wrapper reports the port field's ID. A view found under a listed ID must match
     * the cast type, or a ClassCastException is thrown instead of the NullPointerException.
     */
    @NonNull
    public static NetworkPrinterSettingsBinding bind(@NonNull View rootView) {
        EditText ipAddressEditText = (EditText) ViewBindings.findChildViewById(rootView, R.id.ip_address_edit_text);
        if (ipAddressEditText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.ip_address_edit_text));
        } else {
            EditText portEditText = (EditText) ViewBindings.findChildViewById(rootView, R.id.port_edit_text);
            if (portEditText == null) {
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.port_edit_text));
            } else {
                TextInputLayout ipAddressLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, R.id.til_ip_address);
                if (ipAddressLayout == null) {
                    throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.til_ip_address));
                } else {
                    TextInputLayout portLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, R.id.til_port);
                    if (portLayout == null) {
                        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.til_port));
                    } else {
                        // rootView is cast to ConstraintLayout here. PrinterSelectDialogBinding
                        // also binds this class as a nested section of its dialog.
                        return new NetworkPrinterSettingsBinding((ConstraintLayout) rootView, ipAddressEditText, portEditText, ipAddressLayout, portLayout);
                    }
                }
            }
        }
    }
}
