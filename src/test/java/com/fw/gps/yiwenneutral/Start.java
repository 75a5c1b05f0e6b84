/*
 * Runs one launch of the app under Robolectric and prints what it shows. The login values from
 * system properties go to Host.login. Main is then built from a launcher intent, and the service
 * and activity that Main queued are taken from its shadow and started in that order. The labels of
 * the settings list are printed. Finally the next scheduled alarm is fired and the first
 * notification is printed.
 */
package com.fw.gps.yiwenneutral;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.fw.gps.yiwenneutral.activity.Main;
import com.fw.gps.yiwenneutral.activity.Setting;
import com.fw.gps.yiwenneutral.service.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, against the platform server at server_address (the
 * stand-in of stubs/, started first). Not part of the test suite: run it with -Dtest=Start and the
 * login's data as -Dlogin.type, .user, .device, .model, .command and .devices ("id:name:model;...").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // When a property is missing, the defaults are type 0, user 1, device 101, model 0, and
        // empty strings for command and devices.
        Host.login(Integer.getInteger("login.type", 0), Integer.getInteger("login.user", 1),
                Integer.getInteger("login.device", 101), Integer.getInteger("login.model", 0),
                System.getProperty("login.command", ""), System.getProperty("login.devices", ""));
        Context app = RuntimeEnvironment.getApplication();

        // As the launcher does: Main, then the service and the activity that Main starts.
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class)).setup().get();
        // getNextStartedService takes the intent Main queued. startCommand(0, 1) passes flags 0
        // and start id 1.
        Robolectric.buildService(Alert.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = setting.findViewById(R.id.listView);
        // The wait of up to 5000 ms happens only when the list has more than two rows. The boolean
        // that runFor returns is ignored here.
        if (list.getCount() > 2)
            Host.runFor(Host::loadingClosed, 5000);
        System.out.println("Settings screen:");
        for (String label : Host.labels(list))
            System.out.println("  " + label);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The PendingIntent of the next scheduled alarm is sent at once rather than waiting for
        // its trigger time.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        // runFor gives false when no notification is posted within 5000 ms.
        if (!Host.runFor(() -> shadowOf(notifications).size() > 0, 5000)) {
            System.out.println("Alert: no notification");
        } else {
            // Only the first posted notification is printed, even if the alarm led to several.
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            System.out.println("Alert: notification \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\", "
                    + shown.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
