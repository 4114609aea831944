package tech.briterix.flylow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tech.briterix.Config;
import tech.briterix.Tools;
import tech.briterix.ToolsLocation;

/**
 * Screen that starts and ends a flight for one drone. It keeps the open-flight state in the synced
 * dataset so the timer and button survive the activity being recreated.
 */
public class FlyActivity extends ActionBarActivity implements View.OnClickListener {
	private static final String TAG = "FlyActivity";
	 CognitoSyncManager syncClient;
	 Dataset dataset;
	 private static String identityId;
	 boolean isFlying=false;
	 ProgressDialog mDialog;
	 Button startFlyBtn;
	 Chronometer timerText;
	 // variable for selection intent
	 public static Integer droneId=0;
	 public static String droneReg="z3r0";
	 public static String droneNick="z3r0";

		public static String getIdentityId() {
			return identityId;
		}

		public static void setIdentityId(String identityId) {
			FlyActivity.identityId = identityId;
		}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fly);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		/*
		 * Get FlyButton and set listener for click
		 */
		startFlyBtn = (Button) findViewById(R.id.startFlyBtn);
		startFlyBtn.setOnClickListener(this);
		TextView flyIdText = (TextView) findViewById (R.id.flyIdText);
		timerText = (Chronometer) findViewById(R.id.timerText);

		/*
		 * load local database with user data
		 */
		 syncClient = MainActivity.clientManager.sync();
		 dataset = syncClient.openOrCreateDataset(Config.getDb());
		 try {
			String isFlylogOn=dataset.get("is_flylog_on"); 
			// A missing flag is treated as not flying, so the drone is taken from the intent.
			if (isFlylogOn==null) isFlylogOn="false"; //if something went wrong(null pointer), then make it false
		//if there is flylog on record, than sign that user is flying, and show stop flight button
			if (isFlylogOn.equalsIgnoreCase("true")){
				isFlying=true;
				try {
					// While a flight is open the drone comes from the values saved at start, not
					// from the intent, so reopening this screen shows the drone that is actually
					// flying. A parse failure skips the nick and registration too, leaving all
					// three at their previous static values.
					droneId=Integer.parseInt(dataset.get("start_drone_id"));
					droneNick=dataset.get("start_drone_nick");
					droneReg=dataset.get("start_drone_reg");
				} catch (NumberFormatException e) {
					Log.d(TAG, e.getLocalizedMessage());
				}
				
				// Must be read back under the same key StartFlyTask writes; the stored value is
				// the elapsedRealtime of the flight start, so using it as base makes the timer
				// keep counting from that moment instead of from zero.
				long base= Long.parseLong(dataset.get("start_chonometer"));
				timerText.setBase(base);
				timerText.start();
				startFlyBtn.setText("Stop Flying");
				startFlyBtn.setBackgroundColor(Color.rgb(62, 62, 62));
				startFlyBtn.setTextColor(Color.WHITE);
				
				/*
				 * start notification service
				 */
				startService(new Intent(this, NotifyService.class));
			}else{
		//if not, read drone id, nick and registration from intent
				Intent intent = getIntent(); 
				droneId= new Integer(intent.getStringExtra("droneId"));
				droneNick=intent.getStringExtra("droneNick");
				droneReg=intent.getStringExtra("droneReg");
			}
		} catch (NullPointerException npe) {
			Intent intent = getIntent(); 
			droneId= new Integer(intent.getStringExtra("droneId"));
			droneNick=intent.getStringExtra("droneNick");
			droneReg=intent.getStringExtra("droneReg");
			npe.printStackTrace();
		}
		flyIdText.setText(droneNick);
		
		/*
		 * Get total flight time of this drone
		 */
		new FlyActivity.GetFlightTimeTask().execute(this);
		
		/*
		 *  Request location updates through main activity's listener
		 */
		 MainActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				 0, 0, MainActivity.locationListener);
		 MainActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				 0, 0, MainActivity.locationListener);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startFlyBtn:
			/*
			 * check if its on - end flight, off - start flight
			 */
			if (isFlying==true){
				new EndFlyTask().execute(this);
			}else{
				new StartFlyTask().execute(this);
				
			}
			break; // start button

		default:
			break;
		}
	}

/**
 * Closes the current flylog on the server and, on success, clears the local flying state.
 */
