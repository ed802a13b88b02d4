/*
 * Lets a teacher post a titled remark either to chosen students of one class or, after a
 * confirmation, to the whole class. It does this through three Volley POST requests to the same
 * endpoint, told apart by their "tag" parameter. When the view is created, the teacher's classes
 * are fetched into the spinner. Picking a class clears the current pick and fetches that class's
 * students into parallel name and id lists, and the multi-choice dialog records picks into
 * parallel selection lists. Posting checks the title and text, joins the picked ids into one
 * string and sends them with the class, school and teacher values from the session. One shared
 * progress dialog is shown while any request runs.
 */
package solvito.midigital.Remark;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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

/**
 * Keeps position-aligned list pairs: list_classID[i] is the id of spinner row list_className[i],
 * and list_studentID[i] is the id of dialog row list_studentName[i]. Readers index one list by the
 * other's position, so both lists of a pair must always be changed together.
 */
public class RemarkAdd extends Fragment {

    private static final String TAG = "Add Remark";
    public ProgressDialog pDialog;
    private AlertDialog.Builder alertDialog;
    private AlertDialog.Builder confirmDialog;
    private View rootView;
    private EditText remarkText;
    private EditText remarkTitle;
    private Button buttonPostRemark;
    private ListView listView;
    private SessionManager session;
    public List<String> list_className = new ArrayList<String>();
    public List<String> list_classID = new ArrayList<String>();
    public List<String> list_studentName = new ArrayList<String>();
    public List<String> list_studentID = new ArrayList<String>();

