package solvito.midigital;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import solvito.midigital.Attendance.AttendanceAdd;
import solvito.midigital.app.AppConfig;
import solvito.midigital.stubs.AppStart;
import solvito.midigital.stubs.SchoolServer;
import solvito.midigital.stubs.SignIn;

/** Runs the app against the stand-in school server, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServer("stubs/school.json");
        AppConfig.URL_LOGIN = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app at a loopback port where nothing listens. */
    protected void serverUnreachable() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.URL_LOGIN = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Signs the teacher in, launches the app and opens the screen through its menu, once its first reply is in. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(String teacher, String screen) throws Exception {
        SignIn.teacher(RuntimeEnvironment.getApplication(), "1", teacher);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!screen.equals("Attendance")) {
            replied(((AttendanceAdd) shown(activity)).pDialog);
            AppStart.openScreen(activity, screen);
        }
        return (T) shown(activity);
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs the main looper until the request behind the progress dialog has its reply. */
    protected static void replied(ProgressDialog progress) throws Exception {
        AppStart.idleUntil(() -> !progress.isShowing());
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String latestMessage() {
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    /** Ticks the students at these places in the open selection dialog. */
    protected static void tick(int... places) {
        for (int place : places) {
            shadowOf(latestDialog()).clickOnItem(place);
        }
    }
}
