package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import base.BaseDialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ui.binding.VoiceMessageDialogBinding;

/**
 * Edits the text the displays speak when a turn is called. OK sends it to the voice update
 * function and closes once that has finished; the default button puts the stock message back in
 * the field. The target fragment gets onActivityResult with its request code when the dialog
 * closes: RESULT_OK after a save, RESULT_CANCELED otherwise.
 */
public class VoiceMessageDialog extends BaseDialogFragment {

    /**
     * Entry point for callers, in the shape of a companion object.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * Shows the dialog; target receives the result under requestCode.
         */
        public void show(Fragment target, int requestCode) {
            VoiceMessageDialog dialog = new VoiceMessageDialog();
            dialog.setTargetFragment(target, requestCode);
            dialog.show(target.requireActivity().getSupportFragmentManager(), "voice_message_dialog");
        }
    }

    private VoiceMessageDialogBinding binding;

    /**
     * Set once the result has gone to the target, so it is sent only once.
     */
    private boolean resultSent = false;

    public VoiceMessageDialog() {
    }

    private void sendResult(int resultCode) {
        if (!resultSent) {
            resultSent = true;
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), resultCode, null);
            }
        }
    }

    private void onCloseClick(View view) {
        sendResult(Activity.RESULT_CANCELED);
        dismiss();
    }

    private void onDefaultClick(View view) {
        binding.voiceMessageInput.setText(getString(R.string.demo_voice_message));
    }

    /**
     * The controls stay locked until the update function answers. A failure shows an error and
     * leaves the dialog open for another try.
     */
    private void onOkClick(View view) {
        Editable text = binding.voiceMessageInput.getText();
        String message = text != null ? text.toString().trim() : "";
        if (message.isEmpty() || UserDataStore.instance == null) return;
        setSaving(true);
        UserDataStore.instance.setVoiceMessage(message).addOnCompleteListener(new OnCompleteListener<Object>() {
            @Override
            public void onComplete(@NonNull Task<Object> task) {
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    sendResult(Activity.RESULT_OK);
                    dismissAllowingStateLoss();
                } else {
                    setSaving(false);
                    Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setSaving(boolean saving) {
        binding.progressBar.setVisibility(saving ? View.VISIBLE : View.INVISIBLE);
        binding.okButton.setEnabled(!saving);
        binding.setDefaultButton.setEnabled(!saving);
        binding.closeButton.setEnabled(!saving);
        binding.voiceMessageLayout.setEnabled(!saving);
        binding.voiceMessageInput.setEnabled(!saving);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = VoiceMessageDialogBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view keeps the edited text through the view state; only a new dialog starts
        // from the stored message.
        if (savedInstanceState == null && UserDataStore.instance != null) {
            binding.voiceMessageInput.setText(UserDataStore.instance.getVoiceMessageText());
        }
        // OK is enabled only while the field holds some text.
        Editable text = binding.voiceMessageInput.getText();
        binding.okButton.setEnabled(text != null && text.toString().trim().length() > 0);
        binding.voiceMessageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                binding.okButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        binding.progressBar.setVisibility(View.INVISIBLE);
        binding.okButton.setOnClickListener(this::onOkClick);
        binding.setDefaultButton.setOnClickListener(this::onDefaultClick);
        binding.closeButton.setOnClickListener(this::onCloseClick);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        sendResult(Activity.RESULT_CANCELED);
        super.onCancel(dialog);
    }
}
