/*
 * Opens MyDronesActivity for a signed-in pilot and checks the drone buttons it builds from the
 * back end, where each button leads, and the shortcut to the running flight when the dataset says
 * one is on.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyDronesActivityTest extends AppTest {

    @Test
    public void listsEachDroneAndOpensItsFlightScreen() throws Exception {
        String email = newPilot("Hawk", "SN-A");
        backEnd("action", "register", "users_email", email, "drones_nick", "Eagle", "drones_sn", "SN-B");
        // Taken at index 1, as the second drone registered.
        JSONObject eagle = backEnd("action", "getMyDrones", "email", email).getJSONArray("drones").getJSONObject(1);
        signIn(email);

        MyDronesActivity activity = Robolectric.buildActivity(MyDronesActivity.class).setup().get();
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.myDronesList);
        // The list loads asynchronously; dronesCnt is stored as a string.
        await(() -> list.getChildCount() == 2);
        assertEquals("2", dataset().get("dronesCnt"));

        LinearLayout button = (LinearLayout) list.getChildAt(1);
        // Buttons and the FlyActivity extras show only the first five characters of the
        // registration id.
        String reg = eagle.getString("registration_id").substring(0, 5);
        assertEquals("Eagle", ((TextView) button.findViewById(R.id.droneBtnId)).getText().toString());
        assertEquals(reg, ((TextView) button.findViewById(R.id.droneBtnText)).getText().toString());

        button.performClick();
        Intent fly = started(activity, FlyActivity.class);
        assertEquals(eagle.getString("id"), fly.getStringExtra("droneId"));
        assertEquals("Eagle", fly.getStringExtra("droneNick"));
        assertEquals(reg, fly.getStringExtra("droneReg"));

        // A registration id shorter than five characters is shown whole.
        activity.createList(new JSONObject("{drones:[{id:'9',nick:'Kite',registration_id:'AB1'}]}"));
        // Index 2: createList appends to the two buttons already there rather than replacing them.
        TextView shortReg = (TextView) list.getChildAt(2).findViewById(R.id.droneBtnText);
        assertEquals("AB1", shortReg.getText().toString());

        activity.findViewById(R.id.addDroneBtn).performClick();
        Intent add = started(activity, RegisterActivity.class);
        // The email and caller name let registration add a drone to this user and return to this
        // screen.
        assertEquals(email, add.getStringExtra("email"));
        assertEquals("MyDronesActivity", add.getStringExtra("fromActivity"));
    }

    @Test
    public void aFlightStillOnOpensItsFlightScreenAtOnce() {
        signIn(newEmail());
        // With a flight marked on, the screen forwards straight to FlyActivity using the stored
        // drone fields.
        dataset().put("is_flylog_on", "true");
        dataset().put("start_drone_id", "7");
        dataset().put("start_drone_nick", "Hawk");
        dataset().put("start_drone_reg", "AB123");

        MyDronesActivity activity = Robolectric.buildActivity(MyDronesActivity.class).setup().get();
        Intent fly = started(activity, FlyActivity.class);
        assertEquals("7", fly.getStringExtra("droneId"));
        assertEquals("Hawk", fly.getStringExtra("droneNick"));
        assertEquals("AB123", fly.getStringExtra("droneReg"));
    }
}
