/*
 * Lets the user write a title and a message for the visitor in a VisitorEvent, sends them through
 * UserDataStore.instance, and keeps messages that were sent successfully as templates in Settings.
 * newInstance packs the event, plus its prefix, number and id, into the arguments. onViewCreated
 * unpacks them, binds the views, shows the formatted ticket and, when an id exists, the service's
 * id label. The title field's end icon opens SentMessagesHistoryDialog with this fragment as its
 * target, and the picked template comes back through onActivityResult to fill both fields. Sending
 * disables the inputs, and the send callback then closes the dialog and shows a toast.
 */
package app.dialogs;

import base.BaseDialogFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.database.VisitorEvent;
import ar.com.soltator.ezturnscast.utils.Settings;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import app.printing.Callback;
import app.printing.MessageTemplate;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.auth.FirebaseAuth;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import markers.AppDialogMarker;

public class CreateVisitorMessageDialog extends BaseDialogFragment implements AppDialogMarker {

    private ImageButton closeButton;
    private MaterialButton sendButton;
    private TextView ticketView;
    private EditText titleEdit;
    private EditText messageEdit;
    private TextInputLayout titleLayout;
    private TextInputLayout messageLayout;
    private ProgressBar progressBar;
    private MaterialTextView waitText;
    private MaterialTextView visitorIdText;
    private MaterialTextView visitorIdLabel;
    /**
     * Filled from the arguments in onViewCreated; used to format the ticket and as the key for the
     * id label in the services data.
     */
    private String servicePrefix = null;
    private long number;
    private String id;
    private Settings settings;
    /**
     * Passed as is to sendVisitorMessage so the message is tied to this visitor event.
     */
    private VisitorEvent visitorEvent = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable @org.jetbrains.annotations.Nullable Intent data) {
        // 6702131: a template picked from the sent messages history
        if (requestCode == 6702131 && resultCode == Activity.RESULT_OK) {
            // data is used without a null check, so a RESULT_OK reply with this request code must
            // carry an Intent with both extras.
            String selectedTitle = data.getStringExtra("selected_title");
            String selectedBody = data.getStringExtra("selected_body");
            titleEdit.setText(selectedTitle);
            messageEdit.setText(selectedBody);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Stores the message as a template, replacing any template with the same title
    private void saveMessageTemplate(String title, String body) {
        // A fresh Settings is built here, keyed on the current Firebase user id, instead of
        // reusing the field.
        Settings settings = new Settings(requireContext(), FirebaseAuth.getInstance().getUid());
        LinkedList<MessageTemplate> visitorMessages = settings.getVisitorMessages();
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // over the LinkedList would throw ConcurrentModificationException.
        Set<MessageTemplate> matchedTitles = new HashSet<>();
        for (MessageTemplate template : visitorMessages) {
            if (template.title.equals(title)) {
                matchedTitles.add(template);
            }
        }
        visitorMessages.removeAll(matchedTitles);
        // The new template goes to the end of the list; for example, saving title "A" over [A, B]
        // gives [B, A].
        visitorMessages.add(new MessageTemplate(title, body));
        settings.setVisitorMessages(visitorMessages);
    }

    private void sendMessage(@NotNull View view) {
        // With no UserDataStore instance the click does nothing: the form stays enabled and no
        // message is sent.
        if (UserDataStore.instance != null) {
            setSendingState();
            // The texts are read into locals so the asynchronous callback saves exactly what was
            // sent, even if the fields change.
            String title = titleEdit.getText().toString();
            String message = messageEdit.getText().toString();
            UserDataStore.instance.sendVisitorMessage(title, message, "url icon", visitorEvent, null, new Callback<String>() {
                @Override
                public void call(String response) {
                    // A null response means failure. The dialog closes either way, but the
                    // template is saved only on success. Once the dialog is closed nothing is done.
                    if (!isAdded()) return;
                    if (response != null) {
                        saveMessageTemplate(title, message);
                        dismissAllowingStateLoss();
                        Toast.makeText(requireContext(), getString(R.string.message_sent), Toast.LENGTH_LONG).show();
                    } else {
                        dismissAllowingStateLoss();
                        Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * visitorEvent must not be null, since its fields are read here. It is stored whole and also
     * as separate service, number and id entries, which onViewCreated reads back.
     */
    public static void newInstance(FragmentActivity activity, VisitorEvent visitorEvent) {
        Bundle b = new Bundle();
        b.putSerializable("visitor_event", visitorEvent);
        b.putString("service", visitorEvent.servicePrefix);
        b.putLong("number", visitorEvent.number);
        b.putString("id", visitorEvent.id);
        CreateVisitorMessageDialog dialog = new CreateVisitorMessageDialog();
        dialog.setArguments(b);
        dialog.show(activity.getSupportFragmentManager(), "create_visitor_message_dialog");
    }

    /**
     * INVISIBLE keeps the send button's space in the layout while the progress bar and wait text
     * take its place. Nothing restores the enabled state, because the callback dismisses the
     * dialog on both outcomes.
     */
    private void setSendingState() {
        messageLayout.setEnabled(false);
        messageEdit.setEnabled(false);
        titleLayout.setEnabled(false);
        titleEdit.setEnabled(false);
        sendButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        waitText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_create_visitor_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            servicePrefix = arguments.getString("service");
            visitorEvent = (VisitorEvent) arguments.getSerializable("visitor_event");
            number = arguments.getLong("number");
            id = arguments.getString("id");
        }
        settings = new Settings(requireContext(), FirebaseAuth.getInstance().getUid());
        ConstraintLayout layout = (ConstraintLayout) view;
        sendButton = view.findViewById(R.id.btn_send_visitor_message);
        closeButton = view.findViewById(R.id.ib_close_create_visitor_message);
        ticketView = view.findViewById(R.id.tv_ticket);
        titleLayout = view.findViewById(R.id.til_visitor_message_title);
        titleEdit = view.findViewById(R.id.et_visitor_message_title);
        messageLayout = view.findViewById(R.id.til_visitor_message);
        messageEdit = view.findViewById(R.id.et_visitor_message);
        progressBar = view.findViewById(R.id.pb_send_visitor_message);
        waitText = view.findViewById(R.id.tv_wait_send_visitor_message);
        visitorIdLabel = view.findViewById(R.id.tv_visitor_id_label);
        visitorIdText = view.findViewById(R.id.tv_visitor_id);
        // Without a UserDataStore instance, the ticket is formatted with 2 turn digits.
        String ticket = AppUtils.formatTicket(servicePrefix, number, UserDataStore.instance != null ? UserDataStore.instance.getTurnDigits() : 2, getContext());
        ticketView.setText(ticket);
        // The id row shows only when the event has an id and the store exists. The casts assume
        // getServicesData() maps servicePrefix to a Map holding an "idLabel" String.
        if (id != null && UserDataStore.instance != null) {
            String idLabel = (String) ((Map<?, ?>) UserDataStore.instance.getServicesData().get(servicePrefix)).get("idLabel");
            visitorIdLabel.setText(idLabel);
            visitorIdText.setText(id);
        } else {
            visitorIdLabel.setVisibility(View.GONE);
            visitorIdText.setVisibility(View.GONE);
        }
        // The history icon is visible only when at least one template is saved. The click handler
        // checks again because it reads the templates from Settings at click time.
        titleLayout.setEndIconVisible(settings.getVisitorMessages().size() > 0);
        titleLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getVisitorMessages().size() > 0) {
                    // Passing this fragment as the target lets the chosen template reach
                    // onActivityResult above.
                    SentMessagesHistoryDialog.showHistory(requireActivity(), CreateVisitorMessageDialog.this);
                }
            }
        });

        sendButton.setOnClickListener(this::sendMessage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(@NonNull @NotNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
