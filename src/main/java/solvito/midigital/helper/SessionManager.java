/*
 * Stores a login flag and any string values for the user in a private SharedPreferences file, and
 * converts UTC timestamps into Indian local time for display. The constructor opens the file and
 * one editor that every setter reuses, committing synchronously after each write. Role checks read
 * the stored "usertype" value, so it must be saved through setUserObject first.
 */
package solvito.midigital.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "MIDigital";

    private static String TAG = SessionManager.class.getSimpleName();

    // All Shared Preferences Keys
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";

    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's life, and each setter commits right after its put.
        editor = pref.edit();
    }

    public void setLogin(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!");
    }

    public void setUserObject(String userObject, String keyValue) {
        editor.putString(keyValue, userObject);
        editor.commit();
    }

    public String getUserObject(String keyValue) {
        // Returns null when nothing was stored under the key.
        return pref.getString(keyValue, null);
    }

    public boolean isStudent() {
        // Matches "s" in any case; if no usertype is stored, getUserObject returns null and this
        // throws NullPointerException.
        if (getUserObject("usertype").equalsIgnoreCase("s")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTeacher() {
        if (getUserObject("usertype").equalsIgnoreCase("t")) {
            return true;
        } else {
            return false;
        }
    }

    public void alreadyRegister() {

    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" string and reformats it for Asia/Kolkata, five and a half
     * hours ahead, so a time of 10:30:00 becomes 04:00 PM.
     */
    public String formatDate(String d) {
        // Input DataFormat.
        SimpleDateFormat formatLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Output DataFormat.
        SimpleDateFormat formatShort = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

        // Here timezones are specified to highlight the point that the "dates"
        // are in different time zones.
        formatLong.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatShort.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        String date = "";
        try {
            date = formatShort.format(formatLong.parse(d));
        } catch (ParseException e) {
            // On unparseable input the empty string set above is returned.
            e.printStackTrace();
        }
        return date;
    }
}
