/*
 * Shows the settings and commands for the currently selected tracker and sends the chosen command
 * to a web service. onCreate builds the row labels in list from the login type, the device model
 * and a dash-separated flag string, then fetches current setting values (request id 0). Tapping a
 * row runs showAlertDialog, whose confirm button calls sendCommand. Requests with id 1 are
 * tracked: the reply gives a command id that getResponseHandler polls up to three times under a 50
 * s Timer, with a waiting dialog shown meanwhile. Requests with id 10 only show a toast. The
 * pending bak* values become the shown values only after the server accepts the command.
 */
package com.fw.gps.yiwenneutral.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.yiwenneutral.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity implements WebService.WebServiceListener {
    /**
     * Maps each row's label text to its drawable. addIcon fills it and the adapter looks icons up
     * by the same label strings, so any label added to list needs an entry here, because getView
     * unboxes the lookup result.
     */
    private Map<String, Integer> iconMap;
    /**
     * Row labels in display order. A row's position is its index here, and showAlertDialog chooses
     * its action by comparing this text with string resources, not by the position.
     */
    private List<String> list;
    /**
     * Shows list through MyListAdapter; each tap is forwarded to showAlertDialog with the row
     * position.
     */
    private ListView listView;
    private AlertDialog.Builder builder;
    private Spinner spinner1;
    /**
     * Shared by the dialogs and read by their confirm handlers, so only the most recently built
     * dialog's fields are read.
     */
    private EditText input1,input2;
    /**
     * centerPhone and bmd hold values from GetDeviceSetInfo. The bak* fields hold what the user
     * just submitted; onWebServiceReceive copies them into the shown fields once the send is
     * accepted.
     */
    private String centerPhone, bmd, bakcenterPhone,  bakbmd ;
    /**
     * For the 60/600/3600 models uploadTime is in seconds. For models 180 and 181 the work-pattern
     * dialog uses it as a spinner index from 0 to 2. bakuploadTime is the pending value.
     */
    private int uploadTime = 60,bakuploadTime = 60;
    /**
     * Spinner positions (0 for the close entry, 1 for open) used to preselect the three alarm
     * dialogs; they are filled from the server and start at 0.
     */
    int remove,movealm,senalm;
    private Calendar mDate;
    /**
     * Device model number. It stays 0 when no matching device entry is found, and then only the
     * two fixed rows and any flag-string rows are listed.
     */
    private int model=0;
    /**
     * Last command type passed to sendCommand; the id 1 reply branch reads it to decide which
     * pending value to keep.
     */
    private String command;
    /**
     * Non-null only while the waiting dialog is up. The 50 s timer task checks it to decide
     * whether the timeout toast is still needed.
     */
    private Dialog loadingProgressDialog;
    /**
     * Number of GetResponse polls made for the current command; it is set to 1 before the first
     * poll.
     */
    private int getResponseTimes;
    /**
     * Command id parsed from the SendCommandByAPP reply; getResponseHandler sends it to
     * GetResponse.
     */
    private int commandId;
    /**
     * 50 s timeout for the current tracked command. A new send cancels the old timer, and every
     * end of polling cancels it too.
     */
    Timer timer;
    private MyListAdapter myListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.setting);
        // Login type 0 looks the model up in the shared device list by the selected device id. Any
        // other type reads the model stored in AppData.
        int type=AppData.GetInstance(this).getLoginType();
        if(type==0){
            // Stops at the first entry whose id matches. An entry that fails to parse is logged
            // and skipped, so the search goes on with the next one.
            for(int i=0;i<Application.GetDeviceListArray().length();i++){
                try {
                    JSONObject item=Application.GetDeviceListArray().getJSONObject(i);
                    if(AppData.GetInstance(this).getSelectedDevice()==item.getInt("id")){
                        model=item.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            model=AppData.GetInstance(this).getSelectedDeviceModel();
        }
        this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        this.findViewById(R.id.button_list).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(Setting.this, SettingRecord.class);
                startActivity(intent);
            }
        });
        list = new LinkedList<String>();
        // The command flag string is split on "-", and each of its first four parts enables one
        // row when it equals 1. For example, "1-0-1-0" adds the oiloff and setfence rows. An empty
        // string, fewer than four parts or model 69 adds none of them.
        if(AppData.GetInstance(this).getCommand().length()>0&&model!=69) {
            String[] commandParts = AppData.GetInstance(this).getCommand().split("-");
            if (commandParts.length >= 4) {
                if (Integer.parseInt(commandParts[0]) == 1) {
                    list.add(getResources().getString(R.string.oiloff));
                }
                if (Integer.parseInt(commandParts[1]) == 1) {
                    list.add(getResources().getString(R.string.oilon));
                }
                if (Integer.parseInt(commandParts[2]) == 1) {
                    list.add(getResources().getString(R.string.setfence));
                }
                if (Integer.parseInt(commandParts[3]) == 1) {
                    list.add(getResources().getString(R.string.removefence));
                }
            }
        }
        // Model-specific rows come after the flag rows. For models 180/181 the row uses the
        // centernumber label, which is a different resource from center_number and takes a
        // different branch in showAlertDialog.
        if(model==159){
            list.add(getResources().getString(R.string.work_pattern));
            list.add(getResources().getString(R.string.center_number));
            list.add(getResources().getString(R.string.whitelist));
            list.add(getResources().getString(R.string.voice_monitoring));
            list.add(getResources().getString(R.string.languageAndTimeZone));
            list.add(getResources().getString(R.string.removeAlert));
            list.add(getResources().getString(R.string.alarmVibration));
            list.add(getResources().getString(R.string.alarmDisplacement));
            list.add(getResources().getString(R.string.shutdown));
        }
        else if (model==69){
            list.add(getResources().getString(R.string.startup));
            list.add(getResources().getString(R.string.turnedoff));
        }else if (model==180||model==181){
            list.add(getResources().getString(R.string.work_pattern));
            list.add(getResources().getString(R.string.centernumber));
            list.add(getResources().getString(R.string.devicerestart));
            list.add(getResources().getString(R.string.devicesleep));
        }
        // Device info and change password are added for every model, so they are always the last
        // two rows.
        list.add(getResources().getString(R.string.deviceinfo));
        list.add(getResources().getString(R.string.change_password));
        // The icon map has to exist before the adapter is attached, because getView reads it for
        // each row.
        addIcon();
        listView = (ListView) findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                showAlertDialog(position);
            }
        });
        // Setting values are fetched only when there is at least one row besides the two fixed
        // ones.
        if(list.size()>2){
            loadData();
        }
    }

    /**
     * Keys are the localized label strings, the same values onCreate adds to list. Both shutdown
     * and devicesleep use shutdown_icon, and both center-number labels use center_number_icon.
     */
    private void addIcon() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put(getResources().getString(R.string.center_number), R.drawable.center_number_icon);
        iconMap.put(getResources().getString(R.string.family_number), R.drawable.family_number_icon);
        iconMap.put(getResources().getString(R.string.work_pattern), R.drawable.work_pattern_icon);
        iconMap.put(getResources().getString(R.string.shutdown), R.drawable.shutdown_icon);
        iconMap.put(getResources().getString(R.string.deviceinfo), R.drawable.deviceinfo_icon);
        iconMap.put(getResources().getString(R.string.change_password), R.drawable.change_password_icon);
        iconMap.put(getResources().getString(R.string.whitelist), R.drawable.whitelist_icon);
        iconMap.put(getResources().getString(R.string.removeAlert), R.drawable.removealert_icon);
        iconMap.put(getResources().getString(R.string.languageAndTimeZone), R.drawable.languageandtimezone_icon);
        iconMap.put(getResources().getString(R.string.voice_monitoring), R.drawable.monitor_number_icon);
        iconMap.put(getResources().getString(R.string.oiloff), R.drawable.oiloff_icon);
        iconMap.put(getResources().getString(R.string.oilon), R.drawable.oilon_icon);
        iconMap.put(getResources().getString(R.string.setfence), R.drawable.setfence_icon);
        iconMap.put(getResources().getString(R.string.removefence), R.drawable.removefence_icon);
        iconMap.put(getResources().getString(R.string.alarmVibration), R.drawable.alarmvibration_icon);
        iconMap.put(getResources().getString(R.string.alarmDisplacement), R.drawable.alarmdisplacement_icon);
        iconMap.put(getResources().getString(R.string.startup), R.drawable.startup);
        iconMap.put(getResources().getString(R.string.turnedoff), R.drawable.turnedoff);
        iconMap.put(getResources().getString(R.string.centernumber), R.drawable.center_number_icon);
        iconMap.put(getResources().getString(R.string.devicerestart), R.drawable.boot_time_icon);
        iconMap.put(getResources().getString(R.string.devicesleep), R.drawable.shutdown_icon);
    }
    /**
     * Request id 0 sends the reply to the GetDeviceSetInfo branch of onWebServiceReceive, which
     * fills bmd, centerPhone, uploadTime and the alarm flags. onCreate calls it, and it runs again
     * after a command is confirmed.
     */
    private void loadData() {
        WebService ws = new WebService(this, 0, getResources().getString(R.string.loading), "GetDeviceSetInfo");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    /**
     * Chooses the dialog by matching the tapped label against string resources. Every dialog has a
     * cancel button that just dismisses it and a confirm button that calls sendCommand or opens
     * another activity. A label with no branch does nothing.
     */
    private void showAlertDialog(final int position) {
        // Both oiloff and startup send the same command type DY with no parameter, as a tracked
        // (id 1) request. The empty layout leaves the dialog with only its title and buttons.
        if(list.get(position).equals(getResources().getString(R.string.oiloff))||(list.get(position).equals(getResources().getString(R.string.startup)))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("DY", "", 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.oilon))||(list.get(position).equals(getResources().getString(R.string.turnedoff))) ) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("HFY", "", 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.setfence))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("SF", "", 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if(list.get(position).equals(getResources().getString(R.string.removefence))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("CF", "", 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.work_pattern))) {
            // Models 180 and 181 pick one of three work patterns and send the index itself. An
            // uploadTime of 3 or more, such as the default 60, is reset to 0 so it can be used as
            // a spinner position.
            if(model==180||model==181){
                LinearLayout linearLayout1;
                if(uploadTime>=3){
                    uploadTime=0;
                }
                linearLayout1=new LinearLayout(this);
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                final String[] items1 = new String[]{getResources().getString(R.string.work_pattern_1),
                        getResources().getString(R.string.work_pattern_2),
                        getResources().getString(R.string.work_pattern_3) };
                ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
                spinner1=new Spinner(this);
                spinner1.setAdapter(aa);
                spinner1.setSelection(uploadTime);
                linearLayout1.addView(spinner1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // WKMD sends the position as text, for example "2". The reply handler
                        // copies bakuploadTime back only for UPLOAD, so uploadTime keeps its value
                        // after this command.
                        bakuploadTime = spinner1.getSelectedItemPosition();
                        sendCommand("WKMD", String.valueOf(bakuploadTime), 1);
                    }
                });
                builder.create();
                builder.show();
            }
            else{
                LinearLayout linearLayout1;
                linearLayout1=new LinearLayout(this);
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                final String[] items1 = new String[]{getResources().getString(R.string.gps_location_60),
                        getResources().getString(R.string.gps_location_600),
                        getResources().getString(R.string.gps_location_3600) };
                ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
                spinner1=new Spinner(this);
                spinner1.setAdapter(aa);
                // Converts the stored seconds to a spinner position: 60 gives 0, 600 gives 1 and
                // 3600 gives 2. Any other value leaves the spinner's initial selection.
                switch(uploadTime){
                    case 60:
                        spinner1.setSelection(0);
                        break;
                    case 600:
                        spinner1.setSelection(1);
                        break;
                    case 3600:
                        spinner1.setSelection(2);
                        break;
                }
                linearLayout1.addView(spinner1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bakuploadTime = spinner1.getSelectedItemPosition();
                        // Converts the position back to seconds. For example, position 1 sends
                        // UPLOAD with "600", and after acceptance that value becomes uploadTime.
                        switch(bakuploadTime){
                            case 0:
                                bakuploadTime = 60;
                                break;
                            case 1:
                                bakuploadTime = 600;
                                break;
                            case 2:
                                bakuploadTime = 3600;
                                break;
                        }
                        sendCommand("UPLOAD", String.valueOf(bakuploadTime), 1);
                    }
                });
                builder.create();
                builder.show();

            }
        }
        else if (list.get(position).equals(getResources().getString(R.string.centernumber))) {
            // This label is listed only for models 180/181, and the model check repeats that. The
            // entered number is sent as UR and is not copied into centerPhone afterwards.
            if(model==180||model==181){
                LinearLayout linearLayout1;
                linearLayout1=new LinearLayout(this);
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                input1 = new EditText(this);
                input1.setHint(getResources().getString(R.string.phoneNumber));
                input1.setFocusable(true);
                input1.setInputType(InputType.TYPE_CLASS_PHONE);
                // The server's centerPhone is shown here so the user edits the current value.
                input1.setText(centerPhone);
                linearLayout1.addView(input1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bakcenterPhone = input1.getText().toString();
                        sendCommand("UR", bakcenterPhone, 1);

                    }
                });
                builder.create();
                builder.show();
            }
        }
        else if (list.get(position).equals(getResources().getString(R.string.center_number))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.phoneNumber));
            input1.setFocusable(true);
            input1.setInputType(InputType.TYPE_CLASS_PHONE);
            input1.setText(centerPhone);
            linearLayout1.addView(input1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bakcenterPhone = input1.getText().toString();
                    sendCommand("CENTER", bakcenterPhone, 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.whitelist))) {
            // The comma-separated whitelist fills up to five fields in order. A bmd of four
            // characters or fewer is treated as empty. For example, "111,222" fills the first two
            // fields and leaves the other three blank.
            String[] bmdArray=null;
            if(bmd!=null&&bmd.length()>4){
                bmdArray= bmd.split(",");
            }

            LinearLayout linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.phoneNumber)+"1");
            input1.setFocusable(true);
            input1.setInputType(InputType.TYPE_CLASS_PHONE);
            if(bmdArray!=null&&bmdArray.length>=1)
                input1.setText(bmdArray[0]);
            linearLayout1.addView(input1);
            input2 = new EditText(this);
            input2.setHint(getResources().getString(R.string.phoneNumber)+"2");
            input2.setFocusable(true);
            input2.setInputType(InputType.TYPE_CLASS_PHONE);
            if(bmdArray!=null&&bmdArray.length>=2)
                input2.setText(bmdArray[1]);
            linearLayout1.addView(input2);

            // Fields three to five are final locals captured by the confirm handler; the first two
            // use the shared input1 and input2 fields.
            final EditText input3 = new EditText(this);
            input3.setHint(getResources().getString(R.string.phoneNumber)+"3");
            input3.setFocusable(true);
            input3.setInputType(InputType.TYPE_CLASS_PHONE);
            if(bmdArray!=null&&bmdArray.length>=3)
                input3.setText(bmdArray[2]);
            linearLayout1.addView(input3);
            final EditText input4 = new EditText(this);
            input4.setHint(getResources().getString(R.string.phoneNumber)+"4");
            input4.setFocusable(true);
            input4.setInputType(InputType.TYPE_CLASS_PHONE);
            if(bmdArray!=null&&bmdArray.length>=4)
                input4.setText(bmdArray[3]);
            linearLayout1.addView(input4);

            final EditText input5 = new EditText(this);
            input5.setHint(getResources().getString(R.string.phoneNumber)+"5");
            input5.setFocusable(true);
            input5.setInputType(InputType.TYPE_CLASS_PHONE);
            if(bmdArray!=null&&bmdArray.length>=5)
                input5.setText(bmdArray[4]);
            linearLayout1.addView(input5);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // All five fields are joined with commas even when blank. For example, two
                    // numbers give "111,222,,,". After acceptance this string becomes bmd.
                    bakbmd = input1.getText().toString() + "," + input2.getText().toString() + "," + input3.getText().toString() + ","
                            + input4.getText().toString() + "," + input5.getText().toString();
                    sendCommand("WHITELIST1", bakbmd, 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.voice_monitoring))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            input1 = new EditText(this);
            input1.setHint(getResources().getString(R.string.monitor_number));
            input1.setFocusable(true);
            input1.setInputType(InputType.TYPE_CLASS_PHONE);
            // The monitor number is stored only in AppData, not fetched from the server.
            input1.setText(AppData.GetInstance(this).getMonitorPhone());
            linearLayout1.addView(input1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The entered number is saved locally before the length check, so an empty
                    // entry clears the stored number without sending any command.
                    AppData.GetInstance(Setting.this).setMonitorPhone(input1.getText().toString());
                    if(input1.getText().toString().length()>0){
                        sendCommand("MONITOR", input1.getText().toString(), 1);
                    }

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.removeAlert))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            final String[] items1 = new String[]{getResources().getString(R.string.close),getResources().getString(R.string.open) };
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
            spinner1=new Spinner(this);
            spinner1.setAdapter(aa);
            // Preselects from remove, then sends the chosen position as "0" or "1" with REMOVE.
            // The shown value is not changed until loadData runs after a confirmed response.
            spinner1.setSelection(remove);
            linearLayout1.addView(spinner1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("REMOVE", String.valueOf(spinner1.getSelectedItemPosition()), 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.alarmVibration))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            final String[] items1 = new String[]{getResources().getString(R.string.close),getResources().getString(R.string.open) };
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
            spinner1=new Spinner(this);
            spinner1.setAdapter(aa);
            // The vibration alarm row is preset from senalm and sends SENALM with the position.
            spinner1.setSelection(senalm);
            linearLayout1.addView(spinner1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("SENALM", String.valueOf(spinner1.getSelectedItemPosition()), 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.alarmDisplacement))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            final String[] items1 = new String[]{getResources().getString(R.string.close),getResources().getString(R.string.open) };
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
            spinner1=new Spinner(this);
            spinner1.setAdapter(aa);
            // The displacement alarm row is preset from movealm and sends MOVEALM with the
            // position.
            spinner1.setSelection(movealm);
            linearLayout1.addView(spinner1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("MOVEALM", String.valueOf(spinner1.getSelectedItemPosition()), 1);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.shutdown))) {
            LinearLayout linearLayout1;
            linearLayout1=new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Id 10 makes this an untracked send. The reply only shows a toast, with no
                    // waiting dialog and no polling.
                    sendCommand("POWEROFF", "", 10);

                }
            });
            builder.create();
            builder.show();
        }
        else if (list.get(position).equals(getResources().getString(R.string.devicerestart))) {
            // Restart is listed only for models 180/181. It sends CQ as an untracked (id 10)
            // request.
            if(model==180||model==181){
                LinearLayout linearLayout1;
                linearLayout1=new LinearLayout(this);
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommand("CQ", "", 10);
                    }
                });
                builder.create();
                builder.show();
            }
        }
        else if (list.get(position).equals(getResources().getString(R.string.devicesleep))) {
            // Sleep sends OFF as an untracked (id 10) request, again only for models 180/181.
            if(model==180||model==181){
                LinearLayout linearLayout1;
                linearLayout1=new LinearLayout(this);
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(list.get(position)).setView(linearLayout1).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommand("OFF", "", 10);

                    }
                });
                builder.create();
                builder.show();
            }
        }
        else if (list.get(position).equals(getResources().getString(R.string.languageAndTimeZone))) {
            // This row needs a spinner and a text field checked before sending, so its dialog is
            // built in a separate method that can call itself again.
            languageAndTimeZone();
        }
        else if (list.get(position).equals(getResources().getString(R.string.deviceinfo))) {
            // Device info and change password only open other activities; neither sends a command.
            Intent intentD =new Intent();
            intentD.setClass(Setting.this, DeviceInfo.class);
            startActivity(intentD);
        }
        else if (list.get(position).equals(getResources().getString(R.string.change_password))) {
            Intent intentP =new Intent();
            intentP.setClass(Setting.this, Password.class);
            startActivity(intentP);
        }
    }

    private LinearLayout linearLayout;
    /**
     * Builds the language and time-zone dialog and stores it in the builder and linearLayout
     * fields. The spinner is not preset, so it always opens on the first language entry.
     */
    private void languageAndTimeZone(){
        linearLayout=new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final String[] items = new String[]{getResources().getString(R.string.language_en), getResources().getString(R.string.language_cn)};
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
        spinner1 = new Spinner(this);
        spinner1.setAdapter(aa);
        linearLayout.addView(spinner1);
        input1 = new EditText(this);
        input1.setHint(getResources().getString(R.string.timeZone));
        input1.setFocusable(true);
        // Accepts signed decimal numbers, such as -5.5 or 8.
        input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        linearLayout.addView(input1);
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.languageAndTimeZone)).setView(linearLayout).setNegativeButton(getString(R.string.cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(getString(R.string.confirm), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The language code equals the spinner position: the first entry gives 0 and the
                // second gives 1.
                int language = 0;
                switch (spinner1.getSelectedItemPosition()) {
                    case 0:
                        language = 0;
                        break;
                    case 1:
                        language = 1;
                        break;
                    default:
                        break;
                }
                String timeZone = input1.getText().toString();
                // an empty time zone reopens the dialog
                if(timeZone.length()==0){
                    languageAndTimeZone();
                }
                else{
                    // The parameter is the language code and the time zone joined by a comma. For
                    // example, the second language with time zone 8 gives "1,8".
                    sendCommand("LZ", language+","+timeZone, 1);
                }

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The caller picks the request id: 1 for commands whose result is polled, 10 for commands that
     * only get a toast. The reply comes back through onWebServiceReceive with that id.
     */
    private void sendCommand(String commandType,String parameter,int id){
        // The command type is stored before the request is made, so the id 1 reply branch knows
        // which pending value to keep.
        command=commandType;
        WebService ws = new WebService(this, id, true, "SendCommandByAPP");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("SN","");
        // DeviceID comes from the selected device in AppData. SN and Model are always sent as an
        // empty string and 0.
        property.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
        property.put("CommandType",commandType);
        property.put("Model", 0);
        property.put("Paramter",parameter);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive( String method,  int id,  String result) {
        if(id==0){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                // Only state 0 updates the fields. A missing key makes getString throw
                // JSONException, which stops the remaining fields but keeps the ones already set.
                if(state==0) {
                    // An empty bmd keeps the previous whitelist, but centerPhone is always
                    // replaced, even with an empty string.
                    if(jsonObject.getString("bmd").length()>0){
                        bmd=jsonObject.getString("bmd");
                    }
                    centerPhone=jsonObject.getString("centerPhone");
                    // Number settings arrive as strings. An empty string keeps the current value;
                    // a non-empty one is parsed as an int.
                    if(jsonObject.getString("uploadTime").length()>0){
                        uploadTime=Integer.parseInt(jsonObject.getString("uploadTime"));
                    }
                    if(jsonObject.getString("movealm").length()>0){
                        movealm=Integer.parseInt(jsonObject.getString("movealm"));
                    }
                    if(jsonObject.getString("remove").length()>0){
                        remove=Integer.parseInt(jsonObject.getString("remove"));
                    }
                    if(jsonObject.getString("senalm").length()>0){
                        senalm=Integer.parseInt(jsonObject.getString("senalm"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(id==1){
            // Codes -1 to -5 each show a specific failure toast. Any other result is taken as the
            // new command id.
            if(result.equals("-1")){
                Toast.makeText(this, R.string.device_notexist,3000).show();
            }
            else if(result.equals("-2")){
                Toast.makeText(this, R.string.device_offline,3000).show();
            }
            else if(result.equals("-3")){
                Toast.makeText(this, R.string.command_send_failed,3000).show();
            }
            else if(result.equals("-4")){
                Toast.makeText(this, R.string.command_invalid,3000).show();
            }
            else if(result.equals("-5")){
                Toast.makeText(this, R.string.commandsave,3000).show();
            }
            else{
                // Acceptance turns the pending value into the shown one, but only for CENTER,
                // UPLOAD and WHITELIST1; other commands keep no local copy.
                if(command.equals("CENTER")){
                    centerPhone =bakcenterPhone;
                }
                else if(command.equals("UPLOAD")){
                    uploadTime=bakuploadTime;
                }
                else if(command.equals("WHITELIST1")){
                    bmd= bakbmd;
                }
                // The waiting dialog is created through a Handler, so it is built on the thread
                // that owns that Handler.
                loadingDialogHandler.sendEmptyMessage(0);
                // Cancels any earlier timeout so a previous command's timer cannot end this
                // command's wait.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // Runs on the Timer's own thread, not the UI thread, so Looper.prepare() is needed
                // before a Toast can be made here. Looper.loop() then keeps that thread alive for 4 s,
                // while the toast shows, and then ends. The 50000 ms delay is a 50 s overall limit
                // for the device to answer; the toast appears only if the waiting dialog is still
                // showing.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        if (loadingProgressDialog != null) {
                            Toast.makeText(Setting.this, R.string.commandsendtimeout, 3000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        // Clearing the field after the timeout stops the later cancel checks from
                        // acting on a finished timer.
                        timer = null;
                        WebService.quitLooperAfter(4000);
                        Looper.loop();
                    }
                }, 50000);
                // The first poll is counted as 1. Together with the limit of 3 below, this gives
                // three GetResponse calls in all.
                getResponseTimes = 1;
                // The result is parsed as an int. For example, the reply "1234" polls command
                // 1234.
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        }
        else if(id==10){
            // Untracked commands (id 10) only show a toast. A non-negative result is reported as
            // sending in progress, and the device reply is never checked.
            if(result.equals("-1")){
                Toast.makeText(this, R.string.device_notexist,3000).show();
            }
            else if(result.equals("-2")){
                Toast.makeText(this, R.string.device_offline,3000).show();
            }
            else if(result.equals("-3")){
                Toast.makeText(this, R.string.command_send_failed,3000).show();
            }
            else if(result.equals("-4")){
                Toast.makeText(this, R.string.command_invalid,3000).show();
            }
            else if(result.equals("-5")){
                Toast.makeText(this, R.string.commandsave,3000).show();
            }
            else{
                Toast.makeText(this, R.string.commandsending,3000).show();
            }
        }
        else if (id == 2) {
            // Every path that ends the wait cancels the timer and dismisses the dialog. A
            // JSONException does neither, which leaves the 50 s timer to close the dialog.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    int response=jsonObject.getInt("isResponse");
                    if(response==0){
                        // While the device has not answered (isResponse 0), the next GetResponse
                        // is posted after a 5 s pause, at most three polls in all; the third
                        // unanswered one ends the wait with the timeout toast.
                        if(getResponseTimes<3) {
                            try
                            {
                                // The pause blocks the thread that delivers this callback. Polls
                                // go out at about 0 s, 5 s and 10 s plus request time, well within
                                // the 50 s timer.
                                Thread.sleep(5000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);
                        }
                        else{
                            Toast.makeText(this, R.string.commandsendtimeout,3000).show();
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    }
                    else{
                        // A non-zero isResponse counts as success. The settings are then reloaded
                        // so the dialogs show what the device now reports.
                        Toast.makeText(Setting.this, R.string.commandsendsuccess, 3000).show();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                        loadData();
                    }
                }
                else if(state==2002){
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result,3000).show();
                }
                else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(Setting.this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with the no-argument constructor during construction of the Activity, so it runs on
     * that thread's Looper. This lets replies delivered elsewhere show the dialog there. Each
     * message builds a new dialog and replaces the reference.
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = createLoadingDialog(Setting.this,getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Nulls the reference after dismissing, so the timer task's null check sees that the wait has
     * already ended.
     */
    private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            try {
                super.handleMessage(msg);
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Polls GetResponse with the stored commandId and the time zone from AppData. Id 2 routes the
     * reply to the polling branch of onWebServiceReceive, which may post this message again.
     */
    private Handler getResponseHandler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            try {
                super.handleMessage(msg);
                // It uses SyncGetReturnByThread with the false flag, while sendCommand uses
                // SyncGet with true.
                WebService ws = new WebService(Setting.this, 2, false, "GetResponse");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("CommandID", commandId);
                property.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
                ws.addWebServiceListener(Setting.this);
                ws.SyncGetReturnByThread(property);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a dialog that the back key cannot cancel, with an animated image and the given
     * message, but does not show it; callers call show(). The animation is started on the image
     * before the dialog appears.
     */
    public static Dialog createLoadingDialog(Context context,String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(
                context, R.anim.progressdialog);
        loadingImage.startAnimation(loadingAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;
    }

    /**
     * Draws one row per label in list, with the icon taken from iconMap. Because it reads list on
     * every call, labels must be complete before the adapter is attached, since nothing here
     * notifies the ListView of changes.
     */
    private class MyListAdapter extends BaseAdapter {

        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the label, so callers needing the text read list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout rowLayout;
            // A recycled row is reused as it is, and its icon and text are always set again below,
            // so old content never stays visible.
            if (convertView == null) {
                rowLayout = (RelativeLayout) LayoutInflater.from(mContext)
                        .inflate(R.layout.setting_item, parent, false);
            } else {
                rowLayout = (RelativeLayout) convertView;
            }

            ImageView iv = (ImageView) rowLayout.findViewById(R.id.iv1);
            // Logs each row's label and icon id to standard output every time the row is drawn.
            System.out.println(list.get(position)+"     "+ iconMap.get(list.get(position)));
            iv.setImageResource(iconMap.get(list.get(position)));

            TextView textView_name = (TextView) rowLayout
                    .findViewById(R.id.textView_name);
            textView_name.setText(list.get(position));

            return rowLayout;
        }
    }
}
