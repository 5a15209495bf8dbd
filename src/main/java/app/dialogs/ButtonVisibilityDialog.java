/*
 * Shows the services in a list and stores the ones the user leaves unselected as hidden in
 * Settings, but only when OK is pressed. onViewCreated fills the adapter from the Bundle written
 * by onSaveInstanceState when there is one, and otherwise from Settings, so edits survive a
 * recreation without being persisted. The save path and the saved state both take the adapter's
 * unselected services as the hidden set. Cancel just dismisses and leaves Settings as it was.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapters.ServiceOfferAdapter;

import ar.com.soltator.ezturnscast.utils.Settings;

import app.printing.Callback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import markers.AppDialogMarker;

import ui.binding.ButtonVisibilityDialogBinding;

/**
 * Dialog which lets the user choose which services are hidden
 */
public class ButtonVisibilityDialog extends BaseDialogFragment implements AppDialogMarker {

   private ButtonVisibilityDialogBinding binding;
   /**
    * Created in onViewCreated. onSaveClick and onSaveInstanceState both read its unselected
    * services, so both assume the view has already been created.
    */
   private ServiceOfferAdapter hiddenServicesAdapter;
   private Callback<Integer> itemCallback = new Callback<Integer>() {
      @Override
      public void call(Integer integer) {

      }
   };

   private void onCancelClick(View view) {
      dismiss();
   }

   private void onSaveClick(View view) {
      // Services left unselected in the list become the hidden set, and every selected service
      // stays visible.
      Settings.instance.setHiddenServices(hiddenServicesAdapter.getUnselectedServices());
      dismiss();
   }

   /**
    * Takes the host fragment only to reach its activity's fragment manager. The argument Bundle is
    * empty.
    */
   public static void show(Fragment fragment) {
      Bundle args = new Bundle();

      ButtonVisibilityDialog dialog = new ButtonVisibilityDialog();
      dialog.setArguments(args);
      dialog.show(fragment.requireActivity().getSupportFragmentManager(), "button_visibility_dialog");
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      binding = ButtonVisibilityDialogBinding.inflate(getLayoutInflater(), container, false);
      return binding.getRoot();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
   }

   @Override
   public void onDestroyView() {
      // Detaching the adapter lets it drop its store callback.
      binding.servicesList.setAdapter(null);
      super.onDestroyView();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Copied into an ArrayList because a Bundle stores string lists, not sets. The key must
      // match the one read in onViewCreated.
      ArrayList<String> hiddenServices = new ArrayList<>(hiddenServicesAdapter.getUnselectedServices());
      savedInstanceState.putStringArrayList("saved_hidden_services", hiddenServices);
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Set<String> hiddenServices;
      // Saved state takes priority over Settings, so a rotation keeps toggles that were not yet
      // saved. A present key with a null list gives an empty hidden set, which means nothing is
      // hidden.
      if (savedInstanceState != null && savedInstanceState.containsKey("saved_hidden_services")) {
         ArrayList<String> hiddenServicesList = savedInstanceState.getStringArrayList("saved_hidden_services");
         if (hiddenServicesList != null)
            hiddenServices = new HashSet<>(hiddenServicesList);
         else
            hiddenServices = new HashSet<>();
      }
      else
         hiddenServices = Settings.instance.getHiddenServices();
      hiddenServicesAdapter = new ServiceOfferAdapter(requireActivity(), true, hiddenServices, itemCallback);
      binding.servicesList.setAdapter(hiddenServicesAdapter);
      binding.servicesList.setLayoutManager(new LinearLayoutManager(requireActivity()));
      binding.closeButton.setOnClickListener(this::onCancelClick);
      binding.okButton.setOnClickListener(this::onSaveClick);
   }

}
