/*
 * Checks how Setting picks its items and how it handles replies that are errors or never come.
 * open logs in with a fixed three-device list and builds Setting without waiting for its load, so
 * tests that send commands call awaitLoad themselves. Several tests call onWebServiceReceive
 * directly with made-up replies to reach each branch.
 */
package com.fw.gps.yiwenneutral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.gps.util.AppData;
import com.fw.gps.yiwenneutral.activity.Setting;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that Setting's commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest extends Host {
    Setting setting;
    ListView list;

    void open(int type, int device, int model, String command) throws Exception {
        login(type, 1, device, model, command, "101:Car 1:159;103:Truck 3:69;105:Boat 5:159");
        setting = Robolectric.buildActivity(Setting.class).setup().get();
        list = setting.findViewById(R.id.listView);
    }

    List<String> texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = setting.getString(ids[i]);
        return Arrays.asList(texts);
    }

    @Test
    public void itemListsFollowLoginTypeModelAndCommandFlags() throws Exception {
        // Device 103 is in the list with model 69: its items are startup and turned off, and the
        // oil and fence flags add nothing.
        open(0, 103, 0, "1-1-1-1");
        assertEquals(texts(R.string.startup, R.string.turnedoff, R.string.deviceinfo, R.string.change_password), labels(list));
        awaitLoad(0);
        // Device 102 is not in the list, but for login type 1 the model argument decides the
        // items; flags 0-1-0-1 turn on the second and fourth flags, oil on and remove fence.
        open(1, 102, 180, "0-1-0-1");
        assertEquals(texts(R.string.oilon, R.string.removefence, R.string.work_pattern, R.string.centernumber,
                R.string.devicerestart, R.string.devicesleep, R.string.deviceinfo, R.string.change_password), labels(list));
        awaitLoad(1);
        // Device 999 is not in the account's list, so there are only two items and no settings
        // request; the count stays at the two earlier loads.
        open(0, 999, 159, "1-1-1");
        assertEquals(texts(R.string.deviceinfo, R.string.change_password), labels(list));
        pause(300);
        assertEquals(2, count("GetDeviceSetInfo"));
    }

    @Test
    public void rejectedCommandsOnlyToast() throws Exception {
        open(0, 101, 0, "");
        // A reply "-n" selects toasts[n - 1], so "-3" gives command_send_failed, for both ids 1
        // and 10.
        int[] toasts = {R.string.device_notexist, R.string.device_offline, R.string.command_send_failed,
                R.string.command_invalid, R.string.commandsave};
        for (int id : new int[] {1, 10}) {
            for (int code = 1; code <= 5; code++) {
                setting.onWebServiceReceive("SendCommandByAPP", id, "-" + code);
                assertEquals(setting.getString(toasts[code - 1]), ShadowToast.getTextOfLatestToast());
            }
        }
        // A rejected command starts no waiting dialog and no GetResponse polling.
        assertTrue(waitingDialogs().isEmpty());
        assertEquals(0, count("GetResponse"));
    }

    @Test
    public void unansweredCommandEndsAfterThreePolls() throws Exception {
        open(0, 105, 0, "1-0-0-0");
        awaitLoad(0);
        tap(list, setting.getString(R.string.oiloff));
        // The test expects device 105's data to leave the command unanswered, giving three polls
        // and then the timeout toast.
        assertEquals(setting.getString(R.string.commandsendtimeout), confirm());
        assertEquals(3, count("GetResponse"));
        await(() -> !waitingDialogs().get(0).isShowing(), 2);
        // Six more seconds with no further poll or toast show that the polling has stopped.
        pause(6000);
        assertEquals(3, count("GetResponse"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void responseStatesOtherThanZeroEndTheWait() throws Exception {
        open(0, 101, 0, "");
        // Any state other than 0 ends the wait with a toast: 2002 shows no_result and 1 shows
        // getdataerror.
        setting.onWebServiceReceive("GetResponse", 2, "{\"state\":2002}");
        assertEquals(setting.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        setting.onWebServiceReceive("GetResponse", 2, "{\"state\":1}");
        assertEquals(setting.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyMonitorNumberIsSavedButNotSent() throws Exception {
        open(0, 101, 0, "");
        awaitLoad(0);
        // The stored monitor number prefills the dialog's field.
        AppData.GetInstance(setting).setMonitorPhone("13600000000");
        EditText number = (EditText) tap(list, setting.getString(R.string.voice_monitoring)).getChildAt(0);
        assertEquals("13600000000", number.getText().toString());
        number.setText("");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty number is stored, yet the 300 ms pause sees no command sent.
        pause(300);
        assertEquals("", AppData.GetInstance(setting).getMonitorPhone());
        assertTrue(platform.commands.isEmpty());
    }

    @Test
    public void emptyTimeZoneReopensTheDialog() throws Exception {
        open(0, 101, 0, "");
        awaitLoad(0);
        tap(list, setting.getString(R.string.languageAndTimeZone));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // pause(0) runs the main queue once, which is enough for the second dialog to be shown.
        pause(0);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertFalse(first.isShowing());
        pause(300);
        assertTrue(platform.commands.isEmpty());
    }
}
