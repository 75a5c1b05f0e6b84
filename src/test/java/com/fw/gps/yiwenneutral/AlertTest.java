/*
 * Drives the Alert service under Robolectric against the platform server that Host starts. Each
 * test logs in through Host, builds the service, fires its scheduled alarm by hand through tick,
 * and checks the GetNewWarn parameters the server received and the notifications that were posted.
 * Destroying the service must leave the notification and alarm shadows empty.
 */
package com.fw.gps.yiwenneutral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fw.gps.yiwenneutral.activity.DeviceMessage;
import com.fw.gps.yiwenneutral.activity.Main;
import com.fw.gps.yiwenneutral.service.Alert;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The Alert service: its alarm, its GetNewWarn requests and the notifications it posts. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest extends Host {
    Context app = RuntimeEnvironment.getApplication();
    ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    ServiceController<Alert> start() {
        // Runs create, then startCommand with no flags and start id 1; the tests expect the alarm
        // to be scheduled after this.
        return Robolectric.buildService(Alert.class).create().startCommand(0, 1);
    }

    /** Lets the alarm go off once and waits for the service's request to be answered. */
    Map<String, String> tick() throws Exception {
        int before = count("GetNewWarn");
        // Robolectric never fires alarms by itself, so the PendingIntent is sent here as the
        // AlarmManager would send it.
        alarms.peekNextScheduledAlarm().operation.send();
        // Waits on the server's count rather than a fixed pause, because the request travels over
        // the network; await keeps the main looper running meanwhile.
        await(() -> count("GetNewWarn") > before, 5);
        List<Map<String, String>> requests = requests("GetNewWarn");
        return requests.get(requests.size() - 1);
    }

    @Test
    public void postsANotificationForEachNewWarning() throws Exception {
        login(0, 1, 101, 0, "", "102:Van 2:180;101:Car 1:159");
        ServiceController<Alert> alert = start();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10000, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        Map<String, String> request = tick();
        await(() -> notifications.size() == 1, 5);
        // For an account login, ID carries the user id and TypeID is 0; LastID starts at 0.
        assertEquals("1", request.get("ID"));
        assertEquals("0", request.get("TypeID"));
        assertEquals("0", request.get("LastID"));
        assertEquals("en", request.get("Language"));
        Notification shown = notifications.getAllNotifications().get(0);
        // The title is the device name followed directly by the warning text, with no separator.
        assertEquals("Car 1SOS alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2026-12-01 08:15:00", shown.extras.getString(Notification.EXTRA_TEXT));
        // Both vibrate and sound are expected while AlertVibration and AlertSound are unset, which
        // AppData reads as true.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, shown.defaults);
        assertEquals(Main.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The next request carries the id kept from the previous reply, here 1.
        assertEquals("1", tick().get("LastID"));
        await(() -> notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE).equals("Van 2Low battery"), 5);
        // The second warning replaces the first notification rather than adding a new one.
        assertEquals(1, notifications.size());

        alert.destroy();
        // Destroy must cancel the notification, the alarm and every registered receiver.
        assertEquals(0, notifications.size());
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aDeviceLoginAsksForItsDeviceAndOpensDeviceMessage() throws Exception {
        // For a device login, TypeID is 1 and ID is the selected device, 103; with an empty device
        // list the title is the warning text alone.
        login(1, 0, 103, 69, "", "");
        start();
        Map<String, String> request = tick();
        assertEquals("103", request.get("ID"));
        assertEquals("1", request.get("TypeID"));
        await(() -> notifications.size() == 1, 5);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Left the fence", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DeviceMessage.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alertsOffSendNothing() throws Exception {
        login(0, 1, 101, 0, "", "101:Car 1:159");
        // Mode 0 is MODE_PRIVATE, the same file that AppData opens.
        app.getSharedPreferences("AppData", 0).edit().putBoolean("AlarmAlert", false).commit();
        start();
        alarms.peekNextScheduledAlarm().operation.send();
        // This is a fixed pause: the check is only that no request arrived within 300 ms of the
        // alarm.
        pause(300);
        assertEquals(0, count("GetNewWarn"));
    }

    @Test
    public void aReplyWithoutNewWarningKeepsItsIdForTheNextRequest() throws Exception {
        login(0, 1, 101, 0, "", "101:Car 1:159");
        Alert alert = start().get();
        // Calling the listener directly skips the network; a reply with no warning still sets the
        // id that the next request sends as LastID.
        alert.onWebServiceReceive("GetNewWarn", 0, "{\"state\":1,\"id\":7}");
        assertEquals(0, notifications.size());
        assertEquals("7", tick().get("LastID"));
    }
}
