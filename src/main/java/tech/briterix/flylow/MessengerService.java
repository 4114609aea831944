package tech.briterix.flylow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Bound service that hands out one Messenger to every client. Clients register their replyTo
 * Messenger, and any MSG_SET_VALUE is echoed to all registered clients. A status-bar notification
 * stays up for the service's lifetime.
 */
public class MessengerService extends Service {

    private static final String TAG = "MessengerService";

    NotificationManager mNM;

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /** Holds last value set by a client. */
    int mValue = 0;

    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Command to the service to unregister a client, or stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Command to service to set a new value.  This can be sent to the
     * service to supply a new value, and will be sent by the service to
     * any registered clients with the new value.
     */
    static final int MSG_SET_VALUE = 3;

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Registering the same Messenger twice adds it twice, and that client then
                    // receives every value twice.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Removes only the first matching entry. A Messenger that was never registered
                    // leaves the list unchanged.
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_VALUE:
                    // The value is stored before the fan-out, so every client, including the
                    // sender if registered, receives the same arg1.
                    mValue = msg.arg1;
                    for (int i=mClients.size()-1; i>=0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null,
                                    MSG_SET_VALUE, mValue, 0));
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Display a notification about us starting.  We put an icon in the status bar.
        showNotification();

        Log.d(TAG, "Messenger Service Created!");

    }

    @Override
    public void onDestroy() {

        // Cancel the notification.
        mNM.cancel(R.string.remote_service_started);

        // Tell the user we stopped.
        Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share one handler and one client
        // list.
        return mMessenger.getBinder();
    }

    private void showNotification() {

        CharSequence text = getText(R.string.remote_service_started);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.getApplicationContext());

        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(),
                0, new Intent(this.getApplicationContext(), FlyActivity.class), 0);

        Notification n = mBuilder.setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.push_text))
                .build();


        // The string resource id doubles as the notification id, and onDestroy cancels by that
        // same id. Keep the two in step.
        mNM.notify(R.string.remote_service_started, n);

        Log.d(TAG, "Notification sent!");

    }

}
