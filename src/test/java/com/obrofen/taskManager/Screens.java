package com.obrofen.taskManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Brings up the screens the way the Android system does, for the start and the tests.
 */
public final class Screens {
    private Screens() {
    }

    /** Taps the app's icon: the launcher activity, then each one it hands on to as it finishes. */
    public static Activity start() {
        return follow(launch(launcherIntent()));
    }

    /** The intent of the manifest's launcher activity. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** While the activity has finished after starting another, launches that one. */
    public static Activity follow(Activity activity) {
        Intent next;
        while (activity.isFinishing() && (next = nextStarted()) != null) {
            // A screen that forwards more than once has started the same activity again.
            while (nextStarted() != null) {
            }
            activity = launch(next);
        }
        return activity;
    }

    /** Launches the activity an intent names, as far as the screen showing. */
    public static Activity launch(Intent intent) {
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Launches the content activity of the current tab inside its tab activity. */
    public static Activity tabContent(TabActivity tabActivity) {
        TabHost.TabSpec spec = shadowOf(tabActivity.getTabHost()).getCurrentTabSpec();
        Intent intent = shadowOf(spec).getContentAsIntent();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent);
        shadowOf(controller.get()).setParent(tabActivity);
        controller.setup();
        shadowOf(tabActivity).setCurrentActivity(controller.get());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }
}
