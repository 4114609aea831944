/*
 * Registers a new drone for a user with the server and then returns to the login or drone-list
 * screen. onCreate prefills the email from the launching intent and fetches the identity id in the
 * background. The date field opens a picker that writes an M/d/yyyy string, and the register
 * button copies the form into fields that SendRegisterTask reformats and posts as JSON. On a new
 * or already existing registration, the user id, email and device are saved to the synced dataset
 * and the screen named by the fromActivity extra is started; otherwise the server or error message
 * is shown.
 */
package tech.briterix.flylow;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tech.briterix.Config;
import tech.briterix.Tools;

public class RegisterActivity extends ActionBarActivity implements View.OnClickListener {

    Context context;
	GoogleCloudMessaging gcm;

    String emailStr;
    String fromActivity;

	EditText email;
	EditText nick;
	EditText model;
	EditText sn;
	EditText podate;

	Button registerBtn;

	ProgressDialog mDialog;
	private static final String TAG = "RegisterActivity";

	String str_model;
	String str_email;
	String str_nick;
	String str_sn;
	String str_podate;
	String str_obs;

	/**
	 * Read once when the activity object is constructed and sent with every registration as
	 * devices_device.
	 */
	String deviceId = Config.getDeviceId();

	CognitoSyncManager syncClient;

    private static String identityId;

    /**
     * Static and shared by all instances; it stays null, or keeps an earlier value, until
     * GetIdentityIdTask finishes.
     */
    public static String getIdentityId() {
        return identityId;
    }

