/*
 * Fills in RegisterActivity and submits it to the back end: a new registration stores uid, email
 * and device id in the synced dataset and opens the screen named in fromActivity, a repeated drone
 * takes the same path, and a server error is shown as a toast with nothing stored.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tech.briterix.Config;

public class RegisterActivityTest extends AppTest {

    private RegisterActivity open(String fromActivity) {
        Intent intent = new Intent().putExtra("fromActivity", fromActivity);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registeringStoresTheUserAndOpensTheCallingScreen() throws Exception {
        final RegisterActivity activity = open("LoginActivity");
        String email = newEmail();
        type(activity, R.id.emailText, email);
        type(activity, R.id.nickText, "Hawk");
        type(activity, R.id.modelText, "X");
        type(activity, R.id.snText, "SN-1");

        // Tapping the date field opens a DatePickerDialog; confirming writes the chosen date into
        // the field.
        activity.findViewById(R.id.podateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is shown as 3 because DatePicker months start at zero; the field holds
        // month/day/year plus a trailing space.
        picker.updateDate(2015, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final EditText podate = (EditText) activity.findViewById(R.id.podateText);
        await(() -> podate.length() > 0);
        assertEquals("3/7/2015 ", podate.getText().toString());

        activity.findViewById(R.id.registerButton).performClick();
        // peek leaves the intent in place so started() can still take and check it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started(activity, LoginActivity.class);
        assertNotNull(dataset().get("uid"));
        assertEquals(email, dataset().get("email"));
        assertEquals(Config.getDeviceId(), dataset().get("device"));

        // The same drone again is "Existing": the user is stored as well, for the screen named.
        final RegisterActivity again = open("MyDronesActivity");
        type(again, R.id.emailText, email);
        type(again, R.id.nickText, "Hawk");
        type(again, R.id.snText, "SN-1");
        again.findViewById(R.id.registerButton).performClick();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The target follows fromActivity, not whether the drone was new.
        started(again, MyDronesActivity.class);
    }

    @Test
    public void aMissingEmailShowsTheServersMessage() throws Exception {
        final RegisterActivity activity = open("LoginActivity");
        type(activity, R.id.nickText, "Hawk");
        type(activity, R.id.snText, "SN-2");
        activity.findViewById(R.id.registerButton).performClick();

        await(() -> ShadowToast.getLatestToast() != null);
        // The message comes from the server's reply, shown unchanged.
        assertEquals("E-mail, nick and serial number are required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed registration stores no email.
        assertNull(dataset().get("email"));
    }
}
