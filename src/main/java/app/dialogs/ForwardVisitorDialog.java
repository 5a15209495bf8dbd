/*
 * Lets the user pick a target service to forward to, starting from either a single visitor or a
 * service, and reports the choice to MainActivity. showForVisitor and showForService put a
 * "visitor" or "from_service" argument. onViewCreated turns that into serviceName and, for a
 * visitor, the visitor field. It hands these to a ChainedServiceAdapter together with
 * serviceSelectedCallback. When the adapter calls back, the dialog dismisses itself and delivers
 * an Intent with the source and "to_service" to MainActivity.onActivityResult.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChainedServiceAdapter;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.VisitorEvent;

import base.BaseDialogFragment;

import app.printing.Callback;

import markers.AppDialogMarker;

public class ForwardVisitorDialog extends BaseDialogFragment implements AppDialogMarker {

    private ImageButton closeButton;
    private String serviceName = null;
    /**
     * Non-null only when the dialog was opened for a visitor; the callback then sends the visitor
     * instead of the service name.
     */
    private VisitorEvent visitor = null;

    // Callback that sends the selected target service to the main activity.
    private final Callback<Pair<String, String>> serviceSelectedCallback = new Callback<Pair<String, String>>() {

        @Override
        public void call(Pair<String, String> arg) {
            // Dismiss this dialog, since they've made their choice.
            dismiss();

            // The activity is read after dismiss(); the result is sent only when it is a
            // MainActivity, otherwise the choice is dropped.
            final FragmentActivity activity = getLifecycleActivity();
            if (activity != null && activity instanceof MainActivity) {
                final Intent data = new Intent();
                if (visitor != null) {
                    data.putExtra("from_visitor", visitor);
                }
                else {
                    data.putExtra("from_service", serviceName);
                }
                // Only the pair's second element is sent as the target service.
                data.putExtra("to_service", arg.second);
                ((MainActivity)activity).onActivityResult(43986,
                        Activity.RESULT_OK, data);
            }
        }
    };

    /**
     * Opens the dialog for one visitor; the visitor is serialized into the arguments and read back
     * in onViewCreated.
     */
    public static void showForVisitor(final FragmentActivity callingActivity, final VisitorEvent visitorEvent) {
        final Bundle args = new Bundle();
        args.putSerializable("visitor", visitorEvent);
        ForwardVisitorDialog dialog = new ForwardVisitorDialog();
        dialog.setArguments(args);
        dialog.show(callingActivity.getSupportFragmentManager(), "forward_visitor_dialog");
    }

    /**
     * Opens the dialog for a service tile; the prefix is stored under "from_service", the same key
     * the result later carries when no visitor is set.
     */
    public static void showForService(final FragmentActivity callingActivity, final String servicePrefix) {
        // Set up our dialog container
        final Bundle args = new Bundle();
        args.putString("from_service", servicePrefix);
        ForwardVisitorDialog dialog = new ForwardVisitorDialog();
        dialog.setArguments(args);
        dialog.show(callingActivity.getSupportFragmentManager(), "forward_visitor_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_forward_visitor, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets it drop its store callback.
        ((RecyclerView) getView().findViewById(R.id.rv_chained_services)).setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the dialog was called from either a visitor or service tile, record that information.
        if (getArguments() != null) {
            final String fromServiceTile = getArguments().getString("from_service");
            final VisitorEvent visitor = (VisitorEvent) getArguments().getSerializable("visitor");
            // If both arguments were present, the service tile wins and visitor stays null, so the
            // result carries "from_service".
            if (fromServiceTile != null) {
                serviceName = getArguments().getString("from_service");
            } else if (visitor != null) {
                serviceName = visitor.servicePrefix;
                this.visitor = visitor;
            }
        }

        ConstraintLayout primaryLayout = (ConstraintLayout) view;

        // Get the list view and the close button.
        final RecyclerView servicesListView = view.findViewById(R.id.rv_chained_services);
        closeButton = view.findViewById(R.id.ib_close_forward_visitor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Finish setting up the list view.
        final FragmentActivity callingActivity = requireActivity();
        // The adapter receives the source service name, which stays null when no arguments were
        // given, and calls serviceSelectedCallback with the chosen service.
        final ChainedServiceAdapter servicesAdapter = new ChainedServiceAdapter(callingActivity,
                serviceName, serviceSelectedCallback);
        servicesListView.setAdapter(servicesAdapter);
        servicesListView.setLayoutManager(new LinearLayoutManager(callingActivity));
    }
};