    public static void setIdentityId(String identityId) {
        RegisterActivity.identityId = identityId;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

        context = getApplicationContext();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		email = (EditText) findViewById(R.id.emailText);
		nick = (EditText) findViewById(R.id.nickText);
		model = (EditText) findViewById(R.id.modelText);
		sn = (EditText) findViewById(R.id.snText);
		podate = (EditText) findViewById(R.id.podateText);
        podate.setOnClickListener(this);

        registerBtn = (Button) findViewById(R.id.registerButton);
        registerBtn.setOnClickListener(this);

        Intent intent = getIntent();
        emailStr = intent.getStringExtra("email");
        // fromActivity decides where onPostExecute navigates; MyDronesActivity passes
        // "MyDronesActivity".
        fromActivity = intent.getStringExtra("fromActivity");

		email.setText(emailStr);

        syncClient = MainActivity.clientManager.sync();
        // Looks up the identity id on a background thread and stores it in the static field when
        // done; nothing here waits for it.
        new GetIdentityIdTask().execute(MainActivity.clientManager);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Date picker
		case R.id.podateText:
			// Process to get Current Date
			final Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no
			// adjustment is needed here, unlike in onDateSet.
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			// Launch Date Picker Dialog
			DatePickerDialog dpd = new DatePickerDialog(this,
					new mDateSetListener(), mYear, mMonth, mDay);
			dpd.show();
			break;

		case R.id.registerButton:

            str_model = model.getText().toString();
            str_email = email.getText().toString();
            str_nick = nick.getText().toString();
            str_sn = sn.getText().toString();
            str_podate = podate.getText().toString();
            // Built from the raw date text before SendRegisterTask reformats str_podate, e.g.
            // model "X4" and "3/7/2015 " give "X4 - 3/7/2015 ".
            str_obs = str_model + " - " + str_podate;

			// The fields are copied on the main thread first because doInBackground reads the str_
			// fields, not the views.
			new SendRegisterTask().execute(this);

			break;

		}
	}

	class mDateSetListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// called when the user select a date in the
			// date picker dialog
			// increment month by 1 because index for January is 0
			// display the selected date on the text view
			// Picking 7 March 2015 gives monthOfYear 2 and the text "3/7/2015 ", with a trailing
			// space.
			podate.setText(new StringBuilder().append(monthOfYear + 1).append("/")
					.append(dayOfMonth).append("/").append(year).append(" "));

		}

	}

	/**
	 * Stores the registration id and the app version code, under the key "1.0", in the preferences
	 * file from getGcmPreferences; commit writes synchronously and its boolean result is ignored.
	 */
	private void storeRegistrationId(Context context, String regId) {

		final SharedPreferences prefs = getGcmPreferences(context);

		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("1.0", appVersion);
		editor.commit();

	}

    /**
     * Sends the registration ID to the backend. Currently does nothing.
     */
    private void sendRegistrationIdToBackend() {

    }

    /**
	 * Gets the current app version code.
	 */
	private static int getAppVersion(Context context) {

		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Only reachable if the app's own package cannot be found; the exception is rethrown
			// unchecked so callers need no handler.
			throw new RuntimeException("Could not get package name: " + e);

		}

	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {

		// The file is named after MainActivity, so any code opening that same name in private mode
		// shares these values.
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);

	}

	private class SendRegisterTask extends AsyncTask<RegisterActivity, Integer, String> {

		RegisterActivity registerActivity;
		ProgressDialog mDialog;
		JSONObject jsonResponse;
		Boolean isLogin = false;
		String messageResponse = "";
		String userId = "";

		protected void onPreExecute() {

			// Blocks the screen with a non-cancelable spinner until onPostExecute dismisses it.
			mDialog = ProgressDialog.show(RegisterActivity.this,
					"", "", true,
					false);

		}

		@Override
		protected String doInBackground(RegisterActivity... params) {

			registerActivity = params[0];
            // The value sent as drones_id_model and as the analytics attribute is "1" whatever was
            // typed; the typed model reaches the server only inside drones_obs.
            str_model = "1";

			try {

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "MM/dd/yyyy");
                    // parse(String) accepts unpadded digits and ignores trailing text, so
                    // "3/7/2015 " parses. The parsed time is midnight, giving "15-03-07 00:00:00".
                    Date createdDate = sdf.parse(str_podate);
                    sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                    str_podate = sdf.format(createdDate);
                }
                catch (Exception e) {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yy-MM-dd HH:mm:ss");
                    // Any parse failure, such as an empty date field, falls back to the current
                    // time in the same yy-MM-dd HH:mm:ss format, so drones_podate is never sent in
                    // the picker's format.
                    str_podate = sdf.format(new Date());

                    Log.d(TAG, e.getLocalizedMessage());
                }

                JSONObject jsonRequest = new JSONObject();

				jsonRequest.put("action", "register");
				jsonRequest.put("users_email", str_email);
				jsonRequest.put("drones_nick", str_nick);
				jsonRequest.put("drones_id_model", str_model);
				jsonRequest.put("drones_sn", str_sn);
				jsonRequest.put("drones_podate", str_podate);
				jsonRequest.put("drones_obs", str_obs);
				jsonRequest.put("devices_device", deviceId);

				HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(), jsonRequest);
				String responseText = EntityUtils.toString(httpresponse.getEntity());

				messageResponse = responseText;
				Log.d(TAG, "Register JSON response: " + responseText);

				jsonResponse = new JSONObject(responseText);

                // New drone registered
				if(jsonResponse.getString("register").equalsIgnoreCase("OK")) {

					isLogin = true;
					userId = jsonResponse.getString("userId");

                    // Amazon Analytics
                    AnalyticsEvent droneRegisterEvent = MainActivity.analyticsAmazon.getEventClient().createEvent("DroneRegistered").withAttribute("id_model", str_model);
                    // The analytics event is recorded only for a new registration, not for an
                    // Existing one.
                    MainActivity.analyticsAmazon.getEventClient().recordEvent(droneRegisterEvent);
				}
                // Existing registration
				else if(jsonResponse.getString("register").equalsIgnoreCase("Existing")) {

                    isLogin = true;
					userId = jsonResponse.getString("userId");
                    // For Existing, the server message is kept, but onPostExecute does not show it
                    // and navigates as on success.
                    messageResponse = jsonResponse.getString("message");
                }
                // register error
                else {

					// A failure reply must carry a message key; without it, JSONException is
					// caught and the raw response text is shown instead.
					messageResponse = jsonResponse.getString("message");

				}

			} catch (JSONException e) {
                Log.d(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Exception e) {
				// Network or other errors leave isLogin false, so the exception message is
				// toasted.
				messageResponse = e.getMessage();
				e.printStackTrace();
			}

			return "";

		}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG, "Register status: " + isLogin);

			if (isLogin) {

                Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
				dataset.put("uid", userId);
				// The email is re-read from the field here, not taken from str_email captured at
				// click time.
				dataset.put("email", email.getText().toString());
				dataset.put("device", deviceId);

                // Both "LoginActivity" and any unrecognised value go to LoginActivity; only
                // "MyDronesActivity" returns to the drone list, which then fetches its list again
                // in its own onCreate.
                if (fromActivity.equalsIgnoreCase("LoginActivity")) {
                    // Move to LoginActivity
                    final Intent loginIntent = new Intent(registerActivity, LoginActivity.class);
                    startActivity(loginIntent);
                }
                else if (fromActivity.equalsIgnoreCase("MyDronesActivity")) {
                    // Move to MyDronesActivity
                    final Intent myDronesIntent = new Intent(registerActivity, MyDronesActivity.class);
                    startActivity(myDronesIntent);
                }
                else {
                    // Move to LoginActivity
                    final Intent loginIntent = new Intent(registerActivity, LoginActivity.class);
                    startActivity(loginIntent);
                }

			} else {

				Toast.makeText(RegisterActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
                Toast.makeText(RegisterActivity.this, messageResponse,
                        Toast.LENGTH_LONG).show();
                Toast.makeText(RegisterActivity.this, messageResponse,
                        Toast.LENGTH_LONG).show();
            }

			mDialog.dismiss();

		}

	}

    /**
     * Looks up the identity id in the background; onPostExecute copies it into the static field on
     * the main thread.
     */
    private class GetIdentityIdTask extends
            AsyncTask<AmazonClientManager, Integer, String> {

        String id;

        @Override
        protected String doInBackground(AmazonClientManager... params) {

            AmazonClientManager clientManager = params[0];
            id = clientManager.getIdentityId();

            return id;
        }

        @Override
        protected void onPostExecute(String result) {

            identityId = id;
            Log.d(TAG, "my ID is " + identityId);

        }

    }

}
