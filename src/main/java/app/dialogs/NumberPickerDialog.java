/*
 * Shows a modal picker for either a plain integer range or a list of labelled choices, and reports
 * the chosen value back to a target fragment. Both static entry points store the title, the start
 * value, and either the bounds or the choice list in the fragment arguments. They then attach the
 * target fragment with a request code and add the dialog through a transaction. onCreateDialog
 * rebuilds the picker from those arguments, and the OK button hands the picker's value to the
 * target's onActivityResult with result code 1.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;

import java.util.ArrayList;

/**
 * The dialog is its own button listener, so both the OK and Cancel buttons are routed into
 * onClick.
 */
public class NumberPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Assigned in onCreateDialog and read in onClick, so the OK handler relies on the dialog
	 * having been built first.
	 */
	private NumberPicker picker;

	public static void showNumberPicker(Fragment targetFragment, String title, int selectedNumber,
	                                    int minNumber, int maxNumber, int requestCode) {
		Fragment dialog = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("selected_number", selectedNumber);
		args.putInt("min_number", minNumber);
		args.putInt("max_number", maxNumber);
		dialog.setArguments(args);
		// The target fragment and request code are how the result gets back; onClick reads them
		// through getTargetFragment and getTargetRequestCode.
		dialog.setTargetFragment(targetFragment, requestCode);
		FragmentManager fm = targetFragment.getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(dialog, NumberPickerDialog.class.getSimpleName());
		// Allowing state loss means that showing the dialog after the activity has saved its state
		// does not throw, but the dialog may not be restored later.
		ft.commitAllowingStateLoss();
	}

	public static void showChoicePicker(Fragment targetFragment, String title, int selectedNumber,
	                                    ArrayList<String> choices, int requestCode) {
		Fragment dialog = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		// No min or max is stored here. The presence of the choices list puts onCreateDialog into
		// choice mode, where selectedNumber is an index into the list.
		args.putStringArrayList("choices", choices);
		args.putInt("selected_number", selectedNumber);
		dialog.setArguments(args);
		dialog.setTargetFragment(targetFragment, requestCode);
		FragmentManager fm = targetFragment.getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(dialog, NumberPickerDialog.class.getSimpleName());
		ft.commitAllowingStateLoss();
	}

    // *************************************************************
    // Dialog.OnClickListener
    // *************************************************************

    @Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
			case Dialog.BUTTON_POSITIVE:
				Intent result = new Intent("dialog_result_action");
				// The value is read before dismissing. In choice mode it is the list index, not
				// the label.
				result.putExtra("selected_number", picker.getValue());
				dismiss();
				// The target only ever receives result code 1; Cancel sends nothing, so the target
				// hears only about a confirmed pick.
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, result);
				break;
			case Dialog.BUTTON_NEGATIVE:
				dismiss();
				break;
		}
	}

    // *************************************************************
    // DialogFragment
    // *************************************************************

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        int selectedNumber = args.getInt("selected_number");
		ArrayList<String> choices = args.getStringArrayList("choices");
		int maxNumber;
		int minNumber;
		// getStringArrayList returns null when the key was never put, which is the integer-range
		// case.
		if (choices == null) {
			maxNumber = args.getInt("max_number");
			minNumber = args.getInt("min_number");
		}
		else {
			// Choice mode maps the list to indexes; for example, three labels give the range 0 to
			// 2.
			maxNumber = choices.size()-1;
			minNumber = 0;
		}

		String title = args.getString("title");
		builder.setTitle(title)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_number_picker, null);
		picker = (NumberPicker) view.findViewById(R.id.number_picker);
		picker.setMaxValue(maxNumber);
		picker.setMinValue(minNumber);
		if (choices != null) {
			String values[] = new String[choices.size()];
			choices.toArray(values);
			// The range is set before the labels so the label count equals max minus min plus one,
			// which NumberPicker checks against.
			picker.setDisplayedValues(values);
		}
		// With wrapping off, scrolling stops at the bounds instead of cycling from max back to
		// min.
		picker.setWrapSelectorWheel(false);
		picker.setValue(selectedNumber);
		builder.setView(view);

		Dialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
		}

        return dialog;
    }
}
