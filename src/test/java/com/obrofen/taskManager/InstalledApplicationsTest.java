/*
 * Robolectric tests of the installed-app lists: ApplicationsTabActivity's phone, SD card and
 * uninstall tabs (1, 2 and 3) and BackupTabActivity's two tabs. Packages are installed into the
 * shadow PackageManager with PackageStats sizes, and setUp adds this app itself at 500 000 bytes
 * so it shows as SELF with "500 kB". Lists fill in on background work, so load polls the main
 * looper until the title progress bar is gone. Rows are then read back as text, and started
 * intents are checked in order through Screens.nextStarted.
 */
package com.obrofen.taskManager;

import static android.content.Intent.ACTION_DELETE;
import static android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE;
import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import com.obrofen.taskManager.taskManager2.ui.activities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The uninstall, phone and SD card tabs and the backup tabs. */
@RunWith(RobolectricTestRunner.class)
public class InstalledApplicationsTest {
    /**
     * This is the app's own label as it appears in rows.
     */
    private static final String SELF = "任务管理器";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // key_launchToApps is set to false so that Screens.start opens the dashboard.
        app.getSharedPreferences("com.obrofen.taskManager_preferences", 0).edit()
                .putBoolean("key_showChangeDialog40", true).putBoolean("key_launchToApps", false).commit();
        // The app itself (a user app on the phone) with its size
        add(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES), 500_000);
    }

    @Test
    public void uninstallTabListsAppsWithSizesAndStartsDeleteScreens() {
        add("com.a", "Alpha", 0, 3_000_000);
        add("com.b", "Beta", 0, 2_000_000);
        Activity home = Screens.start();
        click(home, R.string.uninstall);
        TabActivity tabs = (TabActivity) Screens.follow(home);
        UninstallActivity list = (UninstallActivity) Screens.tabContent(tabs);
        load(list);
        // Sizes use decimal units: 3 000 000 bytes shows as "3.00 MB".
        assertEquals(asList(SELF + " 500 kB", "Alpha 3.00 MB", "Beta 2.00 MB"), rows(list, true));

        // Rows 1 and 2 are checked and uninstalled: one delete screen starts per checked row, the
        // latest first, and none for the unchecked SELF.
        row(list, 1).findViewById(R.id.rowCheck).performClick();
        row(list, 2).findViewById(R.id.rowCheck).performClick();
        click(list, R.string.uninstall);
        assertStarted(ACTION_DELETE, "com.b"); // the latest first
        assertStarted(ACTION_DELETE, "com.a");
        assertNull(Screens.nextStarted());
        // A plain row click also starts the delete screen for that row.
        list.getListView().performItemClick(row(list, 2), 2, 2);
        assertStarted(ACTION_DELETE, "com.b");
        // The context menu's first item deletes the app, and the next one opens its details.
        list.onContextItemSelected(longPressItem(list, 1, Menu.FIRST));
        assertStarted(ACTION_DELETE, "com.a");
        list.onContextItemSelected(longPressItem(list, 2, Menu.FIRST + 1));
        assertStarted(ACTION_APPLICATION_DETAILS_SETTINGS, "com.b");
    }

    @Test
    public void phoneAndSdCardTabsListUserAppsStoredThereAndOpenDetails() {
        // A user app with flags 0 belongs on the phone tab, and with FLAG_EXTERNAL_STORAGE it
        // belongs on the card tab.
        add("com.phone", "Phone app", 0, 1);
        add("com.card", "Card app", FLAG_EXTERNAL_STORAGE, 1);
        assertEquals(asList(SELF, "Phone app"), rows(tab(ApplicationsTabActivity.class, 1), true));
        ListActivity card = tab(ApplicationsTabActivity.class, 2);
        assertEquals(asList("Card app"), rows(card, true));

        card.getListView().performItemClick(row(card, 0), 0, 0);
        assertStarted(ACTION_APPLICATION_DETAILS_SETTINGS, "com.card");
        // Adding the same package again replaces its flags, so after the return the card tab is
        // empty.
        add("com.card", "Card app", 0, 1); // moved to the phone there
        backTo(card);
        assertEquals(asList(), rows(card, true));
    }

    @Test
    public void backupTabsListTheAppsAndThePreviousBackups() throws Exception {
        add("com.a", "Alpha", 0, 3_000_000);
        Activity home = Screens.start();
        click(home, R.string.backup);
        // From the dashboard, backup only shows a dialog, so the backup tabs are launched directly
        // below.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(Screens.nextStarted());

        ListActivity current = tab(BackupTabActivity.class, 0);
        // The backup list begins with a plain "Applications" header row.
        assertEquals(asList("Applications", SELF + " 500 kB", "Alpha 3.00 MB"), rows(current, true));
        ((CurrentItemsToBackupActivity) current).onRefreshList();
        load(current);
        assertEquals(asList("Applications", SELF + " 500 kB", "Alpha 3.00 MB"), rows(current, true));
        TabActivity tabs = (TabActivity) current.getParent();
        // The second backup tab lists the files in the backups folder by name, showing the
        // no_items text when the folder is empty.
        tabs.getTabHost().setCurrentTab(1);
        assertEquals(asList(app.getString(R.string.no_items)), rows((ListActivity) Screens.tabContent(tabs), true));
        File folder = app.getExternalFilesDir("backups");
        assertTrue(new File(folder, "2.bak").createNewFile() && new File(folder, "1.bak").createNewFile());
        assertEquals(asList("1.bak", "2.bak"), rows((ListActivity) Screens.tabContent(tabs), true));

        // Chart starts the system-information screen. With key_launchToApps true, home finishes
        // the tab screen and the dashboard stays open.
        click(tabs, R.string.chart);
        assertEquals(SystemInfoActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        app.getSharedPreferences("com.obrofen.taskManager_preferences", 0).edit()
                .putBoolean("key_launchToApps", true).commit();
        click(tabs, R.string.home);
        assertTrue(tabs.isFinishing());
        Activity dashboard = Screens.follow(tabs);
        assertTrue(dashboard instanceof HomeActivity && !dashboard.isFinishing());
    }

    @Test
    public void eachListKeepsItsKindOfApps() {
        // Plain system apps and system apps on the card appear on no list, while updated system
        // apps appear only on the uninstall and backup lists.
        add("com.system", "System", FLAG_SYSTEM, 1);
        add("com.updated", "Updated", FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP, 1);
        add("com.user", "User", 0, 1);
        add("com.card", "Card", FLAG_EXTERNAL_STORAGE, 1);
        add("com.systemCard", "System card", FLAG_SYSTEM | FLAG_EXTERNAL_STORAGE, 1);
        assertEquals(asList(SELF, "Updated", "User", "Card"), rows(tab(ApplicationsTabActivity.class, 3), false));
        assertEquals(asList(SELF, "User"), rows(tab(ApplicationsTabActivity.class, 1), false));
        assertEquals(asList("Card"), rows(tab(ApplicationsTabActivity.class, 2), false));
        assertEquals(asList("Applications", SELF, "Updated", "User", "Card"),
                rows(tab(BackupTabActivity.class, 0), false));
    }

    @Test
    public void anAppWhoseSizeQueryFailsIsStillListed() throws Exception {
        add("com.nostats", "No stats", 0, 1);
        // The size query for this package fails once its stats are removed from the shadow's
        // static map by reflection.
        Field stats = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
        stats.setAccessible(true);
        ((Map<?, ?>) stats.get(null)).remove("com.nostats"); // no stats: the size query fails
        // When the size is unknown, the uninstall row shows no size while the backup row shows "0
        // B".
        assertEquals(asList(SELF + " 500 kB", "No stats"), rows(tab(ApplicationsTabActivity.class, 3), true));
        assertEquals(asList("Applications", SELF + " 500 kB", "No stats 0 B"),
                rows(tab(BackupTabActivity.class, 0), true));
    }

    @Test
    public void portionsCoverEveryAppOnceAlsoWhenRefreshedWhileLoading() {
        List<String> apps = new ArrayList<>(asList(SELF));
        // SELF comes first and the other apps follow in the order they were added, with sizes 10
        // to 32 bytes.
        for (int i = 10; i < 33; i++) {
            add("com.app" + i, "App " + i, 0, i);
            apps.add("App " + i);
        }
        ListActivity list = tab(ApplicationsTabActivity.class, 3);
        assertEquals(apps, rows(list, false));
        click(list, R.string.refresh);
        // Refresh shows the progress bar again. The test waits for the first rows, refreshes a
        // second time mid-load, and still expects each app exactly once.
        assertEquals(View.VISIBLE, list.getParent().findViewById(R.id.title_progressbar).getVisibility());
        await(() -> list.getListAdapter().getCount() > 0);
        click(list, R.string.refresh); // while loading
        load(list);
        assertEquals(apps, rows(list, false));
        // The backup list holds the same apps under its header.
        apps.add(0, "Applications");
        assertEquals(apps, rows(tab(BackupTabActivity.class, 0), false));
    }

    @Test
    public void sizeAndNameColumnsSortAscendingFirstThenFlip() {
        add("com.b", "beta", 0, 3_000_000);
        add("com.a", "Alpha", 0, 2_000_000);
        add("com.g", "Gamma", 0, 1_000_000);
        ListActivity list = tab(ApplicationsTabActivity.class, 3);
        View name = list.findViewById(R.id.UninstallActivityNameColumn);
        View size = list.findViewById(R.id.UninstallActivitySizeColumn);
        List<List<String>> shown = new ArrayList<>(); // a column without its arrow starts ascending
        for (View column : asList(size, size, name, size, name, name)) {
            column.performClick();
            shown.add(rows(list, false));
        }
        List<String> bySize = asList(SELF, "Gamma", "Alpha", "beta");
        List<String> byName = asList("Alpha", "beta", "Gamma", SELF);
        // Sizes run beta 3 MB, Alpha 2 MB, Gamma 1 MB, SELF 500 kB. A second click on the same
        // column reverses the order, switching columns sorts ascending again, and names compare
        // ignoring case.
        assertEquals(asList(bySize, asList("beta", "Alpha", "Gamma", SELF), byName, bySize, byName,
                asList(SELF, "Gamma", "beta", "Alpha")), shown);
    }

    @Test
    public void uninstallListReloadsOnReturnFromItsScreensAndRefresh() {
        add("com.a", "Alpha", 0, 1);
        add("com.b", "Beta", 0, 1);
        ListActivity list = tab(ApplicationsTabActivity.class, 3);
        // Gamma is installed after the list loaded, so a plain return still shows the old rows,
        // and only Refresh picks it up.
        add("com.c", "Gamma", 0, 1);
        backTo(list);
        assertEquals(asList(SELF, "Alpha", "Beta"), rows(list, false));
        click(list, R.string.refresh);
        load(list);
        assertEquals(asList(SELF, "Alpha", "Beta", "Gamma"), rows(list, false));

        row(list, 1).findViewById(R.id.rowCheck).performClick();
        click(list, R.string.uninstall);
        // After an uninstall screen was started from the list, returning reloads it and drops the
        // removed package.
        shadowOf(app.getPackageManager()).removePackage("com.a");
        backTo(list);
        assertEquals(asList(SELF, "Beta", "Gamma"), rows(list, false));
        list.getListView().performItemClick(row(list, 1), 1, 1);
        shadowOf(app.getPackageManager()).removePackage("com.b");
        backTo(list);
        assertEquals(asList(SELF, "Gamma"), rows(list, false));
    }

    private void add(String packageName, String label, int flags, long size) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        // FLAG_INSTALLED is always added to the given flags, and nonLocalizedLabel supplies the
        // label shown in rows.
        application.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        add(info, size);
    }

    /** Installs a package with its size as code, data and cache. */
    private void add(PackageInfo info, long size) {
        PackageStats stats = new PackageStats(info.packageName);
        // The three parts add back up to size. For example, 3 gives code 2, data 0 and cache 1,
        // and 1 gives code 1 and nothing else.
        stats.codeSize = size - size / 2;
        stats.dataSize = size / 4;
        stats.cacheSize = size / 2 - size / 4;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** The loaded list of the tab activity started on the given tab. */
    private ListActivity tab(Class<? extends TabActivity> tabActivity, int tab) {
        // The CURRENT_TAB extra picks the tab the screen opens on.
        TabActivity tabs = (TabActivity) Screens.launch(
                new Intent(app, tabActivity).putExtra(ApplicationsTabActivity.CURRENT_TAB, tab));
        ListActivity list = (ListActivity) Screens.tabContent(tabs);
        load(list);
        return list;
    }

    /** Leaves the list for another screen and comes back. */
    private static void backTo(ListActivity list) {
        // The pause and resume stand in for leaving to another screen, and load then waits for any
        // reload that follows.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        load(list);
    }

    /** Waits until the tab's progress bar is gone: every portion is in. */
    private static void load(ListActivity list) {
        // The progress bar belongs to the parent tab screen, not to the list.
        View bar = list.getParent().findViewById(R.id.title_progressbar);
        await(() -> bar.getVisibility() == View.GONE);
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 10 s, running main-looper tasks and then sleeping 20 ms between checks
        // while background loading goes on. It fails if the condition never holds.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            LockSupport.parkNanos(20_000_000);
        }
        throw new AssertionError("the list did not load");
    }

    private static View row(ListActivity list, int position) {
        // Passing a null convertView builds a fresh row view for the position.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    /** The rows as shown: a plain row's text, else name (and size). */
    private static List<String> rows(ListActivity list, boolean sizes) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = row(list, i);
            // Header, no-items and file rows are plain TextViews. App rows give their name plus
            // size, and trim removes the space left when no size is shown.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : (((TextView) row.findViewById(R.id.rowName)).getText() + " "
                    + (sizes ? ((TextView) row.findViewById(R.id.rowSize)).getText() : "")).trim());
        }
        return rows;
    }

    /** Clicks the view showing the string. */
    private static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        // This takes the first view of any type whose text contains the string.
        views.get(0).performClick();
    }

    /** The context menu item chosen on a long-pressed row. */
    private static RoboMenuItem longPressItem(ListActivity list, int position, int id) {
        // The menu info carries the row and uses its position as the id, as a real long press
        // would supply.
        ContextMenuInfo info = new AdapterContextMenuInfo(row(list, position), position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static void assertStarted(String action, String packageName) {
        Intent intent = Screens.nextStarted();
        assertEquals(action, intent.getAction());
        // The target package is carried as a "package:" URI in the intent's data.
        assertEquals(Uri.fromParts("package", packageName, null), intent.getData());
    }
}
