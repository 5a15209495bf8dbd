/*
 * Shares a link to the app's store page, or an image, through specific apps, and falls back when
 * the app is missing. Each method builds an ACTION_SEND intent, asks PackageManager which
 * activities can handle it and targets the first one whose package name matches the wanted app.
 * Facebook and Twitter fall back to their web share pages with the text URL-encoded by
 * AppUtils.urlEncode. WhatsApp falls back to a whatsapp: link started only if something resolves
 * it, and Instagram shows a toast instead.
 */
package app.printing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import java.util.List;

import markers.AppDialogMarker;

/**
 * This class helps to share content onto specific platforms
 */
public class ShareHelper implements AppDialogMarker {

    /**
     * Shares the app link via Facebook
     */
    public static void shareViaFacebook(Context context) {
        String urlToShare = "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast";
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, urlToShare);

        // See if official Facebook app is found
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(share, 0);
        for (final ResolveInfo app : activityList) {
            // Lower-casing before the prefix test lets a package name in any case match; the first
            // match wins.
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
                final ActivityInfo activity = app.activityInfo;
                share.setPackage(activity.packageName);
                found = true;
                break;
            }
        }

        // If Facebook app were not found, open the web sharer instead
        if (!found) {
            // Only the link is shared here, URL-encoded into the sharer's u parameter.
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + AppUtils.urlEncode(urlToShare);
            share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        context.startActivity(share);
    }

    /**
     * Shares an image via Instagram
     */
    public static void shareViaInstagram(Context context) {
        boolean installed = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        // Points at a resource packaged in this app, addressed by its numeric id.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131820546");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Restricting the intent to Instagram's package makes the query below return only
        // Instagram's activities.
        share.setPackage("com.instagram.android");

        //If Instagram app is installed, start share intent
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.startsWith("com.instagram.android")) {
                // Naming the exact activity makes the share open there directly instead of in a
                // chooser.
                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                installed = true;
                break;
            }

        if (installed)
            context.startActivity(share);
        else
            Toast.makeText(context, "Instagram App is not installed", Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Shares the app link via Twitter
     */
    public static void shareViaTwitter(Context context) {
        boolean twitterInstalled = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // No package is set, so the query lists every text share target and the loop picks out
        // Twitter's.
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.social_share_message) + " " + "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast");
        share.setType("text/plain");

        //If twitter app is installed, start share intent
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                twitterInstalled = true;
                break;
            }

        if (twitterInstalled)
            context.startActivity(share);
        else {
            Intent tweetIntent = new Intent();
            tweetIntent.setAction(Intent.ACTION_VIEW);
            // Falls back to the web tweet page, with the message and link URL-encoded into the
            // text parameter.
            tweetIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + AppUtils.urlEncode(context.getString(R.string.social_share_message) + " " + "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast")));
            context.startActivity(tweetIntent);
        }
    }

    /**
     * Shares the app link via WhatsApp
     */
    public static void shareViaWhatsApp(Context context) {
        boolean installed = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.social_share_message) + " " + "https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast");
        share.setType("text/plain");
        // As with Instagram, the package restriction limits the query to WhatsApp's own
        // activities.
        share.setPackage("com.whatsapp");

        //If WhatsApp app is installed, start share intent
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> matches = manager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.startsWith("com.whatsapp")) {
                share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                installed = true;
                break;
            }

        if (installed)
            context.startActivity(share);
        else {
            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_VIEW);
            // Only the link is URL-encoded; the message text is placed in front of it unchanged.
            String msg = context.getString(R.string.social_share_message) + " " + AppUtils.urlEncode("https://play.google.com/store/apps/details?id=ar.com.soltator.ezturnscast");
            whatsappIntent.setData(Uri.parse("whatsapp://send?text=" + msg));

            // If nothing handles the whatsapp: link, the method ends without starting anything or
            // telling the user.
            if (whatsappIntent.resolveActivity(manager) != null)
                context.startActivity(whatsappIntent);
        }
    }
}
