/*
 * Drives the attendance screen for class teacher 7 against the local school server. The tests tick
 * students, post, and then read both what the server stored and what the screen shows after a
 * success, a refusal, an empty selection, an empty class and an unreachable server. Each step that
 * sends a request is followed by replied on the progress dialog, because Volley delivers its
 * replies on the main looper.
 */
package solvito.midigital.Attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import solvito.midigital.AppTest;
import solvito.midigital.R;
import solvito.midigital.helper.SessionManager;

public class AttendanceAddTest extends AppTest {

    @Test
    public void postsTheTickedStudents() throws Exception {
        AttendanceAdd screen = open("7", "Attendance");
        // open waits for the first reply only on the other screens, so here the student list must
        // be waited for explicitly.
        replied(screen.pDialog);

        click(screen.getView().findViewById(R.id.select_students));
        // Places 0 and 1 are the first two loaded students. The button label then lists their
        // names, each followed by a space.
        tick(0, 1);
        assertEquals("Asha Bharat ", screen.selectStudentsButton.getText().toString());
        click(screen.getView().findViewById(R.id.buttonPostAttendance));
        replied(screen.pDialog);

        // The stored array holds the two ticked students' ids, 12 then 15.
        assertEquals("[\"12\",\"15\"]", server.stored("addattendance").get(0).getJSONArray("students").toString());
        assertEquals("Attendance Posted Successfully", latestMessage());
        // A successful post clears the selection, so the next post starts with nothing ticked.
        assertEquals("- Select Student -", screen.selectStudentsButton.getText().toString());
        assertTrue(screen.selectedStudentsID.isEmpty());
    }

    @Test
    public void aRefusedPostKeepsTheTickedStudentsForTheNextPost() throws Exception {
        AttendanceAdd screen = open("7", "Attendance");
        replied(screen.pDialog);
        click(screen.getView().findViewById(R.id.select_students));
        tick(0, 1);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // With the session id switched to 9, the server's classOf refuses the post, because 9 is
        // no class teacher there.
        session.setUserObject("9", "id");
        click(screen.getView().findViewById(R.id.buttonPostAttendance));
        replied(screen.pDialog);
        assertEquals("You are not a class teacher", latestMessage());

        // The ticks must survive the refusal: after restoring id 7, a second post stores the same
        // two ids without ticking again.
        session.setUserObject("7", "id");
        click(screen.getView().findViewById(R.id.buttonPostAttendance));
        replied(screen.pDialog);
        assertEquals("[\"12\",\"15\"]", server.stored("addattendance").get(0).getJSONArray("students").toString());
    }

    @Test
    public void withNoneTickedAsksAllPresentThenPostsAnEmptyList() throws Exception {
        AttendanceAdd screen = open("7", "Attendance");
        replied(screen.pDialog);

        // With nothing ticked, the screen asks for confirmation first, and the negative button
        // must send nothing.
        click(screen.getView().findViewById(R.id.buttonPostAttendance));
        assertEquals("Are you sure all Students Are present ??", latestMessage());
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(server.stored("addattendance").isEmpty());

        click(screen.getView().findViewById(R.id.buttonPostAttendance));
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        replied(screen.pDialog);
        // Attendance is stored as an empty list exactly as posted. The server's studentIds widens
        // an empty list to the whole class only for remarks.
        assertEquals("[]", server.stored("addattendance").get(0).getJSONArray("students").toString());
    }

    @Test
    public void aClassWithoutStudentsShowsTheServerErrorAndTheNotice() throws Exception {
        AttendanceAdd screen = open("8", "Attendance");
        replied(screen.pDialog);
        // Teacher 8's class has no students, so the server's "No students found" refusal appears
        // as a dialog. After that, the select button shows its own notice instead of a list.
        assertEquals("No students found", latestMessage());

        click(screen.getView().findViewById(R.id.select_students));
        assertEquals("No students found in this class", latestMessage());
    }

    @Test
    public void aNetworkFailureShowsTheErrorDialog() throws Exception {
        // This must run before open, so the very first request goes to a closed port and the error
        // dialog carries the connection failure.
        serverUnreachable();
        AttendanceAdd screen = open("7", "Attendance");
        replied(screen.pDialog);
        assertTrue(latestDialog().isShowing());
        assertTrue(latestMessage(), latestMessage().contains("ConnectException"));
    }
}
