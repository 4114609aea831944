/*
 * Drives FlyActivity against the back end: a registered pilot starts a flight, sees another pilot
 * flying nearby, reopens the screen mid-flight and stops. Flight state lives in the synced
 * dataset, which is how a screen reopened without extras restores the drone and timer, and
 * stopping broadcasts RQS 1 to NotifyService. Other tests cover refusing a drone the user doesn't
 * own and the wording of the nearby count.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Chronometer;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tech.briterix.ToolsLocation;

public class FlyActivityTest extends AppTest {

    /**
     * Passes the same extras MyDronesActivity sends: id, nick and the first five characters of the
     * registration id.
     */
    private static FlyActivity open(JSONObject drone) throws Exception {
        Intent intent = new Intent()
                .putExtra("droneId", drone.getString("id"))
                .putExtra("droneNick", drone.getString("nick"))
                .putExtra("droneReg", drone.getString("registration_id").substring(0, 5));
        return Robolectric.buildActivity(FlyActivity.class, intent).setup().get();
    }

    private static JSONObject firstDrone(String email) throws Exception {
        // Each pilot here registers one drone, so index 0 is that drone.
        return backEnd("action", "getMyDrones", "email", email).getJSONArray("drones").getJSONObject(0);
    }

    @Test
    public void startAndEndAFlight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = newPilot("Hawk", "SN-F");
        JSONObject drone = firstDrone(email);
        signIn(email);

        // Another pilot flies at the place this phone reports.
        String other = newPilot("Kite", "SN-K");
        String otherDrone = firstDrone(other).getString("id");
        // Starts at the coordinates this phone reports so the other drone counts as nearby; id_log
        // is kept to end that flight later.
        String otherLog = backEnd("action", "startFly", "email", other, "flylogs_id_drone", otherDrone,
                "latitude", Double.toString(ToolsLocation.lat),
                "longitude", Double.toString(ToolsLocation.lon)).getString("id_log");

        final FlyActivity activity = open(drone);
        final TextView flyText = (TextView) activity.findViewById(R.id.flyText);
        activity.findViewById(R.id.startFlyBtn).performClick();
        // Starting completes asynchronously; the dataset flag shows when it has.
        await(() -> "true".equals(dataset().get("is_flylog_on")));
        assertEquals(drone.getString("id"), dataset().get("start_drone_id"));
        assertNotNull(dataset().get("last_flylog"));
        assertNotNull(dataset().get("start_flylog"));
        assertEquals(NotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> flyText.getText().length() > 0);
        // The count comes from the back end, with singular wording for one.
        assertEquals("There is 1 drone flying around you\r\n", flyText.getText().toString());
        // Ends the other pilot's flight so it no longer shows as flying for later tests.
        backEnd("action", "endFly", "email", other, "id_flylog", otherLog, "flylogs_id_drone", otherDrone);

        // Reopened while flying, the screen shows the flying drone and its running timer.
        FlyActivity reopened = Robolectric.buildActivity(FlyActivity.class).setup().get();
        assertEquals("Hawk", ((TextView) reopened.findViewById(R.id.flyIdText)).getText().toString());
        Chronometer timer = (Chronometer) reopened.findViewById(R.id.timerText);
        // The timer base is the stored start value, so the elapsed time survives reopening.
        assertEquals(Long.parseLong(dataset().get("start_chonometer")), timer.getBase());

        // The same button stops a flight that is already on.
        reopened.findViewById(R.id.startFlyBtn).performClick();
        await(() -> "false".equals(dataset().get("is_flylog_on")));
        assertNotNull(dataset().get("stop_flylog"));
        boolean stopSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // RQS 1 is the extra that makes NotifyService stop itself, as NotifyServiceTest shows.
            stopSent |= "NotifyServiceAction".equals(sent.getAction()) && sent.getIntExtra("RQS", 0) == 1;
        }
        assertTrue(stopSent);
    }

    @Test
    public void aDroneOfAnotherPilotDoesNotStart() throws Exception {
        String email = newPilot("Hawk", "SN-G");
        JSONObject othersDrone = firstDrone(newPilot("Kite", "SN-H"));
        signIn(email);

        FlyActivity activity = open(othersDrone);
        activity.findViewById(R.id.startFlyBtn).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("This drone is not yours"));
        // Refused before any flight state is written.
        assertNull(dataset().get("is_flylog_on"));
    }

    @Test
    public void nearbyCountText() throws Exception {
        // A drone id alone is enough to build the screen for this text check.
        Intent intent = new Intent().putExtra("droneId", "1");
        FlyActivity activity = Robolectric.buildActivity(FlyActivity.class, intent).setup().get();
        TextView flyText = (TextView) activity.findViewById(R.id.flyText);

        // dronesCnt arrives as a string; 0, 1 and 3 cover the none, singular and plural wordings,
        // each ending in CRLF.
        activity.createList(new JSONObject().put("dronesCnt", "0"));
        assertEquals("There are no drones flying around you\r\n", flyText.getText().toString());
        activity.createList(new JSONObject().put("dronesCnt", "1"));
        assertEquals("There is 1 drone flying around you\r\n", flyText.getText().toString());
        activity.createList(new JSONObject().put("dronesCnt", "3"));
        assertEquals("There are 3 drones flying around you\r\n", flyText.getText().toString());
    }
}
