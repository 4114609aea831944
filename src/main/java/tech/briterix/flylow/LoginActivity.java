/*
 * Chooses the first screen after launch: if the synced dataset already holds an email, the drone
 * list opens, otherwise registration does, and this screen then closes.
 */
package tech.briterix.flylow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import tech.briterix.Config;

/**
 * Opens the drone list for a user already stored in the synced dataset, else registration.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs MainActivity.onCreate to have set clientManager first, or this is a null
        // dereference.
        Dataset dataset = MainActivity.clientManager.sync().openOrCreateDataset(Config.getDb());

        if (dataset.get("email") != null) {
            startActivity(new Intent(this, MyDronesActivity.class));
        }
        else {
            final Intent registerIntent = new Intent(this, RegisterActivity.class);
            // RegisterActivity opens the screen named here once registration succeeds.
            registerIntent.putExtra("fromActivity", "LoginActivity");
            startActivity(registerIntent);
        }
        finish();
    }
}