private class EndFlyTask extends AsyncTask<FlyActivity, Integer, String> {
	FlyActivity flyActivity;
	JSONObject jsonResponse;
	Boolean isOk = false;
	String messageResponse = "";
	ProgressDialog mDialog;
	String stopTime;
	@Override
	protected void onPreExecute() {
		// onPreExecute, we show a progress dialog showing that we are
		// contacting server.
		mDialog = ProgressDialog.show(FlyActivity.this, "", "", true, false);
	}

	@Override
	protected String doInBackground(FlyActivity... flyActivities) {
		this.flyActivity = flyActivities[0];
		try {
			// Create a JSON object and store data
			JSONObject jsonRequest = new JSONObject();
			Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
			// read data from local database
			String flylogId = dataset.get("last_flylog"); // get id of current flylog
			String email = dataset.get("email"); // get email from user
			String deviceId = dataset.get("device"); // get device id
			
			
			// Adding the email and gcm device to be sent to the server
			jsonRequest.put("action", "endFly");
			jsonRequest.put("email", email);
			jsonRequest.put("device", deviceId);
			jsonRequest.put("id_flylog", flylogId);	
			jsonRequest.put("flylogs_id_drone", droneId);	
			// Make the request
			HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(),
					jsonRequest);
			String responseText = EntityUtils.toString(httpresponse
					.getEntity());
			messageResponse = responseText;

			// Received response from server
			Log.d(TAG, "GetProject JSON response: " + responseText);
			// We create a JSONObject from the received response and then
			// get the status of the operation performed in the server
			jsonResponse = new JSONObject(responseText);
			String isSuccessString = jsonResponse.getString("status");
			// Only a status of "OK", in any case, counts as success. On a JSON error
			// messageResponse still holds the raw response text; on any other exception it holds
			// the exception message, and that is what the toasts show.
			if (isSuccessString.equalsIgnoreCase("OK")) {
			
				isOk = true;
				stopTime = new SimpleDateFormat("HH:mm:ss dd.MM.yy").format(new Date());
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		} catch (Exception e) {
			messageResponse = e.getMessage();
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "Response status: " + isOk);
		if (isOk) {

			// The local state is changed only after the server has closed the flylog.
			isFlying=false; // make it so we can know that we're not flying anymore
			startFlyBtn.setText("Start Flying");
			startFlyBtn.setBackgroundResource(R.drawable.border);
			startFlyBtn.setTextColor(Color.rgb(95, 95, 95));
			/*
			 * sync local database
			 */
			dataset.put("stop_flylog", stopTime);
			dataset.put("is_flylog_on", "false");
			timerText.stop();
			// Resetting the base to now makes the stopped timer read 00:00.
			timerText.setBase(SystemClock.elapsedRealtime());
			
			//turn notification off so we can stop activity
			Intent intent = new Intent();
		    // The receiver matches this action and stops only on this RQS value.
		    intent.setAction(NotifyService.ACTION);
		    intent.putExtra("RQS", NotifyService.RQS_STOP_SERVICE);
		    sendBroadcast(intent);
		    
			//show new total flight time for current time
		    new FlyActivity.GetFlightTimeTask().execute(flyActivity);
		    
			} else {
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
		Toast.makeText(FlyActivity.this, messageResponse, Toast.LENGTH_LONG)
				.show();
		Toast.makeText(FlyActivity.this, messageResponse, Toast.LENGTH_LONG)
				.show();
	}
	// Runs in both branches, so the dialog never stays open after a response.
	mDialog.dismiss();
}

}// EndFlyTask


	/**
	 * Opens a flylog on the server at the last known location and, on success, saves everything
	 * onCreate needs to resume the flight.
	 */
	private class StartFlyTask extends AsyncTask<FlyActivity, Integer, String> {
		FlyActivity flyActivity;
		JSONObject jsonResponse;
		Boolean isOk = false;
		String messageResponse = "";
		ProgressDialog mDialog;
		String startTime;
		String flylogId;
		@Override
		protected void onPreExecute() {
			// onPreExecute, we show a progress dialog showing that we are
			// contacting server.
			mDialog = ProgressDialog.show(FlyActivity.this, "", "", true, false);
		}

		@Override
		protected String doInBackground(FlyActivity... flyActivities) {
			this.flyActivity = flyActivities[0];
			try {
				// Create a JSON object and store data
				JSONObject jsonRequest = new JSONObject();
				Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
				// read data from local database
				String email = dataset.get("email"); // get email from user
				String deviceId = dataset.get("device"); // get device id
				// get last known location
				String lat = Double.toString(ToolsLocation.lat);
				String lon = Double.toString(ToolsLocation.lon);
				
				// Adding the email and gcm device to be sent to the server
				jsonRequest.put("action", "startFly");
				jsonRequest.put("email", email);
				jsonRequest.put("device", deviceId);
				jsonRequest.put("latitude", lat);
				jsonRequest.put("longitude", lon);		
				jsonRequest.put("flylogs_id_drone", droneId);	
				// Make the request
				HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(),
						jsonRequest);
				String responseText = EntityUtils.toString(httpresponse
						.getEntity());
				messageResponse = responseText;

				// Received response from server
				Log.d(TAG, "GetProject JSON response: " + responseText);
				// We create a JSONObject from the received response and then
				// get the status of the operation performed in the server
				jsonResponse = new JSONObject(responseText);
				String isSuccessString = jsonResponse.getString("status");
				if (isSuccessString.equalsIgnoreCase("OK")) {
					// isOk is set before id_log is read, so a response without id_log still counts
					// as success, with flylogId and startTime left null.
					isOk = true;
					/*
					 *  Stop location updates of main activity's listener
					 */
					MainActivity.locationManager.removeUpdates(MainActivity.locationListener);
					
					flylogId=jsonResponse.getString("id_log");
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy");
					startTime = sdf.format(new Date());
				}
			} catch (JSONException e) {
				Log.d(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Exception e) {
				messageResponse = e.getMessage();
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Response status: " + isOk);
			if (isOk) {

				isFlying=true; // make it so we can know that we're flying
				
				/*
				 * sync local database
				 */
				dataset.put("last_flylog", flylogId);
				dataset.put("is_flylog_on", "true");
				dataset.put("start_flylog", startTime);
				// onCreate restores the timer from this value if the activity is recreated while
				// the flight is on.
				dataset.put("start_chonometer", Long.toString(SystemClock.elapsedRealtime()));
				
				dataset.put("start_drone_nick", droneNick);
				dataset.put("start_drone_reg", droneReg);
				// The drone of this flight is saved so onCreate can restore it in place of the
				// intent extras.
				dataset.put("start_drone_id", Integer.toString(droneId));
				timerText.setBase(SystemClock.elapsedRealtime());
				timerText.start();
				
				startFlyBtn.setText("Stop Flying");
				startFlyBtn.setBackgroundColor(Color.rgb(62, 62, 62));
				startFlyBtn.setTextColor(Color.WHITE);
				
				/*
				 * start notification service
				 */
				startService(new Intent(FlyActivity.this, NotifyService.class));
				new GetNearDroneCntTask().execute(FlyActivity.this);
				
				/*
				 * Adding an analytics event for the flight start
				 */
				AnalyticsEvent startFlyEvent = MainActivity.analyticsAmazon.getEventClient().createEvent("StartFly")
						.withAttribute("id_drone", Integer.toString(droneId))
						.withAttribute("start_time", startTime);				
				// Recording the event
				MainActivity.analyticsAmazon.getEventClient().recordEvent(startFlyEvent);
				
			} else {
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
			}
			mDialog.dismiss();
		}
	}
	
	/* 
	 * Gets number of drones flying around you
	 */
	private class GetNearDroneCntTask extends
	AsyncTask<FlyActivity, Integer, String> {
		FlyActivity flyActivity;
		JSONObject jsonResponse;
		Boolean isOk = false;
		String messageResponse = "";
		ProgressDialog mDialog;
		String dronesCnt = "";
		@Override
		protected void onPreExecute() {
			// onPreExecute, we show a progress dialog showing that we are
			// contacting server.
			mDialog = ProgressDialog.show(FlyActivity.this, "Downloading",
					"Getting near droneCnt, please wait.", true, false);
		}
		@Override
		protected String doInBackground(FlyActivity... flyActivities) {
			this.flyActivity = flyActivities[0];
			try {
				// Create a JSON object and store data
				JSONObject jsonRequest = new JSONObject();
				Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
				// read data from local database
				String email = dataset.get("email"); // get email from user
				String deviceId = dataset.get("device"); // get device id
				// get last known location
				String lat = Double.toString(ToolsLocation.lat);
				String lon = Double.toString(ToolsLocation.lon);
				// Adding the email and gcm device to be sent to the server
				jsonRequest.put("action", "getNearDroneCnt");
				jsonRequest.put("email", email);
				jsonRequest.put("device", deviceId);
				jsonRequest.put("latitude", lat);
				jsonRequest.put("longitude", lon);
				
				// Make the request
				HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(),
						jsonRequest);
				String responseText = EntityUtils.toString(httpresponse
						.getEntity());
				messageResponse = responseText;
				// Received response from server
				Log.d(TAG, "GetProject JSON response: " + responseText);
				// We create a JSONObject from the received response and then
				// get the status of the operation performed in the server
				jsonResponse = new JSONObject(responseText);
				String isSuccessString = jsonResponse.getString("status");
				if (isSuccessString.equalsIgnoreCase("OK")) {
					isOk = true;
					dronesCnt = jsonResponse.getString("dronesCnt");
				}
			} catch (JSONException e) {
				Log.d(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Exception e) {
				messageResponse = e.getMessage();
				e.printStackTrace();
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Response status: " + isOk);
			if (isOk) {
				syncClient.openOrCreateDataset(Config.getDb());
				createList(jsonResponse);
			} else {
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
			}
			mDialog.dismiss();
		}
	}
	/*
	 * This reads and show total Flight time from DB
	 */
	private class GetFlightTimeTask extends
	AsyncTask<FlyActivity, Integer, String> {
		FlyActivity flyActivity;
		JSONObject jsonResponse;
		Boolean isOk = false;
		String messageResponse = "";
		ProgressDialog mDialog;
		int totalFlightTime=0;
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(FlyActivity... flyActivities) {
			this.flyActivity = flyActivities[0];
			try {
				// Create a JSON object and store data
				JSONObject jsonRequest = new JSONObject();
				Dataset dataset = syncClient.openOrCreateDataset(Config.getDb());
				// read data from local database
				String email = dataset.get("email"); // get email from user
				String deviceId = dataset.get("device"); // get device id
				// Adding the email and gcm device to be sent to the server
				jsonRequest.put("action", "getTotalFlighTime");
				jsonRequest.put("email", email);
				jsonRequest.put("device", deviceId);
				jsonRequest.put("id_drone", droneId);
				// Make the request
				HttpResponse httpresponse = Tools.jsonRequest(Config.getJsonUrl(),
						jsonRequest);
				String responseText = EntityUtils.toString(httpresponse
						.getEntity());
				messageResponse = responseText;
				// Received response from server
				Log.d(TAG, "GetProject JSON response: " + responseText);
				// We create a JSONObject from the received response and then
				// get the status of the operation performed in the server
				jsonResponse = new JSONObject(responseText);
				String isSuccessString = jsonResponse.getString("status");
				if (isSuccessString.equalsIgnoreCase("OK")) {
					isOk = true;
					try{
					// A missing or non-integer flightTime gives 0 while the request still counts
					// as successful.
					totalFlightTime = jsonResponse.getInt("flightTime");
					} catch (JSONException e){
						totalFlightTime = 0;
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Exception e) {
				messageResponse = e.getMessage();
				e.printStackTrace();
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Response status: " + isOk);
			if (isOk) {
				TextView tv = (TextView) findViewById(R.id.flyText);
				// A total of 0 or 1 minute leaves the text unchanged.
				if (totalFlightTime>1){
					tv.setText("Total flight time: "
							+ totalFlightTime + " minutes\r\n");
				}
				} else {
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
				Toast.makeText(FlyActivity.this, messageResponse,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	/*
	 * This retrieves data from json and visualize result of get near drone request
	 */
	protected void createList(JSONObject jsonResponse) {
		TextView tv = (TextView) findViewById(R.id.flyText);
		try {
			String dronesCnt = jsonResponse.getString("dronesCnt");
			// dronesCnt must be a numeric string; "0" gives the no-drones text, "1" the singular,
			// and anything else the plural, e.g. "3" gives "There are 3 drones flying around you".
			if (Integer.parseInt(dronesCnt) == 0) {
				tv.setText("There are no drones flying around you\r\n");
			} else if (Integer.parseInt(dronesCnt) == 1) {
				tv.setText("There is " +dronesCnt +" drone flying around you\r\n");
			} else {
				tv.setText("There are " +dronesCnt +" drones flying around you\r\n");
			}
			
		} catch (JSONException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
	}

}
