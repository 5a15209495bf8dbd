/*
 * Edits the ticket header and footer text kept in the shared Settings. onCreateDialog loads the
 * current values into two text fields, and an info button shows the placeholder hint as a toast.
 * The OK handler attached in onShow writes both fields back to Settings and then dismisses. Cancel
 * closes without saving.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import markers.AppDialogMarker;

public class TicketHeaderDialog extends DialogFragment implements AppDialogMarker {
    private ImageButton infoButton;
    private Settings settings;
    private EditText headerEditText;
    private EditText footerEditText;
    private ViewGroup rootView;

    private void showPlaceholderHint() {
        // The hint string passes through AppUtils.formatText and is shown for the long toast
        // duration.
        Toast.makeText(getContext(), AppUtils.formatText(getString(R.string.ticket_placeholder_hint)), Toast.LENGTH_LONG).show();

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Settings.instance is read once per dialog creation and kept for the OK handler.
        settings = Settings.instance;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.pref_printer_header_footer_title));
        // Left null so that onShow can replace the default close-on-click with a handler that
        // saves first.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling never touches Settings, so any edits are discarded.
                TicketHeaderDialog.this.getDialog().cancel();
            }
        });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog builder attaches the view itself.
        View viewAddUpdate = inflater.inflate(R.layout.dialog_ticket_header, null);
        rootView = (ViewGroup)viewAddUpdate.getRootView();
        infoButton = viewAddUpdate.findViewById(R.id.info_button);
        headerEditText = viewAddUpdate.findViewById(R.id.header_edit_text);
        footerEditText = viewAddUpdate.findViewById(R.id.footer_edit_text);
        headerEditText.setText(settings.getTicketHeader());
        footerEditText.setText(settings.getTicketFooter());
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaceholderHint();
            }
        });
        alertDialogBuilder.setView(viewAddUpdate);
        AlertDialog alertDialog = alertDialogBuilder.create();
        if(alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        }
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Both values are saved exactly as typed, without trimming, even when they
                        // are unchanged.
                        settings.setTicketHeader(headerEditText.getText().toString());
                        settings.setTicketFooter(footerEditText.getText().toString());
                        // Dismiss once everything is OK.
                        Dialog dialog = getDialog();
                        if(dialog != null){
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return alertDialog;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
