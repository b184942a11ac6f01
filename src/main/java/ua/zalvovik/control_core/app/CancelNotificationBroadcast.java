/*
 * Receiver that cancels the notification whose id arrives in "notification_id"; -1, also the
 * default when the extra is missing, is ignored.
 */
package ua.zalvovik.control_core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class CancelNotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notification_id", -1);
        if (id != -1) {
            NotificationManagerCompat.from(context).cancel(id);
        }
    }

}
