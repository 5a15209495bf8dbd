/*
 * Reloads the Firebase user when called and passes the outcome to a ReloadCompleteListener, which
 * reads the activity, user and verification flag from this callback.
 */
package ar.com.soltator.ezturnscast;

import app.printing.Callback;

import com.google.firebase.auth.FirebaseUser;

class ReloadCallback implements Callback<Void> {
	
	final MainActivity activity;
	final FirebaseUser user;
	final boolean requireVerification;
	
	ReloadCallback (MainActivity activity, FirebaseUser user, boolean requireVerification) {
		this.activity = activity;
		this.user = user;
		this.requireVerification = requireVerification;
	}
	
	@Override public void call (Void result) {
		user .reload ()
		     .addOnCompleteListener (new ReloadCompleteListener (this));
	}
}
