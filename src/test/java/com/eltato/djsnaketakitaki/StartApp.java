/*
 * Starts the app the way a launcher would, by resolving the package's launch intent to its
 * activity class. It waits for the track list, then prints the title, each laid-out row and the
 * three playback text fields, and saves a native-graphics render of the window.
 */
package com.eltato.djsnaketakitaki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the manifest's launcher activity under Robolectric, lets the
 * playlist load, prints what the screen shows and writes target/screenshot.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Resolved by reflection, so whatever activity the manifest marks as launcher is the one
        // built.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The wait's result is not asserted, so a list that never fills still gets printed and
        // drawn.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        host.settle();

        System.out.println("Title: " + activity.getTitle());
        // Prints only rows laid out as child views, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            TextView description = list.getChildAt(i).findViewById(android.R.id.text2);
            System.out.println("Row " + (i + 1) + ": " + title.getText() + " (" + description.getText() + ")");
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // Runs pending layout so the decor view has a size; createBitmap rejects a zero width or
        // height.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist.
        File file = new File("target", "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
