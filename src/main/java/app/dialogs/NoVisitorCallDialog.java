/*
 * Offers choices for a window and service pair: calling through a FilterSpec event, opening the
 * service's settings or kiosk mode through TaggedPayload events on the default EventBus, or
 * closing. Both names arrive as fragment arguments set by show and are read in onCreateView. Each
 * click handler posts its event, when its required names are present, and then dismisses the
 * dialog either way. A more-options button swaps the whole constraint layout between two layout
 * resources and resizes the dialog afterwards.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import markers.AppDialogMarker;

import ui.binding.NoVisitorCallDialogBinding;

import app.data.FilterSpec;
import app.data.TaggedPayload;

public class NoVisitorCallDialog extends BaseDialogFragment implements AppDialogMarker
{
    private String windowName;

    private String serviceName;

    private NoVisitorCallDialogBinding binding;

    /**
     * The settings event carries the service name and is skipped when that name is null; the
     * dialog closes either way.
     */
    private void onServiceSettingsClick (View v)
    {
        if (serviceName != null)
        {
            org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedPayload("launch_service_settings", serviceName));
        }

        dismiss();
    }

    private void onKioskModeClick (View v)
    {
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedPayload("launch_kiosk_mode"));

        dismiss();
    }

    private void onMoreOptionsClick (View v)
    {
        // The current visibility of the settings button decides the direction: gone means expand
        // to the more-options constraints with a down chevron, otherwise return to the base layout
        // with a right chevron.
        final boolean   show = (binding.openServiceSettingsButton.getVisibility() == View.GONE);
        ConstraintSet   cs = new ConstraintSet();

        cs.clone(requireContext(), show ? R.layout.dialog_no_visitor_call_more_options : R.layout.dialog_no_visitor_call);

        binding.optionsButton.setIconResource(show ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_right);

        // Constraints cloned from a layout resource are applied to the live root, so only
        // positions and visibilities change, not the views or their listeners.
        cs.applyTo(binding.getRoot());

        // The resize through requestPermission is posted 250 ms later, so it runs after the new
        // constraints have been applied.
        new Handler().postDelayed(this::requestPermission, 250);
    }

    private void requestPermission ()
    {
        AppUtils.adjustDialogSize(this);
    }

    private void onCallClick (View v)
    {
        if ((windowName != null) && (serviceName != null))
        {
            // The last two FilterSpec fields are passed as null; the event is posted only when
            // both names are present.
            org.greenrobot.eventbus.EventBus.getDefault().post(new FilterSpec(windowName, serviceName, null, null));
        }

        dismiss();
    }

    private void onCancelClick (View v)
    {
        dismiss();
    }

    /**
     * Both names go into the arguments Bundle so they survive recreation of the fragment.
     */
    public static void show (FragmentActivity activity, String windowName, String serviceName)
    {
        NoVisitorCallDialog		dialog = new NoVisitorCallDialog();
        Bundle                  bundle = new Bundle();

        bundle.putString("window", windowName);
        bundle.putString("service", serviceName);

        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "NoVisitorCallDialog");
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Bundle                  args = getArguments();

        if (args != null)
        {
            windowName = args.getString("window", null);
            serviceName = args.getString("service", null);
        }

        setCancelable(true);

        // Views are inflated and their click handlers wired only when the fragment is attached to
        // an activity.
        if (getLifecycleActivity() != null)
        {
            binding = NoVisitorCallDialogBinding.inflate(getLayoutInflater());
            binding.openServiceSettingsButton.setOnClickListener(this::onServiceSettingsClick);
            binding.openKioskModeButton.setOnClickListener(this::onKioskModeClick);
            binding.optionsButton.setOnClickListener(this::onMoreOptionsClick);
            binding.callButton.setOnClickListener(this::onCallClick);
            binding.closeButton.setOnClickListener(this::onCancelClick);
        }

        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss (@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart ()
    {
        super.onStart();

        UserDataStore store = UserDataStore.instance;
    }

    @Override
    public void onPause ()
    {
        super.onPause();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        UserDataStore store = UserDataStore.instance;
        super.onStop();
    }
}
