/*
 * Checks the homework screen. A post picks a class in the spinner, fills the title and text, and
 * then the test reads what the server stored. Further tests cover the checks made before sending,
 * a post the server refuses, and a teacher with no classes. pick sets every input and clicks post
 * in one step, so each test varies only the spinner position and the texts.
 */
package solvito.midigital.Homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import solvito.midigital.AppTest;
import solvito.midigital.R;
import solvito.midigital.helper.SessionManager;

public class HomeworkAddTest extends AppTest {

    /**
     * open has already waited for the attendance screen's reply; this waits for the homework
     * screen's own class list.
     */
    private HomeworkAdd loaded(String teacher) throws Exception {
        HomeworkAdd screen = open(teacher, "Homework");
        replied(screen.pDialog);
        return screen;
    }

    private void pick(HomeworkAdd screen, int position, String title, String text) {
        ((Spinner) screen.getView().findViewById(R.id.spinnerClass)).setSelection(position, false);
        // Idles the main looper so the spinner's new selection is handled before the texts are
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.getView().findViewById(R.id.homeworkTitle)).setText(title);
        ((EditText) screen.getView().findViewById(R.id.homeworkText)).setText(text);
        click(screen.getView().findViewById(R.id.buttonPostHomework));
    }

    @Test
    public void postsHomeworkToThePickedClass() throws Exception {
        HomeworkAdd screen = loaded("7");
        // Position 2 is the second class after the placeholder at 0, and the server stores its id,
        // 4.
        pick(screen, 2, "Fractions", "Page 12, 1 to 5");
        replied(screen.pDialog);

        JSONObject stored = server.stored("addhomework").get(0);
        assertEquals("4", stored.getString("class"));
        assertEquals("Fractions", stored.getString("title"));
        assertEquals("Page 12, 1 to 5", stored.getString("desc"));
        assertEquals("Homework Posted Successfully", latestMessage());
        // A successful post also empties the title field.
        assertEquals("", ((EditText) screen.getView().findViewById(R.id.homeworkTitle)).getText().toString());
    }

    @Test
    public void aClassAndDetailsAreNeededToPost() throws Exception {
        HomeworkAdd screen = loaded("7");
        // The placeholder at position 0 is refused even when the title and text are filled in.
        pick(screen, 0, "Fractions", "Page 12");
        assertEquals("Please Select Class", latestMessage());

        // A title made only of a space counts as empty.
        pick(screen, 1, " ", "Page 12");
        assertEquals("Please enter details to post", latestMessage());
        // Returning to the placeholder after a real class is refused again.
        pick(screen, 0, "Fractions", "Page 12");
        assertEquals("Please Select Class", latestMessage());
        // None of these refusals opened the progress dialog or reached the server.
        assertFalse(screen.pDialog.isShowing());
        assertTrue(server.stored("addhomework").isEmpty());
    }

    @Test
    public void aRefusedPostShowsTheServersMessageAsAToast() throws Exception {
        HomeworkAdd screen = loaded("7");
        // Teacher 9 teaches no class, so the server's taughtClass refuses the post. The screen
        // shows that error_msg as a toast rather than a dialog.
        new SessionManager(RuntimeEnvironment.getApplication()).setUserObject("9", "id");
        pick(screen, 1, "Fractions", "Page 12");
        replied(screen.pDialog);

        assertEquals("You do not teach this class", ShadowToast.getTextOfLatestToast());
        assertTrue(server.stored("addhomework").isEmpty());
    }

    @Test
    public void noClassesShowTheServersMessageAndKeepPostingOff() throws Exception {
        HomeworkAdd screen = loaded("9");
        // The getclass refusal reaches the screen as a dialog, and the post button stays disabled.
        assertEquals("No class found for this teacher", latestMessage());
        assertFalse(screen.getView().findViewById(R.id.buttonPostHomework).isEnabled());
    }
}
