/*
 * Robolectric tests of the dashboard, the tab screen's home button, the ongoing notification, the
 * system-information screen and the battery readouts. Before each test, this machine's real "/"
 * and /dev/shm sizes are registered as StatFs figures for the data and external storage
 * directories. The expected storage texts are then computed from the same block counts. Battery
 * changes arrive as ACTION_BATTERY_CHANGED broadcasts. The helpers click buttons by their text,
 * read TextViews, and idle the main looper so that posted work runs before each assertion. Started
 * screens are taken from Screens in the order they were started.
 */
package com.obrofen.taskManager;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.text.format.Formatter;
import android.view.*;
import android.widget.*;

import com.obrofen.taskManager.taskManager2.ui.activities.*;
import com.obrofen.taskManager.taskManager2.ui.views.PieChartView;
import com.obrofen.taskManager.ui.InformationViewActivity;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // This machine's disks: "/" stands for the internal storage, /dev/shm for the SD card.
    private final long[] data = blocks(new File("/"));
    /**
     * Each array holds {total, available} in 4096-byte blocks.
     */
    private final long[] sd = blocks(new File("/dev/shm"));

    @Before
    public void setUp() {
        // Committed before any screen is created, so every test starts with the same stored value
        // of this flag.
        prefs().edit().putBoolean("key_showChangeDialog40", true).commit();
        // After these calls, StatFs on these two directories returns the blocks measured above
        // instead of the host's figures.
        register(Environment.getDataDirectory(), data);
        register(Environment.getExternalStorageDirectory(), sd);
        // CPU_PERCENT is static, so a value set by an earlier test, such as the "42" below, would
        // otherwise leak into the next one.
        ProcessCollectorUtil.CPU_PERCENT = null;
    }

    @Test
    public void dashboardShowsBatteryAndStorageAndOpensScreens() {
        // With this set to false, Screens.start opens the dashboard, which the cast below relies
        // on.
        prefs().edit().putBoolean("key_launchToApps", false).commit();
        // The broadcast is sticky so that a receiver registered when the dashboard is created
        // still receives it. Level 45 of scale 50 is 90%.
        app.sendStickyBroadcast(battery(45, 50, BATTERY_STATUS_CHARGING));
        Activity home = (HomeActivity) Screens.start();
        idle();
        // 90% is above the 81% threshold found in the level table further down, so the full icon
        // is shown.
        assertBattery(home, "90%", R.drawable.battery_discharging_100);
        assertEquals("正在充电", text(home, R.id.HomeActivityInformation_status));
        assertEquals("可用: " + size(data[1]), text(home, R.id.HomeActivityInformation_SystemMemory_available));
        assertEquals("总共: " + size(data[0]), text(home, R.id.HomeActivityInformation_SystemMemory_total));
        assertEquals("可用: " + size(sd[1]), text(home, R.id.HomeActivityInformation_SDCard_available));
        assertEquals("总共: " + size(sd[0]), text(home, R.id.HomeActivityInformation_SDCard_total));
        // The data directory now has 3000 blocks in total, 2000 free and 1000 available. After a
        // refresh, the available text is size(1000), which is 4 096 000 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3000, 2000, 1000);
        click(home, R.string.refresh);
        assertEquals("可用: " + size(1000), text(home, R.id.HomeActivityInformation_SystemMemory_available));

        // Each quick button starts one screen, and started() takes the next intent that was
        // started.
        click(home, R.string.services);
        assertEquals("com.android.settings.RunningServices", started());
        click(home, R.string.battery_usage);
        assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", started());
        click(home, R.string.preferences);
        assertEquals(PreferencesActivity.class.getName(), started());
        click(home, R.string.backup);
        // Backup opens a dialog rather than starting a screen.
        assertEquals("Backup functionality is still being implemented.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(home, R.string.uninstall);
        // Uninstall opens the tab screen on its fourth tab, index 3.
        assertEquals(3, ((TabActivity) Screens.follow(home)).getTabHost().getCurrentTab());
    }

    @Test
    public void tabsHomeButtonShowsDashboardWhoseMenuOpensInformation() {
        // This test leaves key_launchToApps unset, so the started screen is the tab screen, which
        // has the home button.
        click(Screens.start(), R.string.home);
        Intent toHome = Screens.nextStarted();
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // back to a home below
        HomeActivity home = (HomeActivity) Screens.launch(toHome);
        assertFalse(home.isFinishing());
        // RoboMenu lets the options menu be inflated and its items be selected without showing a
        // window.
        RoboMenu menu = new RoboMenu(home);
        assertTrue(home.onCreateOptionsMenu(menu));
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_preferences)));
        assertEquals(PreferencesActivity.class.getName(), started());
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_changeLog)));
        assertEquals(app.getString(R.string.change_log),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_info)));
        Activity info = (InformationViewActivity) Screens.launch(Screens.nextStarted());
        // The information screen's content view has a single TextView as its first child.
        TextView view = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("任务管理器\n版本 4.0", view.getText().toString());
    }

    @Test
    public void notificationPostedAndCancelledWhenAppEndsItself() {
        // The notification preference is enabled before the dashboard starts, so the notification
        // is posted as it comes up.
        prefs().edit().putBoolean("key_launchToApps", false).putBoolean("key_notificatificationIcon", true).commit();
        Activity home = Screens.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the ongoing flag of notification 10452445 is checked, not its text.
        assertTrue((shadowOf(nm).getNotification(10452445).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // click returns the dashboard, and follow takes the tab screen it started, which opens on
        // the running-apps tab.
        TabActivity tabs = (TabActivity) Screens.follow(click(home, R.string.applications));
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        Activity running = Screens.tabContent(tabs);
        // Selecting every row includes this app's own process, so ending them kills the test's own
        // pid. The notification must already be gone by then.
        running.findViewById(R.id.checkAll).performClick();
        click(running, R.string.end);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(nm).getNotification(10452445));
    }

    @Test
    public void systemInfoShowsStorageChartsAndRefreshesRamAndCpu() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // The screen shows available memory in whole millions of bytes without rounding:
        // 1234567890 becomes "1234", and 987000000 becomes "987".
        mem.availMem = 1234567890L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        Activity info = systemInfo(Screens.start());
        assertStorage(info, sd, R.id.SDCardParentView, R.id.SysInfo_SDCard_available, R.id.SysInfo_SDCard_total,
                R.id.SysInfo_SDCard_used);
        assertStorage(info, data, R.id.SystemMemoryParentView, R.id.SysInfo_InternalMem_available,
                R.id.SysInfo_InternalMem_total, R.id.SysInfo_InternalMem_used);
        // The total comes from the first /proc/meminfo line of this machine, in kB, divided by
        // 1000 with no decimals. For example, 16384000 kB gives " / 16384MB".
        String kB = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
        String total = " / " + new DecimalFormat("#").format(Long.parseLong(kB) / 1000.0) + "MB";
        assertEquals("Memory: 1234" + total, text(info, R.id.SysInfo_PhysicalRam_total));

        // After 3 s of looper time the periodic refresh has run, picking up both the preset
        // CPU_PERCENT and the new availMem.
        ProcessCollectorUtil.CPU_PERCENT = "42";
        mem.availMem = 987000000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("CPU Usage: 42%", text(info, R.id.SysInfo_PhysicalRam_available));
        assertEquals("Memory: 987" + total, text(info, R.id.SysInfo_PhysicalRam_total));

        mem.availMem = 555000000L; // left and shown again: the refresh goes on
        // This pause and resume must not stop the refresh, because 5 s later the third memory
        // value is shown.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(info);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Memory: 555" + total, text(info, R.id.SysInfo_PhysicalRam_total));
    }

    @Test
    public void cpuUsageIsBusyShareOfTheTicksSinceTheLastReading() throws Exception {
        // boot is all zeros, so percent(boot, x) is the busy share since boot. before and after
        // bracket the screen's first reading.
        long[] boot = new long[2], before = cpuTicks();
        Activity info = systemInfo(Screens.start());
        long[] after = cpuTicks();
        int percent = cpuShown(info); // since boot the first time
        // A margin of 2 points allows for ticks counted while the screen was starting.
        assertTrue(percent + "% since boot", percent >= percent(boot, before) - 2 && percent <= percent(boot, after) + 2);

        // One spinning thread per processor keeps every core busy for about 1 s, so the next
        // reading is clearly higher.
        Thread[] spinners = new Thread[Runtime.getRuntime().availableProcessors()];
        long end = System.currentTimeMillis() + 1000;
        for (int i = 0; i < spinners.length; i++) {
            (spinners[i] = new Thread(() -> { while (System.currentTimeMillis() < end) { } })).start();
        }
        for (Thread spinner : spinners) {
            spinner.join();
        }
        long[] busy = cpuTicks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        percent = cpuShown(info);
        // The screen's second reading covers the ticks since its first one, and should be within
        // 10 points of the share computed from after to busy.
        assertTrue(percent + " vs " + percent(after, busy), Math.abs(percent - percent(after, busy)) <= 10);
    }

    @Test
    public void batteryStatusWordsAndIconThresholdsOnBothScreens() {
        Activity tabs = Screens.start();
        Activity info = systemInfo(tabs);
        Activity home = Screens.follow(click(tabs, R.string.home));
        // Statuses pair with words: the dashboard uses Chinese and the information screen uses
        // English. Discharging and not charging share "未充电".
        int[] statuses = {BATTERY_STATUS_CHARGING, BATTERY_STATUS_DISCHARGING, BATTERY_STATUS_NOT_CHARGING,
                BATTERY_STATUS_FULL, BATTERY_STATUS_UNKNOWN};
        String[][] words = {{"正在充电", "Charging"}, {"未充电", "Discharging"}, {"未充电", "Not Charging"},
                {"充满", "Full"}, {"未知", "Unknown"}};
        for (int i = 0; i < statuses.length; i++) {
            app.sendBroadcast(battery(50, 100, statuses[i]));
            idle();
            assertEquals(words[i][0], text(home, R.id.HomeActivityInformation_status));
            assertEquals(words[i][1], text(info, R.id.HomeActivityInformation_status));
        }
        // Level and icon at scale 200: the icon follows the (truncated) percentage; 0 keeps the
        // icon before.
        int[] levelIcons = {163, R.drawable.battery_discharging_100, 0, R.drawable.battery_discharging_100,
                161, R.drawable.battery_discharging_080, 122, R.drawable.battery_discharging_080,
                121, R.drawable.battery_discharging_060, 82, R.drawable.battery_discharging_060,
                81, R.drawable.battery_discharging_040, 42, R.drawable.battery_discharging_040,
                41, R.drawable.battery_discharging_000, 2, R.drawable.battery_discharging_000};
        // The table is walked two entries at a time, as {level, icon} pairs.
        for (int i = 0; i < levelIcons.length; i += 2) {
            app.sendBroadcast(battery(levelIcons[i], 200, BATTERY_STATUS_FULL));
            idle();
            // The level is halved with integer division: 163 gives "81%" and the full icon, and
            // 161 gives "80%" and the 080 icon.
            assertBattery(home, levelIcons[i] / 2 + "%", levelIcons[i + 1]);
            assertBattery(info, levelIcons[i] / 2 + "%", levelIcons[i + 1]);
        }
    }

    /**
     * Clicks the chart button, launches the SystemInfoActivity intent it started, and lets its
     * first load run.
     */
    private Activity systemInfo(Activity tabs) {
        click(tabs, R.string.chart);
        Activity info = (SystemInfoActivity) Screens.launch(Screens.nextStarted());
        idle();
        return info;
    }

    /** The pie chart first in its parent, then the free, total and used texts. */
    private void assertStorage(Activity info, long[] disk, int parent, int free, int total, int used) {
        assertTrue(((ViewGroup) info.findViewById(parent)).getChildAt(0) instanceof PieChartView);
        assertEquals("空闲: " + size(disk[1]), text(info, free));
        assertEquals("总共: " + size(disk[0]), text(info, total));
        // Used space is total blocks minus available blocks.
        assertEquals("已用: " + size(disk[0] - disk[1]), text(info, used));
    }

    private static void assertBattery(Activity screen, String percent, int icon) {
        assertEquals(percent, text(screen, R.id.HomeActivityInformation_percentage));
        ImageView image = screen.findViewById(R.id.HomeActivityInformation_battery_image);
        // The percentage doubles as the failure message, and the icon is matched by the resource
        // it was created from.
        assertEquals(percent, icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Busy (user, nice and system) and all (busy and idle) ticks of /proc/stat. */
    private static long[] cpuTicks() throws Exception {
        // The first line is "cpu user nice system idle ...", so f[0] is the "cpu" label and f[1]
        // to f[4] are tick counts.
        String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).split("\\s+");
        long busy = Long.parseLong(f[1]) + Long.parseLong(f[2]) + Long.parseLong(f[3]);
        return new long[] {busy, busy + Long.parseLong(f[4])};
    }

    private static int percent(long[] from, long[] to) {
        // Busy ticks gained, times 100, over all ticks gained, as an integer: 300 of 1000 gives
        // 30.
        return (int) ((to[0] - from[0]) * 100 / (to[1] - from[1]));
    }

    private static int cpuShown(Activity info) {
        // Non-digits are stripped, so "CPU Usage: 42%" gives 42.
        return Integer.parseInt(text(info, R.id.SysInfo_PhysicalRam_available).replaceAll("\\D", ""));
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, scale).putExtra(EXTRA_STATUS, status);
    }

    /** Total and available 4096-byte blocks of a disk. */
    private static long[] blocks(File disk) {
        // Both values are in 4096-byte blocks, matching the block size that size() multiplies
        // back.
        return new long[] {disk.getTotalSpace() / 4096, disk.getUsableSpace() / 4096};
    }

    private static void register(File path, long[] b) {
        // Free and available are both registered as b[1], and the counts are cast to int.
        ShadowStatFs.registerStats(path, (int) b[0], (int) b[1], (int) b[1]);
    }

    private String size(long blocks) {
        return Formatter.formatFileSize(app, blocks * 4096);
    }

    private SharedPreferences prefs() {
        // This is the shared-preferences file that the app's preferences are read from.
        return app.getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
    }

    private static String started() {
        return Screens.nextStarted().getComponent().getClassName();
    }

    private static void idle() {
        // Runs all tasks on the main looper that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the first Button whose text holds the given one; returns the activity. */
    private static Activity click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        // Finds every view whose text contains the string, then keeps only Buttons so that a label
        // with the same text is not clicked. The first remaining Button is clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !(view instanceof Button));
        views.get(0).performClick();
        idle();
        return activity;
    }
}
