/*
 * Runs each Setting item as a user would against the platform server, plus the launch through
 * Main. A test opens Setting for a device, taps an item, edits the fields of the dialog it opens
 * and confirms. It then checks the command type and parameter the server received and the setting
 * it stored. confirmAnswered also waits for Setting to reload, so a reopened dialog shows the new
 * value.
 */
package com.fw.gps.yiwenneutral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.gps.util.AppData;
import com.fw.gps.yiwenneutral.activity.DeviceInfo;
import com.fw.gps.yiwenneutral.activity.Main;
import com.fw.gps.yiwenneutral.activity.Password;
import com.fw.gps.yiwenneutral.activity.Setting;
import com.fw.gps.yiwenneutral.activity.SettingRecord;
import com.fw.gps.yiwenneutral.service.Alert;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and the items of the settings screen, each as a user runs it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends Host {
    Setting setting;
    ListView list;

    /** Logs in to the account with the device selected, opens Setting and waits for its settings. */
    void open(int device, String command, String devices) throws Exception {
        // Always an account login as user 1, with the model argument 0.
        login(0, 1, device, 0, command, devices);
        // Counted before building, so a second open in the same test waits for its own load.
        int loads = count("GetDeviceSetInfo");
        setting = Robolectric.buildActivity(Setting.class).setup().get();
        list = setting.findViewById(R.id.listView);
        // A two-item list means the device was not found and no settings request is made, so
        // waiting for a load would only time out.
        if (list.getCount() > 2)
            awaitLoad(loads);
    }

    String text(int id) {
        return setting.getString(id);
    }

    @Test
    public void start() {
        // A launcher intent, as the home screen sends; Main must start Alert, then start Setting,
        // and finish.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(Alert.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void openListsItemsWithIconsAndLoadsTheDeviceSettings() throws Exception {
        // Flags 1-0-1-0 give oil off and set fence but not oil on or remove fence.
        open(101, "1-0-1-0", "102:Van 2:180;101:Car 1:159");
        assertEquals(Arrays.asList(text(R.string.oiloff), text(R.string.setfence), text(R.string.work_pattern),
                text(R.string.center_number), text(R.string.whitelist), text(R.string.voice_monitoring),
                text(R.string.languageAndTimeZone), text(R.string.removeAlert), text(R.string.alarmVibration),
                text(R.string.alarmDisplacement), text(R.string.shutdown), text(R.string.deviceinfo),
                text(R.string.change_password)), labels(list));
        List<Integer> icons = Arrays.asList(R.drawable.oiloff_icon, R.drawable.setfence_icon, R.drawable.work_pattern_icon,
                R.drawable.center_number_icon, R.drawable.whitelist_icon, R.drawable.monitor_number_icon,
                R.drawable.languageandtimezone_icon, R.drawable.removealert_icon, R.drawable.alarmvibration_icon,
                R.drawable.alarmdisplacement_icon, R.drawable.shutdown_icon, R.drawable.deviceinfo_icon,
                R.drawable.change_password_icon);
        for (int i = 0; i < icons.size(); i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.iv1);
            // getCreatedFromResId tells which drawable resource each row's icon came from.
            assertEquals((int) icons.get(i), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The first request the server received is the settings load for device 101.
        assertEquals("101", platform.received.get(0).get("DeviceID"));
    }

    @Test
    public void backClosesAndListOpensTheRecords() throws Exception {
        open(101, "", "101:Car 1:159");
        setting.findViewById(R.id.button_list).performClick();
        assertEquals(SettingRecord.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.button_back).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void confirmOnlyCommands() throws Exception {
        open(101, "1-1-1-1", "101:Car 1:159;103:Truck 3:69");
        // Each of the four flagged commands must end in the success toast and a reload.
        for (int label : new int[] {R.string.oiloff, R.string.oilon, R.string.setfence, R.string.removefence}) {
            tap(list, text(label));
            confirmAnswered();
        }
        open(103, "1-1-1-1", "101:Car 1:159;103:Truck 3:69");
        for (int label : new int[] {R.string.startup, R.string.turnedoff}) {
            tap(list, text(label));
            confirmAnswered();
        }
        // The types follow the order of the taps: oil off and startup both send DY, oil on and
        // turned off both send HFY, set fence sends SF and remove fence sends CF.
        assertEquals("[DY, HFY, SF, CF, DY, HFY]", platform.commands.stream().map(c -> c.type).toList().toString());
        // The sixth command went to device 103, the device of the second open.
        assertEquals(103, platform.commands.get(5).deviceId);
    }

    @Test
    public void workPattern() throws Exception {
        open(101, "", "101:Car 1:159;102:Van 2:180");
        Spinner spinner = (Spinner) tap(list, text(R.string.work_pattern)).getChildAt(0);
        // The spinner starts at the position the loaded settings give, 1 for device 101.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(2);
        confirmAnswered();
        // Position 2 on device 101 sends UPLOAD 3600, and the server stores it as uploadTime.
        assertEquals("UPLOAD 3600", lastCommand());
        assertEquals("3600", platform.devices.get(101).settings.get("uploadTime"));

        open(102, "", "101:Car 1:159;102:Van 2:180");
        spinner = (Spinner) tap(list, text(R.string.work_pattern)).getChildAt(0);
        // Device 102 starts at position 2 and sends WKMD instead, here with 0 for position 0.
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        confirmAnswered();
        assertEquals("WKMD 0", lastCommand());
    }

    @Test
    public void centerNumber() throws Exception {
        open(101, "", "101:Car 1:159;102:Van 2:180");
        EditText number = (EditText) tap(list, text(R.string.center_number)).getChildAt(0);
        // The field is prefilled with the device's loaded number.
        assertEquals("13900000000", number.getText().toString());
        number.setText("13911111111");
        confirmAnswered();
        assertEquals("13911111111", platform.devices.get(101).settings.get("centerPhone"));

        open(102, "", "101:Car 1:159;102:Van 2:180");
        // Device 102's item uses the centernumber label rather than center_number, and its number
        // goes out as UR.
        number = (EditText) tap(list, text(R.string.centernumber)).getChildAt(0);
        assertEquals("13700000000", number.getText().toString());
        number.setText("13722222222");
        confirmAnswered();
        assertEquals("UR 13722222222", lastCommand());
    }

    @Test
    public void whiteListIsSplitAndJoinedWithBlanks() throws Exception {
        open(101, "", "101:Car 1:159");
        ViewGroup fields = tap(list, text(R.string.whitelist));
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++)
            shown[i] = ((EditText) fields.getChildAt(i)).getText().toString();
        // The stored list has two numbers; the five fields show them in order and leave the rest
        // blank.
        assertEquals("[13800000001, 13800000002, , , ]", Arrays.toString(shown));
        ((EditText) fields.getChildAt(2)).setText("13800000003");
        confirmAnswered();
        // The fields are joined with commas, empty ones included, so three numbers give two
        // trailing commas.
        assertEquals("WHITELIST1 13800000001,13800000002,13800000003,,", lastCommand());
        assertEquals("13800000001,13800000002,13800000003,,", platform.devices.get(101).settings.get("bmd"));
    }

    @Test
    public void voiceMonitoringSavesAndSendsTheNumber() throws Exception {
        open(101, "", "101:Car 1:159");
        ((EditText) tap(list, text(R.string.voice_monitoring)).getChildAt(0)).setText("13600000000");
        confirmAnswered();
        // The number is kept on the phone in AppData as well as being sent as MONITOR.
        assertEquals("13600000000", AppData.GetInstance(setting).getMonitorPhone());
        assertEquals("MONITOR 13600000000", lastCommand());
    }

    @Test
    public void switchesStartAtTheLoadedValues() throws Exception {
        open(101, "", "101:Car 1:159");
        int[] labels = {R.string.removeAlert, R.string.alarmVibration, R.string.alarmDisplacement};
        String[] commands = {"REMOVE", "SENALM", "MOVEALM"}, settings = {"remove", "senalm", "movealm"};
        for (int i = 0; i < 3; i++) {
            Spinner spinner = (Spinner) tap(list, text(labels[i])).getChildAt(0);
            // loaded is the device's 0 or 1 value on the server, and the spinner must start at it.
            int loaded = Integer.parseInt(platform.devices.get(101).settings.get(settings[i]));
            assertEquals(loaded, spinner.getSelectedItemPosition());
            // 1 - loaded picks the other value; for example, 0 becomes 1 and is sent as REMOVE 1.
            spinner.setSelection(1 - loaded);
            confirmAnswered();
            assertEquals(commands[i] + " " + (1 - loaded), lastCommand());
            // Reopening shows the new value because confirmAnswered waited for the reload.
            assertEquals(1 - loaded, ((Spinner) tap(list, text(labels[i])).getChildAt(0)).getSelectedItemPosition());
        }
    }

    @Test
    public void shutdownRestartAndSleepOnlyToast() throws Exception {
        open(101, "", "101:Car 1:159;102:Van 2:180");
        tap(list, text(R.string.shutdown));
        // These commands end with the sending toast, with no polling and no waiting dialog.
        assertEquals(text(R.string.commandsending), confirm());
        open(102, "", "101:Car 1:159;102:Van 2:180");
        tap(list, text(R.string.devicerestart));
        assertEquals(text(R.string.commandsending), confirm());
        tap(list, text(R.string.devicesleep));
        assertEquals(text(R.string.commandsending), confirm());
        // Shutdown sends POWEROFF, restart sends CQ and sleep sends OFF.
        assertEquals("[POWEROFF, CQ, OFF]", platform.commands.stream().map(c -> c.type).toList().toString());
        assertEquals(0, count("GetResponse"));
        assertTrue(waitingDialogs().isEmpty());
    }

    @Test
    public void languageAndTimeZone() throws Exception {
        open(101, "", "101:Car 1:159");
        ViewGroup fields = tap(list, text(R.string.languageAndTimeZone));
        ((Spinner) fields.getChildAt(0)).setSelection(1);
        ((EditText) fields.getChildAt(1)).setText("8");
        confirmAnswered();
        // The selected position and the time zone text are joined by a comma.
        assertEquals("LZ 1,8", lastCommand());
    }

    @Test
    public void deviceInfoAndChangePasswordOpenTheirScreens() throws Exception {
        open(101, "", "101:Car 1:159");
        tap(list, text(R.string.deviceinfo));
        assertEquals(DeviceInfo.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        tap(list, text(R.string.change_password));
        assertEquals(Password.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answeredCommandWaitsPollsAndReloads() throws Exception {
        open(101, "1-0-0-0", "101:Car 1:159");
        tap(list, text(R.string.oiloff));
        confirmAnswered();
        assertEquals(1, count("GetResponse"));
        // One poll was enough because the device answered.
        assertEquals("1", requests("GetResponse").get(0).get("CommandID"));
        // The waiting dialog was shown once and is closed by the time the reload is done.
        assertEquals(1, waitingDialogs().size());
        assertFalse(waitingDialogs().get(0).isShowing());
        // Two loads: one when Setting opened and one after the answer.
        assertEquals(2, count("GetDeviceSetInfo"));
    }
}
