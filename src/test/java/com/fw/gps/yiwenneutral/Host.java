/*
 * Base class that gives every Robolectric test a running platform server and the helpers to drive
 * the app. The server is started before each test and stopped after it. login writes the
 * preferences AppData reads and refills Application's shared device list. Robolectric's main
 * looper runs only when idled, so runFor, await and pause idle it in a loop while replies come in
 * from WebService threads; the request helpers read what the server received.
 */
package com.fw.gps.yiwenneutral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** What the tests and the start share: the host's part (the login's data, the user's taps, waiting). */
public abstract class Host {
    /**
     * A fresh server for each test, so its received requests, commands and devices start from its
     * data file.
     */
    protected PlatformServer platform;

    @Before
    public void startPlatform() throws Exception {
        platform = new PlatformServer("stubs/platform/data.properties");
        platform.start(PlatformServer.PORT);
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** Leaves what a login leaves; devices is "id:name:model;...". */
    public static void login(int type, int user, int device, int model, String command, String devices) throws Exception {
        // The keys and the file name must match AppData's; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppData", 0).edit().putInt("LoginType", type)
                .putInt("UserId", user).putInt("SelectedDevice", device).putInt("SelectedDeviceModel", model)
                .putString("Command", command).commit();
        // Application's array is static and has no setter, so it is emptied and refilled in place.
        JSONArray list = Application.GetDeviceListArray();
        while (list.length() > 0)
            list.remove(0);
        // Entries without exactly three fields are skipped: "".split(";") gives one empty entry
        // whose split has length 1, so an empty string leaves the list empty.
        for (String entry : devices.split(";")) {
            String[] fields = entry.split(":");
            if (fields.length == 3)
                list.put(new JSONObject().put("id", Integer.parseInt(fields[0])).put("name", fields[1])
                        .put("model", Integer.parseInt(fields[2])));
        }
    }

    /** Runs the main thread's queue until done holds or the time is up; tells whether done holds. */
    public static boolean runFor(BooleanSupplier done, int millis) throws InterruptedException {
        // Polls every 20 ms, so 5 s gives 250 rounds and a time under 20 ms gives none.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        // A final idle and check, so pause(0) still runs the queue once.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Runs the main thread's queue until done holds, for at most the given seconds. */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        if (!runFor(done, seconds * 1000))
            throw new AssertionError("gave up waiting");
    }

    /** Runs the main thread's queue for the given time. */
    public static void pause(int millis) throws InterruptedException {
        runFor(() -> false, millis);
    }

    /** Whether the last dialog shown is WebService's loading dialog, and it is closed. */
    public static boolean loadingClosed() {
        // Only the latest dialog counts, so any dialog shown after the loading one makes this
        // false.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Waits until the settings have been loaded more than before times and the loading dialog is gone. */
    public void awaitLoad(int before) throws InterruptedException {
        // The count shows the request reached the server; the closed dialog shows its reply has
        // been handled as well.
        await(() -> count("GetDeviceSetInfo") > before && loadingClosed(), 10);
    }

    /** The requests of this method that the stand-in received. */
    public List<Map<String, String>> requests(String method) {
        // The list is built while holding platform's lock, so the caller gets a separate list.
        synchronized (platform) {
            return platform.received.stream().filter(r -> r.get("method").equals(method)).toList();
        }
    }

    public int count(String method) {
        return requests(method).size();
    }

    public static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_name)).getText().toString());
        return labels;
    }

    /** Taps the item with this label and returns the view of the dialog it opens. */
    public static ViewGroup tap(ListView list, String label) {
        // A label that is not in the list gives position -1.
        list.performItemClick(null, labels(list).indexOf(label), 0);
        return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Confirms the open dialog and waits for the toast it leads to. */
    public String confirm() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        // Counting toasts first means only a toast caused by this click ends the wait; 20 s leaves
        // room for polling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts, 20);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Confirms a command that the device answers, and waits for the settings to be loaded again. */
    public void confirmAnswered() throws InterruptedException {
        int loads = count("GetDeviceSetInfo");
        String toast = confirm();
        // Any other toast text becomes the failure message.
        if (!toast.equals(RuntimeEnvironment.getApplication().getString(R.string.commandsendsuccess)))
            throw new AssertionError(toast);
        // loads was taken before the click, so this waits for the reload the command causes.
        awaitLoad(loads);
    }

    /** The last command the stand-in received, as "TYPE parameter". */
    public String lastCommand() {
        PlatformServer.Command command = platform.commands.get(platform.commands.size() - 1);
        return command.type + " " + command.parameter;
    }

    /** The waiting dialogs that Setting showed. */
    public static List<Dialog> waitingDialogs() {
        List<Dialog> waiting = new ArrayList<>();
        String text = RuntimeEnvironment.getApplication().getString(R.string.commandsendwaitresponse);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Waiting dialogs are told apart by their tip text; dialogs without a tipTextView are
            // skipped.
            View tip = dialog.findViewById(R.id.tipTextView);
            if (tip != null && ((TextView) tip).getText().toString().equals(text))
                waiting.add(dialog);
        }
        return waiting;
    }
}
