package ar.com.soltator.ezturnscast.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import ar.com.soltator.ezturnscast.App;
import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.SplashActivity;

import app.printing.Callback;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities, dialogs, adapters and services: dialogs, the checks
 * run before a call, text and turn formatting, colors, ticket bitmaps, files, network checks,
 * the kiosk locks and a few system intents.
 */
public final class AppUtils {

    /**
     * Request code of the microphone permission; MainActivity.onRequestPermissionsResult opens
     * the announcement dialog when it is granted.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 2192;

    /**
     * Request code of the crop screen; PrinterLogoDialog.onActivityResult reads its result.
     */
    public static final int CROP_IMAGE_REQUEST_CODE = 204;

    /**
     * Digits and letters, for the random keys.
     */
    private static final String KEY_CHARACTERS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * The 11-character video id of the YouTube link forms: youtu.be/ID, watch?v=ID (v may come
     * after other query parameters), embed/ID, shorts/ID, live/ID and v/ID.
     */
    private static final Pattern VIDEO_ID_PATTERN = Pattern.compile(
            "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/|v/))"
                    + "([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

    private static final Pattern IPV4_PATTERN =
            Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private static final SecureRandom random = new SecureRandom();

    /**
     * The view laid over the status bar while the status-bar lock is on; null when it is off.
     */
    private static View statusBarBlocker;

    private AppUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * Shows a title, a message and an OK button.
     */
    public static void showAlertDialog(Context context, String title, CharSequence message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows a title and a message with a negative button and, when positiveButton is not null, a
     * positive one. The callback, when given, gets true for the positive button and false for
     * the negative one or a cancel.
     */
    public static void showAlertDialog(Context context, String title, CharSequence message,
                                       Integer positiveButton, int negativeButton,
                                       final Callback<Boolean> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, (dialog, which) -> answer(callback, true));
        }
        builder.setNegativeButton(negativeButton, (dialog, which) -> answer(callback, false));
        builder.setOnCancelListener(dialog -> answer(callback, false));
        builder.show();
    }

    /**
     * Same as the three-argument showAlertDialog: an error title and message with an OK button.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        showAlertDialog(context, title, message);
    }

    /**
     * Shows a title, a message and an OK button; onClose, when given, is called once the dialog
     * is closed, by the button or by a cancel.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         final Callback<Void> onClose) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (onClose != null) {
                        onClose.call(null);
                    }
                })
                .show();
    }

    /**
     * Asks for a confirmation. The callback gets true for the positive button and false for the
     * negative button or a cancel.
     */
    public static void showConfirmDialog(Context context, CharSequence message, int positiveButton,
                                         int negativeButton, Callback<Boolean> callback) {
        showQuestion(context, message, positiveButton, negativeButton, true, callback);
    }

    /**
     * Same as showConfirmDialog.
     */
    public static void showConfirmation(Context context, CharSequence message, int positiveButton,
                                        int negativeButton, Callback<Boolean> callback) {
        showConfirmDialog(context, message, positiveButton, negativeButton, callback);
    }

    /**
     * Same as showConfirmDialog.
     */
    public static void confirmWithCallback(Context context, CharSequence message, int positiveButton,
                                           int negativeButton, Callback<Boolean> callback) {
        showConfirmDialog(context, message, positiveButton, negativeButton, callback);
    }

    /**
     * A choice between two buttons that cannot be cancelled: the callback gets true for the
     * positive button and false for the negative one.
     */
    public static void showChoiceDialog(Context context, CharSequence message, int positiveButton,
                                        int negativeButton, Callback<Boolean> callback) {
        showQuestion(context, message, positiveButton, negativeButton, false, callback);
    }

