/*
 * Binds an empty printer settings panel that holds no views. bind only rejects a null root and
 * requires that root to be a ConstraintLayout, otherwise the cast throws.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class NoPrinterSettingsBinding {
    private NoPrinterSettingsBinding(@NonNull ConstraintLayout rootView) {

    }

    @NonNull
    public static NoPrinterSettingsBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        } else {
            return new NoPrinterSettingsBinding((ConstraintLayout) rootView);
        }
    }

}
