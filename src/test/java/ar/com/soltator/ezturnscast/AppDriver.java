package ar.com.soltator.ezturnscast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.firebase.ui.auth.EmailSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from its launcher: follows the screens it starts, answers the
 * stand-in sign-in screen with an email, and reads the database stand-in.
 */
public class AppDriver
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The email the sign-in screen types; verified unless leaveUnverified is set. */
    public String email = "ana@example.com";
    public boolean leaveUnverified;

    /** Static state of the process outlives a test under Robolectric: start each test clean. */
    public AppDriver()
    {
        installProviders(app);
        FirebaseDatabase.resetForTesting();
        FirebaseAuth.getInstance().signOut();
        if (UserDataStore.instance != null) UserDataStore.instance.dispose();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // FileProvider keeps each authority's roots, the last test's temporary app folders
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // Robolectric resets the framework MediaRouter, not androidx's router that wraps it
            // (nor the Cast context that registers with it); MainActivity's one-per-process hints.
            setStatic(Class.forName("androidx.mediarouter.media.MediaRouter"), "sGlobal", null);
            setStatic(Class.forName("com.google.android.gms.cast.framework.CastContext"), "sharedInstance", null);
            setStatic(MainActivity.class, "showDrawerTour", true);
            setStatic(MainActivity.class, "showNotificationHint", true);
            // Picasso.get() keeps the first Application it was built with
            setStatic(Class.forName("com.squareup.picasso.Picasso"), "singleton", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The system creates the manifest's content providers at process start; Robolectric leaves it to the host. */
    public static void installProviders(Application app)
    {
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
            if (info.providers != null)
                for (android.content.pm.ProviderInfo provider : info.providers)
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The launcher tap: the splash, then every screen it leads to, until none is started. */
    public Activity start()
    {
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(SplashActivity.class, launch);
        return follow();
    }

    /** Runs the main looper and opens each started screen until nothing new starts. */
    public Activity follow()
    {
        for (int round = 0; round < 30; round++) {
            idle(2000);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                if (anyFinishingToResume()) continue;
                break;
            }
            if (next.getComponent() == null) continue; // an outside app: a browser, a share sheet
            String name = next.getComponent().getClassName();
            if (name.equals(EmailSignInActivity.class.getName())) {
                signIn(next);
                continue;
            }
            try {
                launch(Class.forName(name).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return top();
    }

    /** A screen that finished gives the one below it back the focus, as the system does. */
    private boolean anyFinishingToResume()
    {
        boolean resumed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                screens.remove(i);
                if (i > 0 && i - 1 < screens.size() && !screens.get(i - 1).get().isFinishing()) {
                    deliverResult(c.get(), screens.get(i - 1));
                    screens.get(i - 1).resume();
                }
                resumed = true;
            }
        }
        return resumed;
    }

    private void deliverResult(Activity finished, ActivityController<? extends Activity> below)
    {
        ShadowActivity.IntentForResult asked = shadowOf(below.get()).getNextStartedActivityForResult();
        if (asked != null && asked.intent.getComponent() != null
                && asked.intent.getComponent().getClassName().equals(finished.getClass().getName())) {
            shadowOf(below.get()).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /** The stand-in sign-in screen: types the email, presses Sign in, hands the result back. */
    private void signIn(Intent intent)
    {
        Activity requester = top();
        ActivityController<EmailSignInActivity> controller = Robolectric.buildActivity(EmailSignInActivity.class, intent).setup();
        View root = controller.get().getWindow().getDecorView();
        first(root, EditText.class).setText(email);
        first(root, CompoundButton.class).setChecked(leaveUnverified);
        first(root, Button.class, "Sign in").performClick();
        idle(500);
        ShadowActivity.IntentForResult asked = shadowOf(requester).getNextStartedActivityForResult();
        shadowOf(requester).receiveResult(asked.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        controller.pause().stop().destroy();
    }

    /** Signs in from the launcher with the welcome slides already seen; returns the main screen. */
    public MainActivity signInToMain()
    {
        new ar.com.soltator.ezturnscast.utils.Settings(app).setWelcomeShown(true);
        Activity top = start();
        if (!(top instanceof MainActivity)) throw new AssertionError("top screen is " + top);
        return (MainActivity) top;
    }

    /** Home, then back to the screen: its state is saved and it stops while the looper runs. */
    public void leaveAndReturn(Activity screen, long millis)
    {
        for (ActivityController<? extends Activity> c : screens)
            if (c.get() == screen) {
                c.pause().saveInstanceState(new Bundle()).stop();
                idle(millis);
                c.restart().resume();
                idle(500);
                return;
            }
        throw new AssertionError(screen + " is not open");
    }

    /** How many listeners a collection field holds (the lists of a map counted together). */
    public static int held(Object owner, String field)
    {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(owner);
            if (value instanceof Collection) return ((Collection<?>) value).size();
            int n = 0;
            for (Object list : ((Map<?, ?>) value).values()) n += ((Collection<?>) list).size();
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity top()
    {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isFinishing()) return screens.get(i).get();
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The fragment shown under a tag by the top screen, after the looper ran. */
    public <T extends Fragment> T fragment(String tag, Class<T> cls)
    {
        idle(500);
        return cls.cast(((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The value now stored at a path of the database stand-in (maps, lists, longs, strings...). */
    public Object read(String path)
    {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error)
            {
            }
        });
        idle(100);
        return value[0];
    }

    /** The path under the signed-in user. */
    public String user(String path)
    {
        return "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + path;
    }

    public static <T extends View> T first(View v, Class<T> cls)
    {
        return first(v, cls, null);
    }

    /** The first view of a class, with the text given if any, in a view tree. */
    public static <T extends View> T first(View v, Class<T> cls, String text)
    {
        if (cls.isInstance(v) && (text == null || (v instanceof TextView && text.contentEquals(((TextView) v).getText()))))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        return null;
    }

    /** Every text shown in a view tree, one a line: what a user reads on the screen. */
    public static String texts(View v)
    {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out)
    {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
