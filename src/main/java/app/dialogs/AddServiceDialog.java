/*
 * Shows a form for creating a service from a name, a one-letter prefix and a check-in method, and
 * hands the new service to UserDataStore. The static show method puts the prefixes and names
 * already taken into the fragment arguments, and onCreateView reads them back. onViewCreated
 * offers the free letters A to Z as prefixes, wires the listeners and creates the check-in method
 * adapter, which onDestroyView unsubscribes. submit validates the input, locks the form and starts
 * the asynchronous add; onAddComplete unlocks the form and, on success, reports the prefix to
 * MainActivity through onActivityResult with request code 177.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.adapters.CheckInMethodAdapter;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

import ui.binding.AddServiceDialogBinding;

public class AddServiceDialog extends BaseDialogFragment implements AppDialogMarker {
    /**
     * Prefixes already taken by existing services, read from the arguments in onCreateView. They
     * filter the free letters offered and make submit reject a duplicate prefix.
     */
    private ArrayList<String> usedPrefixes;
    /**
     * Names already taken, from the same arguments; submit rejects a trimmed name found here.
     * Stays null if the fragment has no arguments, and submit then skips its duplicate checks.
     */
    private ArrayList<String> usedNames;
    /**
     * Built lazily by getNameHelpSnackbar and reused for every later tap on the name field's help
     * icon.
     */
    private Snackbar nameHelpSnackbar;
    private Snackbar prefixHelpSnackbar;
    private AddServiceDialogBinding binding;
    /**
     * Supplies the check-in method labels and maps a chosen label back to its id. It is created in
     * onViewCreated and unsubscribed in onDestroyView.
     */
    private CheckInMethodAdapter methodAdapter;
    /**
     * Checks run in order: empty name, taken name, then prefix, so only the first failure is
     * reported. A bad name sets an error on the name field, while an empty or taken prefix only
     * shows the prefix help snackbar. The name is trimmed before comparing, but the prefix is
     * compared exactly as typed.
     */
    private void submit(View view) {
        // Verify input;
        String name = binding.serviceNameInput.getText().toString().trim();
        if(name.isEmpty()) {
            binding.serviceNameLayout.setError(getString(R.string.service_name_empty));
            return;
        }
        if(usedNames != null && usedNames.contains(name)) {
            binding.serviceNameLayout.setError(getString(R.string.service_name_already_exists));
            return;
        }
        String prefix = binding.prefixInput.getText().toString();
        if(prefix.isEmpty() || (usedPrefixes != null && usedPrefixes.contains(prefix))) {
            getPrefixHelpSnackbar().show();
            return;
        }
        Context context = getContext();
        UserDataStore userDataStore = UserDataStore.instance;
        // Without a context or the shared data store, nothing is saved and the form stays
        // unlocked.
        if(userDataStore == null || context == null) {
            return;
        }
        // Set check in method.
        long checkInMethod = methodAdapter.getIdForLabel(binding.checkInMethodInput.getText().toString());
        // Starts from the default service map for this context and overrides only the name and
        // check-in method, so every other field keeps its default value.
        Map<String, Object> service = UserDataStore.buildDefaultService(context);
        service.put("name", name);
        service.put("checkInMethod", checkInMethod);
        // Locking before the call keeps the user from submitting twice while the add is pending,
        // and onAddComplete re-enables the form. Because the listener is registered with the
        // activity, it is removed when that activity stops.
        lockForm();
        userDataStore.addService(prefix, service).addOnCompleteListener(requireActivity(), (task)-> onAddComplete(prefix, task));
    }
    /**
     * Toggles every input and button together and swaps the add button for the progress indicator
     * while disabled. It also makes the dialog non-cancelable, so back presses or outside touches
     * cannot close it during a save.
     */
    private void setFormEnabled(boolean enabled) {
        binding.serviceNameLayout.setEnabled(enabled);
        binding.prefixLayout.setEnabled(enabled);
        binding.checkInMethodLayout.setEnabled(enabled);
        binding.cancelButton.setEnabled(enabled);
        binding.advancedButton.setEnabled(enabled);
        binding.addButton.setEnabled(enabled);
        binding.addButton.setVisibility(enabled?View.VISIBLE:View.INVISIBLE);
        binding.progressIndicator.setVisibility(enabled?View.GONE:View.VISIBLE);
        setCancelable(enabled);
    }
    /**
     * The keys of services are the used prefixes and serviceNames holds the used names. Both are
     * put into new ArrayLists, because the Bundle stores string lists as ArrayList.
     */
    public static void show(FragmentActivity activity, Map<String, Map<String, Object>> services, Set<String> serviceNames) {
        AddServiceDialog fragment = new AddServiceDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(USED_PREFIXES_KEY, new ArrayList<>(services.keySet()));
        args.putStringArrayList(USED_NAMES_KEY, new ArrayList<>(serviceNames));
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "EZTURNS");
    }
    private void lockForm() {
        setFormEnabled(false);
    }
    /**
     * Builds the snackbar once, anchored to the check-in method field, with a five-second duration
     * and room for up to ten lines of explanation. Its OK action does nothing beyond the snackbar
     * closing itself when the action is tapped.
     */
    private Snackbar getNameHelpSnackbar() {
        if(nameHelpSnackbar == null){
            nameHelpSnackbar = Snackbar.make(binding.checkInMethodLayout, R.string.add_service_explanation, 5000);
            nameHelpSnackbar.setBackgroundTint(getResources().getColor(R.color.info_background));
            nameHelpSnackbar.setTextColor(getResources().getColor(R.color.primary_text));
            nameHelpSnackbar.setAction(android.R.string.ok, AddServiceDialog::onNameHelpOk);
            int maxLines = 10;
            TextView text = nameHelpSnackbar.getView().findViewById(ar.com.soltator.ezturnscast.R.id.snackbar_text);
            text.setMaxLines(maxLines);
        }
        return nameHelpSnackbar;
    }
    /**
     * Built the same way as getNameHelpSnackbar, but anchored to the prefix field with the prefix
     * explanation. It is shown from the prefix field's end icon and whenever submit rejects the
     * prefix.
     */
    private Snackbar getPrefixHelpSnackbar() {
        if(prefixHelpSnackbar == null){
            prefixHelpSnackbar = Snackbar.make(binding.prefixLayout, R.string.add_service_prefix_explanation, 5000);
            prefixHelpSnackbar.setBackgroundTint(getResources().getColor(R.color.info_background));
            prefixHelpSnackbar.setTextColor(getResources().getColor(R.color.primary_text));
            prefixHelpSnackbar.setAction(android.R.string.ok, AddServiceDialog::onPrefixHelpOk);
            int maxLines = 10;
            TextView text = prefixHelpSnackbar.getView().findViewById(ar.com.soltator.ezturnscast.R.id.snackbar_text);
            text.setMaxLines(maxLines);
        }
        return prefixHelpSnackbar;
    }
    private static void onNameHelpOk(View v) {
        // Nothing.
    }
    private static void onPrefixHelpOk(View v) {
        // Nothing;
    }
    private void showPrefixHelp(View v) {
        getPrefixHelpSnackbar().show();
    }
    private void cancel(View v) {
        dismiss();
    }
    /**
     * Runs on the activity's main thread once the add finishes. The form is re-enabled in every
     * case, so a failed add can be retried. Only on success is the dialog dismissed and the new
     * prefix passed to MainActivity as RESULT_OK with request code 177.
     */
    private void onAddComplete(String prefix, Task<?> task) {
        setFormEnabled(true);
        if(task.isSuccessful()) {
            dismiss();
            FragmentActivity activity = getLifecycleActivity();
            if(activity != null) {
                Intent intent = new Intent();
                intent.putExtra(ADDED_SERVICE_PREFIX_EXTRA, prefix);
                // The cast requires that the dialog was shown from MainActivity.
                MainActivity mainActivity = (MainActivity)activity;
                mainActivity.onActivityResult(ADD_SERVICE_REQUEST_CODE, Activity.RESULT_OK, intent);
            }
        }
    }
    /**
     * Reads the used lists before inflating, so onViewCreated, which runs afterwards, can filter
     * against them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            usedPrefixes = args.getStringArrayList(USED_PREFIXES_KEY);
            usedNames = args.getStringArrayList(USED_NAMES_KEY);
        }
        binding = AddServiceDialogBinding.inflate(getLayoutInflater(), container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter's subscription as the view is torn down; the adapter was created in
        // onViewCreated.
        methodAdapter.unsubscribe();
        super.onDestroyView();
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initialize prefix.
        Bundle args = getArguments();
        // Collects the letters A to Z not already used, in alphabetical order. For example, with A
        // and C taken the list starts B, D, E, and B is preselected.
        List<String> prefixes = new ArrayList<>();
        for(char letter = 'A'; letter <= 'Z'; letter++ ) {
            String stringLetter = String.valueOf(letter);
            if(!usedPrefixes.contains(stringLetter)) {
                prefixes.add(String.valueOf(letter));
            }
        }
        ArrayAdapter<String> prefixAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, prefixes);
        binding.prefixInput.setAdapter(prefixAdapter);
        // Preselects the first free letter. setText filters the dropdown by the new text, so
        // filtering with null afterwards restores the full list of free letters.
        binding.prefixInput.setText(prefixAdapter.getItem(0).toString());
        prefixAdapter.getFilter().filter(null);
        binding.prefixLayout.setEndIconOnClickListener(this::showPrefixHelp);
        // Treats a released touch whose x position is at or past the right edge minus the width of
        // the trailing compound drawable (index 2) as a tap on the name help icon. That tap shows
        // the help and consumes the event; any other touch returns false, so normal editing
        // continues.
        binding.serviceNameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch released on the trailing drawable.
                    if (event.getRawX() >= (binding.serviceNameInput.getRight() - (binding.serviceNameInput.getCompoundDrawables()[2].getBounds().width()))) {
                        getNameHelpSnackbar().show();
                        return true;
                    }
                }
                return false;
            }
        });
        // The field starts on the label the adapter gives for method id 0.
        methodAdapter = new CheckInMethodAdapter(getLifecycleActivity());
        binding.checkInMethodInput.setAdapter(methodAdapter);
        binding.checkInMethodInput.setText(methodAdapter.getFilter().convertResultToString(0L));
        // Picking a locked method closes this dialog without waiting for saved state and shows the
        // locked-feature screen instead. An unlocked choice simply stays in the field.
        binding.checkInMethodInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(methodAdapter.isItemLocked(position)) {
                    dismissAllowingStateLoss();
                    ActivityUtils.showLockedFeature((androidx.appcompat.app.AppCompatActivity)requireActivity());
                }
            }
        });
        binding.serviceNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reacts only when text is inserted at the start, such as typing the first
                // character. It clears any name error and, if the name's first letter in upper
                // case is still free, selects that letter as the prefix. Typing "bank" with B free
                // sets the prefix to B; with B taken the prefix is left as it was.
                if(start == 0 && count > 0) {
                    binding.serviceNameLayout.setError(null);
                    // Populate the first letter only if available.
                    String firstLetter = charSequence.subSequence(0, 1).toString().toUpperCase();
                    if(!usedPrefixes.contains(firstLetter)) {
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>)binding.prefixInput.getAdapter();
                        // getPosition returns -1 for a string not in the adapter, such as a digit
                        // or a symbol, and the prefix is then kept.
                        int found = adapter.getPosition(firstLetter);
                        if(found >= 0) {
                            binding.prefixInput.setText(prefixAdapter.getItem(found).toString());
                            prefixAdapter.getFilter().filter(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing.
            }
        });
        // Passes the current prefix and the trimmed name to MainActivity with result code 178,
        // then closes. Nothing is validated or saved on this path.
        binding.advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(ADDED_SERVICE_PREFIX_EXTRA, binding.prefixInput.getText().toString());
                intent.putExtra(ADDED_SERVICE_NAME_EXTRA, binding.serviceNameInput.getText().toString().trim());
                MainActivity mainActivity = (MainActivity)getLifecycleActivity();
                mainActivity.onActivityResult(ADD_SERVICE_REQUEST_CODE, ADD_SERVICE_ADVANCED_CODE, intent);
                dismiss();
            }
        });
        binding.cancelButton.setOnClickListener(this::cancel);
        binding.addButton.setOnClickListener(this::submit);
    }
    /**
     * Argument keys, plus the intent extras and codes that MainActivity receives through
     * onActivityResult.
     */
    private static final String USED_PREFIXES_KEY = "used_prefixes_key";
    public static final String ADDED_SERVICE_PREFIX_EXTRA = "added_service_prefix";
    public static final String ADDED_SERVICE_NAME_EXTRA = "added_service_name";
    private static final String USED_NAMES_KEY = "used_names_key";
    private static final int ADD_SERVICE_REQUEST_CODE = 177;
    private static final int ADD_SERVICE_ADVANCED_CODE = 178;
}
