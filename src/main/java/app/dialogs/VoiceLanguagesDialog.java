/*
 * Lets the user pick a voice language from a list and a female or male voice. On OK it hands the
 * choice to a TaskStatusViewModel rather than writing it to the store. An adapter data observer
 * re-enables and pre-checks the two voice buttons whenever the language list reports changed
 * items, based on which voice keys the store has for the selected language. The view model's state
 * then drives the dialog: one value locks the controls behind a progress indicator and another
 * closes it.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LanguageAdapter;
import app.progress.TaskStatusViewModel;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import java.util.Map;

import markers.AppDialogMarker;

import ui.binding.VoiceLanguagesDialogBinding;

public class VoiceLanguagesDialog extends BaseDialogFragment implements AppDialogMarker {

   private VoiceLanguagesDialogBinding binding;
   private TaskStatusViewModel viewModel;
   private LanguageAdapter languageAdapter;
   /**
    * 0 stands for the female button and 1 for the male button, matching getVoiceGender. The button
    * clicks keep it current, and it decides the checked button when a language offers both voices.
    */
   private int selectedVoice;
   private RecyclerView.AdapterDataObserver adapterObserver;

   public VoiceLanguagesDialog() {
      super(false);
   }

   private void onCloseClick(View view) {
      dismiss();
   }

   private void onFirstOptionSelected(View view) {
      selectedVoice = 0;
   }

   private void onSecondOptionSelected(View view) {
      selectedVoice = 1;
   }

   private void onSaveClick(View view) {
      if (UserDataStore.instance != null) {
         // The checked button differs from the stored voice gender
         boolean newVoice = binding.femaleButton.isChecked() && UserDataStore.instance.getVoiceGender() == 1 ||
                 binding.maleButton.isChecked() && UserDataStore.instance.getVoiceGender() == 0;
         // Starts the check only when the language or the voice differs from what is stored;
         // otherwise OK just closes the dialog. The second argument is 0 when the female button is
         // checked and 1 otherwise, for example 1 ^ 1 = 0 for female.
         if (!UserDataStore.instance.getVoiceLanguage().equals(languageAdapter.getSelectedLanguageCode()) || newVoice)
            viewModel.startCheck(languageAdapter.getSelectedLanguageCode(), 1 ^ (binding.femaleButton.isChecked() ? 1 : 0));
         else
            dismiss();
      }

   }

   public static void show(FragmentActivity activity) {
      VoiceLanguagesDialog dialog = new VoiceLanguagesDialog();
      dialog.show(activity.getSupportFragmentManager(), "voice_languages_dialog");
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retaining the instance keeps selectedVoice and the fragment-scoped view model across
      // configuration changes.
      setRetainInstance(true);
      viewModel = new ViewModelProvider(this).get(TaskStatusViewModel.class);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      binding = VoiceLanguagesDialogBinding.inflate(getLayoutInflater(), container, false);
      return binding.getRoot();
   }

   @Override
   public void onDestroyView() {
      // Unregistering stops the observer from touching a binding whose views are gone.
      languageAdapter.unregisterAdapterDataObserver(adapterObserver);
      super.onDestroyView();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      languageAdapter = new LanguageAdapter(binding.voiceLanguagesList, binding.voiceLanguagesList.getLayoutManager());
      binding.voiceLanguagesList.setAdapter(languageAdapter);
      binding.closeButton.setOnClickListener(this::onCloseClick);
      adapterObserver = new RecyclerView.AdapterDataObserver() {
         @Override
         public void onItemRangeChanged(int positionStart, int itemCount) {
            boolean hasFemale = false;
            boolean hasMale = false;
            String languageCode = languageAdapter.getSelectedLanguageCode();
            // Clearing first means a language with neither voice key ends with no button checked.
            // With a null code the buttons keep their enabled state.
            binding.toggleGroup.clearChecked();
            if (languageCode != null) {
               Map<String, String> voices = UserDataStore.instance.getVoicesForLanguage(languageCode);
               if (voices != null) {
                  hasFemale = voices.containsKey("female");
                  hasMale = voices.containsKey("male");
               }
               binding.femaleButton.setEnabled(hasFemale);
               binding.maleButton.setEnabled(hasMale);
               if (hasFemale && !hasMale) {
                  binding.femaleButton.setChecked(true);
                  binding.maleButton.setChecked(false);
               } else if (hasMale && !hasFemale) {
                  binding.maleButton.setChecked(true);
                  binding.femaleButton.setChecked(false);
               } else if (hasMale && hasFemale) {
                  binding.maleButton.setChecked(selectedVoice == 1);
                  binding.femaleButton.setChecked(selectedVoice == 0);
               }
            }
         }
      };
      languageAdapter.registerAdapterDataObserver(adapterObserver);
      if (UserDataStore.instance != null) {
         selectedVoice = UserDataStore.instance.getVoiceGender();
         binding.maleButton.setChecked(selectedVoice == 1);
         binding.femaleButton.setChecked(selectedVoice == 0);
         languageAdapter.selectLanguage(UserDataStore.instance.getVoiceLanguage());
      }
      binding.femaleButton.setOnClickListener(this::onFirstOptionSelected);
      binding.maleButton.setOnClickListener(this::onSecondOptionSelected);
      binding.okButton.setOnClickListener(this::onSaveClick);
      viewModel.getState().observe(getViewLifecycleOwner(), new Observer<Integer>() {
         @Override
         public void onChanged(Integer action) {
            // Only states 1 and 2 act; any other value is ignored.
            switch (action) {
               case 1:
                  showLoading(false);
                  break;
               case 2:
                  dismiss();
                  break;
            }
         }
      });
   }

   public void showLoading(boolean isChecking) {
      // Only a false argument has an effect. It shows the progress indicator and disables every
      // control, while true leaves the dialog unchanged.
      if (!isChecking) {
         binding.progressIndicator.show();
         binding.okButton.setVisibility(View.INVISIBLE);
         binding.femaleButton.setEnabled(false);
         binding.maleButton.setEnabled(false);
         binding.voiceLanguagesList.setEnabled(false);
         binding.closeButton.setEnabled(false);
      }
   }

}
