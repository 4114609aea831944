/*
 * Binds MessengerService through a Messenger and checks that values sent to it are echoed to each
 * registered client, that unregistering stops them, and that create and destroy post and remove a
 * notification and a toast. Each message is followed by idling the main looper, so the service and
 * client handlers have run before the next step.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class MessengerServiceTest extends AppTest {

    /**
     * Records arg1 of every MSG_SET_VALUE the service sends back; other messages are ignored.
     */
    private static Messenger client(final List<Integer> values) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MessengerService.MSG_SET_VALUE) {
                    values.add(msg.arg1);
                }
            }
        });
    }

    private static void send(Messenger service, int what, int value, Messenger replyTo) throws Exception {
        // The value travels as arg1; replyTo tells the service which client a register or
        // unregister refers to.
        Message msg = Message.obtain(null, what, value, 0);
        msg.replyTo = replyTo;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsEachValueToTheRegisteredClients() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MessengerService.class);
        // Fails if the manifest does not declare the service.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        ServiceController<MessengerService> controller = Robolectric.buildService(MessengerService.class, intent).create();
        Messenger service = new Messenger(controller.get().onBind(intent));
        // The notification is keyed by the string resource id and posted while the service is
        // created.
        assertNotNull(notifications.getNotification(R.string.remote_service_started));

        List<Integer> first = new ArrayList<Integer>();
        List<Integer> second = new ArrayList<Integer>();
        Messenger firstClient = client(first);
        Messenger secondClient = client(second);
        send(service, MessengerService.MSG_REGISTER_CLIENT, 0, firstClient);
        send(service, MessengerService.MSG_REGISTER_CLIENT, 0, secondClient);
        // Both clients get 42; after the second unregisters, only the first gets 7.
        send(service, MessengerService.MSG_SET_VALUE, 42, null);
        send(service, MessengerService.MSG_UNREGISTER_CLIENT, 0, secondClient);
        send(service, MessengerService.MSG_SET_VALUE, 7, null);
        assertEquals(Arrays.asList(42, 7), first);
        assertEquals(Arrays.asList(42), second);

        controller.destroy();
        // Destroying removes the notification and toasts the stopped text.
        assertNull(notifications.getNotification(R.string.remote_service_started));
        assertEquals(app.getString(R.string.remote_service_stopped), ShadowToast.getTextOfLatestToast());
    }
}
