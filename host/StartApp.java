/*
 * Boots the app inside a Robolectric test and drives it until a screen settles. The manifest's
 * content providers are created first, then the launcher activity is built and set up. A bounded
 * loop advances the main looper and keeps a stack of activity controllers: it pushes each newly
 * started activity, pops finished ones back with their result, and feeds the optional email and
 * taps to the top screen. The stack's top is the only screen read or acted on, and the loop ends
 * on the first round in which nothing changes.
 */
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start: launches the manifest's launcher activity as a launcher tap does, follows the
 * screens it starts while the main looper runs, prints the top activity and its texts, and saves
 * target/start.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Optional: -Dtaps=Skip,... presses the buttons with those texts in turn as their screens show
 * them, and -Demail=... types that email on the stand-in sign-in screen and signs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // As the system does at process start, the manifest's content providers come first.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // The array is null when the manifest declares no providers, and the empty array keeps the
        // loop a no-op then. A provider class that cannot be loaded ends the test with
        // ClassNotFoundException.
        for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        // Without the property, "".split(",") gives one empty entry, and this drops it;
        // "Skip,Next" gives [Skip, Next].
        taps.remove("");
        String email = System.getProperty("email");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package manager gives no launch intent when no activity is declared for MAIN with
        // the LAUNCHER category.
        if (intent == null || intent.getComponent() == null)
            throw new AssertionError("no launcher activity in the manifest");
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the launcher " + intent.getComponent().getClassName() + " is not in the build yet");
        }
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
        // At most 20 rounds, so screens that keep starting one another cannot hang the test. Each
        // round does one thing: push, pop, type or tap, or stop.
        for (int i = 0; i < 20; i++) {
            // Moves the paused looper clock 3 seconds ahead, so posts delayed by up to that much,
            // such as a splash timer, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity top = stack.peek().get();
            // This takes the oldest recorded start off the queue. An intent without a component is
            // taken but not followed.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(c, next).setup());
                continue;
            }
            // The bottom activity is never popped; while it finishes, the loop just idles again.
            if (top.isFinishing() && stack.size() > 1) {
                // A finished screen hands its result to the one below, which gets the focus back.
                ActivityController<? extends Activity> done = stack.pop();
                // This is the request the lower screen made with startActivityForResult;
                // receiveResult delivers it with that request's code. Without one, no result is
                // delivered.
                ShadowActivity.IntentForResult asked = shadowOf(stack.peek().get()).getNextStartedActivityForResult();
                if (asked != null)
                    shadowOf(stack.peek().get()).receiveResult(asked.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                done.pause().stop().destroy();
                stack.peek().resume();
                continue;
            }
            View screen = top.getWindow().getDecorView();
            // The email is cleared after one use, so sign-in is attempted only once.
            if (email != null && find(screen, EditText.class, null) != null && find(screen, Button.class, "Sign in") != null) {
                find(screen, EditText.class, null).setText(email);
                find(screen, Button.class, "Sign in").performClick();
                email = null;
            } else if (!taps.isEmpty() && find(screen, View.class, taps.peek()) != null) {
                find(screen, View.class, taps.pop()).performClick();
            } else if (!top.isFinishing()) {
                break;
            }
        }
        Activity top = stack.peek().get();
        // Runs whatever is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Top activity: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // An unlaid-out window measures 0, and the size falls back to 480 by 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder under the working directory must already exist.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("user.dir") + "/target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** The first view of a class in the tree, with the text given (case aside) if any. */
    private static <T extends View> T find(View v, Class<T> type, String text)
    {
        // A match is the first visible view of the type in depth-first order. When text is given,
        // the view must also be a TextView, which includes buttons, and the text is compared
        // ignoring case, so "skip" matches a "Skip" button.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE && (text == null
                || (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static void printTexts(View v)
    {
        // Unlike find, a hidden view's whole subtree is skipped here.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; the rest print in tree order, indented by two spaces.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
