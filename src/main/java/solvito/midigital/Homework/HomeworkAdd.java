/*
 * Loads the signed-in teacher's classes into a spinner and posts a homework title and description
 * to the chosen class. onCreateView starts the class request, and the post button stays disabled
 * until that request succeeds. The spinner listener keeps currentClass as the ID of the picked
 * class, with "0" meaning none. The button checks that value and the two text fields before
 * postHomework sends them. One reused AlertDialog and one non-cancelable progress dialog report
 * each request's outcome.
 */
package solvito.midigital.Homework;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.widget.Toast;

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

public class HomeworkAdd extends Fragment{
    private static final String TAG = "Add Homework";
    /**
     * A single dialog created once; each use overwrites its icon, title and message before showing
     * it.
     */
    public AlertDialog alertDialog;
    public ProgressDialog pDialog;
    private ListView listView;
    private SessionManager session;
    private Spinner spinnerClass;
    private EditText homeworkText;
    private EditText homeworkTitle;
    /**
     * Holds the selected class ID, or "0" while the placeholder is picked; the click handler
     * refuses to post on "0".
     */
    public String currentClass = "0";
    private Button buttonPostHomework;

    private View rootView;
    /**
     * Parallel to the spinner entries: position 0 is the placeholder with ID "0", and position i
     * maps to index i of list_classID.
     */
    public List<String> list_className = new ArrayList<String>();
    public List<String> list_classID = new ArrayList<String>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_homework_add, container, false);

        alertDialog = new AlertDialog.Builder(rootView.getContext()).create();

        pDialog = new ProgressDialog(rootView.getContext());
        // Not cancelable, so the screen stays blocked until hideDialog runs in a response or error
        // callback.
        pDialog.setCancelable(false);

        homeworkText = rootView.findViewById(R.id.homeworkText);
        homeworkTitle = rootView.findViewById(R.id.homeworkTitle);

        session = new SessionManager(rootView.getContext());

        spinnerClass = rootView.findViewById(R.id.spinnerClass);

        // Asynchronous; the spinner has no adapter until the reply arrives.
        getClass(session.getUserObject("school"),session.getUserObject("id"));

        spinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView parentView, View selectedItemView, int position, long id){

                // Position 0 is the placeholder. Picking it after a real class sets currentClass
                // back to "0", so nothing is posted until a class is chosen again.
                if (position != 0){
                    // e.g. with IDs ["0","7","9"], position 2 sets currentClass to "9".
                    currentClass =   list_classID.get(position);
                }else {
                    currentClass = "0";
                }

            }

            @Override
            public void onNothingSelected(AdapterView parentView) {
            }

        });

        buttonPostHomework = rootView.findViewById(R.id.buttonPostHomework);
        // Disabled until getClass succeeds, so no post can go out before the class list exists.
        buttonPostHomework.setEnabled(false);
        buttonPostHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String rTitle = homeworkTitle.getText().toString();
                String rDesc = homeworkText.getText().toString();
                // The class is checked first, then title and description. Only the blank check
                // uses trim, so the text is posted untrimmed, e.g. "  Maths " is sent as typed.
                if (currentClass .equals("0")) {
                    alertDialog.setIcon(R.drawable.info);
                    alertDialog.setTitle("Information ");
                    alertDialog.setMessage("Please Select Class");
                    alertDialog.show();
                }else if (rTitle.trim().length() > 0 && rDesc.trim().length() > 0 ){
                    postHomework(currentClass,session.getUserObject("school"),session.getUserObject("id"),rTitle,rDesc);
                }else {
                    alertDialog.setIcon(R.drawable.info);
                    alertDialog.setTitle("Information ");
                    alertDialog.setMessage("Please enter details to post");
                    alertDialog.show();
                }
            }
        });
        return rootView;
    }

    /**
     * Sends class, school, teacher, title and description in one POST. On success the text fields
     * are cleared while the chosen class stays selected.
     */
    private void postHomework(final String class_id, final String school, final String teacher_id,final String title,final String desc) {
        String tag_string_req = "Post Homework";

        pDialog.setMessage("Posting Homework ...");
        showDialog();


        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Homework post: " + response);
                // The progress dialog is hidden before parsing, so it closes whatever the reply
                // contains.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        alertDialog.setIcon(R.drawable.info);
                        alertDialog.setTitle("Information ");
                        alertDialog.setMessage("Homework Posted Successfully");
                        alertDialog.show();
                        homeworkText.setText("");
                        homeworkTitle.setText("");
                    } else {
                        // Server refusals are shown as a long Toast rather than the alert, and the
                        // typed text is kept for another try.
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(rootView.getContext(),errorMsg, Toast.LENGTH_LONG).show();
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
                // When the error carries no message a fixed text is shown instead; the fields keep
                // their text either way.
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

                // Volley sends these as the form body of the POST; tag selects the server action.
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "addhomework");
                params.put("school",school);
                params.put("class",class_id);
                params.put("teacher",teacher_id);
                params.put("title",title);
                params.put("desc",desc);

                return params;
            }

        };

        // Queued on the app-wide request queue; the listeners run later on the main thread.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Rebuilds the spinner's class list from the server reply for this school and teacher.
     */
    private void getClass(final String school, final String teacher_id) {
        String tag_string_req = "req_class";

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

                    // Success json
                    if (!error) {
                        JSONArray jsonArray = jObj.optJSONArray("data");

                        // Lists are rebuilt from scratch with the placeholder first, so each load
                        // starts again at position 0.
                        list_classID.clear();
                        list_className.clear();
                        list_classID.add("0");
                        list_className.add("Please Select Class");

                        // e.g. data [{"class_id":"7","class_name":"5A"}] gives IDs ["0","7"] and
                        // names ["Please Select Class","5A"].
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject c = jsonArray.getJSONObject(i);
                            list_classID.add(c.getString("class_id"));
                            list_className.add(c.getString("class_name"));
                        }

                        buttonPostHomework.setEnabled(true);

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, list_className);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // The new adapter starts the spinner at position 0, the placeholder.
                        spinnerClass.setAdapter(dataAdapter);
                    } else {

                        // Get the error message
                        String errorMsg = jObj.getString("error_msg");
                        alertDialog.setIcon(R.drawable.error);
                        alertDialog.setTitle("Error ");
                        alertDialog.setMessage(errorMsg);
                        alertDialog.show();
                        // A server-side refusal disables posting again.
                        buttonPostHomework.setEnabled(false);
                    }
                } catch (JSONException e) {
                    // JSON error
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
                params.put("tag", "getclass");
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
