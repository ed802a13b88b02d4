/*
 * Checks that SessionManager keeps the login flag and user fields across separate instances, and
 * that it derives the user kind from usertype. It also checks how formatDate renders a server
 * timestamp or rejects other text.
 */
package solvito.midigital.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Robolectric gives each test a fresh application, so isLoggedIn starts out false here.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void keepsTheSignedInUser() {
        assertFalse(session.isLoggedIn());
        session.setLogin(true);
        session.setUserObject("7", "id");
        session.setUserObject("T", "usertype");

        // A second instance sees the same values, so they live in storage shared between instances
        // rather than in the object.
        SessionManager later = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(later.isLoggedIn());
        assertEquals("7", later.getUserObject("id"));
        assertTrue(later.isTeacher());
        assertFalse(later.isStudent());

        // A change made through one instance is seen at once by the other: "S" reads as a student
        // and no longer as a teacher.
        session.setUserObject("S", "usertype");
        assertTrue(later.isStudent());
        assertFalse(later.isTeacher());
    }

    @Test
    public void formatsAServerTimeInKolkata() {
        // The result is 5 h 30 min ahead of the input, the Kolkata offset from UTC, so 10:00
        // becomes 03:30 PM on the same day.
        assertEquals("05 Jan 2020 03:30 PM", session.formatDate("2020-01-05 10:00:00"));
        // Text in another pattern gives an empty string instead of an exception.
        assertEquals("", session.formatDate("5 Jan 2020"));
    }
}
