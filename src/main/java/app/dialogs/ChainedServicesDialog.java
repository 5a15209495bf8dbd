/*
 * Lets the user choose the services a service may be re-queued into and reports the list back to
 * the fragment that opened it. show stores a prefix, an adding flag and the candidate items in the
 * arguments, then sets the caller as target fragment with the shared request code. The dialog is
 * added through a transaction that tolerates state loss. onCreateView reads the candidates into
 * candidateServices and binds them to a list adapter; OK returns that same list to the target's
 * onActivityResult with RESULT_OK, and Cancel just closes.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ar.com.soltator.ezturnscast.R;

import app.adapters.ChainedServiceListAdapter;

import java.util.ArrayList;

import markers.AppDialogMarker;

public class ChainedServicesDialog extends DialogFragment implements AppDialogMarker  {
    /**
     * The list given to the adapter and later returned by onOkClicked. It is read from the
     * arguments in onCreateView, so it stays null if no arguments were set.
     */
    private ArrayList<ChainedServiceListAdapter.ChainedServiceItem> candidateServices;
    /**
     * The framework recreates fragments through a no-argument constructor, so all state travels
     * through the arguments.
     */
    public ChainedServicesDialog() {
        // Empty;
    }
    /**
     * Dismisses first, then sends the candidate list under CANDIDATE_SERVICES_KEY to the target
     * fragment, using the request code set in show. Without a target fragment the result is
     * dropped.
     */
    private void onOkClicked(View v) {
        dismiss();
        Fragment targetFragment = getTargetFragment();
        if(targetFragment!= null) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(CANDIDATE_SERVICES_KEY, candidateServices);
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
    private void onCancelClicked(View v) {
        dismiss();
    }
    /**
     * If the fragment is not attached to an activity, the dialog is never added.
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, but the transaction can then be lost on restore.
     */
    public static void show(Fragment fragment, String originalPrefix, ArrayList<ChainedServiceListAdapter.ChainedServiceItem> candidates, boolean isAdding) {
        ChainedServicesDialog dialog = new ChainedServicesDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ORIGINAL_PREFIX_KEY, originalPrefix);
        bundle.putBoolean(IS_ADDING_KEY, isAdding);
        bundle.putParcelableArrayList(CANDIDATE_SERVICES_KEY, candidates);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(fragment, requestCode);
        FragmentActivity activity = fragment.getActivity();
        if(activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titled dialog style lets the title set in onCreateView be displayed.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TitledDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String originalPrefix = null;
        boolean isAdding = false;
        if(args != null) {
            originalPrefix = args.getString(ORIGINAL_PREFIX_KEY);
            isAdding = args.getBoolean(IS_ADDING_KEY);
            candidateServices = args.getParcelableArrayList(CANDIDATE_SERVICES_KEY);
        }
        // Without an activity no layout is inflated, and null is returned as the content view.
        View rootView = null;
        Activity activity = getActivity();
        if(activity != null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rootView = layoutInflater.inflate(R.layout.dialog_select_chained_services, container, false);
            Dialog dialog = getDialog();
            if(dialog != null) {
                dialog.setTitle(getString(R.string.allow_re_queueing_into));
            }
            ChainedServiceListAdapter adapter = new ChainedServiceListAdapter(activity, R.layout.item_chained_service_list, candidateServices);
            ListView listview = rootView.findViewById(R.id.lv_chained_services);
            listview.setAdapter(adapter);
            Button button = rootView.findViewById(R.id.btn_chained_services_ok);
            button.setOnClickListener(this::onOkClicked);
            button = rootView.findViewById(R.id.btn_chained_services_cancel);
            button.setOnClickListener(this::onCancelClicked);
            // Replaces the window background with the rounded dialog drawable.
            Window w = getDialog().getWindow();
            if(w != null) {
                w.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
            }
        }
        return rootView;
    }
    public static final String CANDIDATE_SERVICES_KEY = "candidate_services";
    private static final String ORIGINAL_PREFIX_KEY = "original_prefix_key";
    private static final String IS_ADDING_KEY = "is_adding_key";
    public static final String TAG = "SelectChainedServicesFragment";
    /**
     * Request code passed to setTargetFragment and echoed back in onOkClicked. It is a mutable
     * static shared by every instance.
     */
    public static int requestCode = 2589;
}
