/*
 * Full-screen alarm screen that lists alarm texts per device and, unless started in silent mode,
 * plays a looping alarm tone and vibrates. Alarm data arrives as a "device_id" int and an "alarms"
 * string list on the launch intent or a later one through onNewIntent. getAlarms turns that data
 * into one numbered text per device id, stored in a TreeMap that survives recreation through the
 * saved state. The list adapter shares that map but keeps its own key snapshot, so every put must
 * be followed by notifyDataSetChanged. Tapping the close button or a row stops vibration, and
 * stops sound when not silent, then finishes; tapping a row first opens the app's notification
 * activity for that device.
 */
package ua.zalvovik.control_core.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.models.Device;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ALARM_MAP_KEY = "alarm_map";
    /**
     * A TreeMap keyed by device id, so rows appear in ascending id order and a new alarm for the
     * same id replaces that device's text.
     */
    private Map<Integer, String> alarmEntries;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Vibrator vibrationService;
    /**
     * Read once in onCreate from the launch intent; onNewIntent never changes it.
     */
    private boolean silentMode;
    private AlarmsListAdapter alarmsListAdapter;

    public static final String SILENT_MODE_KEY = "silent_mode_key";
    public static final String NOTIFICATION_ID_KEY = "notification_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        silentMode = getIntent().getBooleanExtra(SILENT_MODE_KEY, false);
        // A fresh start begins empty, and a recreation restores the alarms added so far.
        if (savedInstanceState == null) {
            alarmEntries = new TreeMap<>();
        } else {
            //noinspection unchecked
            alarmEntries = (TreeMap<Integer, String>) savedInstanceState.getSerializable(ALARM_MAP_KEY);
        }
        // These flags wake the screen, keep it on and show the activity over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_alarm);
        ListView listV = findViewById(R.id.alarms_list);
        // The adapter receives the same map instance, so entries put later show up after a
        // notifyDataSetChanged call.
        listV.setAdapter(this.alarmsListAdapter = new AlarmsListAdapter(this, alarmEntries));
        listV.setOnItemClickListener(this);
        findViewById(R.id.alarm_close_button).setOnClickListener(this);

        Entry<Integer, String> alarms = getAlarms(getIntent());
        if (alarms != null) {
            alarmEntries.put(alarms.getKey(), alarms.getValue());
            this.alarmsListAdapter.notifyDataSetChanged();
        }
        // The map stays empty only when the intent had no usable alarm data and nothing was
        // restored, so control passes to the notification activity instead.
        if (alarmEntries.isEmpty()) {
            //no devices to show with alarm
            Application app = (Application) getApplication();
            startActivity(new Intent(this, app.getActivityClassForNotifications()));
            finish();
        } else if (!silentMode){
            try {
                Uri ringtoneUri = NotificationUtils.INSTANCE.getResourceUri(this);
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.setLooping(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vibrationService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrationService != null) {
                // Wait 1000 ms, vibrate for 1500 ms, repeat from the start
                long[] pattern = {1000, 1500};
                // Repeat index 0 loops the whole pattern until cancel is called.
                vibrationService.vibrate(pattern, 0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The cast holds because alarmEntries is only ever assigned a TreeMap, either new or
        // restored.
        outState.putSerializable(ALARM_MAP_KEY, (TreeMap<Integer, String>) this.alarmEntries);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Entry<Integer, String> alarms = getAlarms(intent);
        if (alarms != null) {
            alarmEntries.put(alarms.getKey(), alarms.getValue());
            // Playback is started again for a new alarm only when sound is enabled and not already
            // running.
            if (!silentMode && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            this.alarmsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null unless both extras are present; Integer.MIN_VALUE marks a missing id. Both
     * extras are removed so the same intent is not read twice. Example: alarms ["Door", "Motion"]
     * with device_id 7 gives the entry 7 → "1. Door\n2. Motion\n".
     */
    private Entry<Integer, String> getAlarms(Intent intent) {
        //noinspection unchecked
        List<String> alarms = (List<String>) intent.getSerializableExtra("alarms");
        int deviceId = intent.getIntExtra("device_id", Integer.MIN_VALUE);
        if (alarms != null && deviceId != Integer.MIN_VALUE) {
            intent.removeExtra("alarms");
            intent.removeExtra("device_id");
            int i = 0;
            StringBuilder temp = new StringBuilder();
            while (i < alarms.size()) {
                // The pre-increment makes numbering start at 1, while get(i - 1) reads the element
                // at the index before the increment.
                temp.append(++i).append(". ").append(alarms.get(i - 1)).append("\n");
            }
            return new SimpleEntry<>(deviceId, temp.toString());
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (vibrationService != null) {
            vibrationService.cancel();
        }
        if (view.getId() == R.id.alarm_close_button) {
            // In silent mode there is no sound to stop, so the notification whose id came with the
            // launch intent is cancelled instead; 0 means no id was given.
            if (!silentMode) {
                mediaPlayer.stop();
            } else {
                int notificationId = getIntent().getIntExtra(NOTIFICATION_ID_KEY, 0);
                if (notificationId != 0) {
                    //noinspection ConstantConditions
                    NotificationManagerCompat.from(this).cancel(notificationId);
                }
            }
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!silentMode) {
            if (vibrationService != null) {
                vibrationService.cancel();
            }
            mediaPlayer.stop();
        }
        Application app = (Application) getApplication();
        Intent i = new Intent(this, app.getActivityClassForNotifications());
        // The row id from getItemId is the device id, passed on as "device_id".
        i.putExtra("device_id", (int) id);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Sound and vibration were set up only when not silent, so only then are they reset and
        // cancelled.
        if (!silentMode) {
            mediaPlayer.reset();
            if (vibrationService != null) {
                vibrationService.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Adapter over the shared alarm map. Positions index into a snapshot of its keys, and
     * getItemId returns the device id at that position.
     */
    private static class AlarmsListAdapter extends BaseAdapter {

        private Integer[] keys;
        private final Map<Integer, String> alarmsMap;
        private final Context context;

        public AlarmsListAdapter(Context context, Map<Integer, String> alarmsMap) {
            this.alarmsMap = alarmsMap;
            this.context = context;
            // Snapshot of the current keys; keys added later are seen only after
            // notifyDataSetChanged refreshes it.
            keys = this.alarmsMap.keySet().toArray(new Integer[0]);
        }

        @Override
        public int getCount() {
            return keys.length ;
        }

        @Override
        public Entry<Integer, String> getItem(int position) {
            return new SimpleEntry<>(keys[position], this.alarmsMap.get(keys[position]));
        }

        @Override
        public long getItemId(int position) {
            return keys[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.list_alarms_sirena, parent, false);
            }
            TextView title = convertView.findViewById(R.id.list_item_alarm_device);
            TextView text = convertView.findViewById(R.id.list_item_alarms);
            // The title shows the cached device's title, or the bare numeric id when no cached
            // device is found.
            title.setText(context.getString(R.string.object_with_name_placeholder, getDeviceName((int) getItemId(position))));
            text.setText(getItem(position).getValue());
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The key snapshot must be refreshed before the list is told to redraw, or the new
            // rows would be missing.
            keys = this.alarmsMap.keySet().toArray(new Integer[0]);
            super.notifyDataSetChanged();
        }

        private String getDeviceName(int id) {
            String temp = String.valueOf(id);
            Device device = DataManager.INSTANCE.getCachedDevice(context, temp);
            return device != null ? device.getTitle(context) : temp;
        }

    }

}
