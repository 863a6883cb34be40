/*
 * Exercises the pre-Froyo task manager screen under Robolectric. setUp turns on the pre-Froyo
 * switch, marks the change dialog as already shown and fakes three running processes A, B and C
 * through the shadow ActivityManager. Each test opens MainTabHostActivity through Screens and
 * keeps its tab content as the ApplicationListView in list. It then acts through clicks, item
 * taps, context or option menu items, or accelerometer events, and runs the main looper after each
 * step. Results are read back from the rows' views and from the shadow ActivityManager's
 * background package, which names the package ended last.
 */
package com.obrofen.taskManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.obrofen.taskManager.ui.MainTabHostActivity;
import com.obrofen.taskManager.ui.application.ApplicationListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.util.*;

/** The pre-Froyo interface: MainTabHostActivity and its running applications tab. */
@RunWith(RobolectricTestRunner.class)
public class PreFroyoTest {
    /**
     * Rows appear in this order, so position 0 is A, 1 is B and 2 is C; the row assertions depend
     * on it.
     */
    private static final String A = "com.example.a", B = "com.example.b", C = "com.example.c";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings are written with commit, which saves them synchronously, so the screen sees them
     * when it opens.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Set by open(); every helper that reads rows or buttons needs open() to have run first.
     */
    private ApplicationListView list;
    /**
     * Only openShaking sets this, so shake() fails with a null sensor unless openShaking ran
     * first.
     */
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // open() asserts that the pre-Froyo switch makes the start screen a MainTabHostActivity.
        // The change-dialog key keeps that dialog from becoming the latest alert dialog the tests
        // read.
        prefs.edit().putBoolean("key_switchToPreFroyo", true).putBoolean("key_showChangeDialog40", true).commit();
        running(A, B, C);
    }

    @Test
    public void showsRunningApplicationsWithMemory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 157286400 bytes over 1,000,000 gives 157.28, and the summary shows 157MB, so the figure
        // is divided in decimal megabytes. The process count of 3 is the three faked processes.
        memory.availMem = 157286400L;
        shadowOf(am).setMemoryInfo(memory);
        prefs.edit().putBoolean("key_show_mem_only", true).commit();
        open();
        assertEquals("可用内存:157MB,  进程数:3", text(list.findViewById(R.id.summaryText)));
        assertEquals(View.VISIBLE, memColumn());
        assertEquals(B, text(row(1).findViewById(R.id.rowName)));
        assertTrue(text(row(1).findViewById(R.id.rowMem)).matches("\\d+K"));
    }

    @Test
    public void refreshReloadsTheListAndTheMemoryColumnFollowsThePreference() {
        open();
        // Without key_show_mem_only, the column header is hidden and the row's memory text is
        // empty.
        assertEquals(View.INVISIBLE, memColumn());
        assertEquals("", text(row(0).findViewById(R.id.rowMem)));
        // The processes and the preference both change after the screen opened, so Refresh has to
        // query again and reread the preference.
        running(A);
        prefs.edit().putBoolean("key_show_mem_only", true).commit();
        click(R.id.buttonRefresh);
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(View.VISIBLE, memColumn());
        assertTrue(text(row(0).findViewById(R.id.rowMem)).matches("\\d+K"));
    }

    @Test
    public void endEndsTheCheckedRow() {
        open();
        click(row(1).findViewById(R.id.rowCheck));
        click(R.id.end);
        assertEquals(B, ended());
    }

    @Test
    public void endAllEndsEveryRow() {
        open();
        click(R.id.endAll);
        // Every row is ended, and the last package passed on is C, the bottom row.
        assertEquals(C, ended());
    }

    @Test
    public void checkAllChecksEveryRow() {
        open();
        ImageView checkAll = list.findViewById(R.id.checkAll);
        click(checkAll);
        // The check-all icon switches to the checked2 drawable, and every row becomes checked for
        // the End below.
        assertEquals(R.drawable.checked2, shadowOf(checkAll.getDrawable()).getCreatedFromResId());
        click(R.id.end);
        assertEquals(C, ended());
    }

    @Test
    public void endAndEndAllLeaveUncheckedAndExcludedRows() {
        open();
        longPress(3, 2); // exclude C
        click(R.id.checkAll); // checks C too
        click(row(1).findViewById(R.id.rowCheck)); // unchecks B
        click(R.id.end);
        // B is unchecked and C is excluded, so End reaches only A.
        assertEquals(A, ended());
        click(R.id.endAll);
        // End All ignores the check boxes but still skips the excluded C, so B is the last one
        // ended.
        assertEquals(B, ended());
    }

    @Test
    public void tapOffersTheRowsActions() {
        open();
        // tap takes the row first and then the index of the dialog item.
        tap(0, 1); // end task
        assertEquals(A, ended());
        assertArrayEquals(new String[] {"切换至", "结束任务", "排除", "卸载", "取消"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        tap(1, 2); // exclude
        assertTrue(excluded(1));
        tap(1, 2); // remove exclusion
        // For a row that is already excluded, the third dialog item offers to remove the exclusion
        // instead.
        assertEquals("移除排除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2]);
        assertFalse(excluded(1));
        tap(2, 3); // uninstall
        Intent uninstall = Screens.nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + C, uninstall.getDataString());
    }

    @Test
    public void longPressOffersTheRowsActions() {
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = A;
        main.activityInfo.name = A + ".Main";
        // Registers a launchable main activity for A, so the switch action can resolve a component
        // to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN), main);
        open();
        // longPress takes the context menu item id first and then the row, the reverse of tap. Ids
        // 1 to 5 are switch, end, exclude, remove exclusion and uninstall.
        longPress(1, 0); // switch to
        Intent switchTo = Screens.nextStarted();
        assertEquals(A + ".Main", switchTo.getComponent().getClassName());
        assertTrue((switchTo.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        longPress(2, 1); // end task
        assertEquals(B, ended());
        longPress(3, 2); // exclude, kept over a refresh
        click(R.id.buttonRefresh);
        assertTrue(excluded(2));
        longPress(4, 2); // remove exclusion
        assertFalse(excluded(2));
        longPress(5, 0); // uninstall
        assertEquals("package:" + A, Screens.nextStarted().getDataString());
    }

    @Test
    public void optionsMenu() {
        open();
        // Option item ids 0 to 3 are the exclude list, preferences, information and change log.
        menu(0); // exclude list
        assertEquals("没有项目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        menu(1); // preferences
        assertTrue(Screens.nextStarted().getComponent().getClassName().endsWith(".PreferencesActivity"));
        menu(2); // information
        Activity info = Screens.launch(Screens.nextStarted());
        // The information screen is started for real, and its first content view is expected to
        // end with the version text.
        assertTrue(text(((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).endsWith("4.0"));
        menu(3); // change log
        assertEquals("更新日志", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void excludeListRemovesTheChosenExclusion() {
        open();
        longPress(3, 2); // exclude C
        menu(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing an item and then pressing the negative button must leave the exclusion in
        // place.
        shadowOf(dialog).clickOnItem(0);
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        menu(0);
        // Pressing the positive button with nothing chosen must not remove anything either.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)); // none chosen
        assertTrue(excluded(2));
        menu(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(excluded(2));
        menu(0);
        assertEquals("没有项目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void shakingEndsAllUntilTheScreenCloses() {
        openShaking();
        shake(30, 0);
        shake(30, 100);
        shake(30, 200);
        assertEquals(C, ended());
        // Destroying the screen must unregister its accelerometer listener.
        new Instrumentation().callActivityOnDestroy(list); // the screen closes
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void onlyThreeStrongMovesCloseTogetherAreAShake() {
        openShaking();
        shake(30, 0);
        shake(30, 100);
        // A 600 ms gap after the second move resets the count, so the move at 700 starts a new
        // sequence. The weak move at 800 is ignored, and the moves at 900 and 1000 complete three
        // strong moves.
        shake(30, 700); // too late: counts as the first
        shake(15, 800); // too weak
        assertNull(ended());
        shake(30, 900);
        shake(30, 1000);
        assertEquals(C, ended());
    }

    private void running(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : packages) {
            // Every process shares this JVM's pid, and each row's memory figure is read from that
            // pid.
            processes.add(new ActivityManager.RunningAppProcessInfo(name, (int) ProcessHandle.current().pid(), new String[] {name}));
        }
        shadowOf(am).setProcesses(processes);
    }

    private void open() {
        Activity tabs = Screens.start();
        assertTrue(tabs instanceof MainTabHostActivity);
        list = (ApplicationListView) Screens.tabContent((TabActivity) tabs);
        idle();
    }

    private void openShaking() {
        shadowOf(sensors).addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("key_shakeListener", true).commit();
        open();
    }

    private int memColumn() {
        return list.findViewById(R.id.memColumn).getVisibility();
    }

    private View row(int position) {
        return list.getListView().getChildAt(position);
    }

    private void tap(int position, int action) {
        // performItemClick opens the row's action dialog. The action is then chosen from the
        // latest alert dialog.
        list.getListView().performItemClick(row(position), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle();
    }

    private void longPress(int action, int position) {
        // The menu item reports a ContextMenuInfo for the given row, the same as a real long press
        // on that row.
        list.onContextItemSelected(new RoboMenuItem(action) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row(position), position, position);
            }
        });
        idle();
    }

    private void menu(int id) {
        list.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void shake(float acceleration, long millis) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, acceleration}).setTimestamp(millis * 1000000L).build());
        idle();
    }

    private String ended() {
        // Robolectric records the package last passed to killBackgroundProcesses; it is null if
        // nothing was ended.
        return shadowOf(am).getBackgroundPackage();
    }

    private boolean excluded(int position) {
        // An excluded row hides its check box, so being invisible stands for being excluded.
        return row(position).findViewById(R.id.rowCheck).getVisibility() == View.INVISIBLE;
    }

    private void click(int id) {
        click(list.findViewById(id));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled the click, so a view with
        // no listener fails the test here.
        assertTrue(view.performClick());
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Dialogs and list updates are posted to the main looper, so each action runs the queued
        // tasks before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
