/*
 * Keeps exactly one screen fragment in the activity's content area. Launch and each options-menu
 * choice hand a new AttendanceAdd, HomeworkAdd or RemarkAdd to showScreen, which swaps it in.
 */
package solvito.midigital;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import solvito.midigital.Attendance.AttendanceAdd;
import solvito.midigital.Homework.HomeworkAdd;
import solvito.midigital.Remark.RemarkAdd;

/**
 * Launcher screen: shows attendance first, and its action bar menu switches between the three
 * screens.
 */
public class MainActivity extends Activity {

    /**
     * Item ids for the menu built in onCreateOptionsMenu. onOptionsItemSelected maps them back to
     * screens, so each one must stay distinct.
     */
    private static final int MENU_ATTENDANCE = 1;
    private static final int MENU_HOMEWORK = 2;
    private static final int MENU_REMARK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation such as a rotation, the fragment manager restores the shown fragment
        // itself. Adding one here as well would replace it with a fresh attendance screen.
        if (savedInstanceState == null) {
            showScreen(new AttendanceAdd());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ATTENDANCE, Menu.NONE, "Attendance").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_HOMEWORK, Menu.NONE, "Homework").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_REMARK, Menu.NONE, "Remark").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ATTENDANCE:
                showScreen(new AttendanceAdd());
                return true;
            case MENU_HOMEWORK:
                showScreen(new HomeworkAdd());
                return true;
            case MENU_REMARK:
                showScreen(new RemarkAdd());
                return true;
        }
        // Any other id, such as a platform item, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showScreen(Fragment screen) {
        // Each call puts a new instance in place of the current one, so a screen reopened from the
        // menu starts from scratch. With no addToBackStack, Back leaves the activity rather than
        // returning to the previous screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();
    }
}
