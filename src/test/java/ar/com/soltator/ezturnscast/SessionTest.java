package ar.com.soltator.ezturnscast;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The session: a user signed in through the splash gets a UserDataStore that loads the account
 * and reports ready, and the ready report is what opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    @Test
    public void signInThroughSplashGivesAStoreThatLoadsAndReportsReady()
    {
        AppDriver driver = new AppDriver();
        MainActivity main = driver.signInToMain();

        UserDataStore store = UserDataStore.instance;
        assertNotNull(store);
        assertEquals(driver.email, store.getCurrentUserEmail());
        // Only the ready report of the store made at sign-in reruns the checks as a manual sign-in.
        assertTrue(main.getIntent().getBooleanExtra("manual_sign_in", false));
        // What it loaded is what the account holds.
        assertEquals(keys(driver.read(driver.user("services"))), store.getServicesData().keySet());
        assertEquals(keys(driver.read(driver.user("windows"))), store.getWindowsData().keySet());
        assertEquals(keys(driver.read(driver.user("config/gallery"))), store.getGalleryData().keySet());
        assertTrue(store.getServicesData().size() > 0 && store.getWindowsData().size() > 0);
    }

    /** The child keys of a database node: a map's keys, or the indices of a list (numeric keys). */
    private static Set<String> keys(Object node)
    {
        Set<String> keys = new HashSet<>();
        if (node instanceof Map)
            for (Object key : ((Map<?, ?>) node).keySet()) keys.add((String) key);
        if (node instanceof List)
            for (int i = 0; i < ((List<?>) node).size(); i++)
                if (((List<?>) node).get(i) != null) keys.add(String.valueOf(i));
        return keys;
    }
}
