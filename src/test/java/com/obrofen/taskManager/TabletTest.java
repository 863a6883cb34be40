/*
 * Checks the tablet running-applications tabs against a faked system. setUp presets preferences,
 * starts a real sleep process under a package name, registers two packages with sizes and reports
 * both as running processes. Each test opens the tabs through the launcher and launches the
 * running tab's content activity. settle then waits for background collections before rows are
 * read from the list adapter. Tests change package stats or preferences and advance the main
 * looper's clock, then check sizes, CPU, memory, sort order and menu items, and tearDown ends the
 * process.
 */
package com.obrofen.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrofen.taskManager.taskManager2.ui.activities.PreferencesActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.UninstallActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.tablet.TabletApplicationsActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.tablet.TabletApplicationsTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The tablet screens: running applications with size, CPU and memory, and their action bar menu.
 * The list shows a real process started here (com.example.sleeper) and a package with no process
 * (com.example.ghost), whose CPU and memory are unknown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class TabletTest {
    /**
     * Each name serves as both the package name and the process name given to the activity
     * manager, and rows are looked up by it.
     */
    private static final String SLEEPER = "com.example.sleeper";
    private static final String GHOST = "com.example.ghost";

    private Application app;
    private SharedPreferences prefs;
    private Process sleeper;
    /**
     * Kept as fields because tests change codeSize after install to see whether a later collection
     * reports the new size.
     */
    private final PackageStats sleeperStats = new PackageStats(SLEEPER);
    private final PackageStats ghostStats = new PackageStats(GHOST);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flags are committed before any screen opens, so activities that read them on start
        // already see them.
        prefs = app.getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_showChangeDialog40", true)
                .putBoolean("key_showKillAppChoiceOnce", true).commit();
        // exec -a runs sleep under the package name, which gives a real pid whose /proc entry
        // supplies CPU and memory. It lives 120 seconds, longer than any wait here.
        sleeper = new ProcessBuilder("bash", "-c", "exec -a " + SLEEPER + " sleep 120").start();
        // The sleeper's sizes add up to 2,000,000 + 700,000 + 300,000 = 3,000,000, the size the
        // first test expects. The ghost's 4,000,000 is code only.
        sleeperStats.codeSize = 2_000_000;
        sleeperStats.dataSize = 700_000;
        sleeperStats.cacheSize = 300_000;
        ghostStats.codeSize = 4_000_000;
        install(sleeperStats);
        install(ghostStats);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The ghost is listed under pid 999_999 with no process started for it, and the tests
        // expect its CPU cell to be empty.
        shadowOf(am).setProcesses(Arrays.asList(process(GHOST, 999_999), process(SLEEPER, (int) sleeper.pid())));
    }

    @After
    public void tearDown() {
        // Ends the sleep process so it does not outlive the test.
        sleeper.destroy();
    }

    @Test
    public void runningTabShowsSizeCpuAndMemoryAndRefreshesEveryThreeSeconds() throws Exception {
        TabletApplicationsActivity list = runningTab(open());

        View row = row(list, SLEEPER);
        // The row size is the formatted sum of code, data and cache sizes, 3,000,000 here.
        assertEquals(Formatter.formatFileSize(app, 3_000_000), text(row, R.id.rowSize));
        // CPU is checked only as a whole percentage, because the sleeping process's real usage
        // varies.
        assertTrue(text(row, R.id.rowCpu), text(row, R.id.rowCpu).matches("\\d+%"));
        // Memory must match the resident size read from /proc for the same pid at about the same
        // moment.
        assertEquals(residentKb(sleeper.pid()) + "K", text(row, R.id.rowMem));
        assertEquals("", text(row(list, GHOST), R.id.rowCpu));

        // Raising codeSize by 1,000,000 makes the total 4,000,000. Advancing the clock 3 seconds
        // is meant to trigger the auto refresh, and settle waits for that collection.
        sleeperStats.codeSize = 3_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(Formatter.formatFileSize(app, 4_000_000), text(row(list, SLEEPER), R.id.rowSize));
    }

    @Test
    public void tabletStartShowsFourTabsWhoseMenuTurnsTheThreeSecondRefreshOff() throws Exception {
        TabletApplicationsTabActivity tabs = open();
        tabs.getTabHost().setCurrentTab(3);
        assertEquals(UninstallActivity.class.getName(), tabIntent(tabs).getComponent().getClassName());
        tabs.getTabHost().setCurrentTab(0);
        assertEquals(TabletApplicationsActivity.class.getName(), tabIntent(tabs).getComponent().getClassName());
        TabletApplicationsActivity list = runningTab(tabs);
        Menu menu = menu(tabs);

        // Item 2 toggles auto refresh. The default is true here, so one selection stores false,
        // and the title follows only after onPrepareOptionsMenu.
        tabs.onOptionsItemSelected(menu.getItem(2));
        assertFalse(prefs.getBoolean("key_autoRefresh", true));
        tabs.onPrepareOptionsMenu(menu);
        assertEquals("AutoRefresh Off", menu.getItem(2).getTitle().toString());

        // Refresh still collects once, but no 3-second refresh follows while auto refresh is off.
        sleeperStats.codeSize = 3_000_000;
        click(list, app.getString(R.string.refresh));
        settle();
        assertEquals(Formatter.formatFileSize(app, 4_000_000), text(row(list, SLEEPER), R.id.rowSize));
        // Had a 3-second refresh run, the size would become 4,000,000 + 700,000 + 300,000 =
        // 5,000,000. Seven seconds covers two such periods, and the size still has to read
        // 4,000,000.
        sleeperStats.codeSize = 4_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        settle();
        assertEquals(Formatter.formatFileSize(app, 4_000_000), text(row(list, SLEEPER), R.id.rowSize));

        // Item 1 must open the exclude list dialog, and item 0 must start the preferences
        // activity, which is read from the queue of started intents.
        tabs.onOptionsItemSelected(menu.getItem(1));
        assertEquals(app.getString(R.string.exclude_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tabs.onOptionsItemSelected(menu.getItem(0));
        assertEquals(PreferencesActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchStartsTheTabsOnce() {
        // The launcher activity finishes after starting the tab activity, and a second nextStarted
        // returning null shows it started the tab activity only once.
        assertTrue(Screens.launch(Screens.launcherIntent()).isFinishing());
        assertEquals(TabletApplicationsTabActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void menuShowsExcludeListAndRefreshOnTheRunningTabOnlyLabelledFromThePreference() {
        // Stored before opening, so the first refresh title comes from the preference and not from
        // the default.
        prefs.edit().putBoolean("key_autoRefresh", false).commit();
        TabletApplicationsTabActivity tabs = open();
        Menu menu = menu(tabs);
        assertEquals(3, menu.size());
        assertEquals(app.getString(R.string.preferences), menu.getItem(0).getTitle().toString());
        assertEquals(app.getString(R.string.exclude_list), menu.getItem(1).getTitle().toString());
        assertEquals("AutoRefresh Off", menu.getItem(2).getTitle().toString());
        assertEquals(Arrays.asList(true, true, true), visible(menu));

        // On tab 1 only the preferences item stays visible. onPrepareOptionsMenu is called again
        // because visibility follows the current tab only when the menu is prepared.
        tabs.getTabHost().setCurrentTab(1);
        tabs.onPrepareOptionsMenu(menu);
        assertEquals(Arrays.asList(true, false, false), visible(menu));

        tabs.getTabHost().setCurrentTab(0);
        tabs.onOptionsItemSelected(menu.getItem(2));
        tabs.onPrepareOptionsMenu(menu);
        assertEquals("AutoRefresh On", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void sizeAndCpuHeadersSortEachWayWithUnknownCpuLowest() throws Exception {
        TabletApplicationsActivity list = runningTab(open());
        assertEquals(Arrays.asList(GHOST, SLEEPER), names(list));

        // Each click on the size header flips the direction, starting ascending: 3,000,000
        // (sleeper) before 4,000,000 (ghost), then descending, then ascending again.
        click(list, R.id.ApplicationActivitySizeColumn);
        assertEquals(Arrays.asList(SLEEPER, GHOST), names(list));
        click(list, R.id.ApplicationActivitySizeColumn);
        assertEquals(Arrays.asList(GHOST, SLEEPER), names(list));
        click(list, R.id.ApplicationActivitySizeColumn);
        assertEquals(Arrays.asList(SLEEPER, GHOST), names(list));

        // A first click on another header sorts ascending: the unknown ("") CPU first.
        click(list, R.id.ApplicationActivityCPUColumn);
        assertEquals(Arrays.asList(GHOST, SLEEPER), names(list));
        // A second CPU click reverses to descending, which puts the sleeper's percentage above the
        // unknown value.
        click(list, R.id.ApplicationActivityCPUColumn);
        assertEquals(Arrays.asList(SLEEPER, GHOST), names(list));
    }

    /**
     * Screens.start follows the launcher's forwarding, and under the xlarge qualifier the cast
     * expects that to end at the tab activity.
     */
    private TabletApplicationsTabActivity open() {
        return (TabletApplicationsTabActivity) Screens.start();
    }

    /**
     * The intent comes from the current tab spec, so it changes with setCurrentTab.
     */
    private static Intent tabIntent(TabletApplicationsTabActivity tabs) {
        return shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /**
     * settle waits for any collection the content activity queued while starting, so rows are read
     * only after the list is filled.
     */
    private TabletApplicationsActivity runningTab(TabletApplicationsTabActivity tabs) throws Exception {
        TabletApplicationsActivity list = (TabletApplicationsActivity) Screens.tabContent(tabs);
        settle();
        return list;
    }

    /** Waits until the background collections queued so far have run and shown their results. */
    private static void settle() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
        // every collection queued before it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        long end = System.currentTimeMillis() + 15_000;
        // Idling the main looper inside the loop lets work the tasks post to the main thread run
        // during the wait. The 20 ms sleep gives background threads time, and 15 seconds caps the
        // wait.
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the countdown never ran within the limit.
        assertEquals("collection finished", 0, done.getCount());
        // A final idle delivers results that the last task posted just before the countdown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(TabletApplicationsTabActivity tabs) {
        // Creating and then preparing is the order in which a menu is shown, so titles and
        // visibility reflect the preference and the current tab.
        Menu menu = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(menu);
        tabs.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static ArrayList<Boolean> visible(Menu menu) {
        ArrayList<Boolean> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            visible.add(menu.getItem(i).isVisible());
        }
        return visible;
    }

    /**
     * Idling runs the work the click posted to the main thread before the test reads the list.
     */
    private static void click(TabletApplicationsActivity list, int id) {
        list.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first view whose text contains the label, and found.get(0) throws if none
     * matches.
     */
    private static void click(TabletApplicationsActivity list, String label) {
        ArrayList<View> found = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row is built straight from the adapter with no convert view, so names follow adapter
     * order even for rows not on screen.
     */
    private static ArrayList<String> names(TabletApplicationsActivity list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(text(list.getListAdapter().getView(i, null, list.getListView()), R.id.rowName));
        }
        return names;
    }

    /**
     * Builds a fresh view at the name's position in names, so the row reflects the adapter's data
     * at the time of the call.
     */
    private static View row(TabletApplicationsActivity list, String name) {
        ListView listView = list.getListView();
        return listView.getAdapter().getView(names(list).indexOf(name), null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The process's resident size in K: the rss pages of /proc/<pid>/stat (field 24). */
    private static String residentKb(long pid) throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")));
        // The command name in parentheses can hold spaces, so fields are split after the last ")
        // ". The first field after it is field 3, which makes rss (field 24) index 21.
        String[] fields = stat.substring(stat.lastIndexOf(") ") + 2).split(" ");
        Process getconf = new ProcessBuilder("getconf", "PAGESIZE").start();
        long pageSize = Long.parseLong(new String(getconf.getInputStream().readAllBytes()).trim());
        // For example, 1,000 pages at a 4,096-byte page size give 1,000 × 4,096 / 1024 = 4,000 K.
        return String.valueOf(Long.parseLong(fields[21]) * pageSize / 1024);
    }

    /**
     * Builds a running-process entry whose process name and only package carry the same name.
     */
    private static ActivityManager.RunningAppProcessInfo process(String packageName, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = packageName;
        info.pid = pid;
        info.pkgList = new String[] {packageName};
        return info;
    }

    /**
     * Registers the package as installed together with its stats, which the package manager then
     * reports as the package's sizes.
     */
    private void install(PackageStats stats) {
        PackageInfo info = new PackageInfo();
        info.packageName = stats.packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = stats.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }
}
