/*
 * Checks the remark screen, where picking a class in the spinner loads that class's students
 * before any can be ticked. The tests cover posting for ticked students, posting with none ticked
 * for the whole class, switching classes, empty details, an empty class, a teacher without classes
 * and an unreachable server. withClass and pickClass wait on the progress dialog after each step
 * that may send a request, so assertions never read a half-loaded screen.
 */
package solvito.midigital.Remark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import solvito.midigital.AppTest;
import solvito.midigital.R;

public class RemarkAddTest extends AppTest {

    /** Opens the screen for teacher 7 and picks the class at this spinner position, once its students are in. */
    private RemarkAdd withClass(int position) throws Exception {
        RemarkAdd screen = open("7", "Remark");
        // This waits only for the class list; the students arrive after pickClass.
        replied(screen.pDialog);
        pickClass(screen, position);
        return screen;
    }

    /** Picks the class at this spinner position and waits for any students it loads. */
    private void pickClass(RemarkAdd screen, int position) throws Exception {
        ((Spinner) screen.getView().findViewById(R.id.spinnerClass)).setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // replied also returns at once when nothing was requested, since it stops as soon as the
        // dialog is not showing.
        replied(screen.pDialog);
    }

    private void type(RemarkAdd screen, String title, String text) {
        ((EditText) screen.getView().findViewById(R.id.remarkTitle)).setText(title);
        ((EditText) screen.getView().findViewById(R.id.remarkText)).setText(text);
    }

    @Test
    public void postsTheRemarkForTheTickedStudent() throws Exception {
        // Position 1 is the first class after the placeholder, and the server stores its id, 3.
        RemarkAdd screen = withClass(1);
        click(screen.getView().findViewById(R.id.select_students));
        // Place 1 is the second student of class 3, whose id is 15.
        tick(1);
        type(screen, "Well done", "Best project in class");
        click(screen.getView().findViewById(R.id.buttonPostRemark));
        replied(screen.pDialog);

        JSONObject stored = server.stored("addremark").get(0);
        assertEquals("3", stored.getString("class"));
        assertEquals("[\"15\"]", stored.getJSONArray("students").toString());
        assertEquals("Well done", stored.getString("title"));
        assertEquals("Remark Posted Successfully", latestMessage());
        // As on the attendance screen, a successful post clears the ticked students.
        assertEquals("- Select Student -", screen.selectStudentsButton.getText().toString());
    }

    @Test
    public void withNoneTickedAsksForTheEntireClassThenPostsAnEmptyList() throws Exception {
        RemarkAdd screen = withClass(1);
        type(screen, "Trip", "Bring lunch on Friday");
        click(screen.getView().findViewById(R.id.buttonPostRemark));
        // This confirmation text differs from the attendance screen's, and the positive button is
        // what sends the post.
        assertEquals("This will post remark for entire class, Are you sure ?", latestMessage());
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        replied(screen.pDialog);

        // The stored list names every student of class 3: 12, 15 and 18. For remarks, the server's
        // studentIds widens an empty posted list to the whole class.
        assertEquals("[\"12\",\"15\",\"18\"]", server.stored("addremark").get(0).getJSONArray("students").toString());
    }

    @Test
    public void anotherClassDropsTheTickedStudentsAndThePlaceholderStopsPosting() throws Exception {
        RemarkAdd screen = withClass(1);
        click(screen.getView().findViewById(R.id.select_students));
        tick(1);
        // Moving to class 2 must drop the tick made in class 1, so the next post asks again for
        // the entire class.
        pickClass(screen, 2);
        type(screen, "Trip", "Bring lunch on Friday");
        click(screen.getView().findViewById(R.id.buttonPostRemark));
        assertEquals("This will post remark for entire class, Are you sure ?", latestMessage());

        // Back on the placeholder, the post button is disabled, so nothing can be posted without a
        // class.
        pickClass(screen, 0);
        assertFalse(screen.getView().findViewById(R.id.buttonPostRemark).isEnabled());
    }

    @Test
    public void emptyDetailsAreNotPosted() throws Exception {
        RemarkAdd screen = withClass(1);
        // Text made only of spaces is refused before any request, and the server stores nothing.
        type(screen, "Trip", "  ");
        click(screen.getView().findViewById(R.id.buttonPostRemark));
        assertEquals("Please enter details to post", latestMessage());
        assertTrue(server.stored("addremark").isEmpty());
    }

    @Test
    public void aClassWithoutStudentsShowsTheServerErrorAndTheNotice() throws Exception {
        // The second class has no students. The server's refusal shows as a dialog, and the select
        // button then shows its own notice.
        RemarkAdd screen = withClass(2);
        assertEquals("No students found", latestMessage());

        click(screen.getView().findViewById(R.id.select_students));
        assertEquals("No students found in this class", latestMessage());
    }

    @Test
    public void noClassesShowTheServersMessageAndSwitchInputsOff() throws Exception {
        // Teacher 9 has no class, so getclass is refused. The selector, the remark text and the
        // post button must all be disabled.
        RemarkAdd screen = open("9", "Remark");
        replied(screen.pDialog);
        assertEquals("No class found for this teacher", latestMessage());
        assertFalse(screen.getView().findViewById(R.id.select_students).isEnabled());
        assertFalse(screen.getView().findViewById(R.id.remarkText).isEnabled());
        assertFalse(screen.getView().findViewById(R.id.buttonPostRemark).isEnabled());
    }

    @Test
    public void aNetworkFailureShowsTheErrorDialog() throws Exception {
        // Set before open, so the class list request fails with a connection error.
        serverUnreachable();
        RemarkAdd screen = open("7", "Remark");
        replied(screen.pDialog);
        assertTrue(latestMessage(), latestMessage().contains("ConnectException"));
    }
}
