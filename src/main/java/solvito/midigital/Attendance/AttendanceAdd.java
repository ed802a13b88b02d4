/*
 * Loads the students linked to the signed-in teacher's school and id, lets the teacher tick some
 * of them in a multi-choice dialog, and posts the ticked student IDs as one attendance record.
 * onCreateView starts the student request at once, so the name and ID lists fill asynchronously
 * and stay empty until the reply arrives. The dialog, the button label and the post share
 * selectedStudents and selectedStudentsID: the dialog keeps them in step and a successful post
 * clears them. Both requests use one blocking progress dialog and report failures through a shared
 * alert builder.
 */
package solvito.midigital.Attendance;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solvito.midigital.R;
import solvito.midigital.app.AppConfig;
import solvito.midigital.app.AppController;
import solvito.midigital.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceAdd extends Fragment{
    private static final String TAG = "Add Attendence";
    public ProgressDialog pDialog;
    private ListView listView;
    private SessionManager session;
    public Button selectStudentsButton;
    private Button buttonPostAttendence;
    private AlertDialog.Builder alertDialog;
    private AlertDialog.Builder confirmDialog;
    private View rootView;
    /**
     * Parallel lists filled by getStudents. Index i of the names belongs to index i of the IDs,
     * and showSelectStudentDialog relies on this when it maps a dialog position to an ID.
     */
    public List<String> list_studentName = new ArrayList<String>();
    public List<String> list_studentID = new ArrayList<String>();
    /**
     * Snapshot of the names taken each time the dialog opens; the click listener reads it by
     * position.
     */
    public CharSequence[] students;
    /**
     * Names of ticked students, used only to build the button label; the matching IDs in
     * selectedStudentsID are what gets posted.
     */
    public ArrayList<CharSequence> selectedStudents = new ArrayList<CharSequence>();
    public ArrayList<CharSequence> selectedStudentsID = new ArrayList<CharSequence>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_attendance_add, container, false);

        // Builders are kept and reused, so every show() creates a new dialog from whatever icon,
        // title and message were set last.
        alertDialog = new AlertDialog.Builder(rootView.getContext());
        confirmDialog = new AlertDialog.Builder(rootView.getContext());

        pDialog = new ProgressDialog(rootView.getContext());
        // Not cancelable, so the screen stays blocked until hideDialog runs in a response or error
        // callback.
        pDialog.setCancelable(false);
        session = new SessionManager(rootView.getContext());

        // Fired before the buttons are wired; a click that comes before the reply sees empty lists
        // and gets the no-students notice.
        getStudents(session.getUserObject("school"),session.getUserObject("id"));

        buttonPostAttendence = rootView.findViewById(R.id.buttonPostAttendance);
        selectStudentsButton = rootView.findViewById(R.id.select_students);


        selectStudentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (list_studentName.size()>0){
                    showSelectStudentDialog();
                }else {
                    alertDialog.setIcon(R.drawable.info);
                    alertDialog.setTitle("Information ");
                    alertDialog.setMessage("No students found in this class");
                    alertDialog.show();
                }

            }
        });

        buttonPostAttendence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // With students ticked the post goes straight out. With none ticked an empty list
                // would be posted, so the teacher must first confirm that everyone is present.
                if (selectedStudentsID.size() > 0 ){
                    postAttendence(session.getUserObject("school"),session.getUserObject("id"),selectedStudentsID);
                }
                else{
                    confirmDialog.setTitle("Confirm");
                    confirmDialog.setMessage("Are you sure all Students Are present ??");
                    confirmDialog.setIcon(R.drawable.info);

                    // The listener is set again on each click; it posts the same empty
                    // selectedStudentsID, whose joined students string is then empty.
                    confirmDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            postAttendence(session.getUserObject("school"),session.getUserObject("id"),selectedStudentsID);
                        }});

                    confirmDialog.setNegativeButton(android.R.string.no, null).show();
                }
            }
        });


        return rootView;
    }

    /**
     * Rebuilds the choices from the current names on every open. Checked state is restored by
     * matching IDs, so each of two students with the same name keeps its own state on reopen.
     */
    protected void showSelectStudentDialog() {
        students = list_studentName.toArray(new CharSequence[list_studentName.size()]);
        boolean[] checkedStudents = new boolean[students.length]; // this will checked the items when dialog opens

        // The loop by position needs both lists to have the same length; e.g. IDs ["12","15"] with
        // "15" selected gives checked [false, true].
        for(int i = 0; i < students.length; i++)
            checkedStudents[i] = selectedStudentsID.contains(list_studentID.get(i));

        DialogInterface.OnMultiChoiceClickListener studentsDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Ticking appends both name and ID; unticking removes the first equal entry from
                // each list, which for the IDs is the one this position added.
                if(isChecked){
                    selectedStudents.add(students[which]);
                    selectedStudentsID.add(list_studentID.get(which));
                }else {
                    selectedStudents.remove(students[which]);
                    selectedStudentsID.remove(list_studentID.get(which));
                }
                // The label is refreshed after every single toggle, not when the dialog closes.
                onChangeSelectedStudent();
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle("Select Students");
        builder.setMultiChoiceItems(students, checkedStudents, studentsDialogListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds the button label from the ticked names in tick order, each followed by a space, e.g.
     * ticking N1 then N2 gives "N1 N2 ".
     */
    protected void onChangeSelectedStudent() {
        // An empty selection puts back the placeholder; a non-empty one enables the post button.
        if (selectedStudentsID.size() <= 0){
            selectStudentsButton.setText("- Select Student -");
        }else {
            buttonPostAttendence.setEnabled(true);
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (CharSequence student : selectedStudents){
            stringBuilder.append(student+ " ");
        }

        // keep the placeholder text when nothing is selected
        if (selectedStudentsID.size() > 0){
            selectStudentsButton.setText(stringBuilder.toString());
        }

    }

    /**
     * The students string is built here, before queuing, so changes to the selection after this
     * call do not alter what getParams sends.
     */
    private void postAttendence(final String school, final String teacher_id,final ArrayList<CharSequence> selectedStudentsID) {
        String tag_string_req = "Post Attendance";

        pDialog.setMessage("Posting Attendance ...");
        showDialog();

        // Each ID is followed by a hyphen, so IDs 12 and 15 give "12-15-" and an empty selection
        // gives an empty string.
        final StringBuilder studentArrayString = new StringBuilder();

        for (CharSequence student : selectedStudentsID){
            studentArrayString.append(student + "-");
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Attendance post: " + response);
                // The progress dialog is hidden before parsing, so it closes whatever the reply
                // contains.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when error is missing or not a boolean, which lands in the
                    // JSONException branch with the selection kept.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // The selection is dropped only once the post is recorded, so a refused
                        // post can be sent again as it was.
                        selectedStudents.clear();
                        selectedStudentsID.clear();
                        alertDialog.setIcon(R.drawable.info);
                        alertDialog.setTitle("Information");
                        alertDialog.setMessage("Attendance Posted Successfully");
                        alertDialog.show();
                        // The label is reset by hand because clearing the lists does not call
                        // onChangeSelectedStudent.
                        selectStudentsButton.setText("- Select Student -");
                    } else {
                        String errorMsg = jObj.getString("error_msg");

                        alertDialog.setIcon(R.drawable.error);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(errorMsg);
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alertDialog.setIcon(R.drawable.error);
                    alertDialog.setTitle("Error ");
                    alertDialog.setMessage("Json error: " + e.getMessage());
                    alertDialog.show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the selection stays as it was; when the error
                // carries no message a fixed text is shown instead.
                Log.e(TAG, "Error: " + error.getMessage());
                alertDialog.setIcon(R.drawable.error);
                alertDialog.setTitle("Error ");
                if (error.getMessage() != null){
                    alertDialog.setMessage(error.getMessage());
                }else {
                    alertDialog.setMessage("Seems internet is working too slow");
                }
                alertDialog.show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "addattendance");
                params.put("school",school);
                params.put("teacher",teacher_id);
                params.put("students",studentArrayString.toString());

                return params;
            }

        };

        // Queued on the app-wide request queue; the listeners run later on the main thread.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Replaces both student lists from the server reply for this school and teacher.
     */
    private void getStudents(final String school, final String teacher_id) {
        String tag_string_req = "req_students";

        pDialog.setMessage("Loading Students ...");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Student Response: " + response);
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Success json
                    if (!error) {
                        JSONArray jsonArray = jObj.optJSONArray("data");

                        // Both lists are cleared together before refilling, so positions keep
                        // pairing names with IDs.
                        list_studentName.clear();
                        list_studentID.clear();

                        // e.g. data [{"name":"N1","id":"12"}] gives names [N1] and IDs [12].
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject c = jsonArray.getJSONObject(i);
                            list_studentName.add(c.getString("name"));
                            list_studentID.add(c.getString("id"));
                        }

                        // Marks the load as done and enables the selection button.
                        selectStudentsButton.setText("- Select Students -");
                        selectStudentsButton.setEnabled(true);

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_list_item_1, list_studentName);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    } else {
                        // On a server-side error both lists are emptied, so the select button then
                        // shows the no-students notice.
                        list_studentName.clear();
                        list_studentID.clear();
                        selectStudentsButton.setText("- Select Students -");

                        String errorMsg = jObj.getString("error_msg");
                        alertDialog.setIcon(R.drawable.error);
                        alertDialog.setTitle("Error ");
                        alertDialog.setMessage(errorMsg);
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A record without a name or id leaves the lists unmatched, so none is kept.
                    list_studentName.clear();
                    list_studentID.clear();
                    alertDialog.setIcon(R.drawable.error);
                    alertDialog.setTitle("Error ");
                    alertDialog.setMessage("Json error: " + e.getMessage());
                    alertDialog.show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load leaves the lists as they were before this request, empty on first
                // load.
                Log.e(TAG, "Error: " + error.getMessage());
                alertDialog.setIcon(R.drawable.error);
                alertDialog.setTitle("Error ");
                if (error.getMessage() != null){
                    alertDialog.setMessage(error.getMessage());
                }else {
                    alertDialog.setMessage("Seems internet is working too slow, Please check sent items for posted content");
                }
                alertDialog.show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "getstudentsbyteacher");
                params.put("school",school);
                params.put("teacher", teacher_id);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The guards keep a second show or dismiss from acting on a dialog already in that state,
     * since both requests share pDialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

}
