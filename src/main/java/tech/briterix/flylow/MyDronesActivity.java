/*
 * Lists the user's drones and starts a flight screen for one of them. On creation it reads the
 * synced dataset: if a flight log is marked as running, it reopens FlyActivity with the stored
 * drone; otherwise GetMyDronesTask asks the server for the drone list off the main thread, and
 * createList turns each entry into a tappable row. Tapping a row launches FlyActivity with that
 * drone's id, nick and shortened registration, and the add button opens RegisterActivity. The
 * dataset field is opened in onCreate before the task or a click reads email and device from it.
 */
package tech.briterix.flylow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.briterix.Config;
import tech.briterix.Tools;

public class MyDronesActivity extends ActionBarActivity implements View.OnClickListener {

	CognitoSyncManager syncClient;
	Dataset dataset;

	private static String identityId;

	LinearLayout addDroneBtn;
	ProgressDialog mDialog;
	Button endBtn;

	private static final String TAG = "MyDronesActivity";

	EditText login;
	EditText pass;

    /**
     * Static, so one value is shared by every instance of this activity and survives the activity
     * being recreated.
     */
    public static String getIdentityId() {
        return identityId;
    }

    public static void setIdentityId(String identityId) {
        MyDronesActivity.identityId = identityId;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydrones);

        addDroneBtn = (LinearLayout) findViewById(R.id.addDroneBtn);
        addDroneBtn.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        syncClient = MainActivity.clientManager.sync();
        dataset = syncClient.openOrCreateDataset(Config.getDb());

        // A missing flag is treated as "false", so a fresh dataset goes straight to loading the
        // drone list.
        String isFlylogOn = dataset.get("is_flylog_on");
        if(isFlylogOn == null) {
            isFlylogOn = "false";
        }

        try {
            if (isFlylogOn.equalsIgnoreCase("true")) {
                // Integer.parseInt throws if start_drone_id is missing or not a number, and the
                // catch below then loads the list instead of resuming the flight.
                int droneId = Integer.parseInt(dataset.get("start_drone_id"));
                String droneNick = dataset.get("start_drone_nick");
                String droneReg = dataset.get("start_drone_reg");

                Log.i(TAG, "Still flying On:" + droneId);

                final Intent flyIntent = new Intent(getApplicationContext(), FlyActivity.class);
                // The id travels as a string, and the stored registration is passed whole, unlike
                // the five-character form sent from createList.
                flyIntent.putExtra("droneId", Integer.toString(droneId));
                flyIntent.putExtra("droneNick", droneNick);
                flyIntent.putExtra("droneReg", droneReg);
                startActivity(flyIntent);
            }
            else {
                new GetMyDronesTask().execute(this);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure while resuming, such as an unparsable drone id, falls back to the same
            // list fetch as the normal path.
            new GetMyDronesTask().execute(this);
        }

	}

	protected void createList(JSONObject jsonResponse) {

		LinearLayout ll = (LinearLayout)findViewById(R.id.myDronesList);

		try {

			// Expects {"drones": [...]} where each item has string fields id, nick and
			// registration_id; a missing key throws JSONException, which ends the loop and keeps
			// the rows already added.
			JSONArray drones = jsonResponse.getJSONArray("drones");

			for(int i=0; i<drones.length(); i++) {

				JSONObject drone = drones.getJSONObject(i);

				// The id must be a decimal string such as "12"; it is parsed here and turned back
				// into a string for the intent.
				final int id = Integer.parseInt(drone.getString("id"));
				final String nick = drone.getString("nick");
				final String reg = drone.getString("registration_id");

                LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.mydronebutton, null);

				LinearLayout droneBtn = (LinearLayout) v.findViewById(R.id.droneBtnUnset);

                TextView droneBtnId = (TextView)v.findViewById(R.id.droneBtnId);
                TextView droneBtnText = (TextView)v.findViewById(R.id.droneBtnText);

                droneBtnId.setText(nick);
                // At most the first 5 characters show, e.g. "AB12345X" shows "AB123". A shorter
                // id shows whole.
                droneBtnText.setText(reg.substring(0, Math.min(5, reg.length())));

				droneBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.i(TAG, "button pressed index :" + id);
						final Intent flyIntent = new Intent(getApplicationContext(), FlyActivity.class);
                        flyIntent.putExtra("droneId", Integer.toString(id));
                        flyIntent.putExtra("droneNick", nick);
                        flyIntent.putExtra("droneReg", reg.substring(0, Math.min(5, reg.length())));
						startActivity(flyIntent);
					}

				});

				ll.addView(droneBtn);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {

		final Intent addDroneIntent = new Intent(this, RegisterActivity.class);
		// The email comes from the synced dataset, and fromActivity tells RegisterActivity to
		// return to this screen after a successful registration.
		String email = dataset.get("email");

		addDroneIntent.putExtra("email", email);
		addDroneIntent.putExtra("fromActivity", "MyDronesActivity");

		startActivity(addDroneIntent);

	}

	private class GetMyDronesTask extends AsyncTask <MyDronesActivity, Integer, String> {

		MyDronesActivity myDronesActivity;
		JSONObject jsonResponse;
		ProgressDialog mDialog;

		Boolean isOk = false;
		String messageResponse = "";
		String userId = "";
		String dronesCnt = "";

		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the screen stays blocked until
			// onPostExecute dismisses it on either outcome.
			mDialog = ProgressDialog.show(MyDronesActivity.this, "", "", true, false);
		}

		@Override
		protected String doInBackground(MyDronesActivity... params) {

			myDronesActivity = params[0];

			try {

				JSONObject jsonRequest = new JSONObject();

				String email = dataset.get("email");
				String deviceId = dataset.get("device");

				jsonRequest.put("action", "getMyDrones");
				jsonRequest.put("email", email);
				jsonRequest.put("device", deviceId);

				// The request carries the action name plus the email and device stored in the
				// dataset; if either is null, JSONObject.put leaves that key out of the request.
				HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(), jsonRequest);
				String responseText = EntityUtils.toString(httpresponse.getEntity());

				messageResponse = responseText;
				Log.d(TAG, "GetMyDrones JSON response: " + responseText);

				jsonResponse = new JSONObject(responseText);

				// Only status "OK", in any case, counts as success; any other status leaves isOk
				// false and messageResponse holding the raw response text, which the toasts then
				// show.
				if(jsonResponse.getString("status").equalsIgnoreCase("OK")) {

					isOk = true;
                    dronesCnt = jsonResponse.getString("dronesCnt");
				}

			} catch (JSONException e) {
				 Log.d(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Exception e) {
				// For network or other failures, the toasts show the exception message instead of
				// a response body.
				messageResponse = e.getMessage();
				e.printStackTrace();
			}

			return "";

		}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG, "Response status: " + isOk);

			if (isOk) {

				Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
				// dronesCnt is stored as the string the server sent, e.g. "3", without parsing.
				dataset.put("dronesCnt", dronesCnt);

				createList(jsonResponse);

			} else {

				Toast.makeText(MyDronesActivity.this, messageResponse, Toast.LENGTH_LONG).show();
				Toast.makeText(MyDronesActivity.this, messageResponse, Toast.LENGTH_LONG).show();
				Toast.makeText(MyDronesActivity.this, messageResponse, Toast.LENGTH_LONG).show();

			}

			mDialog.dismiss();

		}

	}

}
