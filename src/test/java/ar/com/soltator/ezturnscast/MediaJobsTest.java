/*
 * Robolectric tests for the media screen reached from display settings, which manages image slides
 * and a YouTube video and saves them in the user's stored config. Each test starts from
 * DisplayJobsTest.returningUser, opens the screen with openMedia, drives it through taps, pickers,
 * popups and synthetic touches, then reads values back with driver.read. openMedia must run first,
 * because it installs the Picasso singleton whose dispatcher settle reads by reflection. addImage
 * runs the upload service by hand, and settle pumps Picasso's threads until the image loads they
 * started have been shown.
 */
package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.services.UploadResourceService;

import com.google.android.material.slider.Slider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media screen the display settings open: image slides and the YouTube video the displays show.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
    @Test
    public void slidesAreAddedFittedReorderedAndDeleted() throws Exception
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        Activity media = openMedia(driver);

        addImage(driver, media, "first.png");
        addImage(driver, media, "second.png");

        // The two added images are read from indices 1 and 2 of the stored gallery list, so the
        // first slide is stored under key 1. A new slide starts with fit 0, and its url is a local
        // file path that ends with the stored name.
        List<?> gallery = (List<?>) driver.read(driver.user("config/gallery"));
        Map<?, ?> first = (Map<?, ?>) gallery.get(1);
        Map<?, ?> second = (Map<?, ?>) gallery.get(2);
        assertEquals(0L, first.get("fit"));
        assertTrue(new File(Uri.parse((String) first.get("url")).getPath()).isFile());
        assertTrue(((String) first.get("url")).endsWith((String) first.get("name")));
        RecyclerView slides = media.findViewById(R.id.rv_slides);
        assertEquals(2, slides.getChildCount());

        // Choosing position 1 in the fit popup of on-screen row 0 writes fit 1 to gallery key 1,
        // so row 0 maps to key 1.
        slides.getChildAt(0).findViewById(R.id.fit_type).performClick();
        driver.idle(300);
        ListView fits = AppDriver.first(shadowOf(driver.app).getLatestPopupWindow().getContentView(), ListView.class);
        fits.performItemClick(null, 1, 1);
        driver.idle(300);
        assertEquals(1L, driver.read(driver.user("config/gallery/1/fit")));

        // Dragging row 1 onto row 0 swaps the names stored under keys 1 and 2, which are checked
        // against the maps captured before the drag.
        longPressDrag(driver, slides, slides.getChildAt(1), slides.getChildAt(0));
        assertEquals(second.get("name"), driver.read(driver.user("config/gallery/1/name")));
        assertEquals(first.get("name"), driver.read(driver.user("config/gallery/2/name")));

        // After the swap, row 1 holds the first image. Confirming its deletion removes key 2,
        // keeps the second image at key 1, deletes the first image's local file and leaves one
        // row.
        slides.getChildAt(1).findViewById(R.id.delete).performClick();
        driver.idle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm button is found by its label, the platform's "yes" string.
        AppDriver.first(confirm.getWindow().getDecorView(), Button.class, media.getString(android.R.string.yes)).performClick();
        driver.idle(1000);
        assertNull(driver.read(driver.user("config/gallery/2")));
        assertEquals(second.get("name"), driver.read(driver.user("config/gallery/1/name")));
        assertFalse(new File(Uri.parse((String) first.get("url")).getPath()).exists());
        assertEquals(1, slides.getChildCount());
    }

    @Test
    public void slidesPastThePlanAreBlurredUntilUpgraded() throws Exception
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        Activity media = openMedia(driver);
        addImage(driver, media, "first.png");
        addImage(driver, media, "second.png");
        RecyclerView slides = media.findViewById(R.id.rv_slides);

        settle(driver);
        // addImage paints the left half of each picture black. Pixel (1, 15) lies in that half, so
        // row 0 shows exact opaque black there, while row 1 (past the plan) shows a different
        // value.
        assertEquals(0xFF000000, shown(slides, 0).getPixel(1, 15));
        assertNotEquals(0xFF000000, shown(slides, 1).getPixel(1, 15));

        // After the basic monthly subscription is paid, row 1 shows plain black at the same pixel
        // as well.
        DisplaySettingsJobsTest.paid(driver, "basic_subscription_monthly_v1");
        settle(driver);
        assertEquals(0xFF000000, shown(slides, 1).getPixel(1, 15));
    }

    @Test
    public void pastedVideoLinkIsStoredForSubscribersWithItsVolume()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        Activity media = openMedia(driver);
        showPage(driver, media, media.getString(R.string.use_video));

        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The pasted link has the short youtu.be form, but the oEmbed request checked below
        // carries the watch?v= form with the same id.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/dQw4w9WgXcQ"));
        media.findViewById(R.id.ib_paste).performClick();
        settle(driver);
        // the preview's title and author come from the oEmbed request, which fails without network
        Intent oembed = shadowOf(driver.app).getNextStartedService();
        assertEquals("https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=dQw4w9WgXcQ&format=json", oembed.getStringExtra("url"));
        ((ResultReceiver) oembed.getParcelableExtra("receiver")).send(0, Bundle.EMPTY);
        driver.idle(300);
        // The receiver was sent result code 0 with an empty bundle. The screen answers with an
        // error toast, and the title shows the not-available text, yet apply stays enabled.
        assertEquals("Error retrieving video info", ShadowToast.getTextOfLatestToast());
        assertEquals(media.getString(R.string.not_available), ((TextView) media.findViewById(R.id.tv_video_title)).getText().toString());
        View apply = media.findViewById(R.id.btn_video_apply);
        assertTrue(apply.isEnabled());

        // Without a subscription, apply opens SubscriptionDialogFragment and stores no video id.
        // The dialog is dismissed before paying so it does not hide the next click.
        apply.performClick();
        assertNotNull(driver.fragment("SubscriptionDialogFragment", DialogFragment.class));
        assertNull(driver.read(driver.user("config/ytVideoId")));
        driver.fragment("SubscriptionDialogFragment", DialogFragment.class).dismiss();

        DisplaySettingsJobsTest.paid(driver, "basic_subscription_monthly_v1");
        // Once paid, apply stores the id from the link and then disables itself.
        apply.performClick();
        driver.idle(500);
        assertEquals("dQw4w9WgXcQ", driver.read(driver.user("config/ytVideoId")));
        assertFalse(apply.isEnabled());

        // The volume popup's slider starts at 50. A tap at 80% of its width must store a value
        // above 50 under options/videoVolume, read back as a Long.
        media.findViewById(R.id.ib_volume).performClick();
        driver.idle(300);
        Slider volume = AppDriver.first(shadowOf(driver.app).getLatestPopupWindow().getContentView(), Slider.class);
        assertEquals(50f, volume.getValue(), 0);
        tap(volume, volume.getWidth() * 0.8f, volume.getHeight() / 2f);
        driver.idle(300);
        long stored = (Long) driver.read(driver.user("config/options/videoVolume"));
        assertTrue("volume " + stored, stored > 50);
    }

    @Test
    public void videoPlaysOnlyWhileScreenIsLeftOnVideoPage()
    {
        AppDriver driver = DisplayJobsTest.returningUser();
        Activity media = openMedia(driver);
        DisplaySettingsJobsTest.paid(driver, "basic_subscription_monthly_v1");
        showPage(driver, media, media.getString(R.string.use_video));
        ((TextView) media.findViewById(R.id.et_youtube_url)).setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        settle(driver);
        media.findViewById(R.id.btn_video_apply).performClick();
        driver.idle(500);

        // Leaving while the images page is selected moves the id from ytVideoId to
        // disabledYTVideoId.
        showPage(driver, media, media.getString(R.string.use_images));
        media.onBackPressed();
        driver.follow();
        assertNull(driver.read(driver.user("config/ytVideoId")));
        assertEquals("dQw4w9WgXcQ", driver.read(driver.user("config/disabledYTVideoId")));

        PreferenceFragmentCompat settings = driver.fragment("display_settings_fragment", PreferenceFragmentCompat.class);
        // Reopening and leaving on the video page moves the id back to ytVideoId and clears
        // disabledYTVideoId.
        settings.findPreference("prefs_media_key").performClick();
        media = driver.follow();
        showPage(driver, media, media.getString(R.string.use_video));
        media.onBackPressed();
        driver.follow();
        assertEquals("dQw4w9WgXcQ", driver.read(driver.user("config/ytVideoId")));
        assertNull(driver.read(driver.user("config/disabledYTVideoId")));
    }

    /**
     * Display settings, then its media row. YouTube's thumbnail server is played by a Picasso
     * request handler that answers img.youtube.com with a picture; nothing goes to the network.
     */
    static Activity openMedia(AppDriver driver)
    {
        // The singleton is set before display settings open, so every image load on the media
        // screen goes through this handler.
        Picasso.setSingletonInstance(new Picasso.Builder(driver.app).addRequestHandler(new RequestHandler()
        {
            @Override
            public boolean canHandleRequest(Request data)
            {
                // Only requests to the img.youtube.com host are answered here; any other host
                // falls through to Picasso's own handlers.
                return "img.youtube.com".equals(data.uri.getHost());
            }

            @Override
            public Result load(Request request, int networkPolicy)
            {
                // Each thumbnail is a blank 480×360 ARGB bitmap, reported as loaded from the
                // network.
                return new Result(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
        PreferenceFragmentCompat settings = DisplaySettingsJobsTest.open(driver);
        settings.findPreference("prefs_media_key").performClick();
        Activity media = driver.follow();
        // Fails unless the media row starts MediaActivity.
        assertEquals(MediaActivity.class, media.getClass());
        return media;
    }

    /**
     * The + button, a picture (left half black, right half white) picked in the gallery app, and
     * the upload service run as the system runs a started IntentService.
     */
    static void addImage(AppDriver driver, Activity media, String name) throws Exception
    {
        media.findViewById(R.id.fab_add_picture).performClick();
        driver.idle(300);
        // The add button must start an ACTION_GET_CONTENT pick for a result.
        ShadowActivity.IntentForResult pick = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picture is a 40×30 PNG in the app's files directory. Columns 0–19 are opaque black
        // and columns 20–39 are opaque white.
        File picture = new File(driver.app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                bitmap.setPixel(x, y, x < 20 ? 0xFF000000 : 0xFFFFFFFF);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick's result carries the file Uri as its data, as a gallery app would return it.
        shadowOf(media).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        driver.idle(300);
        Intent upload = shadowOf(driver.app).getNextStartedService();
        assertEquals(UploadResourceService.class.getName(), upload.getComponent().getClassName());
        // The intent the screen started is taken from the shadow application. create and
        // handleIntent then run the service's work on the test thread, and the idle that follows
        // lets its store writes land.
        Robolectric.buildIntentService(UploadResourceService.class, upload).create().handleIntent();
        driver.idle(1000);
    }

    /** The toolbar's media type button and a page of its menu. */
    static void showPage(AppDriver driver, Activity media, String page)
    {
        ((View) media.findViewById(R.id.tv_media_type).getParent()).performClick();
        driver.idle(300);
        // Every menu item whose title equals the page is clicked. The label check after the loop
        // fails if no item matched.
        ListView menu = AppDriver.first(shadowOf(driver.app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (page.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.performItemClick(null, i, i);
        driver.idle(300);
        assertEquals(page, ((TextView) media.findViewById(R.id.tv_media_type)).getText().toString());
    }

    /**
     * Assumes the row's image drawable is a BitmapDrawable; any other drawable throws
     * ClassCastException.
     */
    static Bitmap shown(RecyclerView slides, int row)
    {
        ImageView image = slides.getChildAt(row).findViewById(R.id.img);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Runs Picasso's dispatcher thread and then the main looper until Picasso's decoding threads
     * (real threads) have nothing left, so started image loads are shown.
     */
    static void settle(AppDriver driver)
    {
        java.util.concurrent.ThreadPoolExecutor decoders;
        try {
            // Picasso keeps its dispatcher and that dispatcher's executor in private fields named
            // dispatcher and service. Reflection reads them so the test can see pending decodes.
            java.lang.reflect.Field dispatcher = com.squareup.picasso.Picasso.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            Object d = dispatcher.get(com.squareup.picasso.Picasso.get());
            java.lang.reflect.Field service = d.getClass().getDeclaredField("service");
            service.setAccessible(true);
            decoders = (java.util.concurrent.ThreadPoolExecutor) service.get(d);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as a test failure.
            throw new AssertionError(e);
        }
        // There are at most 100 rounds, each idling and sleeping 20 ms. If work never settles, the
        // method returns without failing and the later assertions decide.
        for (int round = 0; round < 100; round++) {
            // The dispatcher thread is found by its name "Picasso-Dispatcher", and its looper is
            // run through Robolectric's shadow.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread instanceof HandlerThread && thread.getName().equals("Picasso-Dispatcher") && ((HandlerThread) thread).getLooper() != null)
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
            driver.idle(300);
            // Skipping round 0 guarantees at least two passes. The method returns only when the
            // decoder pool has no active or queued task and both the dispatcher and main loopers
            // are idle.
            if (round >= 1 && decoders.getActiveCount() == 0 && decoders.getQueue().isEmpty()) {
                boolean quiet = true;
                for (Thread thread : Thread.getAllStackTraces().keySet())
                    if (thread instanceof HandlerThread && thread.getName().equals("Picasso-Dispatcher") && ((HandlerThread) thread).getLooper() != null)
                        quiet &= shadowOf(((HandlerThread) thread).getLooper()).isIdle();
                if (quiet && shadowOf(android.os.Looper.getMainLooper()).isIdle()) return;
            }
            try {
                // The pause lets the real decoder threads finish work the loopers cannot drive.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void tap(View view, float x, float y)
    {
        // Coordinates are relative to the view. The up event follows the down event by 50 ms of
        // event time at the same point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger held on one row until the drag starts, moved past the other row's near edge (where
     * the touch helper takes it as the drop target) and lifted.
     */
    static void longPressDrag(AppDriver driver, RecyclerView list, View from, View to)
    {
        // The drag starts at the centre of the source row, in list coordinates.
        float fromX = from.getX() + from.getWidth() / 2f;
        float fromY = from.getY() + from.getHeight() / 2f;
        // The horizontal target overshoots the other row's near edge by 4 px. For example, with
        // from at x 300, width 300, and to at x 0, fromX is 450 and toX is 450 − 300 − 4 = 146.
        float toX = fromX + (to.getX() < from.getX() ? to.getX() - from.getX() - 4 : to.getX() - from.getX() + 4);
        // Vertically, the finger moves by exactly the rows' offset, with no overshoot.
        float toY = fromY + to.getY() - from.getY();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Holding for 1000 ms of idle time lets the long-press timeout fire and start the drag
        // before any move.
        driver.idle(1000);
        // Four moves cover a quarter of the path each and all share the original downTime, so the
        // helper sees one continuous gesture.
        for (int step = 1; step <= 4; step++) {
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
            driver.idle(100);
        }
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, toX, toY, 0));
        // The final idle lets the drop complete and the reordered names be written to the store.
        driver.idle(1000);
    }
}