    /**
     * Resizes the dialog of a dialog fragment after its content changed: 90% of the screen
     * width, up to 560 dp, and as tall as its content. Does nothing once the fragment is gone.
     */
    public static void adjustDialogSize(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        if (!fragment.isAdded() || dialog == null || dialog.getWindow() == null) {
            return;
        }
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        int maxWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 560, metrics));
        int width = Math.min(Math.round(metrics.widthPixels * 0.9f), maxWidth);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private static void showQuestion(Context context, CharSequence message, int positiveButton,
                                     int negativeButton, boolean cancelable,
                                     final Callback<Boolean> callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveButton, (dialog, which) -> answer(callback, true))
                .setNegativeButton(negativeButton, (dialog, which) -> answer(callback, false))
                .setOnCancelListener(dialog -> answer(callback, false))
                .show();
    }

    private static void answer(Callback<Boolean> callback, boolean value) {
        if (callback != null) {
            callback.call(value);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Checks run before an action
    // ---------------------------------------------------------------------------------------

    /**
     * Runs the action when there is a session with a signed-in user, the state every call and
     * announcement writes to. Without one, the app restarts from SplashActivity, as
     * SplashGateActivity does, and the action is dropped.
     */
    public static void requireAuthentication(Activity activity, Callback<Void> action) {
        UserDataStore store = UserDataStore.instance;
        if (store != null && store.getCurrentUser() != null) {
            action.call(null);
        } else {
            Intent splash = new Intent(activity, SplashActivity.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(splash);
            activity.finish();
        }
    }

    /**
     * Same check as requireAuthentication.
     */
    public static void checkAndRun(Activity activity, Callback<Void> action) {
        requireAuthentication(activity, action);
    }

    /**
     * Same check as requireAuthentication.
     */
    public static void runAfterCheck(Activity activity, Callback<Void> action) {
        requireAuthentication(activity, action);
    }

    /**
     * Runs the action when the microphone permission is granted. Otherwise it asks for it with
     * RECORD_AUDIO_REQUEST_CODE, and the activity's onRequestPermissionsResult goes on from there.
     */
    public static void requestPermission(Activity activity, Callback<Void> action) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            action.call(null);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    /**
     * Texts mark the parts to stand out between percent signs: "Call %A12%" shows "Call A12"
     * with "A12" in bold. The signs are removed; a lone percent sign stays as it is.
     */
    public static CharSequence formatText(String text) {
        return highlight(null, text);
    }

    /**
     * Like formatText(String), and the marked parts also take the app's primary color.
     */
    public static CharSequence formatText(Context context, String text) {
        return highlight(context, text);
    }

    /**
     * Same as formatText(Context, String).
     */
    public static CharSequence formatString(Context context, String text) {
        return highlight(context, text);
    }

    /**
     * formatText(Context, String) over a string resource.
     */
    public static CharSequence formatResource(Context context, int stringRes) {
        return highlight(context, context.getString(stringRes));
    }

    /**
     * A hint string resource, formatted as formatText(Context, String) does; line breaks are kept.
     */
    public static CharSequence getHintText(Context context, int stringRes) {
        return highlight(context, context.getString(stringRes));
    }

    /**
     * The string resource, or null when there is no context or no such string.
     */
    public static CharSequence getStringSafe(Context context, int stringRes) {
        if (context == null) {
            return null;
        }
        try {
            return context.getText(stringRes);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Formats the text a view already shows, as formatText(Context, String) does.
     */
    public static void formatTextView(TextView view) {
        view.setText(highlight(view.getContext(), view.getText()));
    }

    /**
     * Same as formatTextView.
     */
    public static void applyTextStyle(TextView view) {
        formatTextView(view);
    }

    /**
     * Same as formatTextView.
     */
    public static void styleText(TextView view) {
        formatTextView(view);
    }

    /**
     * Same as formatTextView.
     */
    public static void styleView(TextView view) {
        formatTextView(view);
    }

    /**
     * Same as formatTextView.
     */
    public static void styleHint(TextView view) {
        formatTextView(view);
    }

    /**
     * Formats the text a view shows and lets its links be tapped. The view gets the formatted
     * text, which is also returned.
     */
    public static CharSequence formatLinks(TextView view) {
        CharSequence text = highlight(view.getContext(), view.getText());
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return text;
    }

    /**
     * Makes the parts of the view's text marked between percent signs tappable: the first part
     * gets the first span, and so on. A text without marks gets the first span over all of it.
     */
    public static void applyLinkSpans(TextView view, ClickableSpan[] spans) {
        List<int[]> ranges = new ArrayList<>();
        SpannableStringBuilder text = unmark(view.getText(), ranges);
        if (ranges.isEmpty() && spans.length > 0) {
            ranges.add(new int[]{0, text.length()});
        }
        for (int i = 0; i < ranges.size() && i < spans.length; i++) {
            text.setSpan(spans[i], ranges.get(i)[0], ranges.get(i)[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The text followed by a space and the image, e.g. a tab title with a badge.
     */
    public static CharSequence appendImage(String text, Drawable image) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        result.append(' ');
        int start = result.length();
        result.append(' ');
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        result.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Lets a text run in a single line as a marquee when it does not fit.
     */
    public static void enableMarquee(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setMarqueeRepeatLimit(-1);
        view.setHorizontallyScrolling(true);
        view.setSelected(true);
    }

    /**
     * Encodes text for a URL query, as UTF-8.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CharSequence highlight(Context context, CharSequence text) {
        List<int[]> ranges = new ArrayList<>();
        SpannableStringBuilder result = unmark(text, ranges);
        int color = context != null ? ContextCompat.getColor(context, R.color.primary) : 0;
        for (int[] range : ranges) {
            result.setSpan(new StyleSpan(Typeface.BOLD), range[0], range[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (context != null) {
                result.setSpan(new ForegroundColorSpan(color), range[0], range[1],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Removes the percent signs around marked parts and adds each non-empty part's range.
     */
    private static SpannableStringBuilder unmark(CharSequence text, List<int[]> ranges) {
        SpannableStringBuilder result = new SpannableStringBuilder(text != null ? text : "");
        int start = -1;
        int i = 0;
        while (i < result.length()) {
            if (result.charAt(i) == '%') {
                result.delete(i, i + 1);
                if (start < 0) {
                    start = i;
                } else {
                    if (i > start) {
                        ranges.add(new int[]{start, i});
                    }
                    start = -1;
                }
            } else {
                i++;
            }
        }
        if (start >= 0) {
            // A sign without its pair is plain text: put it back.
            result.insert(start, "%");
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Turns and tickets
    // ---------------------------------------------------------------------------------------

    /**
     * A turn as the value shown with the given digits and the excess above them: with 2 digits,
     * 7 gives {"07", ""} and 1234 gives {"34", "12"}. No turn (null or negative, as the -1 of an
     * absent counter) gives dashes: {"--", ""}. The context only keeps the callers' form.
     */
    public static String[] formatTurnParts(long number, int digits, Context context) {
        return splitTurn(number, digits);
    }

    /**
     * Same as formatTurnParts.
     */
    public static String[] formatToken(Long number, int digits, Context context) {
        return splitTurn(number, digits);
    }

    /**
     * The service prefix followed by the turn's value: "A" and 7 with 2 digits give "A07".
     */
    public static String formatToken(String prefix, Long number, int digits, Context context) {
        return (prefix != null ? prefix : "") + splitTurn(number, digits)[0];
    }

    /**
     * Same as formatToken(String, Long, int, Context).
     */
    public static String formatTicketNumber(String prefix, Long number, int digits, Context context) {
        return formatToken(prefix, number, digits, context);
    }

    /**
     * Same as formatToken(String, Long, int, Context).
     */
    public static String formatTicket(String prefix, Long number, int digits, Context context) {
        return formatToken(prefix, number, digits, context);
    }

    /**
     * Same as formatToken(String, Long, int, Context).
     */
    public static String formatTurnId(String prefix, Long number, int digits, Context context) {
        return formatToken(prefix, number, digits, context);
    }

    /**
     * Same as formatToken(String, Long, int, Context).
     */
    public static String formatVisitorNumber(String prefix, Long number, int digits, Context context) {
        return formatToken(prefix, number, digits, context);
    }

    /**
     * The earliest timestamp, in milliseconds, that is not older than the given seconds.
     */
    public static long cutoffMillis(long seconds) {
        return System.currentTimeMillis() - seconds * 1000L;
    }

    private static String[] splitTurn(Long number, int digits) {
        if (number == null || number < 0) {
            StringBuilder dashes = new StringBuilder();
            for (int i = 0; i < digits; i++) {
                dashes.append('-');
            }
            return new String[]{dashes.toString(), ""};
        }
        long block = 1;
        for (int i = 0; i < digits; i++) {
            block *= 10;
        }
        String value = String.format(Locale.ROOT, "%0" + digits + "d", number % block);
        long excess = number / block;
        return new String[]{value, excess > 0 ? String.valueOf(excess) : ""};
    }

    // ---------------------------------------------------------------------------------------
    // Colors and drawables
    // ---------------------------------------------------------------------------------------

    /**
     * True when white text reads better than black on the color.
     */
    public static boolean isDarkColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /**
     * A shade that stands apart from the color: 15% toward white for a dark color, 15% toward
     * black otherwise.
     */
    public static int getContrastColor(int color) {
        return blend(color, isDarkColor(color) ? Color.WHITE : Color.BLACK, 0.15f);
    }

    /**
     * The outline for a surface of the given color: the color 25% darker.
     */
    public static int getStrokeColor(int color) {
        return blend(color, Color.BLACK, 0.25f);
    }

    /**
     * The fill for a surface of the given color: the color, fully opaque.
     */
    public static int toFillColor(int color) {
        return color | 0xFF000000;
    }

    /**
     * A rounded rectangle with an 8 dp radius, filled and outlined 2 dp wide.
     */
    public static GradientDrawable createRoundedBackground(int strokeColor, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setColor(fillColor);
        drawable.setStroke(dpToPx(2), strokeColor);
        return drawable;
    }

    /**
     * A 24 dp circle with a thin grey outline, for a preference icon; the caller sets its color.
     */
    public static GradientDrawable createColorSwatch(Context context) {
        int size = floatDpToPx(24, context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize(size, size);
        drawable.setStroke(Math.max(1, floatDpToPx(1, context)), Color.GRAY);
        return drawable;
    }

    /**
     * Same as createColorSwatch.
     */
    public static GradientDrawable createColorDrawable(Context context) {
        return createColorSwatch(context);
    }

    private static int blend(int color, int toward, float ratio) {
        float keep = 1f - ratio;
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * keep + Color.red(toward) * ratio),
                Math.round(Color.green(color) * keep + Color.green(toward) * ratio),
                Math.round(Color.blue(color) * keep + Color.blue(toward) * ratio));
    }

    // ---------------------------------------------------------------------------------------
    // Sizes and animations
    // ---------------------------------------------------------------------------------------

    /**
     * Density-independent pixels to pixels, with the screen's density.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Density-independent pixels to pixels, with the context's density.
     */
    public static int floatDpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A dimension resource in whole pixels.
     */
    public static int getDimensionPx(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * True on large and extra-large screens (tablets).
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Pulses the view twice to show that a call went out. The listener may be null.
     */
    public static void animateCall(View view, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.25f, 1f));
        animator.setDuration(300);
        animator.setRepeatCount(1);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Flips the view in from its edge while fading it in. The listener changes the text when the
     * animation starts, so the new text is the one that flips in.
     */
    public static void animateTextChange(View view, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ROTATION_X, 90f, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        animator.setDuration(400);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    // ---------------------------------------------------------------------------------------
    // Bitmaps
    // ---------------------------------------------------------------------------------------

    /**
     * The width and height in pixels a single line of text takes at the size given, from the
     * left edge to the baseline: {width, height}. Neither is less than 1.
     */
    public static int[] measureText(String text, Typeface typeface, float textSize) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        int width = (int) Math.ceil(paint.measureText(text));
        int height = (int) Math.ceil(-paint.getFontMetrics().ascent);
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    /**
     * A ticket header or footer for the printer: the text wrapped to the given width in pixels
     * and centered, black on white without anti-aliasing, so every dot is black or white. The
     * text size is in sp of the activity's screen.
     */
    public static Bitmap renderTextBitmap(Activity activity, String text, int width, int textSize) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                activity.getResources().getDisplayMetrics()));
        String content = text != null ? text : "";
        StaticLayout layout = new StaticLayout(content, paint, width, Layout.Alignment.ALIGN_CENTER,
                1f, 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * The call number for the ticket, large and bold, black on white without anti-aliasing,
     * with an 8-pixel margin.
     */
    public static Bitmap renderCallNumberBitmap(String callNumber) {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(96);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int margin = 8;
        int width = (int) Math.ceil(paint.measureText(callNumber)) + 2 * margin;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * margin;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(callNumber, margin, margin - metrics.ascent, paint);
        return bitmap;
    }

    /**
     * A round badge with the text in white, 20 dp across, or wider for a long text.
     */
    public static Bitmap createBadgeBitmap(Activity activity, String text) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        textPaint.setTextAlign(Paint.Align.CENTER);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));
        int width = Math.max(height, (int) Math.ceil(textPaint.measureText(text)) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
        float radius = height / 2f;
        canvas.drawRoundRect(0, 0, width, height, radius, radius, fill);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
        return bitmap;
    }

    /**
     * A copy with the colors inverted and the transparency kept.
     */
    public static Bitmap invertBitmap(Bitmap source) {
        ColorMatrix invert = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(invert));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * The bitmap at the given size, without filtering, so a black-and-white image stays black
     * and white.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    /**
     * The bitmap as PNG in Base64 (no line breaks), or null for no bitmap.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Writes the bitmap as PNG to the path. Returns false when it cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the bitmap as PNG to the cache and returns a content URI that other apps may be
     * given read access to, or null when it cannot be written. The app's FileProvider (authority
     * "<package>.fileprovider") must share the cache's "shared" folder.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        File folder = new File(context.getCacheDir(), "shared");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, "image_" + System.currentTimeMillis() + ".png");
        if (!saveBitmap(bitmap, file.getAbsolutePath())) {
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Decodes an image file; null when it cannot be read.
     */
    public static Bitmap loadBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes an image file into a bitmap that can be changed; null when it cannot be read.
     */
    public static Bitmap loadBitmapFromFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Opens the crop screen for the image; its result comes back to the activity with
     * CROP_IMAGE_REQUEST_CODE.
     */
    public static void startImageCrop(Uri image, Activity activity) {
        Intent intent = new CropImageContract().createIntent(activity,
                new CropImageContractOptions(image, new CropImageOptions()));
        activity.startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    /**
     * A new empty file in the cache directory for an MPEG-4 recording, named after the prefix.
     */
    public static File createCacheFile(Context context, String prefix) throws IOException {
        return File.createTempFile(prefix + "_", ".m4a", context.getCacheDir());
    }

    /**
     * What follows the last dot of a file name, or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    /**
     * The URI when it names something that can be read: a readable file for a file URI, or a
     * document the content resolver opens for any other. Null otherwise.
     */
    public static Uri resolveFileUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            File file = new File(path);
            return file.isFile() && file.canRead() ? Uri.fromFile(file) : null;
        }
        try (ParcelFileDescriptor descriptor =
                     context.getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor != null ? uri : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Network
    // ---------------------------------------------------------------------------------------

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks in the background whether the host answers within the timeout in milliseconds; the
     * callback gets the answer on that background thread, so the printer callers can go on to
     * send over the network there (not allowed on the main thread).
     */
    public static void checkHostReachable(final String host, final int timeout,
                                          final Callback<Boolean> callback) {
        new Thread(() -> {
            boolean reachable;
            try {
                reachable = InetAddress.getByName(host).isReachable(timeout);
            } catch (IOException | RuntimeException e) {
                reachable = false;
            }
            callback.call(reachable);
        }).start();
    }

    /**
     * Opens, in the background, a connection to the host and port within the timeout in
     * milliseconds and closes it again; the callback gets whether it opened, on that background
     * thread, as for checkHostReachable.
     */
    public static void checkSocketReachable(final String host, final int port, final int timeout,
                                            final Callback<Boolean> callback) {
        new Thread(() -> {
            boolean reachable;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                reachable = true;
            } catch (IOException | RuntimeException e) {
                reachable = false;
            }
            callback.call(reachable);
        }).start();
    }

    /**
     * Reads the whole response to a GET of the URL as UTF-8 text. Blocks, so it must not run on
     * the main thread. Null when the request fails or the answer is not 200.
     */
    public static String downloadText(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            return text.toString();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True for an IPv4 address in dotted form whose four numbers are 0 to 255; leading zeros and
     * spaces around it are allowed.
     */
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        Matcher matcher = IPV4_PATTERN.matcher(ip.trim());
        if (!matcher.matches()) {
            return false;
        }
        for (int i = 1; i <= 4; i++) {
            if (Integer.parseInt(matcher.group(i)) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid IPv4 address without spaces or leading zeros: " 192.168.001.010" gives
     * "192.168.1.10".
     */
    public static String normalizeIp(String ip) {
        String[] parts = ip.trim().split("\\.");
        List<String> numbers = new ArrayList<>();
        for (String part : parts) {
            numbers.add(String.valueOf(Integer.parseInt(part)));
        }
        return TextUtils.join(".", numbers);
    }

    // ---------------------------------------------------------------------------------------
    // Kiosk: home launcher and status-bar lock
    // ---------------------------------------------------------------------------------------

    /**
     * True when this app is the default home screen.
     */
    public static boolean isDefaultLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Same as isDefaultLauncher.
     */
    public static boolean isDefaultHome(Context context) {
        return isDefaultLauncher(context);
    }

    /**
     * Turns on this app's home-screen activities, so the system offers the app as home screen.
     */
    public static void enableHomeLauncher(Context context) {
        setHomeComponentsEnabled(context, true);
    }

    /**
     * Turns off this app's home-screen activities, so the app stops being a home screen.
     */
    public static void disableHomeLauncher(Context context) {
        setHomeComponentsEnabled(context, false);
    }

    /**
     * Run before opening the system Home settings: makes the app one of the home screens there.
     */
    public static void prepareHomeSettings(Activity activity) {
        enableHomeLauncher(activity);
    }

    /**
     * Makes the app a home screen and presses Home, so the system asks which home screen to use.
     */
    public static void requestDefaultHome(Activity activity) {
        enableHomeLauncher(activity);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }

    /**
     * The status-bar lock lays a view over the status bar, which Android allows only below
     * Android 8.
     */
    public static boolean isStatusBarLockSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * True when drawing over other apps still needs the user's permission.
     */
    public static boolean needsOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !android.provider.Settings.canDrawOverlays(context);
    }

    /**
     * True while the status-bar lock's view is on the screen.
     */
    public static boolean isStatusBarLockActive(Context context) {
        return statusBarBlocker != null && statusBarBlocker.isAttachedToWindow();
    }

    /**
     * Removes the status-bar lock's view, if any, and lays a new one over the status bar that
     * swallows every touch there. Does nothing where the lock is not supported or the overlay
     * permission is missing.
     */
    public static void restartStatusBarLock(Context context) {
        removeStatusBarLock(context);
        if (!isStatusBarLockSupported() || needsOverlayPermission(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Resources resources = appContext.getResources();
        int heightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = heightId > 0 ? resources.getDimensionPixelSize(heightId) : dpToPx(24);
        @SuppressWarnings("deprecation")
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP;
        View blocker = new View(appContext) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        windowManager.addView(blocker, params);
        statusBarBlocker = blocker;
    }

    /**
     * Closes the notification shade, where Android still lets apps do so (below Android 12).
     */
    public static void collapseStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Ends the kiosk locks: the status-bar lock, a running task lock and the home screen.
     */
    public static void stopKioskLock(Activity activity) {
        removeStatusBarLock(activity);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && isInLockTask(manager)) {
            activity.stopLockTask();
        }
        disableHomeLauncher(activity);
    }

    private static void removeStatusBarLock(Context context) {
        if (statusBarBlocker != null) {
            WindowManager windowManager = (WindowManager) context.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(statusBarBlocker);
            }
            statusBarBlocker = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isInLockTask(ActivityManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return manager.isInLockTaskMode();
    }

    /**
     * Enables or disables every activity of this app that handles the Home intent.
     */
    private static void setHomeComponentsEnabled(Context context, boolean enabled) {
        PackageManager packageManager = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName());
        @SuppressWarnings("deprecation")
        int flags = PackageManager.GET_DISABLED_COMPONENTS;
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(home, flags);
        for (ResolveInfo info : handlers) {
            packageManager.setComponentEnabledSetting(
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Activities and keyboard
    // ---------------------------------------------------------------------------------------

    /**
     * Lays the activity out full screen with the navigation bar hidden; onResume applies the same
     * flags again.
     */
    public static void prepareActivity(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Writes the defaults of the app's own preference screens (general and kiosk) into the
     * signed-in user's preferences file, leaving every value already set alone. Does nothing
     * without a signed-in user.
     */
    public static void initAppDefaults(Context context) {
        UserDataStore store = UserDataStore.instance;
        if (store == null || store.getCurrentUser() == null) {
            return;
        }
        String fileName = store.getCurrentUser().getUid();
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE,
                R.xml.preferences, true);
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE,
                R.xml.kiosk_preferences, true);
    }

    /**
     * The class name of the activity on top of this app's most recent task, or null.
     */
    @SuppressWarnings("deprecation")
    public static String getForegroundActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ComponentName top = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> tasks = manager.getAppTasks();
            if (!tasks.isEmpty()) {
                top = tasks.get(0).getTaskInfo().topActivity;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                top = tasks.get(0).topActivity;
            }
        }
        return top != null ? top.getClassName() : null;
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field and shows the soft keyboard for it.
     */
    public static void showKeyboard(Activity activity, final EditText editText) {
        editText.requestFocus();
        final InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            editText.post(() -> manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /**
     * Focuses the field with the cursor after its text and shows the keyboard once the field is
     * on screen, e.g. in a dialog about to be shown.
     */
    public static void focusEditText(Activity activity, EditText editText) {
        editText.setSelection(editText.getText().length());
        showKeyboard(activity, editText);
    }

    /**
     * Closes every activity of the app.
     */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Starts the app again from its launcher activity in a new task and closes this activity.
     */
    public static void restartApp(Activity activity) {
        Intent launch = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launch);
        }
        activity.finish();
    }

    // ---------------------------------------------------------------------------------------
    // Other apps
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the URI in the app that handles it, e.g. a web page in the browser.
     */
    public static void openUri(Context context, Uri uri) {
        startSafely(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens this app's page in the Play Store app, or on the web without it.
     */
    public static void openAppStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUri(activity, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    /**
     * Opens the system Bluetooth settings.
     */
    public static void openBluetoothSettings(Activity activity) {
        startSafely(activity, new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Opens the user's email app at its inbox.
     */
    public static void openMailApp(Context context) {
        startSafely(context, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_EMAIL));
    }

    /**
     * Lets the user write an email to the address with the subject and body filled in.
     */
    public static void sendSupportEmail(String address, String subject, String body, Activity activity) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(email, subject));
    }

    /**
     * Lets the user share the message followed by the link (either may be empty) with the app
     * of their choice; the chooser shows the title when there is one.
     */
    public static void shareText(Context context, String title, String message, String link) {
        StringBuilder text = new StringBuilder(message != null ? message : "");
        if (link != null && !link.isEmpty()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(link);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(share, title != null && !title.isEmpty() ? title : null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Puts the text on the clipboard under the label. False when there is no clipboard.
     */
    public static boolean copyToClipboard(String label, String text) {
        Context context = App.getAppContext();
        ClipboardManager clipboard = context != null
                ? (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE) : null;
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return true;
    }

    private static void startSafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Checks of user input
    // ---------------------------------------------------------------------------------------

    /**
     * True for an email address in the usual form name@domain.tld.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * True for a name that can be a database key: not empty, and without '.', '#', '$', '[',
     * ']', '/' or control characters.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || c == 127 || ".#$[]/".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The 11-character video id of a YouTube link, or null when the text holds none.
     */
    public static String extractVideoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID_PATTERN.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }

    // ---------------------------------------------------------------------------------------
    // Ids, hashes and codes
    // ---------------------------------------------------------------------------------------

    /**
     * The device's Android id, which stays the same for this app on this device.
     */
    public static String getDeviceId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * The SHA-256 digest of the text's UTF-8 bytes, as 64 lower-case hex digits.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random key of digits and letters of the given length.
     */
    public static String randomKey(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length())));
        }
        return key.toString();
    }

    /**
     * Scrambles the text with the key. Each digit and each letter is reflected within its own
     * kind (digits, upper case, lower case) about the matching key character, k - c; everything
     * else is kept. Reflecting twice gives the text back, so scramble and decode are the same
     * operation and undo each other. An empty key leaves the text as it is.
     */
    public static String scramble(String text, String key) {
        return reflect(text, key);
    }

    /**
     * Undoes scramble with the same key.
     */
    public static String decode(String code, String key) {
        return reflect(code, key);
    }

    /**
     * Like decode, but a null key counts as the empty key and a null code gives "".
     */
    public static String decodeWithDefault(String code, String key) {
        if (code == null) {
            return "";
        }
        return reflect(code, key != null ? key : "");
    }

    private static String reflect(String text, String key) {
        if (key.isEmpty()) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = key.charAt(i % key.length());
            if (c >= '0' && c <= '9') {
                c = (char) ('0' + mod(k - (c - '0'), 10));
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + mod(k - (c - 'A'), 26));
            } else if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + mod(k - (c - 'a'), 26));
            }
            result.append(c);
        }
        return result.toString();
    }

    private static int mod(int value, int modulus) {
        return ((value % modulus) + modulus) % modulus;
    }

    // ---------------------------------------------------------------------------------------
    // Collections
    // ---------------------------------------------------------------------------------------

    /**
     * The number of entries, 0 for no map.
     */
    public static int countEntries(Map<?, ?> map) {
        return map != null ? map.size() : 0;
    }

    /**
     * The map's entries as (key, value) pairs, in the map's order.
     */
    public static <T> List<Pair<String, T>> pairByKey(Map<String, T> map) {
        List<Pair<String, T>> pairs = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, T> entry : map.entrySet()) {
                pairs.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }
        return pairs;
    }

    /**
     * Same as pairByKey: a new list the caller may sort.
     */
    public static <T> List<Pair<String, T>> toSortableList(Map<String, T> map) {
        return pairByKey(map);
    }

    /**
     * The pairs as a map from key to value that keeps the list's order.
     */
    public static <T> Map<String, T> orderedPrefixes(List<Pair<String, T>> pairs) {
        Map<String, T> map = new LinkedHashMap<>();
        for (Pair<String, T> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
