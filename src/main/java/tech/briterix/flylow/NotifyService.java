/*
 * Keeps posting a reminder notification that opens MainActivity on a fixed schedule until a
 * broadcast stops it. Each start command registers NotifyServiceReceiver for the ACTION broadcast
 * and starts a CountDownTimer whose ticks build and post the notification. A broadcast with action
 * ACTION and int extra RQS equal to RQS_STOP_SERVICE cancels the timer and stops the service, and
 * onDestroy then unregisters the receiver. The service cannot be bound, since onBind returns null.
 */
package tech.briterix.flylow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotifyService extends Service {

    NotifyServiceReceiver notifyServiceReceiver;
    CountDownTimer cdt;
    private NotificationManager notificationManager;
    private static final int MY_NOTIFICATION_ID = 1;
    private Notification myNotification;

    private static final String TAG = "NotifyService";

    private final String myBlog = "http://sample-blog.example/";

    @Override
    public void onCreate() {
        Log.d(TAG, "*********************************************");
        Log.d(TAG, "********     Notify Service Created!   ******");
        Log.d(TAG, "*********************************************");

        // The receiver is created here but registered in onStartCommand, and onDestroy unregisters
        // it.
        notifyServiceReceiver = new NotifyServiceReceiver();

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "*********************************************");
        Log.d(TAG, "****   Notify Service onStartCommand!   *****");
        Log.d(TAG, "*********************************************");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        registerReceiver(notifyServiceReceiver, intentFilter);

        // Runs for 5 hours, posting a notification every 20 minutes
        cdt = new CountDownTimer(5*60*1000*60, 20*60*1000) {

            // Both timer arguments are milliseconds, 18,000,000 in total and 1,200,000 between
            // ticks, so up to 15 intervals fit in the run.
            @Override
            public void onTick(long msUntilFinished) {

                Log.d(TAG, "CountDownTimer called: msUntilFinished: " + msUntilFinished);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext());

                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                        0, new Intent(getApplicationContext(), MainActivity.class), 0);
                Notification n = mBuilder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.icon)
                        .setTicker(getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.push_text))
                        .build();

                // The fixed id 0 means each tick replaces the previous notification instead of
                // adding another; auto-cancel removes it once tapped.
                notificationManager.notify(0, n);

            }

            @Override
            public void onFinish() {

                Log.d(TAG, "CountDownTimer called: Timer finished.");

            }
        }.start();

        Log.d(TAG, "Notification countdown timer started!");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Pairs with registerReceiver in onStartCommand.
        unregisterReceiver(notifyServiceReceiver);

        super.onDestroy();

    }

    /**
     * ACTION is the broadcast action the receiver listens for; senders put RQS_STOP_SERVICE in the
     * RQS extra to stop the service.
     */
    static final String ACTION = "NotifyServiceAction";
    static final String STOP_SERVICE = "";
    static final int RQS_STOP_SERVICE = 1;

    public class NotifyServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "*********************************************");
            Log.d(TAG, "****      Notify Service onReceive!     *****");

            // A missing RQS extra reads as 0, which does not match RQS_STOP_SERVICE, so such a
            // broadcast is only logged.
            int rqs = intent.getIntExtra("RQS", 0);
            if (rqs == RQS_STOP_SERVICE) {

                // The timer is cancelled before stopSelf because a running CountDownTimer is not
                // tied to the service and would keep posting notifications after it stops.
                cdt.cancel();

                stopSelf();
                Log.d(TAG, "****           Service Stopped!          ****");
            }

            Log.d(TAG, "*********************************************");

        }
    }

}
