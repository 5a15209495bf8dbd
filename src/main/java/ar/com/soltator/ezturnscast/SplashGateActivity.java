/*
 * Guards screens that depend on UserDataStore.instance. When the store is null, it reopens
 * SplashActivity with CLEAR_TOP, finishes itself, and records ready as false, which isReady then
 * reports.
 */
package ar.com.soltator.ezturnscast;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

public class SplashGateActivity extends AppCompatActivity
{
    private boolean ready;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ready = true;

        if (UserDataStore.instance == null)
        {
            final Intent splash = new Intent(SplashGateActivity.this, SplashActivity.class);

            splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splash);
            finish();
            ready = false;
        }

        // super.onCreate is still called after the redirect is queued, so the framework's creation
        // contract holds even for a finishing activity.
        super.onCreate(savedInstanceState);
    }

    boolean isReady()
    {
        return ready;
    }
}