    private Spinner spinnerClass;
    public Button selectStudentsButton;
    /**
     * Snapshot of list_studentName taken each time the dialog opens; the dialog's click positions
     * index into it.
     */
    public CharSequence[] students;
    /**
     * Names and ids of the picked students, in pick order. Only the ids are sent by postRemark;
     * the names only label the select button.
     */
    public ArrayList<CharSequence> selectedStudents = new ArrayList<>();
    public ArrayList<CharSequence> selectedStudentsID = new ArrayList<CharSequence>();
    /**
     * Id of the class last picked in the spinner. It is not cleared when the placeholder is
     * chosen, but posting is switched off then.
     */
    public String currentClass;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_remark_add, container, false);
        alertDialog = new AlertDialog.Builder(rootView.getContext());
        confirmDialog = new AlertDialog.Builder(rootView.getContext());
        pDialog = new ProgressDialog(rootView.getContext());
        pDialog.setCancelable(false);

        remarkText = rootView.findViewById(R.id.remarkText);
        remarkTitle = rootView.findViewById(R.id.remarkTitle);
        session = new SessionManager(rootView.getContext());

        spinnerClass = rootView.findViewById(R.id.spinnerClass);
        // The class request completes later, through Volley's main-thread delivery, so its handler
        // runs after the buttons further down have been assigned.
        getClass(session.getUserObject("school"), session.getUserObject("id"));

        spinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Students picked for the previous class do not belong to the new one.
                selectedStudents.clear();
                selectedStudentsID.clear();
                // Position 0 is the placeholder, so choosing it loads nothing and switches posting
                // off until a real class is chosen again.
                if (position != 0) {
                    // For example, picking the second real class at position 2 sends
                    // list_classID.get(2), because the placeholder shifts every class down one
                    // place.
                    getStudents(session.getUserObject("school"), list_classID.get(position));
                    currentClass = list_classID.get(position);
                    // Posting is enabled before any student is picked, since an empty selection
                    // means the whole class.
                    buttonPostRemark.setEnabled(true);
                } else {
                    list_studentName.clear();
                    list_studentID.clear();
                    selectStudentsButton.setText("- Select Students -");
                    buttonPostRemark.setEnabled(false);
                }
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The spinner listener above reads these fields only when it runs, not when it is
        // registered.
        buttonPostRemark = rootView.findViewById(R.id.buttonPostRemark);
        selectStudentsButton = rootView.findViewById(R.id.select_students);

        // The controls start disabled and are enabled once classes load; the title field is never
        // locked here.
        selectStudentsButton.setEnabled(false);
        remarkText.setEnabled(false);
        buttonPostRemark.setEnabled(false);

        selectStudentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is empty before a class is chosen, after the placeholder is chosen, or
                // after a failed student load, and then only an information message appears.
                if (list_studentName.size() > 0) {
                    showSelectStudentDialog();
                } else {
                    alertDialog.setIcon(R.drawable.info);
                    alertDialog.setTitle("Information ");
                    alertDialog.setMessage("No students found in this class");
                    alertDialog.show();
                }
            }
        });

        buttonPostRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String rTitle = remarkTitle.getText().toString();
                final String rDesc = remarkText.getText().toString();
                // Both fields must contain non-whitespace text, but the untrimmed text is what
                // gets sent.
                if (rTitle.trim().length() > 0 && rDesc.trim().length() > 0) {
                    // With no students picked, the same call is made with the empty list, which
                    // postRemark turns into an empty students value. The user is asked first
                    // because that posts to the entire class.
                    if(selectedStudentsID.size() > 0){
                        postRemark(currentClass, session.getUserObject("school"), session.getUserObject("id"), selectedStudentsID, rTitle, rDesc);
                    }else{
                        confirmDialog.setTitle("Confirm");
                        confirmDialog.setMessage("This will post remark for entire class, Are you sure ?");
                        confirmDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        confirmDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                               postRemark(currentClass, session.getUserObject("school"), session.getUserObject("id"), selectedStudentsID, rTitle, rDesc);
                            }
                        });

                        // The negative button has no listener, so it only closes the dialog and
                        // keeps the typed remark.
                        confirmDialog.setNegativeButton(android.R.string.no, null).show();
                    }
                } else {
                    alertDialog.setIcon(R.drawable.info);
                    alertDialog.setTitle("Information ");
                    alertDialog.setMessage("Please enter details to post");
                    alertDialog.show();
                }
            }
        });

        return rootView;
    }

    protected void showSelectStudentDialog() {
        // Rebuilt on every opening so it matches the student list loaded for the current class.
        students = list_studentName.toArray(new CharSequence[list_studentName.size()]);

        boolean[] checkedStudents = new boolean[students.length];

        for(int i = 0; i < students.length; i++) {
            // Check marks are restored by id, so a student already in the selection shows checked.
            checkedStudents[i] = selectedStudentsID.contains(list_studentID.get(i));
        }

        DialogInterface.OnMultiChoiceClickListener studentsDialogListener =
                new DialogInterface.OnMultiChoiceClickListener() {
                    // which is the tapped row's position. It is valid for both students and
                    // list_studentID because both come from the same aligned lists. Unticking
                    // removes the first equal entry from each selection list.
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked){
                            selectedStudents.add(students[which]);
                            selectedStudentsID.add(list_studentID.get(which));
                        } else {
                            selectedStudents.remove(students[which]);
                            selectedStudentsID.remove(list_studentID.get(which));
                        }
                        // Runs after every tick or untick so the button label follows the
                        // selection at once.
                        onChangeSelectedStudent();
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle("Select Students");
        builder.setMultiChoiceItems(students, checkedStudents, studentsDialogListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void onChangeSelectedStudent() {
        // When the last student is unticked, the label resets and the post button keeps its state,
        // since posting to the whole class is still allowed.
        if(selectedStudentsID.size() <= 0){
            selectStudentsButton.setText("- Select Student -");
            return;
        }else{
            buttonPostRemark.setEnabled(true);
        }

        // Names are joined with a trailing space each; picking Tom and then Eva gives the label
        // "Tom Eva ".
        StringBuilder stringBuilder = new StringBuilder();
        for (CharSequence student: selectedStudents) {
            stringBuilder.append(student + " ");
        }
        selectStudentsButton.setText(stringBuilder.toString());
    }


    /**
     * Sends one remark with its class, school and teacher values. The parameter selectedStudentsID
     * shadows the field, but both callers pass that same field list.
     */
    private void postRemark(final String class_id, final String school, final String teacher_id, ArrayList<CharSequence> selectedStudentsID,
                            final String title, final String desc) {

        // Student ids are sent as one string, each followed by '-'
        final StringBuilder studentArrayString = new StringBuilder();
        for (CharSequence student : selectedStudentsID) {
            // For ids 12 and 15 this gives "12-15-", and an empty selection gives an empty string.
            // The string is built before the request is queued, so ticks made while it is in
            // flight do not change what is sent.
            studentArrayString.append(student + "-");
        }
        String tag_string_req = "Post Remark";
        pDialog.setMessage("Posting Remark ...");
        showDialog();

        // All three requests in this class go to AppConfig.URL_LOGIN; the tag parameter tells the
        // server which action to perform.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Remark post: " + response);
                // The progress dialog is hidden before parsing, so it also closes when the reply
                // is not valid JSON.
                hideDialog();
                // Selection is cleared only when the remark is recorded. A server or network error
                // leaves it in place so the same students can be sent again.
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not readable as a
                    // boolean, which lands in the catch below.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        alertDialog.setIcon(R.drawable.info);
                        alertDialog.setTitle("Information");
                        alertDialog.setMessage("Remark Posted Successfully");
                        alertDialog.show();
                        // On success the form fields and the selection reset. The chosen class,
                        // its student list and the enabled post button stay, so another remark can
                        // go to the same class.
                        remarkText.setText("");
                        remarkTitle.setText("");
                        selectedStudents.clear();
                        selectedStudentsID.clear();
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
                Log.e(TAG, "Error: " + error.getMessage());
                alertDialog.setIcon(R.drawable.error);
                alertDialog.setTitle("Error ");
                // Volley errors such as timeouts can have no message, so fallback text is used. It
                // points to sent items because a slow reply does not show whether the remark was
                // stored.
                if (error.getMessage() != null) {
                    alertDialog.setMessage(error.getMessage());
                } else {
                    alertDialog
                            .setMessage("Seems internet is working too slow, Please check sent items for posted content");
                }
                alertDialog.show();

                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "addremark");
                params.put("school", school);
                params.put("class", class_id);
                params.put("teacher", teacher_id);
                params.put("title", title);
                params.put("desc", desc);
                params.put("students", studentArrayString.toString());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Replaces the student lists with the server's list for class_id. Until the reply arrives, the
     * lists still hold the previous class's students.
     */
    private void getStudents(final String school, final String class_id) {
        // Tag used to cancel the request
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
                    if (!error) {
                        // Each entry needs both a name and an id. Both are added in the same
                        // iteration, so the two lists stay the same length.
                        JSONArray jsonArray = jObj.optJSONArray("data");
                        list_studentName.clear();
                        list_studentID.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            list_studentName.add(c.getString("name"));
                            list_studentID.add(c.getString("id"));
                        }
                        // The label changes here only after a successful load; the selection was
                        // already cleared by the spinner listener.
                        selectStudentsButton.setText("- None Selected -");

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(),
                                android.R.layout.simple_list_item_1, list_studentName);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    } else {
                        // On a server error both lists are emptied, so the select button reports
                        // that no students were found rather than showing another class's names.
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
                Log.e(TAG, "Error: " + error.getMessage());
                alertDialog.setIcon(R.drawable.error);
                alertDialog.setTitle("Error ");
                // Unlike the other two error handlers there is no fallback text, so an error
                // without a message shows whatever message the builder last held.
                if (error.getMessage() != null) {
                    alertDialog.setMessage(error.getMessage());
                }
                alertDialog.show();

                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "getstudents");
                params.put("school", school);
                params.put("class", class_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Loads the teacher's classes into the spinner and unlocks the form. It is called once, from
     * onCreateView.
     */
    private void getClass(final String school, final String teacher_id) {
        // Tag used to cancel the request
        final String tag_string_req = "req_class";

        pDialog.setMessage("Loading Class ...");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "class Response: " + response);
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {
                        JSONArray jsonArray = jObj.optJSONArray("data");
                        list_classID.clear();
                        list_className.clear();
                        // Placeholder row with id "0" at position 0, which the spinner listener
                        // treats as no class. For example, a server list of two classes gives
                        // three rows, with the real classes at positions 1 and 2.
                        list_classID.add("0");
                        list_className.add("Please Select Class");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            list_classID.add(c.getString("class_id"));
                            list_className.add(c.getString("class_name"));
                        }
                        // Posting stays off until a real class is picked in the spinner.
                        selectStudentsButton.setEnabled(false);
                        buttonPostRemark.setEnabled(false);

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(),
                                android.R.layout.simple_spinner_item, list_className);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Setting the adapter makes position 0 the selection, so the listener's
                        // placeholder branch keeps posting off.
                        spinnerClass.setAdapter(dataAdapter);

                        // The select button is enabled even before a class is chosen; tapping it
                        // then finds an empty list and shows the information message.
                        selectStudentsButton.setEnabled(true);
                        remarkText.setEnabled(true);

                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        alertDialog.setIcon(R.drawable.error);
                        alertDialog.setTitle("Error ");
                        alertDialog.setMessage(errorMsg);
                        alertDialog.show();
                        // A server error locks the form again, since no class can be chosen.
                        selectStudentsButton.setEnabled(false);
                        remarkText.setEnabled(false);
                        buttonPostRemark.setEnabled(false);
                    }
                } catch (JSONException e) {
                    // A malformed reply leaves the controls as they were, so they stay disabled
                    // from onCreateView unless an earlier load enabled them.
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
                Log.e(TAG, "Error: " + error.getMessage());
                alertDialog.setIcon(R.drawable.error);
                alertDialog.setTitle("Error ");

                if (error.getMessage() != null) {
                    alertDialog.setMessage(error.getMessage());
                } else {
                    alertDialog.setMessage("Seems internet is working too slow");
                }

                alertDialog.show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "getclass");
                params.put("school", school);
                params.put("teacher", teacher_id);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * All requests share one progress dialog, so a request started while another's dialog is up
     * does not show it twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Every success and error handler calls this, and the first reply to arrive closes the shared
     * dialog. A dialog that is already closed is left alone.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
