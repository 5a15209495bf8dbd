/*
 * Once the user reload finishes, whatever its result, shows the email-verification dialog if
 * verification is required and the email is still unverified; otherwise it shows the activity's
 * tutorials.
 */
package ar.com.soltator.ezturnscast;

import app.dialogs.VerifyEmailDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReloadCompleteListener implements OnCompleteListener<Void> {
	
	final ReloadCallback reloadCallback;
	
	ReloadCompleteListener (ReloadCallback callback) {
		reloadCallback = callback;
	}
	
	@Override public void onComplete (Task<Void> task) {
		if (reloadCallback .requireVerification && ! reloadCallback.user .isEmailVerified () ) {
			VerifyEmailDialog.showDialog (reloadCallback.activity);
		} else {
			reloadCallback.activity .showTutorials ();
		}
	}
}
