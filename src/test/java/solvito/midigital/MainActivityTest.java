/*
 * Checks the activity's wiring as a whole. The application object must be the AppController
 * instance, attendance must show at launch with its student names loaded, and each menu title must
 * switch the content area to the matching fragment.
 */
package solvito.midigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import solvito.midigital.Attendance.AttendanceAdd;
import solvito.midigital.Homework.HomeworkAdd;
import solvito.midigital.Remark.RemarkAdd;
import solvito.midigital.app.AppController;
import solvito.midigital.stubs.AppStart;
import solvito.midigital.stubs.SignIn;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnAttendanceAndTheMenuSwitchesScreens() throws Exception {
        // Robolectric creates the manifest's application before the test runs, and its onCreate
        // stores itself, so getInstance already returns that object.
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance());
        SignIn.teacher(RuntimeEnvironment.getApplication(), "1", "7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AttendanceAdd attendance = (AttendanceAdd) shown(activity);
        replied(attendance.pDialog);
        // The names come from the getstudentsbyteacher reply for teacher 7's class, in the data
        // file's order.
        assertEquals("[Asha, Bharat, Chitra]", attendance.list_studentName.toString());

        // openScreen finds items by title, ignoring case, so these strings must match the titles
        // added in onCreateOptionsMenu.
        AppStart.openScreen(activity, "Homework");
        assertTrue(shown(activity) instanceof HomeworkAdd);
        AppStart.openScreen(activity, "Remark");
        assertTrue(shown(activity) instanceof RemarkAdd);
        AppStart.openScreen(activity, "Attendance");
        assertTrue(shown(activity) instanceof AttendanceAdd);
    }
}
