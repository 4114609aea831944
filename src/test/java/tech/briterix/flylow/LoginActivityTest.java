/*
 * Checks both routes out of LoginActivity: registration, tagged with the caller's name, while the
 * freshly wiped dataset has no email, and the drone list once an email is stored.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void newUserRegistersAndKnownUserSeesDrones() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent register = started(login, RegisterActivity.class);
        assertEquals("LoginActivity", register.getStringExtra("fromActivity"));

        dataset().put("email", "pilot@example.com");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        started(login, MyDronesActivity.class);
    }
}
