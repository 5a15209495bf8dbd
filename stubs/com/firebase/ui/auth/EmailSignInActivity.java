// Stand-in for FirebaseUI Auth's sign-in screens: a plain screen where an email is typed. It
// signs in the local user of that email (uid derived from the email, password provider) through
// the Firebase Auth stand-in and returns RESULT_OK with an IdpResponse; back returns
// RESULT_CANCELED. The "leave email unverified" switch signs the user in with an unverified
// email, so the app's verify-email path can be reached. No password, no network.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class EmailSignInActivity extends Activity {

    private EditText emailField;
    private Switch unverifiedSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, -1);
        if (logo != -1) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        TextView title = new TextView(this);
        layout.addView(title);

        List<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        // A null list still shows the email form, but a list without "password" (including an
        // empty one) gives only a message and no way to sign in. FirebaseUI would show buttons for
        // the providers that were requested.
        if (providers != null && !providers.contains("password")) {
            title.setText("Only email sign-in is available here, and it was not requested.");
        } else {
            title.setText("Sign in with email");

            emailField = new EditText(this);
            emailField.setHint("Email");
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            layout.addView(emailField);

            unverifiedSwitch = new Switch(this);
            unverifiedSwitch.setText("Leave email unverified");
            layout.addView(unverifiedSwitch);

            Button signInButton = new Button(this);
            signInButton.setText("Sign in");
            signInButton.setOnClickListener(v -> signIn());
            layout.addView(signInButton);
        }

        String tosUrl = getIntent().getStringExtra(AuthUI.EXTRA_TOS_URL);
        String privacyUrl = getIntent().getStringExtra(AuthUI.EXTRA_PRIVACY_URL);
        if (tosUrl != null && privacyUrl != null) {
            TextView terms = new TextView(this);
            terms.setText("Terms of service: " + tosUrl + "\nPrivacy policy: " + privacyUrl);
            terms.setAutoLinkMask(Linkify.WEB_URLS);
            layout.addView(terms);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError("Enter a valid email");
            return;
        }
        FirebaseAuth.getInstance().signInLocalUser(email, !unverifiedSwitch.isChecked())
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        setResult(RESULT_OK, new IdpResponse("password", email, null).toIntent());
                    } else {
                        setResult(RESULT_CANCELED, new IdpResponse(null, null,
                                new FirebaseUiException(FirebaseUiException.UNKNOWN_ERROR,
                                        String.valueOf(task.getException()))).toIntent());
                    }
                    finish();
                });
    }
}
