/*
 * The app's start: runs it in its host, Robolectric, as a phone's launcher would, against the
 * stand-in school server and sign-in. It signs in the data file's class teacher, launches
 * MainActivity, opens the screen named by -Dscreen (attendance, homework or remark) through the
 * menu, waits for that screen's first reply and writes a picture of the window to target/screen.png.
 *
 *   mvn -q test -Dtest=AppStart -Dscreen=homework
 */
package solvito.midigital.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import solvito.midigital.MainActivity;
import solvito.midigital.app.AppConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        SchoolServer server = new SchoolServer("stubs/school.json");
        try {
            AppConfig.URL_LOGIN = server.url();
            SignIn.teacher(RuntimeEnvironment.getApplication(), "1", "7");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String screen = System.getProperty("screen", "attendance");
            if (!screen.equalsIgnoreCase("attendance")) {
                idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
                openScreen(activity, screen);
            }
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png of the " + screen + " screen");
        } finally {
            server.stop();
        }
    }

    /** Picks the options menu item titled with the screen's name, as a tap in the action bar does. */
    public static void openScreen(Activity activity, String screen) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(screen)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalArgumentException("No screen named " + screen);
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No reply within 10 s");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
