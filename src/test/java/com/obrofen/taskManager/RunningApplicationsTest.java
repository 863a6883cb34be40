/*
 * Tests the newer ApplicationsActivity, which Screens opens inside ApplicationsTabActivity when
 * the pre-Froyo switch is off. The @Before method marks the change-log and kill-choice prompts as
 * already seen. run() installs labelled packages and fakes their processes. exclude() writes
 * exclusions through ExcludedListAdapter before or between openings of the screen. The tests drive
 * buttons, column headers, item taps, context menus and the options menu. They read the results
 * from the adapter's IconText items, from the dialogs through ShadowAlertDialog, from intents
 * started through Screens, and from the package the shadow ActivityManager last ended. A final
 * test checks the two memory comparators directly.
 */
package com.obrofen.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrofen.taskManager.taskManager2.ui.activities.ApplicationsActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.ApplicationsTabActivity;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingMemSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextMemSortComparator;
import com.obrofen.taskManager.ui.application.ExcludedListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The running applications on a phone: the list, its actions, exclusions and preferences. */
@RunWith(RobolectricTestRunner.class)
public class RunningApplicationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences("com.obrofen.taskManager_preferences", 0);
    private final ActivityManager am = app.getSystemService(ActivityManager.class);

    @Before
    public void skipFirstUseDialogs() {
        // Without these keys the screen opens with the change-log dialog and then the kill-choice
        // dialog, as the first-use test shows. Those dialogs would become the latest dialog the
        // other tests read.
        prefs.edit().putBoolean("key_showChangeDialog40", true)
                .putBoolean("key_showKillAppChoiceOnce", true).commit();
    }

    @Test
    public void listShowsIconNameAndMemoryUnderTheSummary() {
        run("Alpha", "Beta");
        ApplicationsActivity screen = open();
        // No MemoryInfo is set on the shadow, so free memory shows as 0MB. The count of 2 is the
        // two processes faked by run.
        assertEquals("可用内存:0MB,  进程数:2", text(screen.getListView().getRootView(), R.id.summaryText));
        View alpha = row(screen, 0);
        assertEquals("Alpha", text(alpha, R.id.rowName));
        // Alpha is the first label, so it runs under this JVM's pid and gets a non-zero figure.
        assertTrue(text(alpha, R.id.rowMem).matches("[1-9]\\d*K"));
        assertNotNull(((ImageView) alpha.findViewById(R.id.rowIcon)).getDrawable());
    }

    @Test
    public void endAllEndCheckAllAndRefresh() {
        run("Alpha", "Beta", "Gamma");
        // The exclusion is stored before the screen opens, so it is loaded with the list.
        exclude("p.gamma");
        ApplicationsActivity screen = open();
        button(screen, R.string.end_all).performClick();
        assertEquals("p.beta", ended()); // unchecked ones too, but not the excluded Gamma
        // row() inflates a fresh view from the adapter. End then ends Alpha only, which shows that
        // the click changed the item behind that view.
        row(screen, 0).findViewById(R.id.rowCheck).performClick();
        button(screen, R.string.end).performClick();
        assertEquals("p.alpha", ended()); // the checked row only
        screen.findViewById(R.id.checkAll).performClick();
        button(screen, R.string.end).performClick();
        assertEquals("p.beta", ended()); // Gamma is checked but excluded
        run("Alpha");
        // Refresh must query the processes again, so the list shrinks to Alpha.
        button(screen, R.string.refresh).performClick();
        assertEquals("Alpha", rows(screen));
    }

    @Test
    public void columnsSortEachWayWithTheirArrow() {
        // Beta is first here, so only it runs under this JVM's pid.
        run("Beta", "alpha", "Gamma"); // only Beta has a memory figure
        ApplicationsActivity screen = open();
        int name = R.id.ApplicationActivityNameColumn, mem = R.id.ApplicationActivityMemColumn;
        int up = R.drawable.ic_arrow_up, down = R.drawable.ic_arrow_down;
        // Ascending by memory puts unknown figures lowest, so alpha and Gamma come before Beta.
        // Only the memory header gets an arrow.
        assertEquals("alpha Gamma Beta 0 " + up, sort(screen, mem));
        assertEquals("Beta alpha Gamma 0 " + down, sort(screen, mem));
        assertEquals("alpha Gamma Beta 0 " + up, sort(screen, mem));
        // Names sort without regard to case: alpha, Beta, Gamma rather than the character order
        // Beta, Gamma, alpha. The memory arrow is cleared.
        assertEquals("alpha Beta Gamma " + up + " 0", sort(screen, name));
        assertEquals("Gamma Beta alpha " + down + " 0", sort(screen, name));
    }

    @Test
    public void tapShowsTheActionsAndLongPressTheSameAsAMenu() {
        run("Alpha", "Beta");
        ApplicationsActivity screen = open();
        AlertDialog actions = tap(screen, 1);
        assertEquals("[切换至, 结束任务, 排除, 卸载, 取消]", items(actions));
        // Item 2 excludes Beta.
        choose(actions, 2);
        // Reopening shows the exclusion is stored, and the dialog now offers to remove it.
        screen = open(); // the exclusion is kept
        actions = tap(screen, 1);
        assertEquals("[切换至, 结束任务, 移除排除, 卸载, 取消]", items(actions));
        choose(actions, 3);
        Intent uninstall = Screens.nextStarted();
        assertEquals(Intent.ACTION_DELETE + " package:p.beta", uninstall.getAction() + " " + uninstall.getData());
        // Item 2 now removes the exclusion.
        choose(tap(screen, 1), 2);
        assertFalse(item(screen, 1).isExcluded);

        AlertDialog menu = longPress(screen, 1);
        // The long-press menu lists both exclude and remove exclusion, has no cancel, and so uses
        // different positions from the tap dialog.
        assertEquals("[切换至, 结束任务, 排除, 移除排除, 卸载]", items(menu));
        choose(menu, 2);
        assertTrue(item(screen, 1).isExcluded);
        choose(longPress(screen, 1), 3);
        assertFalse(item(screen, 1).isExcluded);
    }

    @Test
    public void excludeListNamesTheExcludedAndRemovesTheChosenOne() {
        run("Alpha", "Beta", "Gamma");
        ApplicationsActivity screen = open();
        menu(screen, 0);
        assertEquals(screen.getString(R.string.no_items), shadowOf(latestDialog()).getMessage());
        exclude("p.beta");
        exclude("p.gamma");
        // The exclusions were written after the screen opened, so Refresh is needed before the
        // exclude list sees them.
        button(screen, R.string.refresh).performClick();
        menu(screen, 0);
        AlertDialog list = latestDialog();
        assertEquals("[Beta, Gamma]", items(list));
        // Position 1 is Gamma. The negative button throws the choice away.
        choose(list, 1);
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        menu(screen, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // none chosen
        idle();
        assertTrue(item(screen, 2).isExcluded);
        menu(screen, 0);
        list = latestDialog();
        // Choosing Gamma and confirming removes its exclusion, and row 2 is Gamma.
        choose(list, 1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(item(screen, 2).isExcluded);
        screen = open(); // with a new ExcludedListAdapter
        // The reopened screen reads the store again: Beta stays excluded and Gamma does not.
        assertTrue(item(screen, 1).isExcluded);
        assertFalse(item(screen, 2).isExcluded);
    }

    @Test
    public void firstUseAsksHowToKillOnceTheChangeLogIsCancelled() {
        // Clearing every preference brings back both first-use dialogs.
        prefs.edit().clear().commit();
        run("Alpha", "Beta");
        ApplicationsActivity screen = open();
        AlertDialog changeLog = latestDialog();
        assertEquals(screen.getString(R.string.change_log), shadowOf(changeLog).getTitle());
        // The kill-choice dialog appears only once the change log is cancelled.
        changeLog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog choice = latestDialog();
        assertEquals("How to kill an App", shadowOf(choice).getTitle());
        assertEquals("[结束进程 (自动并且更快), 通过手机详细资料结束 (更可靠但是更慢)]", items(choice));
        choose(choice, 0);

        screen = open();
        // The latest dialog is still the choice made above, so opening the screen again showed
        // neither prompt.
        assertEquals(choice, latestDialog()); // neither dialog again
        assertEquals(View.GONE, screen.findViewById(R.id.applicationtab_explanation_text).getVisibility());
        // With option 0 chosen, ending a task from the tap dialog kills the process directly.
        choose(tap(screen, 1), 1);
        assertEquals("p.beta", ended());
    }

    @Test
    public void preferencesWriteWhereTheAppReads() {
        run("Alpha", "Beta");
        exclude("p.beta");
        ApplicationsActivity screen = open();
        menu(screen, 1);
        PreferenceActivity settings = (PreferenceActivity) Screens.launch(Screens.nextStarted());
        for (String key : new String[] {"key_killAppChoice", "key_showExcludedItemOnList",
                "key_launchToApps", "key_switchToPreFroyo", "key_notificatificationIcon",
                "key_autoRefresh", "key_show_mem_only", "key_shakeListener"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListView list = settings.getListView();
        // Clicking position 1 toggles the show-excluded setting off, so the excluded Beta drops
        // out after Refresh.
        list.performItemClick(null, 1, 1); // show excluded apps: off
        // Position 0 opens the kill-method list, and choice 1 selects ending through the phone's
        // app details.
        list.performItemClick(null, 0, 0); // how to kill an app
        choose(latestDialog(), 1);
        button(screen, R.string.refresh).performClick();
        assertEquals("Alpha", rows(screen));

        screen = open(); // the kill choice is read as the screen opens
        assertEquals(View.VISIBLE, screen.findViewById(R.id.applicationtab_explanation_text).getVisibility());
        // With that method, End All starts the details screen for Alpha and kills nothing. Beta is
        // hidden and excluded.
        button(screen, R.string.end_all).performClick();
        Intent details = Screens.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:p.alpha",
                details.getAction() + " " + details.getData());
        assertNull(ended());
    }

    @Test
    public void memoryComparatorsOrderNumbersWithUnknownLowest() {
        List<IconText> texts = Arrays.asList(new IconText("b", null, 0, "900K", null, 0),
                new IconText("", null, 0, "", null, 0), new IconText("A", null, 0, "12000K", null, 0),
                new IconText("C", null, 0, "", null, 0));
        // The figures compare as numbers, not strings: "12000K" sorts after "900K" even though it
        // is smaller as text. The two entries with no figure come first. Collections.sort is
        // stable, so they keep their order.
        assertEquals("[, C, b, A]", sorted(texts, new IconTextMemSortComparator()));
        // The list was sorted in place above, so this descending sort starts from the ascending
        // result and leaves the unknown pair last, still in their order.
        assertEquals("[A, b, , C]", sorted(texts, new IconTextDescendingMemSortComparator()));
    }

    /** Installs and runs apps as packages "p.label"; the first one under this JVM's pid. */
    private void run(String... labels) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // A label "Alpha" becomes the package "p.alpha", and the tests' package assertions
            // rely on this.
            String packageName = "p." + labels[i].toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            // The non-localized label is the name the rows and the exclude list show.
            info.applicationInfo.nonLocalizedLabel = labels[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            int pid = i == 0 ? (int) ProcessHandle.current().pid() : 5000000 + i; // no such pid
            processes.add(new ActivityManager.RunningAppProcessInfo(packageName, pid, new String[] {packageName}));
        }
        shadowOf(am).setProcesses(processes);
    }

    private void exclude(String packageName) {
        // Writes to the same exclusion store that the screen loads when it opens or refreshes.
        new ExcludedListAdapter(app).open().createNewExcludedItem(packageName);
    }

    private String ended() {
        return shadowOf(am).getBackgroundPackage();
    }

    private static ApplicationsActivity open() {
        // The cast fails if the pre-Froyo switch is on, since that start screen is
        // MainTabHostActivity.
        ApplicationsTabActivity tabs = (ApplicationsTabActivity) Screens.start();
        ApplicationsActivity screen = (ApplicationsActivity) Screens.tabContent(tabs);
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IconText item(ApplicationsActivity screen, int position) {
        // List items are IconText objects, which carry the exclusion flag and the shown name.
        return (IconText) screen.getListView().getItemAtPosition(position);
    }

    private static String rows(ApplicationsActivity screen) {
        String names = "";
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            names += " " + item(screen, i).mText;
        }
        // Each name is added after a space, so trim removes the leading one; an empty list gives
        // "".
        return names.trim();
    }

    private static View row(ApplicationsActivity screen, int position) {
        // Passing no convertView makes the adapter build a new row view rather than returning the
        // one on screen.
        return screen.getListAdapter().getView(position, null, screen.getListView());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View button(ApplicationsActivity screen, int textId) {
        ArrayList<View> found = new ArrayList<>();
        String text = screen.getString(textId);
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case.
        screen.getListView().getRootView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Keeping exact matches only stops a label that also appears inside another button's label
        // from picking the wrong view. get(0) throws if nothing matches.
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        return found.get(0);
    }

    /** Clicks a column: the rows, the name and the memory column's arrow (0 for none). */
    private static String sort(ApplicationsActivity screen, int column) {
        screen.findViewById(column).performClick();
        return rows(screen) + " " + arrow(screen, R.id.ApplicationActivityNameColumn) + " "
                + arrow(screen, R.id.ApplicationActivityMemColumn);
    }

    private static int arrow(ApplicationsActivity screen, int column) {
        Drawable drawable = ((TextView) screen.findViewById(column)).getCompoundDrawables()[0];
        // Index 0 of the compound drawables is the left one, where the sort arrow is drawn; no
        // arrow gives 0.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static AlertDialog tap(ApplicationsActivity screen, int position) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        return latestDialog();
    }

    private static AlertDialog longPress(ApplicationsActivity screen, int position) {
        // Robolectric presents the context menu as an alert dialog, so it is read back as the
        // latest dialog.
        screen.getListView().showContextMenuForChild(screen.getListView().getChildAt(position));
        return latestDialog();
    }

    private static void menu(ApplicationsActivity screen, int item) {
        RoboMenu menu = new RoboMenu(screen);
        // The menu is built by the screen itself, so the index picks the item in the screen's own
        // order.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.getItem(item));
    }

    private static AlertDialog latestDialog() {
        // Runs queued tasks first, so a dialog that was posted but not yet shown is what gets
        // returned.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items(AlertDialog dialog) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++) {
            // Reads the items through the dialog's adapter, and toString turns them into a list
            // such as "[Beta, Gamma]".
            items.add(shadowOf(dialog).getAdapter().getItem(i));
        }
        return items.toString();
    }

    private static void choose(AlertDialog dialog, int position) {
        shadowOf(dialog).clickOnItem(position);
        idle();
    }

    private static String sorted(List<IconText> texts, Comparator<IconText> order) {
        List<String> names = new ArrayList<>();
        // Sorts the given list in place, so the caller's list keeps the new order.
        Collections.sort(texts, order);
        for (IconText text : texts) {
            names.add(text.mText);
        }
        return names.toString();
    }
}
