/*
 * Manages one check-in invitation at a time. The user picks services, an expiration and a usage
 * limit and creates the invitation through UserDataStore, then sees it as a link and a QR code
 * with controls to pause, share, copy or delete it. A flipper switches between the create form and
 * the invitation view. showInvitation renders an invitation, or returns to the form when given
 * null. A popup backed by CheckInAdapter lists existing invitations, and picking one runs through
 * the same invitationCallback and showInvitation path as creation. Deletion takes two steps: a
 * confirmation dialog is shown with a result code, and the EventBus subscriber, registered between
 * onStart and onStop, deletes when the matching result arrives.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CheckInAdapter;
import app.adapters.ServiceOfferAdapter;
import app.data.TimestampedCount;

import ar.com.soltator.ezturnscast.MainActivity;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.CheckInInvitation;
import ar.com.soltator.ezturnscast.utils.AppUtils;
import ar.com.soltator.ezturnscast.utils.UserDataStore;

import app.printing.Callback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.binding.DialogShareCheckInInvitationBinding;

public class CheckInInvitationDialog extends BaseDialogFragment implements AppDialogMarker {

   private DialogShareCheckInInvitationBinding binding;
   /**
    * Built at the end of onViewCreated. invitationCallback and the selector click both read its
    * adapter, so neither may run before that.
    */
   private InvitationPopup requestsPopup;
   private MaterialTextView urlText;
   private ImageView qrCodeImage;
   private MaterialButton copyLinkButton;
   private Bitmap qrBitmap;
   private MaterialButton shareQrButton;
   private MaterialButton shareLinkButton;
   private MaterialButton deleteButton;
   private SwitchMaterial enabledSwitch;
   /**
    * Set around programmatic setChecked calls. While it is set, the checked listener updates only
    * the label and does not write the invitation back to the store.
    */
   private boolean suppressCheckEvents;
   private CompoundButton.OnCheckedChangeListener checkedListener;
   /**
    * The invitation currently shown, or null while the create form is displayed. The switch
    * listener, the copy action and the delete flow all act on it.
    */
   private CheckInInvitation invitation;

   private Callback<Integer> countCallback = new Callback<Integer>() {
      @Override
      public void call(Integer count) {
         // Creation stays enabled only while the services adapter reports a count above zero.
         binding.shareInvitationNewChild.createButton.setEnabled(count > 0);
      }
   };

   private Callback<CheckInInvitation> invitationCallback = new Callback<CheckInInvitation>() {
      @Override
      public void call(CheckInInvitation invitation) {
         // Records the invitation and replaces the selector's only child with the adapter's view
         // of it. Null gives the adapter's empty selection view, as in onViewCreated.
         CheckInInvitationDialog.this.invitation = invitation;
         binding.invitationSelector.removeAllViews();
         binding.invitationSelector.addView(requestsPopup.getAdapter().createSelectedView(binding.invitationSelector, invitation));
      }
   };

   private void showInvitation(CheckInInvitation invitation, int count) {
      Context context = getContext();
      // Runs before the context check, so the selector and the stored invitation are updated even
      // when the dialog is detached.
      invitationCallback.call(invitation);
      if (context != null) {
         if (invitation != null) {
            // The link is the fixed base URL followed by the invitation key. copyInvitationUrl
            // builds the same string.
            String invitationUrl = "https://checkin.example/" + invitation.key;
            int dimension = AppUtils.getDimensionPx(context, R.dimen.qr_code_size_dp);
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A zero margin drops the quiet zone, so the code fills the whole bitmap.
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
               BitMatrix bitMatrix = qrCodeWriter.encode(invitationUrl, BarcodeFormat.QR_CODE, dimension, dimension, hints);
               // One ARGB pixel per matrix cell, in row-major order. With a dimension of 300 the
               // array holds 90,000 pixels and row y starts at y * 300. Each pixel is black where
               // the matrix bit is set and white otherwise.
               int[] pixels = new int[dimension * dimension];
               for (int y = 0; y < dimension; y++) {
                  int offset = y * dimension;
                  for (int x = 0; x < dimension; x++) {
                     pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                  }
               }
               qrBitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
               qrBitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
               qrCodeImage.setImageBitmap(qrBitmap);
            } catch (WriterException e) {
               // If encoding fails, the previous bitmap stays in the image view and in qrBitmap.
               e.printStackTrace();
            };
            String htmlLink = "<a href=\"" + invitationUrl + "\">" + invitationUrl + "</a>";
            urlText.setText(linkify(htmlLink));
            urlText.setMovementMethod(LinkMovementMethod.getInstance());
            // Update the switch without saving the invitation again
            suppressCheckEvents = true;
            enabledSwitch.setChecked(invitation.isActive());
            suppressCheckEvents = false;
         }
         // Child 1 holds the invitation view and child 0 holds the create form.
         binding.childrenFlipper.setDisplayedChild(invitation != null ? 1 : 0);
      }
   }

   private void setLoading(boolean isLoading) {
      // The button and the progress views swap visibility. INVISIBLE keeps their layout space, so
      // the form does not shift.
      binding.shareInvitationNewChild.createButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
      binding.shareInvitationNewChild.pbGenerate.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
      binding.shareInvitationNewChild.waitText.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
   }

   public static void show(FragmentActivity activity) {
      Bundle args = new Bundle();
      CheckInInvitationDialog dialog = new CheckInInvitationDialog();
      dialog.setArguments(args);
      dialog.show(activity.getSupportFragmentManager(), "check_in_invitation_dialog");
   }

   private void onRequestsButtonClick(View view) {
      // With one item or none there is nothing to switch to, so the popup stays closed.
      if (requestsPopup.getAdapter().getItemCount() > 1) {
         showRequestsPopup();
      }
   }

   private void copyInvitationUrl(View view) {
      if (invitation != null) {
         String url = "https://checkin.example/" + invitation.key;
         Context context = getContext();
         if (context != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
               // Copied as a URI clip rather than plain text. Nothing happens without an
               // invitation, a context and a clipboard service.
               Uri uri = Uri.parse(url);
               ClipData clip = ClipData.newUri(getContext().getContentResolver(), "Invitation URL", uri);
               clipboard.setPrimaryClip(clip);
               Toast.makeText(getLifecycleActivity(), "Invitation URL copied to clipboard", Toast.LENGTH_SHORT).show();
            }
         }
      }
   }

   private void showRequestsPopup() {
      requestsPopup.showAsDropDown(binding.invitationSelector);
   }

   private Spannable linkify(String html) {
      Spannable result;
      // From Android N the one-argument fromHtml is deprecated, so the legacy-mode overload is
      // used there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
         result = new SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
      } else {
         // for older api versions.
         result = new SpannableString(Html.fromHtml(html));
      }
      // Each URLSpan gets an extra span over the same range that turns off the underline and draws
      // the text bold. The link keeps its click handling but renders as bold text with no
      // underline.
      URLSpan spans[] = result.getSpans(0, result.length(), URLSpan.class);
      for (final URLSpan span : spans) {
         result.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
               textPaint.setUnderlineText(false);
               Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
               textPaint.setTypeface(tf);
            }
         },  result.getSpanStart(span), result.getSpanEnd(span), 0);
      }
      return result;
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onConfirmationDialogResultEvent(TimestampedCount event) {
      // Acts only on a result whose timestamp equals the code the delete button passes and whose
      // count is 0. Every other confirmation result is ignored.
      if (event.getTimestamp() == 424085 && event.getCount() == 0 && UserDataStore.instance != null) {
         UserDataStore.instance.deleteCheckInInvitation(invitation, new Callback<Boolean>() {
            @Override
            public void call(Boolean success) {
               if (success) {
                  // On success the dialog returns to the create form.
                  showInvitation(null, 0);
               }
            }
         });
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      binding = DialogShareCheckInInvitationBinding.inflate(getLayoutInflater());
      return binding.getRoot();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
   }

   @Override
   public void onDestroyView() {
      // Detaching the adapter lets it drop its store callback.
      ((RecyclerView) getView().findViewById(R.id.rv_services_offered)).setAdapter(null);
      super.onDestroyView();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Registered only while started, so a confirmation result posted while the dialog is stopped
      // is not delivered here.
      EventBus.getDefault().register(this);
   }

   @Override
   public void onStop() {
      EventBus.getDefault().unregister(this);
      super.onStop();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Bundle args = getArguments();
      ConstraintLayout sendInvitationRequestLayout = (ConstraintLayout) view;
      ConstraintLayout invitationRootLayout = (ConstraintLayout) view.findViewById(R.id.cl_check_in_request_root);
      qrCodeImage = (ImageView) view.findViewById(R.id.iv_qr_code);
      urlText = (MaterialTextView) view.findViewById(R.id.tv_check_in_url);
      shareQrButton = (MaterialButton) view.findViewById(R.id.btn_share_check_in_qr_code);
      shareLinkButton = (MaterialButton) view.findViewById(R.id.btn_share_check_in_link);
      deleteButton = (MaterialButton) view.findViewById(R.id.btn_delete_check_in_request);
      copyLinkButton = (MaterialButton) view.findViewById(R.id.btn_copy_check_in_link);
      enabledSwitch = (SwitchMaterial) view.findViewById(R.id.swc_check_in_invitation_enabled);
      RecyclerView rvServicesOffered = (RecyclerView) view.findViewById(R.id.rv_services_offered);
      // Reports its selection count through countCallback, which enables or disables the create
      // button.
      ServiceOfferAdapter serviceAdapter = new ServiceOfferAdapter(getLifecycleActivity(), countCallback);
      rvServicesOffered.setAdapter(serviceAdapter);
      rvServicesOffered.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
      binding.invitationSelector.setOnClickListener(this::onRequestsButtonClick);
      ArrayAdapter<CharSequence> expirationAdapter = ArrayAdapter.createFromResource(getLifecycleActivity(),
              R.array.check_in_expiration_choices_array, android.R.layout.simple_spinner_dropdown_item);
      binding.shareInvitationNewChild.expirationSpinner.setAdapter(expirationAdapter);
      // Preset to the first choice. Clearing the filter afterwards keeps every choice in the
      // dropdown, rather than only the ones matching the preset text.
      binding.shareInvitationNewChild.expirationSpinner.setText(expirationAdapter.getItem(0).toString());
      expirationAdapter.getFilter().filter(null);
      ArrayAdapter<CharSequence> usageAdapter = ArrayAdapter.createFromResource(getLifecycleActivity(),
              R.array.check_in_usage_choices_array, android.R.layout.simple_spinner_dropdown_item);
      binding.shareInvitationNewChild.usageSpinner.setAdapter(usageAdapter);
      // Same presetting and filter reset as the expiration choices.
      binding.shareInvitationNewChild.usageSpinner.setText(usageAdapter.getItem(0).toString());
      usageAdapter.getFilter().filter(null);
      ImageButton closeButton = view.findViewById(R.id.ib_close_send_check_in_request);
      checkedListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The label always follows the switch, but the store is updated only for a user change
            // on an existing invitation.
            compoundButton.setText(isChecked ? R.string.active : R.string.paused);
            if (!suppressCheckEvents && invitation != null) {
               invitation.ac = isChecked;
               if (UserDataStore.instance != null)
                  UserDataStore.instance.updateCheckInInvitation(invitation, new Callback<Boolean>() {
                     @Override
                     public void call(Boolean success) {

                     }
                  });
            }
         }
      };
      enabledSwitch.setOnCheckedChangeListener(checkedListener);
      closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });
      shareQrButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Shares the bitmap from the last showInvitation through a saved URI, and grants the
            // receiving app read access to it.
            Uri uri = AppUtils.saveBitmapToUri(getContext(), qrBitmap);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, "Share Image"));
         }
      });
      copyLinkButton.setOnClickListener(this::copyInvitationUrl);
      shareLinkButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Shares the text currently shown in the URL view, which is the invitation link once
            // an invitation is displayed.
            AppUtils.shareText(getContext(), getString(R.string.share_check_in_invitation), "", urlText.getText().toString());
         }
      });
      binding.shareInvitationNewChild.createButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Loading is cleared in the creation callback.
            setLoading(true);
            if (UserDataStore.instance != null) {
               List<String> expirations = Arrays.asList(getResources().getStringArray(R.array.check_in_expiration_choices_array));
               List<String> usages = Arrays.asList(getResources().getStringArray(R.array.check_in_usage_choices_array));
               // Maps each shown text back to its position in the choice array, then reads the
               // matching values array at the same index. For example, the second expiration
               // choice gives index 1 and so expirationValues[1]. If either text is not found, no
               // invitation is created.
               int expirationIndex = expirations.indexOf(binding.shareInvitationNewChild.expirationSpinner.getText().toString());
               int usageIndex = usages.indexOf(binding.shareInvitationNewChild.usageSpinner.getText().toString());
               if (expirationIndex != -1 && usageIndex != -1) {
                  int[] expirationValues = getResources().getIntArray(R.array.check_in_expiration_values_array);
                  int[] usageValues = getResources().getIntArray(R.array.check_in_usage_values_array);
                  long expiration = expirationValues[expirationIndex];
                  long usage = usageValues[usageIndex];
                  Map<String, Map<String, Object>> allServices = UserDataStore.instance.getServicesData();
                  Set<String> selectedServices = serviceAdapter.getSelectedServices();
                  Map<String, Map<String, Object>> servicesForInvitation = new HashMap<>();
                  if (allServices != null) {
                     // Copies only the services selected in the adapter, and removes the audio
                     // entry from each one first.
                     for (Map.Entry<String, Map<String, Object>> entry : allServices.entrySet()) {
                        if (selectedServices.contains(entry.getKey())) {
                           Map<String, Object> serviceData = entry.getValue();
                           serviceData.remove("audio");
                           servicesForInvitation.put(entry.getKey(), serviceData);
                        }
                     }
                  }
                  CheckInInvitation invitation = new CheckInInvitation();
                  invitation.us = usage;
                  invitation.so = serviceAdapter.getSelectedServicesCsv();
                  invitation.du = expiration;
                  invitation.ss = servicesForInvitation;
                  // When the store returns, the dialog keeps the new invitation, refreshes the
                  // selector and switches to the invitation view.
                  UserDataStore.instance.createCheckInInvitation(invitation, new Callback<CheckInInvitation>() {
                     @Override
                     public void call(CheckInInvitation retrievedInvitation) {
                        setLoading(false);
                        CheckInInvitationDialog.this.invitation = retrievedInvitation;
                        invitationCallback.call(retrievedInvitation);
                        showInvitation(retrievedInvitation, 1);
                     }
                  });
               }
            }
         }
      });
      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
            String title = getString(R.string.delete_invitation);
            // The message includes the key of the invitation currently shown.
            String message = getString(R.string.confirm_delete_invitation, invitation.key);
            String button = getString(R.string.delete);
            // onConfirmationDialogResultEvent checks for this result code before deleting.
            ConfirmDialogFragment.showConfirmationWithResultCode(activity, title, message, button, 424085L);
         }
      });
      requestsPopup = new InvitationPopup();
      requestsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      requestsPopup.setWidth(AppUtils.dpToPx(200));
      // Being outside-touchable and focusable lets a tap elsewhere dismiss the popup. The popup is
      // 200 dp wide and its height wraps the list.
      requestsPopup.setOutsideTouchable(true);
      requestsPopup.setFocusable(true);
      // Shows the adapter's empty selection until an invitation is chosen.
      binding.invitationSelector.addView(requestsPopup.getAdapter().createSelectedView(binding.invitationSelector, null));
   }

   /**
    * Dropdown list of the user's invitations. It is an inner class so its item callback can reach
    * the dialog's invitationCallback and showInvitation.
    */
   class InvitationPopup extends PopupWindow {

      private RecyclerView recyclerView;
      private CheckInAdapter adapter;
      private LinearLayoutManager layoutManager;

      private CheckInAdapter getAdapter() {
         return adapter;
      }

      InvitationPopup() {
         // Uses the dialog's context, so it must be constructed while the fragment is attached, as
         // onViewCreated does.
         super(CheckInInvitationDialog.this.getContext());
         setUpContent();
      }

      private void setUpContent() {
         Context context = CheckInInvitationDialog.this.getContext();
         LayoutInflater inflater = LayoutInflater.from(context);
         View view = inflater.inflate(R.layout.popup_check_in_requests, null);
         // Choosing an item closes the popup, then shows the chosen invitation through the
         // dialog's own display path.
         Callback<CheckInInvitation> invitationCallback = new Callback<CheckInInvitation>() {
            @Override
            public void call(CheckInInvitation checkInInvitation) {
               dismiss();
               CheckInInvitationDialog.this.invitationCallback.call(checkInInvitation);
               showInvitation(checkInInvitation, 1);
            }
         };
         recyclerView = view.findViewById(R.id.rv_check_in_requests);
         recyclerView.setHasFixedSize(true);
         layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
         recyclerView.setLayoutManager(layoutManager);
         if (context != null)
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
         // Casts the hosting activity to MainActivity.
         adapter = new CheckInAdapter((MainActivity) getLifecycleActivity(), invitationCallback);
         recyclerView.setAdapter(adapter);
         setContentView(view);
      }

   }

}
