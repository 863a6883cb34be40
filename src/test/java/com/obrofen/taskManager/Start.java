/*
 * Launches the app through its launcher intent, follows the activities it forwards to and prints
 * each class shown. It then renders the final screen into a bitmap, with a tab activity's current
 * tab content drawn into its tab area, and writes the result as a PNG.
 */
package com.obrofen.taskManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a tap on its icon does, prints the screens it showed and saves a screenshot
 * to target/start.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The launcher is launched apart from following, so its own class gets printed even when
        // it finishes at once.
        Activity launcher = Screens.launch(Screens.launcherIntent());
        System.out.println("Showed " + launcher.getClass().getName());
        Activity screen = Screens.follow(launcher);
        if (screen != launcher) {
            System.out.println("Showed " + screen.getClass().getName());
        }
        // Native graphics mode lets views draw real pixels, and the bitmap takes the decor view's
        // laid-out width and height.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A tab's content is its own activity, and its views are not in the tab activity's decor
        // view, so it is launched and drawn over the tab area.
        if (screen instanceof TabActivity) {
            Activity content = Screens.tabContent((TabActivity) screen);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Showed " + content.getClass().getName());
            View area = screen.findViewById(android.R.id.tabcontent);
            int[] location = new int[2];
            area.getLocationInWindow(location);
            View contentRoot = content.getWindow().getDecorView();
            // Measuring exactly to the tabcontent area's size, laying out at the origin and then
            // translating the canvas by the area's window position puts the content where the area
            // sits.
            contentRoot.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
            contentRoot.layout(0, 0, area.getWidth(), area.getHeight());
            canvas.translate(location[0], location[1]);
            contentRoot.draw(canvas);
        }
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file.getAbsolutePath());
    }
}
