package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import java.util.concurrent.Callable;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.briterix.Config;
import tech.briterix.Tools;

/**
 * Starts the app as a user does, from MainActivity, against the stand-ins that stubs/start.js
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startApp() {
        started(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        // The SDK keeps its local datasets between tests; each test starts as a new install.
        MainActivity.clientManager.sync().wipeData();
    }

    protected static Dataset dataset() {
        return MainActivity.clientManager.sync().openOrCreateDataset(Config.getDb());
    }

    /** The intent of the activity that the given one started, checked against the class. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper until the condition holds, as AsyncTask results arrive there. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String newEmail() {
        return "pilot" + System.nanoTime() + "@example.com";
    }

    /** Sends one request to the back end through the app's own Tools.jsonRequest. */
    protected static JSONObject backEnd(String... keysAndValues) throws Exception {
        JSONObject request = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(EntityUtils.toString(
                Tools.jsonRequest(Config.getJsonUrl(), request).getEntity()));
    }

    /** Registers a drone for a new user on the back end; gives the user's email. */
    protected static String newPilot(String nick, String sn) throws Exception {
        String email = newEmail();
        backEnd("action", "register", "users_email", email, "drones_nick", nick, "drones_sn", sn);
        return email;
    }

    /** Stores the user in the synced dataset, as a registration does. */
    protected static void signIn(String email) {
        dataset().put("email", email);
        dataset().put("device", Config.getDeviceId());
    }
}
