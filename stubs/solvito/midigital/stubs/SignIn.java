/*
 * Stand-in for the app's sign-in, which is not part of this code: stores a teacher of the stand-in
 * server's data file as the signed-in user, through SessionManager, as the sign-in would.
 */
package solvito.midigital.stubs;

import android.content.Context;

import solvito.midigital.helper.SessionManager;

public class SignIn {

    public static void teacher(Context context, String school, String teacherId) {
        SessionManager session = new SessionManager(context);
        session.setLogin(true);
        session.setUserObject(school, "school");
        session.setUserObject(teacherId, "id");
        session.setUserObject("t", "usertype");
    }
}
