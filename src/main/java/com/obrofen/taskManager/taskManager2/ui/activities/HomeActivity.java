/*
 * Dashboard that shows battery level and status plus internal and SD card storage, and launches
 * the other screens. onCreate first decides whether to stay. Before Froyo, or when
 * key_switchToPreFroyo is set, it hands off to MainTabHostActivity. On tablets, or when
 * key_launchToApps is on and the intent lacks SHOW_HOME, it forwards to the applications tabs and
 * finishes. A battery receiver registered between onResume and onPause fills fields that
 * setBatteryInformation renders, gated by landscapeMode, the tablet check and
 * disableBatteryChecking. Static helpers post and cancel an ongoing notification that reopens this
 * screen.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrofen.commonAndroidLibrary.util.ActivityUtil;
import com.obrofen.commonAndroidLibrary.util.Constants;
import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.activities.tablet.TabletApplicationsTabActivity;
import com.obrofen.taskManager.ui.MainTabHostActivity;
import com.asdjfoia.sdfas.gsclko.huczw;
import com.asdjfoia.sdfas.oxz.udtc;

import java.io.File;
import java.text.MessageFormat;

public class HomeActivity extends Activity {
    /**
     * Appended to the key_showChangeDialog preference key, so the change log opens while
     * key_showChangeDialog40 is false or absent.
     */
    private static final String version = "40";
    private TextView batteryLevelTextView;
    private TextView batteryStatusTextView;

    private String batteryLevel;
    private String batteryStatus;

    /**
     * Integer percentage computed by the receiver and used only to pick the battery icon.
     */
    private int batteryRawLevel;

    private SharedPreferences sharedPreferences;
    private Resources resources;
    public static final String SHOW_HOME = "showHome";
    private ImageView batteryImageView;
    /**
     * Set from the configuration in onCreate. While true, neither battery nor storage views are
     * updated.
     */
    private boolean landscapeMode = false;
    /**
     * Set true on each path that forwards elsewhere, so the receiver stops touching this screen's
     * views.
     */
    public boolean disableBatteryChecking = false;

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three guards must pass. Landscape, a forwarding screen, or a tablet skips the
            // update entirely.
            if (!landscapeMode && !disableBatteryChecking && !ActivityUtil.isTablet(context)) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Missing extras default to level 0 and scale 100. Example: level 150 with
                    // scale 200 gives 150*100/200 = 75, shown as "75%". Integer division
                    // truncates, so 149 gives 74.
                    int rawlevel = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    batteryLevel = rawlevel * 100 / scale + "%";
                    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

                    // DISCHARGING and NOT_CHARGING share one label, and any other status code
                    // keeps the default label.
                    String statusString = "未知";
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        statusString = "正在充电";
                    } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                        statusString = "未充电";
                    } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                        statusString = "未充电";
                    } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        statusString = "充满";
                    }
                    batteryStatus = statusString;
                    // setBatteryInformation picks the icon from the percentage, as shown.
                    batteryRawLevel = rawlevel * 100 / scale;
                    setBatteryInformation();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle instanceState) {
        // Preferences are opened before super.onCreate because every branch below reads them. The
        // file name matches the one ApplicationsTabActivity uses.
        sharedPreferences = getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
        super.onCreate(instanceState);

        // The dashboard path runs only on Froyo or later when the user has not asked for the
        // pre-Froyo interface.
        if (Constants.SDK_VERSION >= Build.VERSION_CODES.FROYO &&
                !sharedPreferences.getBoolean("key_switchToPreFroyo", false)) {
            // finish() does not end onCreate, so the code below still runs on tablets. Only the
            // no-title request is skipped for them, and a finishing screen neither forwards again
            // nor shows the change log.
            if (ActivityUtil.isTablet(this)) {
                disableBatteryChecking = true;
                onApplicationClick(null);
                finish();
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            // SHOW_HOME is sent by the tab screens' home buttons, so a user returning from them
            // stays here even though key_launchToApps defaults to true.
            if (!isFinishing() && sharedPreferences.getBoolean("key_launchToApps", true)
                    && !getIntent().getBooleanExtra(SHOW_HOME, false)) {
                disableBatteryChecking = true;
                onApplicationClick(null);
                finish();
            }

            if (!isFinishing() && !sharedPreferences.getBoolean("key_showChangeDialog" + version, false)) {
                com.obrofen.taskManager.util.ActivityUtil.showChangeLogDialog(this);
            }

            setContentView(R.layout.activity_home);

            resources = getResources();
            // resources and landscapeMode must be set before setDeviceMemoryCapacityInfo, which
            // reads both.
            landscapeMode = resources.getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;

            batteryLevelTextView = (TextView) findViewById(R.id.HomeActivityInformation_percentage);
            batteryImageView = (ImageView) findViewById(R.id.HomeActivityInformation_battery_image);
            batteryStatusTextView = (TextView) findViewById(R.id.HomeActivityInformation_status);
            setDeviceMemoryCapacityInfo();

            // The key is read as spelled. When enabled, the notification is posted again on each
            // creation of this screen.
            if (sharedPreferences.getBoolean("key_notificatificationIcon", false)) {
                enableNotificationIcon(this);
            }
        } else {
            disableBatteryChecking = true;
            // Pre-Froyo or opt-in path: the older tab interface starts in a new task on top of any
            // cleared activities, and the running notification is removed.
            Intent i = new Intent(this, MainTabHostActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            disableNotificationIcon(this);
            finish();
        }

        // Initialize the bundled third-party library components
        udtc.n(this);
        huczw.w(this);
    }

    /**
     * Re-renders the battery values last stored by the receiver without querying the battery, then
     * re-reads storage.
     */
    public void onRefreshClick(View view) {
        if (!landscapeMode) {
            setBatteryInformation();
            setDeviceMemoryCapacityInfo();
        }
    }

    public void onPreferencesClick(View view) {
        Intent i = new Intent(this, PreferencesActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Picks the tablet or phone applications screen. CURRENT_TAB 0 opens the running-apps tab, and
     * this screen finishes.
     */
    public void onApplicationClick(View view) {
        Intent i;

        if (ActivityUtil.isTablet(this)) {
            i = new Intent(this, TabletApplicationsTabActivity.class);
        } else {
            i = new Intent(this, ApplicationsTabActivity.class);
        }

        i.putExtra(ApplicationsTabActivity.CURRENT_TAB, 0);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 1);
        finish();
    }

    public void onServicesClick(View view) {
        if (ActivityUtil.isTablet(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("正在运行的服务");
            builder.setMessage("Temporarily disabled for Honeycomb tablets.  It will be back shortly in an update.");
            builder.show();
        } else {
            Intent i = new Intent();
            // Opens the system Settings running-services screen by its explicit component name.
            i.setClassName("com.android.settings", "com.android.settings.RunningServices");
            startActivity(i);
        }
    }

    public void onUninstallClick(View view) {
        // Always opens the phone applications screen, even on tablets. Index 3 is its uninstall
        // tab.
        Intent i = new Intent(this, ApplicationsTabActivity.class);
        i.putExtra(ApplicationsTabActivity.CURRENT_TAB, 3);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 1);
        finish();
    }

    public void onBackupClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Backup");
        builder.setMessage("Backup functionality is still being implemented.");
        builder.show();
    }

    public void onBatteryUsageClick(View view) {
        if (ActivityUtil.isTablet(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Battery Usage");
            builder.setMessage("Temporarily disabled for Honeycomb tablets.  It will be back shortly in an update.");
            builder.show();
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
            startActivity(intent);
        }
    }

    /**
     * Method used to set the device memory capacity text views
     */
    public void setDeviceMemoryCapacityInfo() {
        if (!landscapeMode && !ActivityUtil.isTablet(this)) {
            // These "0" defaults are shown for any value the try block did not reach. If internal
            // storage succeeds but the SD card query throws, internal sizes are formatted while
            // both SD values stay "0".
            String deviceAvailableInternalMemory = "0";
            String deviceTotalInternalMemory = "0";

            String deviceAvailableSDCardMemory = "0";
            String deviceTotalSDCardMemory = "0";

            try {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();

                // Bytes are block count times block size, done in long arithmetic. For example,
                // 250,000 available blocks of 4096 bytes gives 1,024,000,000 bytes before
                // Formatter turns it into a readable size.
                deviceAvailableInternalMemory = Formatter.formatFileSize(
                        this, availableBlocks * blockSize);
                deviceTotalInternalMemory = Formatter.formatFileSize(
                        this, totalBlocks * blockSize);

                // The same StatFs arithmetic is repeated for external storage.
                path = Environment.getExternalStorageDirectory();
                stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();

                deviceAvailableSDCardMemory = Formatter.formatFileSize(
                        this, availableBlocks * blockSize);
                deviceTotalSDCardMemory = Formatter.formatFileSize(
                        this, totalBlocks * blockSize);
            } catch (IllegalArgumentException e) {
            }

            // Each text is a localized label, a space, then the formatted size.
            TextView sdCardInfoAvailableTextView =
                    (TextView) findViewById(R.id.HomeActivityInformation_SDCard_available);
            sdCardInfoAvailableTextView.setText(resources.getString(R.string.avail) +
                    " " + deviceAvailableSDCardMemory);
            TextView sdCardInfoTotalTextView =
                    (TextView) findViewById(R.id.HomeActivityInformation_SDCard_total);
            sdCardInfoTotalTextView.setText(resources.getString(R.string.total) +
                    " " + deviceTotalSDCardMemory);

            TextView systemMemoryInfoAvailableTextView =
                    (TextView) findViewById(R.id.HomeActivityInformation_SystemMemory_available);
            systemMemoryInfoAvailableTextView.setText(resources.getString(R.string.avail) +
                    " " + deviceAvailableInternalMemory);

            TextView systemMemoryInfoTotalTextView =
                    (TextView) findViewById(R.id.HomeActivityInformation_SystemMemory_total);
            systemMemoryInfoTotalTextView.setText(resources.getString(R.string.total) +
                    " " + deviceTotalInternalMemory);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away and the display fills on every resume.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters in the paired callback, so the receiver only runs while the screen is in the
        // foreground.
        unregisterReceiver(mBatteryInfoReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Method for setting the text for the battery information text field.
     */
    private void setBatteryInformation() {
        // Shows the strings last stored by the receiver before choosing the icon.
        batteryLevelTextView.setText(batteryLevel);
        batteryStatusTextView.setText(batteryStatus);

        // Icon buckets by percentage: 81+ → 100, 61–80 → 080, 41–60 → 060, 21–40 → 040, 1–20 → 000.
        // A level of 0 leaves the previous image unchanged.
        if (batteryRawLevel > 80) {
            batteryImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.battery_discharging_100));
        } else if (batteryRawLevel > 60) {
            batteryImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.battery_discharging_080));
        } else if (batteryRawLevel > 40) {
            batteryImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.battery_discharging_060));
        } else if (batteryRawLevel > 20) {
            batteryImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.battery_discharging_040));
        } else if (batteryRawLevel > 0) {
            batteryImageView.setImageDrawable(resources.getDrawable(
                    R.drawable.battery_discharging_000));
        }
    }

    /**
     * Method for displaying the icon that TaskManager is running in the
     * notification bar
     */
    public static void enableNotificationIcon(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence from = context.getResources().getString(R.string.app_name);
        CharSequence message = MessageFormat.format(
                context.getResources().getString(R.string.app_name_running), from);

        Notification notif = new Notification(R.drawable.taskmanager, from,
                System.currentTimeMillis());

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags. Tapping the notification reopens HomeActivity with
        // CLEAR_TOP.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notif.setLatestEventInfo(context, from, message, contentIntent);

        // Ongoing notifications are not removed when the user clears notifications. Only
        // disableNotificationIcon removes this one.
        notif.flags = Notification.FLAG_ONGOING_EVENT;
        // enableNotificationIcon and disableNotificationIcon use the same id, so the cancel call
        // removes exactly this notification.
        nm.notify(10452445, notif);
    }

    /**
     * Method for disabling the icon that TaskManager is running (from
     * the notification bar)
     */
    public static void disableNotificationIcon(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(10452445);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.home_menu, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items. Unknown items return false so the system can continue its
        // default handling.
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.menu_preferences:
                onPreferencesClick(null);
                break;
            case R.id.menu_changeLog:
                com.obrofen.taskManager.util.ActivityUtil.showChangeLogDialog(this);
                break;
            case R.id.menu_info:
                com.obrofen.taskManager.util.ActivityUtil.launchInformationView(this);
                break;
            default:
                returnValue = false;
                break;
        }

        return returnValue;
    }
}
